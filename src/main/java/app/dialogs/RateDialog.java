package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.garsanex.app.AppUtils;
import com.garsanex.app.R;

/**
 * Asks the user to rate the app; the positive button opens the app's page in the store app.
 */
public class RateDialog extends DialogFragment {

    public RateDialog newInstance() {
        return new RateDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dlg = new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialog)
                .setTitle(R.string.rate_app_prompt_title)
                .setMessage(R.string.html_rate)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();

        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        return dlg;
    }

    void openStorePage() {
        if (getActivity() == null) return;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName()));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No store app on this device.
            AppUtils.writeLog("rate: no store app: " + e.getMessage());
        }
    }
}
