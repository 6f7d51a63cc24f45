/*
 * Runs account creation from a sign-up form through to a logged-in session. registerAccount
 * validates the fields, asks for GDPR consent, then sends the registration and opens
 * ActivityActivation with request code 219. The code that screen returns comes back through
 * onActivityResult to submitActivationCode. That method confirms the registration, and on success
 * loginWithToken stores the token and credentials and opens ActivityBrowser. Background work runs
 * on an executor from AppUtils.newCachedExecutor, and results are posted to the main looper
 * through a Handler. The activity is held by a WeakReference and read again in every callback. The
 * register button stays disabled from submission until a failure or an activation result
 * re-enables it.
 */
package com.garsanex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garsanex.api.RegInfo;
import com.garsanex.api.StatsInfo;
import com.garsanex.api.StatusResponse;
import com.garsanex.api.UserInfo;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public class ActivityRegistration extends AppCompatActivity {

    /**
     * Registered in onCreate. Back simply closes this screen, with no confirmation and nothing
     * pending cancelled.
     */
    OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            finish();
        }
    };

    /**
     * Confirms a registration with the code returned from ActivityActivation. It is static so it
     * can run against any activity; the email is read from the registration form, or from the
     * login form when activation was reached from ActivityLogin.
     */
    static void submitActivationCode(String code, Activity activity) {
        if (activity == null) {
            return;
        }

        // The view ID depends on the caller's type, because ActivityLogin's layout uses
        // editTextTextEmailAddress. If the view is not found, the email stays empty. That empty
        // email is still sent to confirmRegistration, and the email extra is left off when
        // activation is reopened.
        EditText emailView = activity.findViewById(activity instanceof ActivityLogin ? R.id.editTextTextEmailAddress : R.id.emailView);
        String emailText = "";
        if (emailView != null) {
            emailText = emailView.getText().toString();
        }

        final String email = emailText;
        AppUtils.writeLog("*** entered code (parent)");

        // The saved auth token is cleared before confirming, so no stale token remains until
        // loginWithToken saves the new one.
        AppUtils.removeSavedPreference("com.garsanex.app.authToken");

        // The weak reference lets the activity be collected if it is destroyed while the request
        // runs, so each callback re-reads it rather than keeping a strong copy.
        final WeakReference<Activity> weakReference = new WeakReference<Activity>(activity);

        final ProgressDialog dialog = ProgressDialog.show(weakReference.get(), "", weakReference.get().getString(R.string.submitting_data), true);
        dialog.setCancelable(false);
        Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            APIRequest api = new APIRequest(null);
            api.setActivity(weakReference.get());
            // Auth is disabled because no token exists for this user yet; the token only arrives
            // in the confirmation result.
            api.setAuthDisabled(true);
            RegInfo registration = api.confirmRegistration(email, code);

            handler.post(() -> {

                // A failure to dismiss is logged and ignored, so the result handling below still
                // runs.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // check that activity is still available
                if (weakReference.get() == null || registration == null) {
                    // A null registration is treated as a communication failure, the same as a
                    // vanished activity.
                    AppUtils.showSnackbar(weakReference.get(), R.string.communication_error);
                    return;
                }

                AppUtils.writeLog(registration.getMessage());
                if (registration.isError()) {
                    AppUtils.showToastText(weakReference.get(), registration.getMessage());
                    // Only error code 1111 reopens the activation screen for another attempt;
                    // every other error just shows the server message.
                    if (registration.getCode() == 1111) {
                        Intent intent = new Intent(weakReference.get(), ActivityActivation.class);
                        if (!email.isEmpty()) {
                            intent.putExtra("com.garsanex.app.useremail", email);
                        }
                        // Request code 219 is matched in onActivityResult, which feeds the
                        // returned code back into submitActivationCode.
                        weakReference.get().startActivityForResult(intent, 219);
                    }

                    return;
                }

                // On success the registration carries both the token and the auth data that
                // loginWithToken turns into a UserInfo.
                loginWithToken(registration, weakReference.get());
            });
        });
    }


    /**
     * Saves the registration token, builds the user from the registration's auth data on a worker
     * thread, then on the main thread stores the login email, the encrypted API key ("data1") and
     * the user id ("data2"). It then opens the browser and registers the push token. A null
     * activity returns before anything is saved.
     */
    static void loginWithToken(RegInfo registration, Activity currentActivity) {
        if (currentActivity == null) {
            return;
        }
        final WeakReference<Activity> weakReference = new WeakReference<Activity>(currentActivity);

        // Saved synchronously on the caller's thread, so the token persists even if the activity
        // is gone before the background step finishes.
        AppUtils.saveString(registration.getToken(), "com.garsanex.app.authToken");

        Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            public void run() {
                UserInfo userInfo;
                APIRequest api = new APIRequest(null);
                api.setActivity(weakReference.get());
                api.setToken(registration.getToken());
                // The user is built from the auth data already in the registration, and the
                // registration token is attached to it.
                userInfo = AppUtils.userInfoFromAuth(registration.getAuth_data());
                userInfo.setToken(registration.getToken());

                handler.post(() -> {

                    // check that activity is still available
                    if (weakReference.get() == null || userInfo == null) {
                        AppUtils.showSnackbar(weakReference.get(), R.string.unexpected_error);
                        return;
                    }

                    AppUtils.saveUserLogin(userInfo.getEmail());
                    AppUtils.writeEncryptedData(weakReference.get().getApplicationContext(), userInfo.getApiKey(), "data1");
                    // The numeric id is stored as its decimal string, e.g. 42 becomes "42".
                    AppUtils.writeEncryptedData(weakReference.get().getApplicationContext(), "" + userInfo.getUserId(), "data2");
                    // openBrowser finishes the current activity. Push registration afterwards
                    // needs only userInfo, so it still runs.
                    openBrowser(weakReference.get(), userInfo, null);
                    ServiceMessaging.registerPushToken(userInfo);
                });
            }
        });
    }

    /**
     * Disables the register button first, so a second tap cannot start a parallel request. The
     * button is re-enabled only after a communication failure or an error other than 1200.
     * Otherwise it stays disabled until onActivityResult handles request 219.
     */
    private void submitRegistration(String email, String firstname, String surname, String password) {
        setRegisterEnabled(false);

        final WeakReference<ActivityRegistration> weakReference = new WeakReference<ActivityRegistration>(this);

        Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        final ProgressDialog dialog = ProgressDialog.show(this, "", weakReference.get().getString(R.string.submitting_data), true);
        dialog.setCancelable(false);

        executor.execute(() -> {

            APIRequest api = new APIRequest(null);
            api.setActivity(weakReference.get());
            api.setAuthDisabled(true);
            StatusResponse response = api.register(email, firstname, surname, password);

            handler.post(() -> {

                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // check that activity is still available
                if (weakReference.get() == null || response == null) {
                    AppUtils.showSnackbar(weakReference.get(), R.string.communication_error);
                    ActivityRegistration current = weakReference.get();
                    if (current != null) {
                        current.setRegisterEnabled(true);
                    }
                    return;
                }

                // check the error message
                if (response.isError()) {
                    AppUtils.showToastText(weakReference.get(), response.getMessage());
                    // Error code 1200 leads to the activation screen just like success and keeps
                    // the button disabled. Any other error re-enables it so the user can correct
                    // the form and retry.
                    if (response.getCode() == 1200) {
                        Intent intent = new Intent(weakReference.get(), ActivityActivation.class);
                        intent.putExtra("com.garsanex.app.useremail", email);
                        weakReference.get().startActivityForResult(intent, 219);
                    } else {
                        weakReference.get().setRegisterEnabled(true);
                    }
                } else {
                    // Success still needs an activation code. That code returns through
                    // onActivityResult under request code 219.
                    Intent intent = new Intent(weakReference.get(), ActivityActivation.class);
                    intent.putExtra("com.garsanex.app.useremail", email);
                    weakReference.get().startActivityForResult(intent, 219);
                }
            });
        });
    }


    /**
     * Show the browser activity
     */
    static void openBrowser(Activity currentActivity, UserInfo userInfo, StatsInfo statsInfo) {
        // Both extras are put even when null; loginWithToken always passes a null statsInfo. The
        // static loggedIn flag is set before starting, and the caller is finished so it leaves the
        // back stack.
        Intent intent = new Intent(currentActivity, ActivityBrowser.class);
        intent.putExtra("com.garsanex.app.userinfo", userInfo);
        intent.putExtra("com.garsanex.app.statinfo", statsInfo);
        ActivityBrowser.loggedIn = true;
        currentActivity.startActivity(intent);
        currentActivity.finish();
    }

    /**
     * Returns true when the input is invalid, after showing a snackbar, and false when every check
     * passes. The password match is tested first, so a mismatch hides any other problem. The
     * surname is read from referralView.
     */
    boolean validateFields() {
        EditText emailView = findViewById(R.id.emailView);
        EditText firstnameView = findViewById(R.id.firstnameView);
        EditText surnameView = findViewById(R.id.referralView);
        EditText passwordView = findViewById(R.id.passwordView);
        EditText passwordVerifyView = findViewById(R.id.passwordVerifyView);

        String email = emailView.getText().toString();
        String firstname = firstnameView.getText().toString();
        String surname = surnameView.getText().toString();
        String password = passwordView.getText().toString();
        String passwordVerify = passwordVerifyView.getText().toString();

        if (!password.equals(passwordVerify)) {
            AppUtils.showSnackbar(this, R.string.lblInvalidPasswordMatch);
            return true;
        }

        return validateValues(email, firstname, surname, password);
    }

    /**
     * Substring test against eight characters; any single hit returns true. For example, "O'Brien"
     * is rejected because of the apostrophe.
     */
    boolean containsUnsafeChars(String value) {
        String[] unsafeChars = {"<", ">", "'", "\"", "`", ";", "\\", "/"};
        for (int i = 0; i < unsafeChars.length; i++) {
            if (value.contains(unsafeChars[i])) {
                return true;
            }
        }
        return false;
    }


    /**
     * Matches only these exact lowercase tags, case-sensitively, as substrings.
     */
    boolean containsScriptTag(String value) {
        String[] tags = {"<?php", "<script>", "</script>"};
        for (int i = 0; i < tags.length; i++) {
            if (value.contains(tags[i])) {
                return true;
            }
        }
        return false;
    }


    /**
     * Checks run in this order: empty fields, a missing '@', script tags in all four values, then
     * unsafe characters in the email and the two names only. The first failure shows its message
     * and returns true. The password is never checked for unsafe characters, so ';' or '/' pass
     * there.
     */
    boolean validateValues(String email, String firstname, String surname, String password) {
        /* Check for empty fields */
        if (email.isEmpty() || firstname.isEmpty() || surname.isEmpty() || password.isEmpty()) {
            AppUtils.showSnackbar(this, R.string.lbl_invalid_registration);
            return true;
        }

        // Only requires an '@' somewhere; for example, "a@" passes this check.
        if (!email.contains("@")) {
            AppUtils.showSnackbar(this, R.string.lblInvalidEmailAddress);
            return true;
        }

        if (containsScriptTag(password)) {
            AppUtils.showSnackbar(this, R.string.invalid_characters_used);
            return true;
        }

        if (containsScriptTag(email)) {
            AppUtils.showSnackbar(this, R.string.invalid_characters_used);
            return true;
        }

        if (containsScriptTag(firstname)) {
            AppUtils.showSnackbar(this, R.string.invalid_characters_used);
            return true;
        }

        if (containsScriptTag(surname)) {
            AppUtils.showSnackbar(this, R.string.invalid_characters_used);
            return true;
        }

        if (containsUnsafeChars(email)) {
            AppUtils.showSnackbar(this, R.string.lblInvalidEmailAddress);
            return true;
        }

        if (containsUnsafeChars(firstname)) {
            AppUtils.showSnackbar(this, R.string.lblInvalidUsername);
            return true;
        }

        if (containsUnsafeChars(surname)) {
            AppUtils.showSnackbar(this, R.string.lblInvalidUsername);
            return true;
        }

        return false;
    }

    void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
        }
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
        }
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
        }
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (actionBar != null) {
            actionBar.setTitle(R.string.lbl_create_account);
        }
        if (actionBar != null) {
            // The title colour is applied only when an action bar exists, while the navigation
            // icon below is tinted regardless.
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        }

        AppUtils.tintNavigationIcon(this, toolbar);
    }

    void setRegisterEnabled(boolean enabled) {
        // The null check lets this run safely from callbacks even if the layout lacks the button.
        Button registerBtn = findViewById(R.id.signup_btn);
        if (registerBtn != null) {
            registerBtn.setEnabled(enabled);
        }
    }

    /**
     * Reads the form without validating it, so callers must validate first; registerAccount does
     * so before showing the consent dialog.
     */
    void startRegistration() {
        EditText emailView = findViewById(R.id.emailView);
        EditText firstnameView = findViewById(R.id.firstnameView);
        EditText surnameView = findViewById(R.id.referralView);
        EditText passwordView = findViewById(R.id.passwordView);

        String email = emailView.getText().toString();
        String firstname = firstnameView.getText().toString();
        String surname = surnameView.getText().toString();
        String password = passwordView.getText().toString();

        submitRegistration(email, firstname, surname, password);
    }

    void showCancelMessage() {
        AppUtils.showSnackbar(ActivityRegistration.this, R.string.pending_registration_cancelled);
    }

    void showGdprStatement() {
        String gdpr = getString(R.string.lbl_gdpr_statement);
        AppUtils.openLink(this, getString(R.string.lbl_gdpr_statement_url), gdpr);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or data-less result returns before setRegisterEnabled, so the button remains
        // disabled.
        if (data == null || resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == 219) {
            String activationCode = data.getStringExtra("com.garsanex.app.resultCode");
            // Re-enabled as soon as any result for 219 arrives, even when the code turns out to be
            // empty.
            setRegisterEnabled(true);
            if (activationCode == null || activationCode.isEmpty()) {
                return;
            }

            submitActivationCode(activationCode, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(backPressedCallback);
        setContentView(R.layout.activity_registration);
        setupToolbar();
        ActivityWelcome.hideViewInLandscape(this);

        Intent intent = getIntent();
        // An optional "gid" extra prefills the email field; onNewIntent applies the same rule when
        // this instance receives a new intent.
        String gid = intent.getStringExtra("com.garsanex.app.gid");
        EditText emailView = findViewById(R.id.emailView);
        EditText firstnameView = findViewById(R.id.firstnameView);
        EditText surnameView = findViewById(R.id.referralView);
        EditText passwordView = findViewById(R.id.passwordView);
        final View emailDescr = findViewById(R.id.emailDescr);


        /* Hide the e-mail description while an input field has focus */
        final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // If the layout has no emailDescr view, focus changes do nothing.
                if (emailDescr == null) {
                    return;
                }

                if (hasFocus) {
                    emailDescr.setVisibility(View.GONE);
                } else {
                    emailDescr.setVisibility(View.VISIBLE);
                }
            }
        };
        emailView.setOnFocusChangeListener(focusListener);
        firstnameView.setOnFocusChangeListener(focusListener);
        surnameView.setOnFocusChangeListener(focusListener);
        passwordView.setOnFocusChangeListener(focusListener);


        if (gid != null) {
            emailView.setText(gid);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String gid = intent.getStringExtra("com.garsanex.app.gid");
        EditText emailView = findViewById(R.id.emailView);
        if (gid != null) {
            emailView.setText(gid);
        }
    }

    /* Button click handler */
    public void registerAccount(View view) {
        // true from validateFields means invalid, and the snackbar has already been shown.
        if (validateFields()) {
            return;
        }

        // Registration starts only from the positive button. The neutral button opens the GDPR
        // statement without registering, and the negative button shows the cancellation message
        // and closes the dialog.
        Dialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert)).setTitle(R.string.lbl_gdpr_statement).setMessage(R.string.lbl_gdpr_statement_short).setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startRegistration();
            }
        }).setNeutralButton(R.string.lbl_gdpr_statement_details, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showGdprStatement();
            }
        }).setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showCancelMessage();
                dialog.cancel();
            }
        }).create();

        if (dialog.getWindow() != null) {
            // Clears the window background so only the themed dialog content is drawn.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        dialog.show();
    }

    /**
     * Show privacy policy document
     *
     * @param view The corresponding button view
     */
    public void showPrivacyPolicy(View view) {
        String title = getString(R.string.privacy_txt_short);
        AppUtils.openLink(this, getString(R.string.privacy_text), title);
    }
}
