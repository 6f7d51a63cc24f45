/*
 * Handles the OK button of the account deletion password dialog. It reads the typed password and
 * sends the deletion request on a background executor. It then posts the outcome to the main
 * thread, where it shows a toast and signs out on success.
 */
package com.garsanex.app;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;

import com.google.android.material.textfield.TextInputEditText;
import com.garsanex.api.StatusResponse;

import java.util.concurrent.Executor;

class DeleteAccountClickListener implements DialogInterface.OnClickListener
{
    /**
     * Kept to read userInfo for the request and to show toasts and log out on the activity.
     */
    final ActivitySettings settings;
    final TextInputEditText passwordField;

    DeleteAccountClickListener(ActivitySettings settings, TextInputEditText passwordField)
    {
        super();
        this.settings = settings;
        this.passwordField = passwordField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Editable pw = passwordField.getText();
        // A null or empty password closes the dialog without sending any request.
        if (pw == null) {
            dialog.dismiss();
            return;
        }
        final String password = pw.toString();
        if (password.isEmpty()) {
            dialog.dismiss();
            return;
        }
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        // The request runs off the main thread. Its response is handled through a main-looper
        // Handler because toasts and logout touch the UI.
        executor.execute(() -> {
            APIRequest request = new APIRequest(settings.userInfo);
            request.setActivity(settings);
            StatusResponse response = request.deleteAccount(password);
            mainHandler.post(() -> {
                // A null response or an error without a message gets the generic toast. A success
                // shows whatever message the server returned, then signs out.
                if (response == null) {
                    AppUtils.showToast(settings, R.string.server_no_answer);
                    return;
                }
                if (response.isError()) {
                    String message = response.getMessage();
                    if (message == null || message.isEmpty())
                        AppUtils.showToast(settings, R.string.server_no_answer);
                    else
                        AppUtils.showToastText(settings, message);
                } else {
                    AppUtils.showToastText(settings, response.getMessage());
                    AppUtils.logout(settings, true);
                }
            });
        });
    }
}
