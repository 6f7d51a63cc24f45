package com.garsanex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garsanex.api.GAuthSetupResponse;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SecondFactorTest extends AppTest {
    @Before
    public void freshProcess() {
        ActivityBrowser.loggedIn = false;
    }

    /** A7 SMS setup (SetupTFA -> SetupSMS -> code), then A6: sign-in asks for the SMS code (resent on open). */
    @Test
    public void smsCodeSetUpThenAskedAtSignIn() {
        String email = "a6-sms@example.com";
        ActivitySetupTFA tfa = openTfaSetup(logIn(email, "pw12345678"));
        ((RadioButton) tfa.findViewById(R.id.smsRadio)).setChecked(true);
        tfa.do2faSetup(null);
        ActivitySetupSMS sms = next(tfa, ActivitySetupSMS.class);
        for (char c : "+4915112345".toCharArray()) sms.appendDigit("" + c);
        sms.sendPhoneNumber(null);
        ActivityMFA mfa = waitFor(() -> next(sms, ActivityMFA.class));
        typeCode(mfa, server.lastCode(email), sms);
        waitFor(sms::isFinishing);
        waitFor(() -> text(tfa, R.id.smsRadio).contains("[*]"));
        // the code screen's own resend found no number stored yet, which is no error to show
        assertEquals(mfa.getString(R.string.mfa_send_sms), text(mfa, R.id.header_text_msg));

        ActivityLogin login = startLogin(email);
        String first = waitFor(() -> shadowOf(login).peekNextStartedActivity() == null ? null : server.lastCode(email));
        ActivityMFA ask = askedAgain(login, first, email);
        ShadowToast.reset();
        typeCode(ask, first, login);   // the resend replaced it
        assertEquals("Wrong code", waitFor(ShadowToast::getTextOfLatestToast));
        ActivityLogin again = startLogin(email);
        String second = waitFor(() -> shadowOf(again).peekNextStartedActivity() == null ? null : server.lastCode(email));
        typeCode(askedAgain(again, second, email), server.lastCode(email), again);
        waitFor(() -> next(again, ActivityBrowser.class));
    }

    /** The second-factor screen for SMS asks the server to send the code again as it opens. */
    private static ActivityMFA askedAgain(ActivityLogin login, String sent, String email) {
        ActivityMFA mfa = next(login, ActivityMFA.class);
        waitFor(() -> !sent.equals(server.lastCode(email)));
        return mfa;
    }

    /** A7 authenticator setup (QR bitmap, clock check, confirm) and A6 sign-in with its code; then disabled with the password. */
    @Test
    public void authenticatorSetUpUsedAtSignInThenDisabled() {
        String email = "a6-gauth@example.com";
        ActivitySetupTFA tfa = openTfaSetup(logIn(email, "pw12345678"));
        ((RadioButton) tfa.findViewById(R.id.gAuthRadio)).setChecked(true);
        tfa.do2faSetup(null);
        ActivitySetupGAuth gauth = next(tfa, ActivitySetupGAuth.class);
        ImageView qr = waitFor(() -> gauth.findViewById(R.id.gauth_qrcode));
        assertEquals(400, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
        String secret = ((GAuthSetupResponse) gauth.getIntent().getParcelableExtra("com.garsanex.app.gauthSetupData")).getSecret();
        assertTrue(text(gauth, R.id.gauth_secret).contains(secret));
        gauth.gauthConfirmSetup(null);
        typeCode(next(gauth, ActivityMFA.class), StandInServer.totp(secret, System.currentTimeMillis() / 1000), gauth);
        waitFor(gauth::isFinishing);
        waitFor(() -> text(tfa, R.id.gAuthRadio).contains("[*]"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());   // the clock check found the clocks agree

        ActivityLogin login = startLogin(email);
        ActivityMFA ask = waitFor(() -> next(login, ActivityMFA.class));
        typeCode(ask, StandInServer.totp(secret, System.currentTimeMillis() / 1000), login);
        ActivityBrowser browser = waitFor(() -> next(login, ActivityBrowser.class));

        ActivitySetupTFA manage = openTfaSetup(browser);
        assertTrue(text(manage, R.id.gAuthRadio).contains("[*]"));
        manage.do2faDelete(null);
        AlertDialog ask2 = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask2.findViewById(R.id.alertTextBox)).setText("pw12345678");
        ask2.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(manage::isFinishing);
        waitFor(() -> next(startLogin(email), ActivityBrowser.class));   // no second factor any more
    }

    static ActivitySetupTFA openTfaSetup(ActivityBrowser browser) {
        browser.onNavigationItemSelected(browser.navigationView.getMenu().findItem(R.id.nav_settings));
        ActivitySettings settings = next(browser, ActivitySettings.class);
        settings.setup2FA(null);
        ActivitySetupTFA tfa = next(settings, ActivitySetupTFA.class);
        waitFor(() -> tfa.getIntent().hasExtra("com.garsanex.app.mfaMethod"));
        return tfa;
    }

    /** Signs in again from scratch, as after logging out. */
    static ActivityLogin startLogin(String email) {
        ActivityBrowser.logoutAndClearData(null, null, false);
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextTextEmailAddress)).setText(email);
        ((EditText) login.findViewById(R.id.editTextTextPassword)).setText("pw12345678");
        login.startLogin(null);
        return login;
    }

    /** Types the code on the second-factor keypad and hands the screen's result to its caller. */
    static void typeCode(ActivityMFA mfa, String code, Activity caller) {
        for (char c : code.toCharArray()) mfa.appendDigit("" + c);
        assertTrue(mfa.isFinishing());
        shadowOf(caller).receiveResult(mfa.getIntent(), shadowOf(mfa).getResultCode(), shadowOf(mfa).getResultIntent());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
