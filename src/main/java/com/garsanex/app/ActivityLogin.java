/*
 * Runs the sign-in screen. It shows a splash and tries automatic sign-in with a saved user, or
 * else shows an email and password form. Each network call runs on a cached executor, and its
 * result is posted back to the main looper through a Handler, with the activity held only by a
 * WeakReference. A successful sign-in stores the login name, the encrypted api key and the user
 * id, then opens ActivityBrowser with the folder, shares and file extras taken from the launching
 * intent. Second-factor screens are started with request codes 221 to 223, and onActivityResult
 * routes their answers to the verify methods, which all end in onMfaCodeCorrect and then
 * proceedToBrowser.
 */
package com.garsanex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garsanex.api.StatsInfo;
import com.garsanex.api.StatusResponse;
import com.garsanex.api.UserInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Executor;

public class ActivityLogin extends AppCompatActivity{

    /**
     * Static and shared by every fadeInLogo call, so the logo fades in over 500 ms on both the
     * login path and the auto-login path.
     */
    static int animDuration = 500; // splash animation duration (ms)

    /**
     * Folder path forwarded to the browser. onCreate, onNewIntent and onRestoreInstanceState each
     * overwrite it with whatever their source holds, which may be null, and launchBrowser forwards
     * it only when it is non-null.
     */
    private ArrayList dirStack = new ArrayList();
    private boolean gotoShares = false;
    private String fileId = null;
    /**
     * showLoginForm also reads this flag: once auto-login has been tried, the form is rebuilt
     * without moving focus to either field.
     */
    private boolean autoLoginStarted = false; // set once auto-login has been attempted

    /**
     * Returns quietly when the current layout has no splash logo, for example while the form
     * layout is showing.
     */
    static void fadeInLogo(AppCompatActivity act){
        ImageView imageView = act.findViewById(R.id.splash_logo_img);
        if (imageView == null) return;
        imageView.setAlpha(0f);
        imageView.animate().setDuration(animDuration).alpha(1f).start();
    }

    /**
     * Chooses the request code and code length from the MFA method. "gauth" gives 222 and the
     * extended length, "u2f" gives 223 and the default length, and anything else gives 221. The
     * result returns through onActivityResult of the given activity.
     */
    static void startMfa(AppCompatActivity activity, UserInfo userInfo){
        final int DEFAULT_REQUEST_CODE = 221;
        final int GAUTH_REQUEST_CODE = 222;
        final int U2F_REQUEST_CODE = 223;
        Intent intent = new Intent(activity, ActivityMFA.class);
        int reqCode = DEFAULT_REQUEST_CODE;
        int codeLength = ActivityMFA.defaultCodeLength;
        final String mfaMethod = userInfo.getMethod();
        // Comparing from the literal side means a null method falls through to the default code
        // 221 without an exception.
        if ("gauth".equals(mfaMethod)){
            reqCode = GAUTH_REQUEST_CODE;
            codeLength = ActivityMFA.extendedCodeLength;
        } else if ("u2f".equals(mfaMethod)){
            reqCode = U2F_REQUEST_CODE;
        }
        intent.putExtra("com.garsanex.app.codeLength", codeLength);
        intent.putExtra("com.garsanex.app.mfaMethod", mfaMethod);
        intent.putExtra("com.garsanex.app.userinfo", userInfo);
        activity.startActivityForResult(intent, reqCode);
    }

