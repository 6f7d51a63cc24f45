/*
 * Lets the user pick one of two link restrictions with radio buttons and hands the choice to the
 * hosting public-link activity as 0 or 1. The user info is stored in the arguments, but
 * onCreateDialog only checks that arguments exist. The choice is applied only on OK; Cancel just
 * closes the dialog.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garsanex.api.UserInfo;
import com.garsanex.app.ActivityPublicLink;
import com.garsanex.app.R;

/**
 * Dialog for selecting the link share mode.
 */
public class PublicLinkModeDialog extends DialogFragment {

    /**
     * Creates a new PublicLinkModeDialog instance.
     *
     * @return a new instance.
     */
    public PublicLinkModeDialog newInstance(UserInfo info) {
        // Returns a new dialog with the info in its arguments; the receiver is not changed.
        PublicLinkModeDialog dlf = new PublicLinkModeDialog();
        Bundle extras = new Bundle();
        extras.putParcelable("com.garsanex.app.userinfo", info);
        dlf.setArguments(extras);
        return dlf;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View appView;
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.AppAlertDialog);

        if (getArguments() == null) {
            return builder.create();
        }

        appView = getLayoutInflater().inflate(R.layout.dialog_public_link_mode, null);
        RadioGroup radioGroup = appView.findViewById(R.id.radioGroup);
        // The download option is preselected, so pressing OK without a change sends 0.
        radioGroup.check(R.id.radioDownload);

        Dialog dlg = builder.setTitle(R.string.download_restriction_title)
                .setView(appView)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        // The value is 1 only when the save option is checked. Any other checked
                        // id, including none, gives 0.
                        int saveOnly = (radioGroup.getCheckedRadioButtonId() ==
                                R.id.radioSave ? 1 : 0);
                        FragmentActivity fa = getActivity();
                        // Hosts other than ActivityPublicLink ignore the choice.
                        if (fa instanceof ActivityPublicLink) {
                            ((ActivityPublicLink) fa).applyDownloadRestriction(saveOnly);
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        // getWindow can return null, so the background is changed only when a window exists.
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        return dlg;
    }
}
