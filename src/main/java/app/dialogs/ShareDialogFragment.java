/*
 * Shows a dialog for sharing one resource with a recipient address, with a switch that grants
 * write access. onCreateDialog fills the recipient field's suggestions from addresses saved after
 * earlier successful shares, and reads the row and user info that newInstance stores in the
 * arguments. On confirm, a non-empty recipient goes to shareResource, which sends the request on
 * an executor and posts the result to the main looper. Success saves the address for future
 * suggestions, shows the server message and reloads the share details when the host is an
 * ActivityShare.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garsanex.api.StatusResponse;
import com.garsanex.api.UserInfo;
import com.garsanex.app.APIRequest;
import com.garsanex.app.ActivityShare;
import com.garsanex.app.R;
import com.garsanex.app.ResourceRow;
import com.garsanex.app.TextInputAutoCompleteView;
import com.garsanex.app.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.Executor;

public class ShareDialogFragment extends DialogFragment {
    /**
     * Instance method that builds a separate fragment; the two bundle keys must match those read
     * in onCreateDialog.
     */
    public ShareDialogFragment newInstance(final @NonNull ResourceRow row, @NonNull final UserInfo info) {
        final ShareDialogFragment dialog = new ShareDialogFragment();
        final Bundle args = new Bundle();
        args.putParcelable("com.garsanex.app.userinfo", info);
        args.putParcelable("com.garsanex.app.imageResource", row);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Returns without a request when the fragment has no activity, since the result handling needs
     * one.
     */
    void shareResource(final @NonNull ResourceRow resource, final @NonNull UserInfo info, @NonNull final String recipient, final boolean hasWrite) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        final WeakReference<Activity> weakActivity = new WeakReference<Activity>(activity);

        executor.execute(() -> {
            final APIRequest request = new APIRequest(info);
            request.setActivity(weakActivity.get());

            // Access is sent as "r" or, when the switch is on, "rw"; the last argument to
            // shareItem is passed as an empty string.
            String rights = "r";
            if (hasWrite) {
                rights = "rw";
            }
            final StatusResponse result = request.shareItem(resource, recipient, rights, "");
            handler.post(() -> {
                // A null result shows a generic error, separate from an error response whose
                // message is embedded in the error_sharing_item text.
                if (result == null) {
                    AppUtils.showSnackbar(weakActivity.get(), R.string.error_occured);
                } else {
                    if (!result.isError()) {
                        // The address is stored only after a successful share, so failed or
                        // mistyped recipients are not suggested later.
                        AppUtils.addToStringSet(weakActivity.get(), "com.garsanex.app.userShareEmails", recipient);
                        AppUtils.showSnackbarText(weakActivity.get(), result.getMessage());
                        // When the dialog sits over the share screen, its details are reloaded to
                        // show the new recipient.
                        if (weakActivity.get() instanceof ActivityShare) {
                            ((ActivityShare) weakActivity.get()).loadShareDetail();
                        }
                    } else {
                        AppUtils.showSnackbarText(weakActivity.get(), activity.getString(R.string.error_sharing_item, result.getMessage()));
                    }
                }
            });
        });
    }

    @NonNull @Override
    @SuppressWarnings({"ConstantConditions"})
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialog);
        if (getArguments() == null) {
            return builder.create();
        }
        View content = getLayoutInflater().inflate(R.layout.dialog_share, null);
        TextInputAutoCompleteView recipientField = content.findViewById(R.id.share_dialog_recipient);
        final Set<String> savedAddresses;
        // Suggestions are attached only when the saved set exists, is non-empty and an activity is
        // available to build the adapter.
        savedAddresses = AppUtils.readStringSet(activity, "com.garsanex.app.userShareEmails");
        if (savedAddresses != null && !savedAddresses.isEmpty() && activity != null) {
            ArrayList<String> savedAddressList = new ArrayList<>(savedAddresses);
            ArrayAdapter<String> emailSuggestionAdapter = new ArrayAdapter<String>(
                    activity, android.R.layout.simple_dropdown_item_1line, savedAddressList);
            recipientField.setAdapter(emailSuggestionAdapter);
        }

        final SwitchCompat writeSwitch = content.findViewById(R.id.share_dialog_allow_edit_switch);
        TextView allowEditText = content.findViewById(R.id.share_dialog_allow_edit_label);
        // Tapping the label flips the switch, so the whole label acts as a toggle.
        allowEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeSwitch.setChecked(!writeSwitch.isChecked());
            }
        });

        // The row and user info are read without a null check and passed as they are to
        // shareResource.
        final ResourceRow resource = getArguments().getParcelable("com.garsanex.app.imageResource");
        final UserInfo userInfo = getArguments().getParcelable("com.garsanex.app.userinfo");
        final Dialog dialog = builder
                .setTitle(R.string.share_dialog_title)
                .setView(content)
                .setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final String recipient = recipientField.getText().toString();
                        // An empty recipient closes the dialog without sending anything.
                        if (recipient.isEmpty()) {
                            return;
                        }
                        shareResource(resource, userInfo, recipient, writeSwitch.isChecked());
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        return dialog;
    }
}
