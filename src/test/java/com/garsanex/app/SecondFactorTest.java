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

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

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

    /** A7 security key registered over NFC (SetupU2F), then A6: sign-in with it (another key is refused first). */
    @Test
    @Config(shadows = SecurityKey.class)
    public void securityKeyRegisteredThenUsedAtSignIn() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        String email = "a6-u2f@example.com";
        ActivitySetupTFA tfa = openTfaSetup(logIn(email, "pw12345678"));
        ((RadioButton) tfa.findViewById(R.id.u2fRadio)).setChecked(true);
        tfa.do2faSetup(null);
        ActivityController<ActivitySetupU2F> setup = Robolectric.buildActivity(ActivitySetupU2F.class,
                shadowOf(tfa).getNextStartedActivity()).setup();
        waitFor(() -> setup.get().getIntent().hasExtra("com.garsanex.app.u2fChallenge"));
        setup.newIntent(tap());
        waitFor(setup.get()::isFinishing);
        assertEquals(tfa.getString(R.string.mfaRegisterFinished), ShadowToast.getTextOfLatestToast());
        waitFor(() -> text(tfa, R.id.u2fRadio).contains("[*]"));

        ActivityLogin login = startLogin(email);
        waitFor(() -> shadowOf(login).peekNextStartedActivity());
        ActivityController<ActivityMFA> mfa = Robolectric.buildActivity(ActivityMFA.class,
                shadowOf(login).getNextStartedActivity()).setup();
        waitFor(() -> mfa.get().getIntent().hasExtra("com.garsanex.app.u2fChallenge"));
        byte[] ours = SecurityKey.handle;
        SecurityKey.handle = new byte[32];   // someone else's key: it does not know the handle
        mfa.newIntent(tap());
        assertEquals(mfa.get().getString(R.string.mfa_failed) + " (1)", waitFor(ShadowToast::getTextOfLatestToast));
        SecurityKey.handle = ours;
        mfa.newIntent(tap());
        waitFor(mfa.get()::isFinishing);
        shadowOf(login).receiveResult(mfa.get().getIntent(), shadowOf(mfa.get()).getResultCode(), shadowOf(mfa.get()).getResultIntent());
        assertEquals(email, waitFor(() -> next(login, ActivityBrowser.class)).controller.apiRequest.getUser().getEmail());
    }

    /** The key being held to the phone: the tag the system hands to the foreground activity. */
    private static Intent tap() {
        try {
            Tag tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                    .invoke(null, new byte[]{1, 2, 3, 4}, new int[]{3 /* ISO-DEP */}, new Bundle[]{new Bundle()}, 0L);
            return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A U2F security key answering the APDUs sent over IsoDep: it makes a P-256 key pair on register and signs on authenticate. */
    @Implements(IsoDep.class)
    public static class SecurityKey extends ShadowIsoDep {
        static final byte[] CERT = Base64.getDecoder().decode("MIIBjzCCATWgAwIBAgIUaWia0C8SacAIc3pcKYvAVx70+JMwCgYIKoZIzj0EAwIwHDEaMBgGA1UEAwwRVGVzdCBzZWN1cml0eSBrZXkwIBcNMjYxMjE1MTgwMTA3WhgPMjEyNjExMjExODAxMDdaMBwxGjAYBgNVBAMMEVRlc3Qgc2VjdXJpdHkga2V5MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEqumH/kekx9zuQ/ksfyT4CtnPf8FTcrLtQXwcLqGemmlqsTSJVYX9ruVFdjFlpVlhRbO9oRTk2sKTgl0lhmUr8qNTMFEwHQYDVR0OBBYEFOCZuEPIuHVVtCSocR2bZy7a+kOuMB8GA1UdIwQYMBaAFOCZuEPIuHVVtCSocR2bZy7a+kOuMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIhAKfUn0M57ttzPKzj4CVsBBvWqk7iwcVhx0QbJQgZPqygAiApeT1abQHyl4mtzV0UpiYo6T8Uq9dk9YlXcEyfaLBBeA==");
        static final String ATTESTATION_KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgyI1d7ntVccjKD7p/LdZuc+xG7ZkZ+UqXFIfQ7hZSEn2hRANCAASq6Yf+R6TH3O5D+Sx/JPgK2c9/wVNysu1BfBwuoZ6aaWqxNIlVhf2u5UV2MWWlWWFFs72hFOTawpOCXSWGZSvy";
        static KeyPair credential;
        static byte[] handle;
        static int counter;

        @Implementation
        protected byte[] transceive(byte[] apdu) {
            try {
                if (apdu[1] == (byte) 0xA4) return new byte[]{(byte) 0x90, 0};   // SELECT of the U2F applet
                byte[] data = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xff));
                byte[] challenge = Arrays.copyOfRange(data, 0, 32), app = Arrays.copyOfRange(data, 32, 64);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (apdu[1] == 1) {   // REGISTER
                    KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
                    gen.initialize(new ECGenParameterSpec("secp256r1"));
                    credential = gen.generateKeyPair();
                    handle = new byte[32];
                    new SecureRandom().nextBytes(handle);
                    byte[] pub = Arrays.copyOfRange(credential.getPublic().getEncoded(), 26, 91);
                    PrivateKey attestation = KeyFactory.getInstance("EC").generatePrivate(
                            new PKCS8EncodedKeySpec(Base64.getDecoder().decode(ATTESTATION_KEY)));
                    out.write(5);
                    out.write(pub);
                    out.write(handle.length);
                    out.write(handle);
                    out.write(CERT);
                    out.write(sign(attestation, new byte[1], app, challenge, handle, pub));
                } else {   // AUTHENTICATE
                    if (!Arrays.equals(handle, Arrays.copyOfRange(data, 65, data.length))) return new byte[]{0x6A, (byte) 0x80};
                    byte[] presence = {1, 0, 0, 0, (byte) ++counter};
                    out.write(presence);
                    out.write(sign(credential.getPrivate(), app, presence, challenge));
                }
                out.write(0x90);
                out.write(0);
                return out.toByteArray();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        static byte[] sign(PrivateKey key, byte[]... parts) throws Exception {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(key);
            for (byte[] part : parts) signature.update(part);
            return signature.sign();
        }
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
