/*
 * Robolectric tests that walk account flows end to end against the test server in the inherited
 * server field: automatic sign-in, password reset, registration and activation, PIN lock, account
 * deletion, logout, diagnosis, shared text and push messages. Each test drives activities
 * directly, follows the activities they start with next, and polls asynchronous outcomes with
 * waitFor, both taken from AppTest. The helpers at the bottom open screens, press dialog buttons
 * and type digits, and several are package-visible for other test classes.
 */
package com.garsanex.app;

import android.app.*;
import android.content.*;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {
    /**
     * The shared password; the mismatch case in registerActivateAndSignIn uses this text without
     * its last character.
     */
    static final String PW = "pw12345678";

    /** A saved user goes through get-auth straight to the browser; a refused token (1001) logs out to welcome. */
    @Test
    public void savedUserSignsInAutomaticallyUntilTheServerRefusesItsToken() {
        logIn("a3@example.com", PW);
        // ActivityBrowser.loggedIn is static and outlives the activity, so it is cleared before
        // each new welcome screen.
        ActivityBrowser.loggedIn = false;
        ActivityWelcome welcome = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        assertEquals("a3@example.com", waitFor(() -> next(welcome, ActivityBrowser.class)).controller.apiRequest.getUser().getEmail());
        new APIRequest(AppUtils.getSavedUser()).logout();   // the session ends elsewhere
        ActivityBrowser.loggedIn = false;
        ActivityWelcome again = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        ActivityWelcome shown = waitFor(() -> next(again, ActivityWelcome.class));
        assertNull(AppUtils.getSavedUser());
        assertEquals(4, ((ViewPager) shown.findViewById(R.id.pager)).getAdapter().getCount());
    }

    /** The reset dialog on the login screen sends password-reset. */
    @Test
    public void passwordResetFromTheLoginScreen() {
        server.addUser("a4@example.com", PW);
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        login.showResetPasswordDialog(null);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.textEditEmailReset)).setText("a4@example.com");
        ok(dialog);
        assertSnackbar(login, R.string.reine_codes_reset_requested);
    }

    /** Register (the form refusing a bad surname or unequal passwords first), activate with the mailed code (resend limited), signed in. */
    @Test
    public void registerActivateAndSignIn() {
        ActivityRegistration form = Robolectric.buildActivity(ActivityRegistration.class).setup().get();
        fill(form, "a5@example.com", "O'Neil", PW);
        assertSnackbar(form, R.string.lblInvalidUsername);
        fill(form, "a5@example.com", "Neil", "pw1234567");
        assertSnackbar(form, R.string.lblInvalidPasswordMatch);
        // No code has been mailed, so neither refused form reached the server.
        assertNull(server.lastCode("a5@example.com"));
        ActivityRegistration reg = register("a5@example.com");
        ActivityActivation act = next(reg, ActivityActivation.class);
        assertEquals(act.getString(R.string.title_activate), act.getSupportActionBar().getTitle().toString());
        act.resendCode(null);
        assertEquals(act.getString(R.string.activationfragment_reg_done_text), waitFor(ShadowToast::getTextOfLatestToast));
        // The first resend succeeds with a toast; the immediate second one is refused, which shows
        // the resend limit.
        act.resendCode(null);
        assertEquals(act.getString(R.string.resend_failed_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("a5@example.com", enterCode(act, server.lastCode("a5@example.com"), reg).controller.apiRequest.getUser().getEmail());
        assertNotNull(AppUtils.getSavedUser());
    }

    /** From the login screen, an account not yet activated is activated there (a wrong code first). */
    @Test
    public void unactivatedAccountIsActivatedFromTheLoginScreen() {
        next(register("a5-login@example.com"), ActivityActivation.class);   // left without a code
        ActivityLogin login = SecondFactorTest.startLogin("a5-login@example.com");
        ActivityActivation act = waitFor(() -> next(login, ActivityActivation.class));
        String code = server.lastCode("a5-login@example.com");
        // Types a code that is sure to differ from the mailed one: 1111 when the mailed code is
        // 0000, otherwise 0000.
        for (char c : (code.equals("0000") ? "1111" : "0000").toCharArray()) act.addDigit("" + c);
        // Robolectric hands results back only when told, so the result of the failed activation is
        // delivered to the login screen here, which then opens activation again.
        shadowOf(login).receiveResult(act.getIntent(), Activity.RESULT_OK, shadowOf(act).getResultIntent());
        ActivityActivation again = waitFor(() -> next(login, ActivityActivation.class));
        assertEquals("a5-login@example.com", enterCode(again, code, login).controller.apiRequest.getUser().getEmail());
    }

    /** A PIN set in settings (a mismatched repeat first) is asked again after PIN_TIMEOUT_MS, by the browser and the upload screen. */
    @Test
    public void pinSetInSettingsIsAskedAgainAfterTheTimeout() {
        ActivityBrowser browser = logIn("a8@example.com", PW);
        ActivitySettings settings = openSettings(browser);
        settings.findViewById(R.id.usePinCodeSwitch).performClick();
        ActivityPinlock set = next(settings, ActivityPinlock.class);
        // The first four digits set 1234 and the next four repeat it with the last digit wrong, so
        // the confirm step fails.
        pin(set, "12341235");
        assertEquals(set.getString(R.string.pin_confirm_error), SecondFactorTest.text(set, R.id.pinStatus));
        // A matching repeat enables the PIN and closes the lock screen.
        pin(set, "12341234");
        assertTrue(set.isFinishing() && ActivitySettings.isPinCodeEnabled(settings.userInfo));
        comeBack(browser);   // within the timeout: not asked
        assertNull(shadowOf(browser).getNextStartedActivity());
        // Moves the last prompt time back by a full timeout instead of waiting, so the next resume
        // finds it expired.
        ActivityBrowser.pinPromptMillis -= ActivityBrowser.PIN_TIMEOUT_MS;
        comeBack(browser);
        ActivityPinlock ask = next(browser, ActivityPinlock.class);
        pin(ask, "9999");
        assertEquals(ask.getString(R.string.pin_code_wrong), SecondFactorTest.text(ask, R.id.pinStatus));
        assertFalse(ask.isFinishing());
        pin(ask, "1234");
        assertTrue(ask.isFinishing());
        // Expired again, so that the upload screen opened by a share intent asks as well, with
        // pinFromBrowser set on its prompt.
        ActivityBrowser.pinPromptMillis -= ActivityBrowser.PIN_TIMEOUT_MS;
        grantMedia();
        Activity upload = Robolectric.buildActivity(ActivityFileUpload.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "note")).setup().get();
        assertTrue(next(upload, ActivityPinlock.class).pinFromBrowser);
    }

    /** Deleting the account asks its password (a wrong one refused), removes it on the stand-in and signs out. */
    @Test
    public void deleteAccount() {
        ActivitySettings settings = openSettings(logIn("a10@example.com", PW));
        settings.userAccountDelete(null);
        ok(latestDialog());   // yes, delete
        ((EditText) latestDialog().findViewById(R.id.dialogDeleteAccText)).setText("wrong-pw");
        ok(latestDialog());
        waitFor(() -> ShadowToast.showedToast("Wrong password"));
        // Reopens the password dialog directly for the second try.
        settings.showDeleteAccountDialog();
        ((EditText) latestDialog().findViewById(R.id.dialogDeleteAccText)).setText(PW);
        ok(latestDialog());
        waitFor(() -> next(settings, ActivityWelcome.class));
        // Logging in with the deleted account gets the same refusal as a wrong password, showing
        // that the account is gone.
        SecondFactorTest.startLogin("a10@example.com");
        waitFor(() -> ShadowToast.showedToast("Wrong email or password"));
    }

    /** Log out from settings, after a push token arrived, closes the browser, forgets the user and opens welcome, then the login form. */
    @Test
    public void logOutFromSettings() {
        ActivityBrowser browser = logIn("a11@example.com", PW);
        push(Robolectric.buildService(ServiceMessaging.class).create(), new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "push-a11"));
        // Waiting for the server's record ensures the token arrived before the logout starts.
        waitFor(() -> "push-a11".equals(server.pushToken("a11@example.com")));
        ActivitySettings settings = openSettings(browser);
        settings.userLogOut(null);
        ActivityWelcome welcome = next(settings, ActivityWelcome.class);
        assertTrue(browser.isFinishing() && !ActivityBrowser.loggedIn);
        assertNull(AppUtils.getSavedUser());
        assertEquals("", AppUtils.getUserLogin());
        welcome.startLoginScreen(null);
        ActivityLogin login = next(welcome, ActivityLogin.class);
        assertNotNull(login.findViewById(R.id.editTextTextEmailAddress));
        // The login screen starts nothing by itself once the user is forgotten.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** From the links menu, the diagnosis screen shows the log; message and log sent (ticket, then the log with its id), at most once per interval; share and delete the log. */
    @Test
    public void diagnosisSendsShareAndDeletesTheLog() throws Exception {
        ActivityBrowser browser = logIn("a12@example.com", PW);
        ActivityDiagnosis diag = openDiagnosis(browser);
        EditText logView = diag.findViewById(R.id.diagnosis_log);
        assertTrue(logView.getText().toString().startsWith(AppUtils.getDeviceInfo()));
        logView.setText("It crashed");
        diag.sendLog(null);
        // A second send right after the first hits the throttle.
        diag.sendLog(null);
        assertEquals(diag.getString(R.string.send_log_throttle), ShadowToast.getTextOfLatestToast());
        waitFor(diag::isFinishing);
        // Every non-digit is removed, so the example toast yields "7".
        String ticket = ShadowToast.getTextOfLatestToast().replaceAll("\\D", "");   // "Ticket 7 submitted"
        // Uploaded logs are stored in the test server's data folder, named by ticket.
        Path kept = server.dataFolder().resolve("logs/ticket-" + ticket + "-applog2.txt");
        waitFor(() -> Files.exists(kept));
        // The uploaded log holds the app's own line with the same ticket id, so the log was sent
        // after the ticket existed.
        assertTrue(Files.readString(kept).contains("Uploading the log; ticket_id=" + ticket));

        // A new diagnosis screen, because the first one finished after sending.
        diag = openDiagnosis(browser);
        diag.shareLog(null);
        // shareLog starts a chooser, and the actual share intent is carried in the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(diag).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Uploading the log"));
        diag.deleteLog(null);
        ok(latestDialog());
        // The delete goes through its confirm dialog, and afterwards the log file is gone from the
        // files directory.
        assertFalse(new java.io.File(diag.getFilesDir(), AppUtils.logFileName).exists());
    }

    /** Text shared by another app lands on the clipboard; other content is not taken. */
    @Test
    public void sharedTextLandsOnTheClipboard() {
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The same intent is used twice, and only its type changes between the two tries.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "copied words");
        assertTrue(Robolectric.buildActivity(ActivityClipboard.class, send.setType("image/png")).setup().get().isFinishing());
        assertFalse(clip.hasPrimaryClip());
        Robolectric.buildActivity(ActivityClipboard.class, send.setType("text/plain")).setup();
        assertEquals("copied words", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** A new token reaches push-token-update; messages show the notification their type implies, as the settings allow. */
    @Test
    public void pushMessagesAndToken() {
        ActivityBrowser browser = logIn("a15@example.com", PW);
        int id = AppUtils.getSavedUser().getUserId();
        var push = Robolectric.buildService(ServiceMessaging.class).create();   // one service, handling one message at a time
        try {
            push(push, new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "push-a15"));
            waitFor(() -> "push-a15".equals(server.pushToken("a15@example.com")));
            NotificationManager nm = (NotificationManager) browser.getSystemService(Context.NOTIFICATION_SERVICE);
            // One message for each type, each expected to add one notification, three in all.
            for (String type : new String[]{"sharedFolder", "upgrade", "news"}) push(push, message(id, type));
            waitFor(() -> shadowOf(nm).size() == 3);
            Intent share = opens(nm, "sharedFolder");
            assertEquals(ActivityBrowser.class.getName(), share.getComponent().getClassName());
            assertTrue(share.getBooleanExtra("com.garsanex.app.gotoShares", false));
            assertEquals(ActivityPlans.class.getName(), opens(nm, "upgrade").getComponent().getClassName());
            assertEquals("https://example.com/news", opens(nm, "news").getDataString());

            openSettings(browser).findViewById(R.id.notificationSwitch).performClick();   // share notifications off
            push(push, message(id, "sharedFile"));
            push(push, message(id, "other"));   // handled after the share message, which shows nothing
            // Four rather than five, because the sharedFile message showed nothing while share
            // notifications were off.
            waitFor(() -> shadowOf(nm).size() == 4);
            assertNotNull(opens(nm, "other"));
        } finally {
            // AppUtils.pushToken is static, so it is reset in finally to keep this token out of
            // later tests.
            AppUtils.pushToken = "";
        }
    }

    /**
     * Finds the notification whose title matches and returns the intent its PendingIntent would
     * send, or null when none matches.
     */
    private static Intent opens(NotificationManager nm, String title) {
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return shadowOf(n.contentIntent).getSavedIntent();
        return null;
    }

    /**
     * Builds an intent with a push message's action and fields. The title is set to the type so
     * that opens can find it, and only news carries a URL.
     */
    private static Intent message(int userId, String type) {
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "push").putExtra("type", type)
                .putExtra("userId", "" + userId).putExtra("title", type).putExtra("message", "text");
        return type.equals("news") ? i.putExtra("url", "https://example.com/news") : i;
    }

    private static void push(org.robolectric.android.controller.ServiceController<ServiceMessaging> service, Intent intent) {
        service.get().handleIntent(intent);   // what the library's service does with each intent the push service sends
    }

    /**
     * Opens the links menu and picks the item at index 5, which must stay the diagnosis entry for
     * this helper to work.
     */
    private static ActivityDiagnosis openDiagnosis(ActivityBrowser browser) {
        shadowOf(browser).clickMenuItem(R.id.browser_links);
        // The dialog fragment's dialog exists only after the main looper has run the posted
        // transaction.
        ShadowLooper.idleMainLooper();
        var links = (androidx.fragment.app.DialogFragment) browser.getSupportFragmentManager().findFragmentByTag("com.garsanex.app.linksDialog");
        shadowOf((AlertDialog) links.getDialog()).clickOnItem(5);
        return next(browser, ActivityDiagnosis.class);
    }

    /**
     * Types the digits one at a time, as the keypad would.
     */
    private static void pin(ActivityPinlock pinlock, String digits) {
        for (char c : digits.toCharArray()) pinlock.addDigit("" + c);
    }

    /**
     * Runs pause and then resume through Instrumentation, so the activity's lifecycle callbacks
     * fire as they do when the user leaves and comes back.
     */
    private static void comeBack(Activity a) {
        Instrumentation i = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        i.callActivityOnPause(a);
        i.callActivityOnResume(a);
    }

    /**
     * Package-visible so that other test classes can grant the three media read permissions too.
     */
    static void grantMedia() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO");
    }

    /**
     * Selects the settings entry of the navigation drawer and returns the settings activity it
     * starts.
     */
    static ActivitySettings openSettings(ActivityBrowser browser) {
        browser.onNavigationItemSelected(browser.navigationView.getMenu().findItem(R.id.nav_settings));
        return next(browser, ActivitySettings.class);
    }

    /**
     * The last alert dialog shown, or null if none has been shown.
     */
    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Positive button; the click is posted to the main looper. */
    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Time runs on, so an earlier snackbar can give way. */
    static void assertSnackbar(Activity a, int text) {
        waitFor(() -> {
            // Each poll advances the main looper by 500 ms and then searches all visible text
            // under the decor view for the string.
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            return visibleText(a.getWindow().getDecorView()).contains(a.getString(text));
        });
    }

    /**
     * Fills the five fields in order, with the first name Ann and PW as the password, then
     * submits; only the third value and the repeated password vary between calls.
     */
    private static void fill(ActivityRegistration reg, String email, String surname, String passwordVerify) {
        int[] ids = {R.id.emailView, R.id.firstnameView, R.id.referralView, R.id.passwordView, R.id.passwordVerifyView};
        String[] values = {email, "Ann", surname, PW, passwordVerify};
        for (int i = 0; i < ids.length; i++) ((EditText) reg.findViewById(ids[i])).setText(values[i]);
        reg.registerAccount(null);
    }

    /** Registers, accepting the privacy statement. */
    private static ActivityRegistration register(String email) {
        // The form is filled with valid values and the privacy dialog is accepted; waitFor returns
        // once the activation screen has been started for a result.
        ActivityRegistration reg = Robolectric.buildActivity(ActivityRegistration.class).setup().get();
        fill(reg, email, "Smith", PW);
        ok(latestDialog());
        waitFor(() -> shadowOf(reg).peekNextStartedActivityForResult());
        return reg;
    }

    /** Types the code and hands the activation result back to its caller. */
    private static ActivityBrowser enterCode(ActivityActivation act, String code, Activity caller) {
        // The digits are typed and the result is delivered to the caller by hand, and the browser
        // that the caller then opens is returned.
        for (char c : code.toCharArray()) act.addDigit("" + c);
        shadowOf(caller).receiveResult(act.getIntent(), Activity.RESULT_OK, shadowOf(act).getResultIntent());
        return waitFor(() -> next(caller, ActivityBrowser.class));
    }
}
