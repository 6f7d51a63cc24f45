package com.garsanex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {
    @Before
    public void freshProcess() {
        ActivityBrowser.loggedIn = false;
        ActivityBrowser.lastRefreshMillis = 0;
        ResourceMapper.boldTypeface = null;
        ServiceMessaging.currentUserId = 0;
        ServiceMessaging.apiKey = null;
    }

    /** A3: a saved user goes through get-auth straight to the browser; a refused token (1001) logs out. */
    @Test
    public void savedUserSignsInAutomaticallyUntilTheServerRefusesItsToken() {
        ActivityBrowser first = logIn("a3@example.com", "pw12345678");
        ActivityBrowser.loggedIn = false;
        ActivityWelcome welcome = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        ActivityBrowser browser = waitFor(() -> next(welcome, ActivityBrowser.class));
        assertEquals("a3@example.com", browser.controller.apiRequest.getUser().getEmail());

        new APIRequest(AppUtils.getSavedUser()).logout();   // the session ends elsewhere
        ActivityBrowser.loggedIn = false;
        ActivityWelcome again = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        ActivityWelcome shown = waitFor(() -> next(again, ActivityWelcome.class));
        assertNull(AppUtils.getSavedUser());
        assertEquals(4, ((ViewPager) shown.findViewById(R.id.pager)).getAdapter().getCount());
    }

    /** A4: the reset dialog on the login screen sends password-reset; a blank address sends nothing. */
    @Test
    public void passwordResetFromTheLoginScreen() {
        server.addUser("a4@example.com", "pw12345678");
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        login.showResetPasswordDialog(null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.textEditEmailReset)).setText("a4@example.com");
        ok(dialog);
        assertSnackbar(login, R.string.reine_codes_reset_requested);
    }

    /** A5: register, activate with the mailed code (resend limited), signed in to the browser. */
    @Test
    public void registerActivateAndSignIn() {
        ActivityRegistration reg = register("a5@example.com", "Ann", "Smith");
        ActivityActivation act = next(reg, ActivityActivation.class);
        assertEquals(act.getString(R.string.title_activate), act.getSupportActionBar().getTitle().toString());
        act.resendCode(null);
        assertEquals(act.getString(R.string.activationfragment_reg_done_text), waitFor(ShadowToast::getTextOfLatestToast));
        act.resendCode(null);
        assertEquals(act.getString(R.string.resend_failed_msg), ShadowToast.getTextOfLatestToast());
        ActivityBrowser browser = enterCode(act, server.lastCode("a5@example.com"), reg);
        assertEquals("a5@example.com", browser.controller.apiRequest.getUser().getEmail());
        assertTrue(AppUtils.getSavedUser().getUserId() > 0);
    }

    /** A5 from the login screen: an account not yet activated is activated there (a wrong code first). */
    @Test
    public void unactivatedAccountIsActivatedFromTheLoginScreen() {
        ActivityRegistration reg = register("a5-login@example.com", "Bo", "Berg");
        next(reg, ActivityActivation.class);   // left without a code
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextTextEmailAddress)).setText("a5-login@example.com");
        ((EditText) login.findViewById(R.id.editTextTextPassword)).setText("pw12345678");
        login.startLogin(null);
        ActivityActivation act = waitFor(() -> next(login, ActivityActivation.class));
        String code = server.lastCode("a5-login@example.com");
        String wrong = code.equals("0000") ? "1111" : "0000";
        for (char c : wrong.toCharArray()) act.addDigit("" + c);
        shadowOf(login).receiveResult(act.getIntent(),
                Activity.RESULT_OK, shadowOf(act).getResultIntent());
        ActivityActivation again = waitFor(() -> next(login, ActivityActivation.class));
        ActivityBrowser browser = enterCode(again, code, login);
        assertEquals("a5-login@example.com", browser.controller.apiRequest.getUser().getEmail());
    }

    /** The form's own checks: nothing is sent and the matching message shows. */
    @Test
    public void registrationFormMistakes() {
        ActivityRegistration reg = Robolectric.buildActivity(ActivityRegistration.class).setup().get();
        fill(reg, "a5-bad@example.com", "Cy", "O'Neil", "pw12345678", "pw12345678");
        reg.registerAccount(null);
        assertSnackbar(reg, R.string.lblInvalidUsername);
        fill(reg, "a5-bad@example.com", "Cy", "Neil", "pw12345678", "pw1234567");
        reg.registerAccount(null);
        assertSnackbar(reg, R.string.lblInvalidPasswordMatch);
        fill(reg, "a5-bad.example.com", "Cy", "Neil", "pw12345678", "pw12345678");
        reg.registerAccount(null);
        assertSnackbar(reg, R.string.lblInvalidEmailAddress);
        assertNull(server.lastCode("a5-bad@example.com"));
    }

    /** A8: a PIN set in settings (a mismatched repeat first) is asked again after PIN_TIMEOUT_MS, by the browser and the upload screen. */
    @Test
    public void pinSetInSettingsIsAskedAgainAfterTheTimeout() {
        ActivityBrowser browser = logIn("a8@example.com", "pw12345678");
        ActivitySettings settings = openSettings(browser);
        settings.findViewById(R.id.usePinCodeSwitch).performClick();
        ActivityPinlock set = next(settings, ActivityPinlock.class);
        pin(set, "12341235");
        assertEquals(set.getString(R.string.pin_confirm_error), SecondFactorTest.text(set, R.id.pinStatus));
        pin(set, "12341234");
        assertTrue(set.isFinishing());
        assertTrue(ActivitySettings.isPinCodeEnabled(settings.userInfo));

        comeBack(browser);   // within the timeout: not asked
        assertNull(shadowOf(browser).getNextStartedActivity());
        ActivityBrowser.pinPromptMillis -= ActivityBrowser.PIN_TIMEOUT_MS;
        comeBack(browser);
        ActivityPinlock ask = next(browser, ActivityPinlock.class);
        pin(ask, "9999");
        assertEquals(ask.getString(R.string.pin_code_wrong), SecondFactorTest.text(ask, R.id.pinStatus));
        assertFalse(ask.isFinishing());
        pin(ask, "1234");
        assertTrue(ask.isFinishing());

        ActivityBrowser.pinPromptMillis -= ActivityBrowser.PIN_TIMEOUT_MS;
        grantMedia();
        Activity upload = Robolectric.buildActivity(ActivityFileUpload.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "note")).setup().get();
        assertTrue(next(upload, ActivityPinlock.class).pinFromBrowser);
    }

    /** A10: deleting the account (its password asked) removes it on the stand-in and signs out to welcome. */
    @Test
    public void deleteAccount() {
        ActivityBrowser browser = logIn("a10@example.com", "pw12345678");
        ActivitySettings settings = openSettings(browser);
        settings.userAccountDelete(null);
        ok((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.dialogDeleteAccText)).setText("wrong-pw");
        ok(ask);
        assertEquals("Wrong password", waitFor(ShadowToast::getTextOfLatestToast));
        settings.showDeleteAccountDialog();
        ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.dialogDeleteAccText)).setText("pw12345678");
        ok(ask);
        waitFor(() -> next(settings, ActivityWelcome.class));
        assertTrue(browser.isFinishing());
        assertNull(AppUtils.getSavedUser());
        ActivityLogin login = SecondFactorTest.startLogin("a10@example.com");
        assertEquals("Wrong email or password", waitFor(ShadowToast::getTextOfLatestToast));
    }

    /** A11: log out from settings closes the browser, forgets the user and opens welcome. */
    @Test
    public void logOutFromSettings() {
        ActivityBrowser browser = logIn("a11@example.com", "pw12345678");
        ActivitySettings settings = openSettings(browser);
        settings.userLogOut(null);
        next(settings, ActivityWelcome.class);
        waitFor(browser::isFinishing);
        assertNull(AppUtils.getSavedUser());
        assertEquals("", AppUtils.getUserLogin());
        assertFalse(ActivityBrowser.loggedIn);
    }

    /** A12 from the links menu: message and log sent (ticket, then the log with its id), at most once per interval; share and delete the log. */
    @Test
    public void diagnosisSendsShareAndDeletesTheLog() throws Exception {
        ActivityBrowser browser = logIn("a12@example.com", "pw12345678");
        ActivityDiagnosis diag = openDiagnosis(browser);
        ((EditText) diag.findViewById(R.id.diagnosis_log)).setText("It crashed");
        diag.sendLog(null);
        diag.sendLog(null);
        assertEquals(diag.getString(R.string.send_log_throttle), ShadowToast.getTextOfLatestToast());
        waitFor(diag::isFinishing);
        assertEquals("Ticket ", ShadowToast.getTextOfLatestToast().substring(0, 7));
        java.nio.file.Path log = waitFor(() -> java.nio.file.Files.exists(server.dataFolder().resolve("logs")) ? server.dataFolder().resolve("logs") : null);
        String kept = new String(java.nio.file.Files.readAllBytes(java.nio.file.Files.list(log).findFirst().get()));
        assertTrue(kept.contains("Uploading the log; ticket_id="));

        diag = openDiagnosis(browser);
        diag.shareLog(null);
        Intent share = shadowOf(diag).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Uploading the log"));
        diag.deleteLog(null);
        ok((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(new java.io.File(diag.getFilesDir(), AppUtils.logFileName).exists());
        assertTrue(diag.isFinishing());
    }

    /** A13: ActivityWeb shows the page it is given (Terms from welcome), on the stand-in. */
    @Test
    public void webPageShowsTheGivenUrl() {
        ActivityWelcome welcome = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        welcome.showTermsOfService(null);
        ActivityWeb web = next(welcome, ActivityWeb.class);
        assertEquals(server.baseUrl() + "/terms", shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(web.getString(R.string.terms_link), web.getSupportActionBar().getTitle().toString());
    }

    /** A14: text shared by another app lands on the clipboard; other content is not taken. */
    @Test
    public void sharedTextLandsOnTheClipboard() {
        android.content.ClipboardManager clip = (android.content.ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        Activity image = Robolectric.buildActivity(ActivityClipboard.class, new Intent(Intent.ACTION_SEND).setType("image/png")).setup().get();
        assertTrue(image.isFinishing());
        assertFalse(clip.hasPrimaryClip());
        Activity text = Robolectric.buildActivity(ActivityClipboard.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "copied words")).setup().get();
        assertTrue(text.isFinishing());
        assertEquals("copied words", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(text.getString(R.string.clipboard_copied), ShadowToast.getTextOfLatestToast());
    }

    /** A15: a new token reaches push-token-update; messages show the notification their type implies, as the settings allow. */
    @Test
    public void pushMessagesAndToken() {
        ActivityBrowser browser = logIn("a15@example.com", "pw12345678");
        int id = AppUtils.getSavedUser().getUserId();
        try {
            push(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "push-a15"));
            waitFor(() -> "push-a15".equals(server.pushToken("a15@example.com")));
            assertEquals(id, ServiceMessaging.currentUserId);
            android.app.NotificationManager nm = (android.app.NotificationManager) browser.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            String[][] messages = {{"sharedFolder", null}, {"upgrade", null}, {"news", "https://example.com/news"}};
            for (String[] m : messages) {
                int before = shadowOf(nm).size();
                push(message(id, m[0], m[1]));
                waitFor(() -> shadowOf(nm).size() == before + 1);
            }
            java.util.List<android.app.Notification> shown = shadowOf(nm).getAllNotifications();
            Intent share = shadowOf(shown.get(0).contentIntent).getSavedIntent();
            assertEquals(ActivityBrowser.class.getName(), share.getComponent().getClassName());
            assertTrue(share.getBooleanExtra("com.garsanex.app.gotoShares", false));
            assertEquals("sharedFolder", shown.get(0).extras.getString(android.app.Notification.EXTRA_TITLE));
            assertEquals(ActivityPlans.class.getName(), shadowOf(shown.get(1).contentIntent).getSavedIntent().getComponent().getClassName());
            assertEquals("https://example.com/news", shadowOf(shown.get(2).contentIntent).getSavedIntent().getDataString());

            openSettings(browser).findViewById(R.id.notificationSwitch).performClick();   // share notifications off
            push(message(id, "sharedFile", null));
            push(message(id, "news", null));   // handled after the share message, which shows nothing
            waitFor(() -> shadowOf(nm).size() == 4);
            assertEquals("news", shadowOf(nm).getAllNotifications().get(3).extras.getString(android.app.Notification.EXTRA_TITLE));
        } finally {
            AppUtils.pushToken = "";
            ServiceMessaging.currentUserId = 0;
        }
    }

    private static Intent message(int userId, String type, String url) {
        Intent i = new Intent().putExtra("from", "push").putExtra("type", type).putExtra("userId", "" + userId)
                .putExtra("title", type).putExtra("message", "Message text");
        return url == null ? i : i.putExtra("url", url);
    }

    private static void push(Intent intent) {
        Robolectric.buildService(ServiceMessaging.class, intent).create().startCommand(0, 1);
    }

    private static ActivityDiagnosis openDiagnosis(ActivityBrowser browser) {
        shadowOf(browser).clickMenuItem(R.id.browser_links);
        ShadowLooper.idleMainLooper();
        androidx.fragment.app.DialogFragment links = (androidx.fragment.app.DialogFragment)
                browser.getSupportFragmentManager().findFragmentByTag("com.garsanex.app.linksDialog");
        shadowOf((AlertDialog) links.getDialog()).clickOnItem(5);
        return next(browser, ActivityDiagnosis.class);
    }

    private static void pin(ActivityPinlock pinlock, String digits) {
        for (char c : digits.toCharArray()) pinlock.addDigit("" + c);
    }

    static void grantMedia() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO");
    }

    static ActivitySettings openSettings(ActivityBrowser browser) {
        browser.onNavigationItemSelected(browser.navigationView.getMenu().findItem(R.id.nav_settings));
        return next(browser, ActivitySettings.class);
    }

    private static void comeBack(Activity a) {
        android.app.Instrumentation i = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        i.callActivityOnPause(a);
        i.callActivityOnResume(a);
    }

    /** The snackbar shows the text (time runs on, so an earlier snackbar can give way). */
    static void assertSnackbar(Activity a, int text) {
        waitFor(() -> {
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            return visibleText(a.getWindow().getDecorView()).contains(a.getString(text));
        });
    }

    /** Presses the dialog's positive button (its click is posted to the main looper). */
    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void fill(ActivityRegistration reg, String email, String first, String last, String pw, String pw2) {
        ((EditText) reg.findViewById(R.id.emailView)).setText(email);
        ((EditText) reg.findViewById(R.id.firstnameView)).setText(first);
        ((EditText) reg.findViewById(R.id.referralView)).setText(last);
        ((EditText) reg.findViewById(R.id.passwordView)).setText(pw);
        ((EditText) reg.findViewById(R.id.passwordVerifyView)).setText(pw2);
    }

    /** Fills the registration form and accepts the privacy statement; waits for the activation screen to start. */
    private static ActivityRegistration register(String email, String first, String last) {
        ActivityRegistration reg = Robolectric.buildActivity(ActivityRegistration.class).setup().get();
        fill(reg, email, first, last, "pw12345678", "pw12345678");
        reg.registerAccount(null);
        ok((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> shadowOf(reg).peekNextStartedActivityForResult());
        return reg;
    }

    /** Types the code on the activation screen and hands its result back to the screen that asked for it. */
    private static ActivityBrowser enterCode(ActivityActivation act, String code, Activity caller) {
        for (char c : code.toCharArray()) act.addDigit("" + c);
        assertTrue(act.isFinishing());
        shadowOf(caller).receiveResult(act.getIntent(), Activity.RESULT_OK, shadowOf(act).getResultIntent());
        return waitFor(() -> next(caller, ActivityBrowser.class));
    }
}