    /**
     * Shows the please-wait text on the splash, then calls login on a background thread. A null
     * reply brings the form back with a toast. A success saves the credentials and opens the
     * browser. An error logs its code, and code 1112 or 6000 also starts the activation or MFA
     * activity. The form with the server message is then shown as well.
     */
    private void performLogin(final String username,
                              final String password, final ActivityLogin activity){
        final WeakReference<AppCompatActivity> activityRef = new WeakReference<>(activity);
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        TextView msgTextView = activity.findViewById(R.id.splash_msg);
        if (msgTextView != null) msgTextView.setText(R.string.re_msg_please_wait);
        executor.execute(() -> {
            UserInfo userInfo;
            APIRequest apiRequest = new APIRequest( null);
            apiRequest.setActivity(activityRef.get());
            // Authentication is turned off for the login call itself. It is turned back on only
            // after a successful reply has stored the new key.
            apiRequest.setAuthDisabled(true);
            userInfo = apiRequest.login(username, password, activityRef.get());
            if (userInfo == null){
                // something went wrong
                handler.post(() -> {
                    // failed
                    AppUtils.showToast(activityRef.get(), R.string.reine_codes_login_failed);
                    // Replaces the splash with the form and prefills it with the name that was
                    // typed, so the user only needs to retype the password.
                    showLoginForm(username);
                });
                return;
            }
            // Receives the code for every non-null reply, whether it is an error or not.
            AppUtils.handleResult(userInfo.getCode());
            if (!userInfo.isError()){
                AppUtils.saveUserLogin(username);
                AppUtils.writeEncryptedData(TheApplication.appContext, apiRequest.getApiKey(), "data1");
                // The integer id becomes text by concatenation, so an id of 42 is stored as "42".
                AppUtils.writeEncryptedData(TheApplication.appContext, "" + apiRequest.getUserId(), "data2");
                apiRequest.setAuthDisabled(false);
                if (userInfo.getEmail() == null || userInfo.getEmail().isEmpty()){
                    // Fills in the email so that later steps, such as showLoginForm when a PIN is
                    // enabled, get a non-empty value.
                    userInfo.setEmail(username); // use provided username, if no better choice
                }
            } else {
                AppUtils.writeLog("login error code: " + userInfo.getCode());
                // special cases:
                if (userInfo.getCode() == 1112
                ){
                    // start account activation
                    Intent intent = new Intent(activityRef.get(), ActivityActivation.class);
                    intent.putExtra("com.garsanex.app.useremail", username);
                    // 220 is the code onActivityResult treats as account activation. When
                    // activation returns OK, the code it produced goes to
                    // ActivityRegistration.submitActivationCode.
                    activityRef.get().startActivityForResult(intent,
                            220);
                } else if (userInfo.getCode() == 6000){
                    // request mfa code
                    startMfa(activityRef.get(), userInfo);
                }
            }
            // Runs for every non-null reply, including codes 1112 and 6000. In those cases the
            // error toast and the rebuilt form also appear behind the activity just started.
            handler.post(() -> {
                if (!userInfo.isError()){
                    proceedToBrowser(activityRef.get(), userInfo);
                    // The push token is registered after proceedToBrowser, which has already
                    // started the browser and finished this activity.
                    ServiceMessaging.registerPushToken(userInfo);
                } else {
                    // A non-empty server message is shown word for word. An empty one falls back
                    // to the generic login-failed string.
                    if (!userInfo.getMessage().isEmpty()){
                        AppUtils.writeLog("login problem: " + userInfo.getMessage());
                        AppUtils.showToastText(activityRef.get(), userInfo.getMessage());
                    } else {
                        AppUtils.showToast(activityRef.get(), R.string.reine_codes_login_failed);
                    }
                    showLoginForm(username);
                }
            });

        });
    }

    /**
     * The browser is launched only from the login screen. Any other activity passed here only
     * produces a log line.
     */
    static void onMfaCodeCorrect(AppCompatActivity activity, UserInfo userInfo){
        if (!(activity instanceof ActivityLogin)){
            AppUtils.writeLog("mfaCodeIsCorrect: wrong activity! " + activity);
            return;
        }
        proceedToBrowser(activity, userInfo);
    }

