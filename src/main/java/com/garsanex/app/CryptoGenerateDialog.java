/*
 * Runs the new-password flow: input is checked on the UI thread, then salting, key derivation and
 * the upload run on a cached executor. The result goes back to the main looper, which sets the
 * static key state on ActivityBrowser before the dismiss callback runs. The two callbacks are
 * plain fields, so they must be set on the same instance that is shown.
 */
package com.garsanex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.garsanex.api.StatusResponse;
import com.garsanex.api.UserInfo;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

/**
 * Sets the encryption password for users who have none yet. The key is derived as in
 * CryptoKeyDialog, from the password and a new random salt, and the derived hash and the salt are
 * stored on the server, where crypto-auth later returns them as "ICE::hash::salt". Rejected input
 * or Cancel runs the cancel callback; once the request has ended the dismiss callback runs, with
 * the key active if it was stored.
 */
public class CryptoGenerateDialog extends DialogFragment {

    /**
     * Upper bound on password length; CryptoKeyDialog.MIN_LENGTH sets the lower one.
     */
    public static int MAX_LENGTH = 32;

    private Runnable cancelCallback = null;
    private Runnable dismissCallback = null;

    /**
     * Instance method that returns a separate dialog; callbacks set on the caller's instance do
     * not carry over to it.
     */
    public CryptoGenerateDialog newInstance(UserInfo user) {
        CryptoGenerateDialog dialog = new CryptoGenerateDialog();
        Bundle args = new Bundle();
        args.putParcelable("com.garsanex.app.userinfo", user);
        dialog.setArguments(args);
        return dialog;
    }

    public void setCancelCallback(Runnable callback) {
        this.cancelCallback = callback;
    }

    public void setDismissCallback(Runnable callback) {
        this.dismissCallback = callback;
    }

    private void cancelled() {
        if (cancelCallback != null) {
            cancelCallback.run();
        }
    }

    /**
     * Checks run in order (too short, too long, mismatch), and the first failure shows a toast and
     * ends in the cancel callback.
     */
    private void createPassword(String password, String verify, UserInfo user) {
        Activity activity = getActivity();
        if (activity == null) return;

        if (password.length() < CryptoKeyDialog.MIN_LENGTH) {
            // The count picks the plural form of the message and also fills its number.
            AppUtils.showToastText(activity, activity.getResources().getQuantityString(R.plurals.crypto_insert_failed_too_short, CryptoKeyDialog.MIN_LENGTH, CryptoKeyDialog.MIN_LENGTH));
            cancelled();
            return;
        }
        if (password.length() > MAX_LENGTH) {
            AppUtils.showToastText(activity, activity.getResources().getQuantityString(R.plurals.crypto_insert_failed_too_long, MAX_LENGTH, MAX_LENGTH));
            cancelled();
            return;
        }
        if (!password.equals(verify)) {
            AppUtils.showToast(activity, R.string.lblInvalidPasswordMatch);
            cancelled();
            return;
        }

        // Held weakly so the background task does not keep the activity alive; get() may return
        // null once it is gone.
        final WeakReference<Activity> activityReference = new WeakReference<>(activity);
        // Captured now, so a later setDismissCallback does not affect a request already running.
        final Runnable onDismiss = dismissCallback;
        Executor executor = AppUtils.newCachedExecutor();
        Handler mainThread = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // Every new password gets a new 32-character salt.
            String salt = new RandomStringGenerator(32).generate();
            Pair<byte[], String> result = FileCipher.deriveKeyPair(password, salt);
            StatusResponse response = null;

            // An empty key or a null hash skips the request, so response stays null and the
            // network-error toast is shown.
            if (result.first.length != 0 && result.second != null) {
                APIRequest request = new APIRequest(user);
                request.setActivity(activityReference.get());
                // The derived hash goes in the middle part and the salt last, where CryptoStatus
                // reads them.
                response = request.storeCryptoHash(salt, result.second);
            }

            final StatusResponse finalResponse = response;

            // Static key state is changed only on the main thread.
            mainThread.post(() -> {
                if (finalResponse != null && !finalResponse.isError()) {
                    ActivityBrowser.cryptoActive = true;
                    ActivityBrowser.encryptionKey = result.first;
                } else if (finalResponse != null) {
                    AppUtils.showToastText(activityReference.get(), finalResponse.getMessage());
                } else {
                    AppUtils.showToast(activityReference.get(), R.string.network_error);
                }
                // Runs whatever the outcome, so the caller always learns that the request has
                // ended.
                if (onDismiss != null) {
                    onDismiss.run();
                }
            });
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialog);
        // Without arguments there is no user, so an empty dialog is returned.
        if (getArguments() == null) {
            return builder.create();
        }

        final UserInfo user = getArguments().getParcelable("com.garsanex.app.userinfo");
        View content = getLayoutInflater().inflate(R.layout.dialog_crypto_generate, null);
        final EditText passwordInput = content.findViewById(R.id.passwordInput);
        final EditText verifyInput = content.findViewById(R.id.passwordVerifyView);

        Dialog dialog = builder.setTitle(R.string.crypto_dialog_title)
                .setView(content)
                .setPositiveButton(R.string.crypto_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        createPassword(passwordInput.getText().toString(), verifyInput.getText().toString(), user);
                    }
                })
                .setNegativeButton(R.string.crypto_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel() triggers onCancel below, which runs the cancel callback.
                        dialog.cancel();
                    }
                })
                .create();

        if (dialog.getWindow() != null) {
            // A transparent window background leaves only the inflated layout's own background
            // visible.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Covers both the Cancel button and back or outside-tap dismissal.
        cancelled();
    }
}
