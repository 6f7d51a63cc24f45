/*
 * Unlocks upload encryption by asking for the user's crypto password and checking it against a
 * salt and hash fetched from the server. fetchStatusAndShow loads the crypto status on a
 * background executor. Back on the main thread, it either hands off to CryptoGenerateDialog when
 * the server asks for a new password, or opens the password prompt when it asks for validation. A
 * submitted password passes length and status checks, then goes through FileCipher.deriveKeyPair
 * off the main thread; a matching hash puts the derived key into ActivityBrowser's static fields
 * and runs the success callback. Failures show a toast and run the cancel callback, so callers
 * learn the outcome only through the callbacks they set.
 */
package com.garsanex.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garsanex.api.CryptoStatus;
import com.garsanex.api.UserInfo;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public class CryptoKeyDialog {

    /**
     * Shortest accepted password. With 4, "abc" is rejected and "abcd" goes on to the next check.
     * It is also passed as the plural count for the too-short message.
     */
    public static int MIN_LENGTH = 4;

    private UserInfo user;
    private AppCompatActivity activity;
    private Runnable cancelCallback = null;
    private Runnable successCallback = null;
    /**
     * Only forwarded to CryptoGenerateDialog in the generate branch; the validate prompt never
     * runs it.
     */
    private Runnable dismissCallback = null;
    /**
     * Set when OK is pressed, so the cancel listener, which also fires when the dialog closes
     * after OK, does not report a cancel for a submitted password.
     */
    private boolean submitted = false;
    /**
     * Copied from the checkbox on OK; when true, a verified key is also persisted through
     * ActivitySettings.storeUploadEncryptionKey.
     */
    private boolean rememberChoice = false;
    /**
     * When false, the remember row is hidden, so rememberChoice stays false and a verified key is
     * not stored through ActivitySettings.
     */
    private boolean checkboxVisible = true;

    CryptoKeyDialog(UserInfo user, AppCompatActivity activity) {
        this.user = user;
        this.activity = activity;
    }

    /**
     * Checks run in order: too short, then longer than twice CryptoGenerateDialog.MAX_LENGTH, then
     * a status missing its salt or hash. Each failure toasts and runs the cancel callback; only a
     * password passing all three reaches verifyHash.
     */
    private void validatePassword(String chosen, CryptoStatus cryptoStatus) {
        if (chosen.length() < MIN_LENGTH) {
            String msg = activity.getResources().getQuantityString(R.plurals.crypto_insert_failed_too_short, MIN_LENGTH, MIN_LENGTH);
            AppUtils.showToastText(activity, msg);
            if (cancelCallback != null) {
                cancelCallback.run();
            }
        } else if (chosen.length() > CryptoGenerateDialog.MAX_LENGTH * 2) {
            String msg = activity.getResources().getQuantityString(R.plurals.crypto_insert_failed_too_long, CryptoGenerateDialog.MAX_LENGTH, CryptoGenerateDialog.MAX_LENGTH);
            AppUtils.showToastText(activity, msg);
            if (cancelCallback != null) {
                cancelCallback.run();
            }
        } else if (cryptoStatus.getSalt().isEmpty() || cryptoStatus.getHash().isEmpty()) {
            AppUtils.showToast(activity, R.string.network_error);
            if (cancelCallback != null) {
                cancelCallback.run();
            }
        } else {
            verifyHash(chosen, cryptoStatus.getSalt(), cryptoStatus.getHash());
        }
    }

    /**
     * Derives the key and its hash from password and salt on a background executor, then compares
     * them on the main thread. The activity is held weakly so the background task does not keep a
     * finished activity alive.
     */
    private void verifyHash(final String password, final String salt, final String expectedHash) {
        final WeakReference<AppCompatActivity> activityReference = new WeakReference(activity);

        Executor executor = AppUtils.newCachedExecutor();
        Handler mainThread = new Handler(Looper.getMainLooper());

        ProgressDialog progressDialog = null;

        // The progress dialog appears only while the activity is alive, and it is non-cancelable
        // so the user cannot close it mid-derivation.
        if (activityReference.get() != null && !activityReference.get().isFinishing()) {
            progressDialog = ProgressDialog.show(activityReference.get(), "", activityReference.get().getString(R.string.processing), true);
            progressDialog.setCancelable(false);
        }

        final ProgressDialog finalProgressDialog = progressDialog;

        executor.execute(() -> {
            // Runs off the main thread because key derivation is the slow step; result.first is
            // the key and result.second its hash.
            Pair<byte[], String> result = FileCipher.deriveKeyPair(password, salt);

            mainThread.post(() -> {
                if (finalProgressDialog != null) {
                    // Dismiss is guarded because the activity may have finished while the key was
                    // being derived.
                    try {
                        finalProgressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                byte[] key = result.first;
                String hash = result.second;

                // A null or empty key or a null hash means derivation produced nothing usable;
                // this is reported like a network error, distinct from a wrong password.
                if (key != null && key.length != 0 && hash != null) {
                    // Letter case is ignored when comparing with the server's hash.
                    if (hash.equalsIgnoreCase(expectedHash)) {
                        // Crypto state lives in static fields, so it outlives this dialog and the
                        // activity.
                        ActivityBrowser.cryptoActive = true;
                        ActivityBrowser.encryptionKey = key;

                        if (rememberChoice) {
                            ActivitySettings.storeUploadEncryptionKey();
                        }
                        // Resets AppUtils.lastAutoUploadTime to now on the elapsedRealtime clock,
                        // which is not affected by wall-clock changes.
                        AppUtils.lastAutoUploadTime = SystemClock.elapsedRealtime();
                        if (successCallback != null) {
                            successCallback.run();
                        }
                    } else {
                        AppUtils.showToast(activityReference.get(), R.string.crypto_insert_failed_wrong_password);
                        if (cancelCallback != null) {
                            cancelCallback.run();
                        }
                    }
                } else {
                    AppUtils.showToast(activityReference.get(), R.string.network_error);
                    if (cancelCallback != null) {
                        cancelCallback.run();
                    }
                }
            });
        });
    }

    /**
     * Builds the password prompt. OK hands the typed text to validatePassword, while Cancel, back
     * and outside taps all end in the cancel listener.
     */
    private void showValidateDialog(CryptoStatus cryptoStatus) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View alertDialogView = inflater.inflate(R.layout.alert_dialog_crypto, null);
        builder.setView(alertDialogView);

        final EditText passwordInput = alertDialogView.findViewById(R.id.passwordInput);
        final AppCompatCheckBox rememberChoiceCheckbox = alertDialogView.findViewById(R.id.rememberChoiceCheckbox);
        LinearLayout rememberChoiceRow = alertDialogView.findViewById(R.id.rememberChoice);
        // Tapping anywhere on the row toggles the checkbox, giving it a larger touch target.
        if (!checkboxVisible) {
            rememberChoiceRow.setVisibility(View.GONE);
        } else {
            rememberChoiceRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rememberChoiceCheckbox.setChecked(!rememberChoiceCheckbox.isChecked());
                }
            });
        }
        passwordInput.requestFocus();

        // Cancelling on dismiss sends every way of closing, OK included, through the cancel
        // listener; the submitted flag then decides whether the cancel callback runs.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.cancel();
            }
        });

        // Skipped when the activity is finishing, since its window is going away; in that case no
        // callback runs.
        if (!activity.isFinishing()) {
            AlertDialog dialog = builder.setTitle(R.string.crypto_dialog_title)
                    .setPositiveButton(R.string.crypto_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            submitted = true;
                            // The checkbox is read only on OK, so toggling it and then cancelling
                            // changes nothing.
                            rememberChoice = rememberChoiceCheckbox.isChecked();
                            String typed = passwordInput.getText().toString();
                            validatePassword(typed, cryptoStatus);
                        }
                    })
                    .setNegativeButton(R.string.crypto_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (cancelCallback != null && submitted == false) {
                                cancelCallback.run();
                            }
                            if (dialog != null) {
                                dialog.cancel();
                            }
                        }
                    })
                    .create();

            // A transparent window background leaves only the inflated layout's own background
            // visible.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            dialog.show();
        }
    }

    /**
     * Entry point. It fetches the crypto status over the network off the main thread, then picks a
     * flow on the main thread. Set the callbacks and checkbox visibility before calling it,
     * because the generate branch copies the callbacks at that moment.
     */
    void fetchStatusAndShow() {
        Executor executor = AppUtils.newCachedExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        final WeakReference<AppCompatActivity> activityReference = new WeakReference(activity);

        executor.execute(() -> {
            APIRequest request = new APIRequest(user);
            request.setActivity(activityReference.get());
            final CryptoStatus cryptoStatus = request.getCryptoStatus();

            handler.post(() -> {
                // A null or error status is treated as a network failure and reported through the
                // cancel callback.
                if (cryptoStatus == null || cryptoStatus.isError()) {
                    AppUtils.showToast(activityReference.get(), R.string.network_error);
                    if (cancelCallback != null) {
                        cancelCallback.run();
                    }
                } else if (cryptoStatus.getMethod().equals("generate")) {
                    // new password generation
                    if (activityReference.get() != null) {
                        // In the generate branch, the new-password dialog takes over the cancel
                        // and dismiss callbacks; the success callback is not passed on.
                        CryptoGenerateDialog dialog = new CryptoGenerateDialog().newInstance(user);
                        if (dialog != null) {
                            dialog.setCancelable(true);
                            dialog.setCancelCallback(cancelCallback);
                            dialog.setDismissCallback(dismissCallback);
                            FragmentManager fm = activityReference.get().getSupportFragmentManager();
                            // Committing a fragment transaction after state is saved throws, so
                            // the dialog is skipped in that case.
                            if (!fm.isStateSaved()) {
                                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                                fragmentTransaction.add(dialog, "cryptoGenerateDialog");
                                fragmentTransaction.commit();
                            }
                        }
                    }
                } else if (cryptoStatus.getMethod().equals("validate")) {
                    // A method other than "generate" or "validate" shows nothing and runs no
                    // callback.
                    showValidateDialog(cryptoStatus);
                }
            });
        });
    }


    public void setCheckboxVisible(boolean visible) {
        checkboxVisible = visible;
    }

    public void setCancelCallback(Runnable callback) {
        this.cancelCallback = callback;
    }

    public void setDismissCallback(Runnable callback) {
        this.dismissCallback = callback;
    }

    public void setSuccessCallback(Runnable callback) {
        this.successCallback = callback;
    }

}