    /**
     * Sends the user id and the authenticator code for checking on a background thread. On the
     * main thread, a null reply shows the server-interaction toast and an error shows the server
     * message, and in both cases the screen stays as it is. A success stores the login name,
     * token, api key and user id, then continues through onMfaCodeCorrect.
     */
    static void verifyGauthCode(AppCompatActivity activity, String code, UserInfo userInfo){
        final WeakReference<AppCompatActivity> activityRef = new WeakReference<>(activity);
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            UserInfo verifiedUser;
            APIRequest apiRequest = new APIRequest( null);
            apiRequest.setActivity(activityRef.get());
            apiRequest.setAuthDisabled(true);
            verifiedUser = apiRequest.verifyGauthCode(userInfo.getUserId(), code);
            handler.post(() -> {
                if (verifiedUser == null){
                    AppUtils.showToast(activityRef.get(), R.string.re_codes_server_interaction_failed);
                    return;
                }
                if (verifiedUser.isError()){
                    AppUtils.writeLog("MFA: gauth: error !!!!!!!!!!!!!!!!!!!!");
                    AppUtils.showToastText(activityRef.get(), verifiedUser.getMessage());
                    return;
                }
                AppUtils.writeLog("MFA: gauth: no error");
                String email = verifiedUser.getEmail();
                if ((email == null || email.isEmpty()) && verifiedUser.getAuth_data() != null){
                    email = verifiedUser.getAuth_data().getEmail();
                }
                if (email != null && !email.isEmpty()){
                    // save user login data
                    AppUtils.saveUserLogin(email);
                }
                // The token goes through saveString under its own key. The api key and id below go
                // through writeEncryptedData instead.
                AppUtils.saveString(verifiedUser.getToken(), "com.garsanex.app.authToken"); // save token
                // save apikey, userid:
                AppUtils.writeEncryptedData(TheApplication.appContext, verifiedUser.getApiKey(), "data1");
                AppUtils.writeEncryptedData(TheApplication.appContext, "" + verifiedUser.getUserId(), "data2");
                // proceed
                onMfaCodeCorrect(activityRef.get(), verifiedUser);
            });

        });
    }

    /**
     * Works like verifyGauthCode but calls confirmSmsCode. It is reached through request code 221,
     * which startMfa uses for any method other than gauth or u2f.
     */
    static void verifyMfaCode(AppCompatActivity activity, String code, UserInfo userInfo){
        final WeakReference<AppCompatActivity> activityRef = new WeakReference<>(activity);
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            UserInfo verifiedUser;
            APIRequest apiRequest = new APIRequest( null);
            apiRequest.setActivity(activityRef.get());
            apiRequest.setAuthDisabled(true);
            verifiedUser = apiRequest.confirmSmsCode(userInfo.getUserId(), code);
            handler.post(() -> {
                if (verifiedUser == null){
                    AppUtils.showToast(activityRef.get(), R.string.re_codes_server_interaction_failed);
                    return;
                }
                if (verifiedUser.isError()){
                    AppUtils.writeLog("MFA: error !!!!!!!!!!!!!!!!!!!!");
                    AppUtils.showToastText(activityRef.get(), verifiedUser.getMessage());
                    return;
                }
                AppUtils.writeLog("MFA: no error");
                String email = verifiedUser.getEmail();
                if ((email == null || email.isEmpty()) && verifiedUser.getAuth_data() != null){
                    email = verifiedUser.getAuth_data().getEmail();
                }
                if (email != null && !email.isEmpty()){
                    // save user login data
                    AppUtils.saveUserLogin(email);
                }
                AppUtils.saveString(verifiedUser.getToken(), "com.garsanex.app.authToken"); // save token
                // save apikey, userid:
                AppUtils.writeEncryptedData(TheApplication.appContext, verifiedUser.getApiKey(),
                        "data1");
                AppUtils.writeEncryptedData(TheApplication.appContext, "" + verifiedUser.getUserId(),
                        "data2");
                // proceed
                onMfaCodeCorrect(activityRef.get(), verifiedUser);
            });

        });
    }

    /**
     * No network call happens here: the UserInfo returned by the MFA activity is used directly. A
     * null result is ignored. If auth_data is present, its fields are copied onto the top-level
     * object before the token, key and id are stored, and then the flow continues to the browser.
     */
    static void handleU2fResult(AppCompatActivity activity, UserInfo userInfo){
        if (userInfo == null) return;
        String userEmail = userInfo.getEmail();
        if (userEmail != null && !userEmail.isEmpty()){
            AppUtils.writeLog("U2F: got an email0: " + userEmail);
        } else if (userInfo.getAuth_data() != null){
            userEmail = userInfo.getAuth_data().getEmail();
            AppUtils.writeLog("U2F: got an email: " + userEmail);
        }
        if (userEmail != null && !userEmail.isEmpty()){
            // save user login data
            AppUtils.saveUserLogin(userEmail);
        }
        // The token is always read from the top-level object and never from auth_data.
        String token = userInfo.getToken();
        // update user data:
        if (userInfo.getAuth_data() != null){
            // Integer.parseInt turns "17" into 17. An id or level id that is not a decimal integer
            // throws NumberFormatException here.
            userInfo.setUserId(Integer.parseInt(userInfo.getAuth_data().getId()));
            userInfo.setApiKey(userInfo.getAuth_data().getApiKey());
            userInfo.setAvatar_url(userInfo.getAuth_data().getAvatar_url());
            userInfo.setEmail(userInfo.getAuth_data().getEmail());
            userInfo.setFullName(userInfo.getAuth_data().getFullName());
            userInfo.setLevel_id(Integer.parseInt(userInfo.getAuth_data().getLevel_id()));
            userInfo.setLevel_type(userInfo.getAuth_data().getLevel_type());
        }
        AppUtils.saveString(token, "com.garsanex.app.authToken"); // save token
        AppUtils.writeLog("U2F: new user info: " + userInfo);
        // save apikey, userid:
        AppUtils.writeEncryptedData(TheApplication.appContext, userInfo.getApiKey(),
                "data1");
        AppUtils.writeEncryptedData(TheApplication.appContext, "" + userInfo.getUserId(),
                "data2");
        onMfaCodeCorrect(activity, userInfo);
    }

    /**
     * Must run while the form layout is showing. startLogin calls it just before switching the
     * content to the splash.
     */
    private void disableInputs(){
        EditText emailEdit = findViewById(R.id.editTextTextEmailAddress);
        EditText passwordEdit = findViewById(R.id.editTextTextPassword);
        Button loginBtn = findViewById(R.id.loginBtn);
        emailEdit.setEnabled(false);
        passwordEdit.setEnabled(false);
        loginBtn.setEnabled(false);
    }

    /**
     * Does nothing for a null activity. On the login screen with a PIN enabled for this user, the
     * form is first rebuilt with the user's email. launchBrowser then starts the browser and
     * finishes the activity either way. onCreate and onNewIntent call this with a null user.
     */
    static void proceedToBrowser(Activity activity, UserInfo userInfo){
        if (activity == null) return;
        if (activity instanceof ActivityLogin){
            if (ActivitySettings.isPinCodeEnabled(userInfo)){
                ActivityLogin loginAct = (ActivityLogin)  activity;
                loginAct.showLoginForm(userInfo.getEmail());
            }
        }
        launchBrowser(activity, userInfo, null);
    }

    /**
     * REORDER_TO_FRONT brings an existing browser instance to the top instead of stacking a new
     * one. The file id is forwarded only when gotoShares is true. After the browser starts, stored
     * notifications are processed and the calling activity is finished.
     */
    static void launchBrowser(Activity activity, UserInfo userInfo, StatsInfo storageStats){
        if (activity == null) return;
        Intent browseIntent = new Intent(activity, ActivityBrowser.class);
        browseIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        browseIntent.putExtra("com.garsanex.app.userinfo", userInfo);
        browseIntent.putExtra("com.garsanex.app.statinfo", storageStats);
        // Set before the browser starts. onCreate and onNewIntent read it to skip the login screen
        // entirely.
        ActivityBrowser.loggedIn = true;
        if (activity instanceof ActivityLogin){
            ActivityLogin thisAct = (ActivityLogin) activity;
            ArrayList dirStack = thisAct.getDirStack();
            if (dirStack != null) {
                browseIntent.putExtra("com.garsanex.app.gotoFolder", dirStack);
                // Only the intent extra is removed. The dirStack field keeps its value.
                thisAct.getIntent().removeExtra("com.garsanex.app.gotoFolder");
            }
            boolean gotoShares = thisAct.isGotoShares();
            String fileId = thisAct.getFileId();
            if (gotoShares){
                browseIntent.putExtra("com.garsanex.app.gotoShares", gotoShares);
                browseIntent.putExtra("com.garsanex.app.fileId", fileId);
                thisAct.getIntent().removeExtra("com.garsanex.app.gotoShares");
                thisAct.getIntent().removeExtra("com.garsanex.app.fileId");
            }
        }
        activity.startActivity(browseIntent);
        new ServiceMessaging().processStoredNotifications();
        activity.finish();
    }

    /**
     * Call order matters here: the splash layout must be set before fadeInLogo and refreshUserData
     * look up its views.
     */
    static void startAutoLogin(AppCompatActivity activity, UserInfo savedUser, Runnable loginStatusCallback){
        activity.setContentView(R.layout.activity_splash);
        ActivityLogin.fadeInLogo(activity);
        ActivityLogin.refreshUserData(activity, savedUser, loginStatusCallback);
    }

    /**
     * With a null activity the callback runs at once. Otherwise the saved user's data is fetched
     * with authentication enabled. A valid reply opens the browser. Error code 1001 logs out,
     * clears data and opens ActivityWelcome. Any other error, or a null reply, runs the callback,
     * which in onCreate shows the form.
     */
    static void refreshUserData(AppCompatActivity activity, UserInfo savedUser, Runnable loginStatusCallback){
        final WeakReference<AppCompatActivity> activityRef = new WeakReference<>(activity);
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        if (activity == null){
            loginStatusCallback.run();
            return;
        }
        TextView msgTextView = activity.findViewById(R.id.splash_msg);
        if (msgTextView != null) msgTextView.setText(R.string.re_msg_please_wait);

        executor.execute(() -> {
            UserInfo fetchedUser;
            APIRequest apiRequest = new APIRequest(savedUser);
            apiRequest.setActivity(activityRef.get());
            fetchedUser = apiRequest.fetchUserInfo();
            // Only logged here. The choice of what to do is made on the main thread below.
            if (fetchedUser != null && fetchedUser.isError()) {
                AppUtils.writeLog("got error " + fetchedUser.getCode() + ": " +
                        fetchedUser.getMessage() + ": logging out...");
            }

            handler.post(() -> {
                if (fetchedUser != null && !fetchedUser.isError()){
                    // start Filebrowser activity:
                    proceedToBrowser(activityRef.get(), fetchedUser);
                    ServiceMessaging.registerPushToken(fetchedUser);
                } else if (fetchedUser != null && fetchedUser.isError() &&
                        fetchedUser.getCode() == 1001){
                    // logout, force re-login
                    ActivityBrowser.logoutAndClearData(activityRef.get(),
                            null,
                            false);
                    // Starts the welcome screen after the logout call, using the same weak
                    // activity reference.
                    activityRef.get().startActivity(new Intent(activityRef.get(), ActivityWelcome.class));
                } else {
                    // A null reply logs the offline message, then falls through to the same
                    // callback as any other error.
                    if (fetchedUser == null) {
                        AppUtils.writeLog("failed to get user data! entering offline mode...");
                    }
                    loginStatusCallback.run(); // back to login form
                }
            });
        });
    }

    /**
     * May return null when the intent carried no folder extra. launchBrowser checks for that.
     */
    public ArrayList getDirStack() {
        return dirStack;
    }

    public String getFileId(){
        return fileId;
    }

    public boolean isGotoShares() {
        return gotoShares;
    }

    /**
     * Sends the reset request from a background thread and reports the outcome in a snackbar: a
     * null reply gives the server-interaction string, an error gives the server message, and a
     * success gives the reset-requested string.
     */
    void requestPasswordReset(final String username){
        final WeakReference<AppCompatActivity> activityRef = new WeakReference<AppCompatActivity>(this);
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        // perform in background:
        executor.execute(() -> {
            StatusResponse statusResponse;
            APIRequest apiRequest = new APIRequest( null);
            apiRequest.setActivity(activityRef.get());
            statusResponse = apiRequest.requestPasswordReset(username);

            handler.post(() -> {
                if (statusResponse == null){
                    AppUtils.showSnackbar(activityRef.get(), R.string.re_codes_server_interaction_failed);
                    return;
                }
                if (statusResponse.isError()){
                    AppUtils.showSnackbarText(activityRef.get(), statusResponse.getMessage());
                    return;
                }
                AppUtils.showSnackbar(activityRef.get(), R.string.reine_codes_reset_requested);
            });

        });
    }

    /**
     * Sets the content view again on each call, so text typed earlier is lost. The email is
     * prefilled by priority: the given email first, then the last saved login, and otherwise it is
     * left empty. The views are touched only when the email field is found.
     */
    void showLoginForm(String email){
        setContentView(R.layout.activity_main);
        ActivityWelcome.hideViewInLandscape(this);
        EditText emailEdit = findViewById(R.id.editTextTextEmailAddress);
        EditText passwordEdit = findViewById(R.id.editTextTextPassword);
        Button loginBtn = findViewById(R.id.loginBtn);
        if (emailEdit != null){
            emailEdit.setEnabled(true);
            passwordEdit.setEnabled(true);
            loginBtn.setEnabled(true);

            // attempt to get saved login name and use it to prefill logins:
            String lastUser = AppUtils.getUserLogin();
            if (email != null && !email.isEmpty()){
                emailEdit.setText(email);
            } else if(!lastUser.isEmpty()){
                // use last known user, if any
                emailEdit.setText(lastUser);
            }
            // prepare/position keyboard on first time shown:
            if (!autoLoginStarted) {
                // When an email is prefilled, focus goes to the password field. With an empty
                // email, focus goes to the email field.
                if (!emailEdit.getText().toString().isEmpty()) {
                    passwordEdit.requestFocus();
                } else {
                    emailEdit.requestFocus();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled screens and results without data are ignored, so backing out of MFA or
        // activation leaves this screen as it is.
        if (data == null || resultCode != RESULT_OK) return;

        final int REQ_ACTIVATE_ACCOUNT = 220;
        // 220 is the request code used when activation is started from performLogin; 219 when
        // submitActivationCode reopens it after a wrong code.
        if (requestCode == REQ_ACTIVATE_ACCOUNT || requestCode == 219){
            final String result = data.getStringExtra("com.garsanex.app.resultCode");
            if (result != null && !result.isEmpty()){
                // we have code obtained from parent...
                // update the registration data
                ActivityRegistration.submitActivationCode(result, this);
            }
        }
        else if(requestCode == 221){
            AppUtils.writeLog("MFA requested 1 !!!!!");
            final String result = data.getStringExtra("com.garsanex.app.resultCode"); // mfa code
            // This is the UserInfo that startMfa placed in the extras, passed back by the MFA
            // activity.
            UserInfo userInfo = data.getParcelableExtra("com.garsanex.app.userinfo");
            // An empty or missing code is ignored without any message.
            if (result != null && !result.isEmpty()) {
                verifyMfaCode(this, result, userInfo);
            }
        }
        else if(requestCode == 222){
            final String result = data.getStringExtra("com.garsanex.app.resultCode"); // gauth code
            UserInfo userInfo = data.getParcelableExtra("com.garsanex.app.userinfo");
            AppUtils.writeLog("MFA code request (gauth) returned");
            if (result != null && !result.isEmpty()) {
                verifyGauthCode(this, result, userInfo);
            }
        }
        else if(requestCode == 223){
            UserInfo userInfo = data.getParcelableExtra("com.garsanex.app.userinfo");
            // handleU2fResult returns at once if the extra is missing.
            handleU2fResult(this, userInfo);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features before any setContentView. Every path below sets
        // content only after this line.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title bar

        final String EXTRA_GOTO_SHARES = "com.garsanex.app.gotoShares";
        final String EXTRA_FILEID = "com.garsanex.app.fileId";
        final String EXTRA_GOTO_FOLDER = "com.garsanex.app.gotoFolder";

        Intent intent = getIntent();
        // The extras are read before the early exits, so proceedToBrowser can forward them.
        gotoShares = intent.getBooleanExtra(EXTRA_GOTO_SHARES, false);
        fileId = intent.getStringExtra(EXTRA_FILEID);
        dirStack = intent.getParcelableArrayListExtra(EXTRA_GOTO_FOLDER);
        // The browser already has a session, so the extras are forwarded and the activity finishes
        // without showing any form.
        if (ActivityBrowser.loggedIn){
            // simply finish this activity - show browser again
            proceedToBrowser(this, null);
            finish();
            return;
        }
        UserInfo savedUser = AppUtils.getSavedUser();
        // A fresh instance starts with the flag false, so it becomes true only here, within the
        // same instance.
        if (!autoLoginStarted && savedUser != null){
            autoLoginStarted = true;
            // splash visible, try auto-login:
            startAutoLogin(this,
                    savedUser,
                    new Runnable() {
                // Runs when auto-login fails for any reason other than code 1001, and rebuilds the
                // form with the saved user's email.
                @Override
                public void run() {
                    // callback when auto-login fails:
                    showLoginForm(savedUser.getEmail());
                }
            });
            // The splash stays visible, and the form appears only through the callback above.
            return; // put off showing the form at least for a while
        }

        // ask user for credentials
        showLoginForm("");
    }

    @Override
    public void onNewIntent(Intent newIntent){
        super.onNewIntent(newIntent);
        final String EXTRA_GOTO_SHARES = "com.garsanex.app.gotoShares";
        final String EXTRA_FILEID = "com.garsanex.app.fileId";
        final String EXTRA_GOTO_FOLDER = "com.garsanex.app.gotoFolder";
        // Missing extras reset these fields to false or null and discard earlier values. getIntent
        // still returns the old intent, so launchBrowser removes extras from that old intent.
        gotoShares = newIntent.getBooleanExtra(EXTRA_GOTO_SHARES, false);
        fileId = newIntent.getStringExtra(EXTRA_FILEID);
        dirStack = newIntent.getParcelableArrayListExtra(EXTRA_GOTO_FOLDER);
        // If already logged in, the browser comes to the front and this activity finishes.
        // Otherwise the new extras are only stored for a later sign-in.
        if (ActivityBrowser.loggedIn){
            // simply finish this activity
            // show browser again
            AppUtils.writeLog("onNewIntent");
            proceedToBrowser(this, null);
            finish();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
        // Missing keys give a null list, false and null, so there is no folder target and no
        // shares target.
        dirStack = savedInstanceState.getParcelableArrayList("com.garsanex.app.dirstack");
        gotoShares = savedInstanceState.getBoolean("com.garsanex.app.gotoShares");
        fileId = savedInstanceState.getString("com.garsanex.app.fileId");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        super.onSaveInstanceState(outState);
        // A stack of 301 entries is not saved, so after a restore dirStack is null and the browser
        // opens without a folder target.
        if (dirStack != null && dirStack.size() <= 300){ // limit bundle size
            outState.putParcelableArrayList("com.garsanex.app.dirstack", dirStack);
        }
        outState.putBoolean("com.garsanex.app.gotoShares", gotoShares);
        outState.putString("com.garsanex.app.fileId", fileId);
    }

    public void showPrivacyPolicy(View view){
        String url = getString(R.string.url_privacy_policy);
        String fallback = getString(R.string.http_privacy_policy);
        // Both strings come from resources, and openLink receives the fallback before the url.
        AppUtils.openLink(this, fallback, url);
    }

    /**
     * Prefills the dialog with the email already typed on the form. The positive button asks for a
     * reset only for a non-empty entry.
     */
    public void showResetPasswordDialog(View view){
        final EditText emailEdit = findViewById(R.id.editTextTextEmailAddress);
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.AppAlertDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.layout_reset_password, null);
        final TextInputAutoCompleteView textEditEmail =
                dialogView.findViewById(R.id.textEditEmailReset);
        final String username = emailEdit.getText().toString();
        if (!username.isEmpty()){
            // use already typed username
            textEditEmail.setText(username);
        }
        AlertDialog dialog = builder
                .setTitle(R.string.reine_codes_enter_you_email)
                .setView(dialogView)
                .setPositiveButton(R.string.reine_codes_request_security_change,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // if email is provided, request password reset
                                if (textEditEmail.getText() == null) return;
                                final String email = textEditEmail.getText().toString();
                                if (!email.isEmpty()){
                                    requestPasswordReset(email);
                                }
                            }
                        }
                )
                .setNegativeButton(R.string.re_ie_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                ).create();
        if (dialog.getWindow() != null) {
            // The window gets a transparent background, so only the dialog layout's own background
            // shows.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.show();
    }

    public void showTermsOfService(View view) {
        String url = getString(R.string.url_terms);
        String fallback = getString(R.string.http_terms);
        AppUtils.openLink(this, fallback, url);
    }

    @SuppressLint("MissingInflatedId")
    public void startLogin(View view){
        final String username;
        final String password;
        final EditText emailEdit = findViewById(R.id.editTextTextEmailAddress);
        final EditText passwordEdit = findViewById(R.id.editTextTextPassword);

        username = emailEdit.getText().toString();
        password = passwordEdit.getText().toString();

        if (password.isEmpty()){
            return; // nothing to check
        }

        // The inputs are disabled before the splash replaces the form.
        disableInputs();
        setContentView(R.layout.activity_splash); // show splash
        ActivityLogin.fadeInLogo(this);
        performLogin(username, password, this);
    }

}
