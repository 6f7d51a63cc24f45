/*
 * Asks the user for a password and sets it on a resource's public link through the API, off the
 * main thread. newInstance stores the row, the credentials and the link hash in the fragment
 * arguments. onCreateDialog reads them back and wires the Create button to createPublicLink with
 * the typed password. createPublicLink runs the request on an executor and posts the result back
 * to the main looper. There it shows a success or failure toast and, when the host is an
 * ActivityPublicLink, reloads its share details.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.garsanex.api.StatusResponse;
import com.garsanex.api.UserInfo;
import com.garsanex.app.APIRequest;
import com.garsanex.app.ActivityPublicLink;
import com.garsanex.app.AppUtils;
import com.garsanex.app.R;
import com.garsanex.app.ResourceRow;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public class PublicLinkDialog extends DialogFragment {

    /**
     * Returns a new fragment; the three argument keys must match those read back in
     * onCreateDialog. linkHash is stored with putString and may be null.
     */
    public PublicLinkDialog newInstance(final ResourceRow row, final UserInfo credentials, final String linkHash) {

        PublicLinkDialog fragment = new PublicLinkDialog();

        final Bundle params = new Bundle();

        params.putParcelable("com.garsanex.app.userinfo", credentials);

        params.putParcelable("com.garsanex.app.imageResource", row);

        params.putString("com.garsanex.app.publinkHash", linkHash);

        fragment.setArguments(params);

        return fragment;

    }

    /**
     * Does nothing if the fragment is no longer attached to an activity. Each call creates its own
     * executor through AppUtils.newCachedExecutor, plus a Handler on the main looper for the
     * reply.
     */
    void createPublicLink(final ResourceRow row, final UserInfo credentials, final String password, final String linkHash) {

        FragmentActivity hostActivity = getActivity();

        if (hostActivity == null) {

            return;

        }

        final Executor executor = AppUtils.newCachedExecutor();

        final Handler mainHandler = new Handler(Looper.getMainLooper());

        // Only a weak reference crosses into the background task so it does not keep the activity
        // alive. Every activityRef.get() below may return null if the activity is gone by then.
        final WeakReference<FragmentActivity> activityRef = new WeakReference<>(hostActivity);

        executor.execute(() -> {

            // The request object is built on the worker thread. setActivity may receive null if
            // the activity has already been collected.
            APIRequest api = new APIRequest(credentials);

            api.setActivity(activityRef.get());

            // This blocking call runs off the main thread. A null response is handled below the
            // same way as an error response.
            final StatusResponse response = api.setPublicPassword(row, password, linkHash);

            // Results are posted to the main looper because toasts and the activity refresh have
            // to run on the UI thread.
            mainHandler.post(() -> {

                if (response == null || response.isError()) {

                    AppUtils.showToastResource(activityRef.get(), R.string.public_link_dialog_create_failed);

                    return;
                }

                AppUtils.showToastResource(activityRef.get(), R.string.public_link_dialog_create_success);

                FragmentActivity activity = activityRef.get();

                // instanceof is false for null, so the share-details reload is skipped when the
                // activity is gone or is some other kind of host.
                if (activity instanceof ActivityPublicLink) {

                    ((ActivityPublicLink) activity).loadShareDetails(true);

                }

            });

        });

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialogStyle);

        // Without arguments, a bare themed dialog with no field and no buttons is returned.
        if (getArguments() == null) {

            return builder.create();

        }

        LayoutInflater inflater = getLayoutInflater();

        View dialogContent = inflater.inflate(R.layout.dialog_public_link, null);

        TextInputEditText textField = dialogContent.findViewById(R.id.editTextPublinkPassword);

        // Fetch arguments from bundle
        final ResourceRow row = getArguments().getParcelable("com.garsanex.app.imageResource");

        final UserInfo credentials = getArguments().getParcelable("com.garsanex.app.userinfo");

        final String linkHash = getArguments().getString("com.garsanex.app.publinkHash");

        Dialog dialog = builder.setTitle(R.string.public_link_dialog_title)
                .setView(dialogContent)
                .setPositiveButton(R.string.btn_create,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // A null or empty password returns without sending any request.
                                // The AlertDialog button still closes the dialog after this
                                // listener returns.
                                if (textField.getText() == null) {

                                    return;
                                }

                                final String password = textField.getText()
                                        .toString();
                                if (password.isEmpty()) {
                                    return;
                                }

                                // createPublicLink reads getActivity() at click time. If the
                                // fragment has been detached by then, the click sends nothing.
                                createPublicLink(row, credentials, password, linkHash);


                            }
                        }
                )
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                       public void onClick(DialogInterface dialog, int id) {

                                           // cancel, unlike dismiss, also fires any cancel
                                           // listener registered on the dialog.
                                           dialog.cancel();

                                       }
                                   }


                ).create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        }

        return dialog;

    }


}
