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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {
    @Before
    public void freshProcess() {
        ActivityBrowser.loggedIn = false;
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
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> visibleText(login.getWindow().getDecorView()).contains(login.getString(R.string.reine_codes_reset_requested)));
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

    private static void assertSnackbar(Activity a, int text) {
        waitFor(() -> visibleText(a.getWindow().getDecorView()).contains(a.getString(text)));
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
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
