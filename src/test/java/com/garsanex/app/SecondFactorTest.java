/*
 * Robolectric tests of second-factor sign-in. Each method (SMS code, authenticator app, NFC
 * security key) is set up from settings and then used in a new login against the test server.
 * Robolectric builds the screens one by one, so the helpers drive them by hand. `setUp` opens
 * `ActivitySetupTFA` and picks a method, `typeCode` presses the keypad and passes `ActivityMFA`'s
 * result back to its caller, and `startLogin` clears the session before signing in again. The
 * security key is a shadow of `IsoDep` that answers U2F APDUs with a key pair it makes on
 * register. Its handle and counter stay in static fields between taps.
 */
package com.garsanex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.widget.*;

import com.garsanex.api.GAuthSetupResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.ByteArrayOutputStream;
import java.security.*;
import java.security.spec.*;
import java.util.Arrays;
import java.util.Base64;

import server.StandInServer;

import static com.garsanex.app.AccountTest.PW;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SecondFactorTest extends AppTest {
    /** SMS setup (SetupTFA -> SetupSMS -> code), then sign-in asks for the SMS code, sent again as the screen opens. */
    @Test
    public void smsCodeSetUpThenAskedAtSignIn() {
        String email = "a6-sms@example.com";
        ActivitySetupTFA tfa = setUp(email, R.id.smsRadio);
        ActivitySetupSMS sms = next(tfa, ActivitySetupSMS.class);
        // The phone number is typed one character at a time on the screen's keypad, the plus sign
        // included.
        for (char c : "+4915112345".toCharArray()) sms.appendDigit("" + c);
        sms.sendPhoneNumber(null);
        ActivityMFA mfa = waitFor(() -> next(sms, ActivityMFA.class));
        // `server.lastCode` gives the code the server most recently sent to this email, and typing
        // it confirms the number.
        typeCode(mfa, server.lastCode(email), sms);
        // The method's radio label gains "[*]" once the setup screen shows the method as active.
        waitFor(() -> text(tfa, R.id.smsRadio).contains("[*]"));
        // the code screen's own resend found no number stored yet, which is no error to show
        assertEquals(mfa.getString(R.string.mfa_send_sms), text(mfa, R.id.header_text_msg));

        ActivityLogin login = startLogin(email);
        // Two codes go out per sign-in: one when the login starts the code screen, and one more as
        // that screen opens. The first code is typed here and must be refused.
        String first = sentAtLogin(login, email);
        typeCode(sentAgain(next(login, ActivityMFA.class), first, email), first, login);   // replaced by the one sent again
        waitFor(() -> ShadowToast.showedToast("Wrong code"));
        ActivityLogin again = startLogin(email);
        String second = sentAtLogin(again, email);
        // The second sign-in types the latest code, so it gets through to the browser.
        typeCode(sentAgain(next(again, ActivityMFA.class), second, email), server.lastCode(email), again);
        waitFor(() -> next(again, ActivityBrowser.class));
    }

    private static String sentAtLogin(ActivityLogin login, String email) {
        // Yields null until the login has started its next activity. The code is therefore read
        // only after the step that sends it.
        return waitFor(() -> shadowOf(login).peekNextStartedActivity() == null ? null : server.lastCode(email));
    }

    /** The SMS code screen has the code sent again as it opens. */
    private static ActivityMFA sentAgain(ActivityMFA mfa, String sent, String email) {
        // Waits until the server's latest code differs from the one sent at login, which means the
        // code screen's resend has gone out.
        waitFor(() -> !sent.equals(server.lastCode(email)));
        return mfa;
    }

    /** Authenticator setup (QR bitmap, clock check, confirm) and sign-in with its code; then disabled with the password. */
    @Test
    public void authenticatorSetUpUsedAtSignInThenDisabled() {
        String email = "a6-gauth@example.com";
        ActivitySetupTFA tfa = setUp(email, R.id.gAuthRadio);
        ActivitySetupGAuth gauth = next(tfa, ActivitySetupGAuth.class);
        ImageView qr = waitFor(() -> gauth.findViewById(R.id.gauth_qrcode));
        // The QR code is drawn as a bitmap 400 pixels wide.
        assertEquals(400, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
        // The secret is taken from the setup data the screen received as an intent extra, and it
        // must also appear as text for entry by hand.
        String secret = ((GAuthSetupResponse) gauth.getIntent().getParcelableExtra("com.garsanex.app.gauthSetupData")).getSecret();
        assertTrue(text(gauth, R.id.gauth_secret).contains(secret));
        gauth.gauthConfirmSetup(null);
        // `StandInServer.totp` computes the current code from the same secret and the time in
        // whole seconds, as an authenticator app would.
        typeCode(next(gauth, ActivityMFA.class), StandInServer.totp(secret, System.currentTimeMillis() / 1000), gauth);
        waitFor(() -> text(tfa, R.id.gAuthRadio).contains("[*]"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());   // the clock check found the clocks agree

        ActivityLogin login = startLogin(email);
        // At sign-in the code screen asks for a new authenticator code, computed the same way.
        typeCode(waitFor(() -> next(login, ActivityMFA.class)), StandInServer.totp(secret, System.currentTimeMillis() / 1000), login);
        ActivitySetupTFA manage = openTfaSetup(waitFor(() -> next(login, ActivityBrowser.class)));
        assertTrue(text(manage, R.id.gAuthRadio).contains("[*]"));
        // Deleting asks for the account password in a dialog, and after OK the manage screen
        // finishes.
        manage.do2faDelete(null);
        ((EditText) AccountTest.latestDialog().findViewById(R.id.alertTextBox)).setText(PW);
        AccountTest.ok(AccountTest.latestDialog());
        waitFor(manage::isFinishing);
        // A new login now reaches the browser with no code screen in between.
        waitFor(() -> next(startLogin(email), ActivityBrowser.class));   // no second factor any more
    }

    /** Security key registered over NFC (SetupU2F), then sign-in with it (another key is refused first). */
    @Test
    @Config(shadows = SecurityKey.class)
    public void securityKeyRegisteredThenUsedAtSignIn() {
        // Makes NFC look present and switched on in three places: the hardware flag, the package
        // feature, and the default adapter's enabled state.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        String email = "a6-u2f@example.com";
        ActivitySetupTFA tfa = setUp(email, R.id.u2fRadio);
        // `ActivitySetupU2F` is built from the intent the setup screen started, and the key is
        // tapped once the screen holds its challenge.
        var setup = tapWhenAsked(Robolectric.buildActivity(ActivitySetupU2F.class, shadowOf(tfa).getNextStartedActivity()).setup());
        waitFor(setup.get()::isFinishing);
        assertEquals(tfa.getString(R.string.mfaRegisterFinished), ShadowToast.getTextOfLatestToast());
        waitFor(() -> text(tfa, R.id.u2fRadio).contains("[*]"));

        ActivityLogin login = startLogin(email);
        // Waits for the login to start its code screen, whose intent is then used to build
        // `ActivityMFA`.
        waitFor(() -> shadowOf(login).peekNextStartedActivity());
        // The registered handle is kept aside so it can be restored after the refused tap.
        byte[] ours = SecurityKey.handle;
        SecurityKey.handle = new byte[32];   // someone else's key, which does not know the handle
        var mfa = tapWhenAsked(Robolectric.buildActivity(ActivityMFA.class, shadowOf(login).getNextStartedActivity()).setup());
        // The refused tap is reported by a toast of `mfa_failed` followed by " (1)".
        assertEquals(mfa.get().getString(R.string.mfa_failed) + " (1)", waitFor(ShadowToast::getTextOfLatestToast));
        SecurityKey.handle = ours;
        // With the real handle back, a second tap is delivered to the same screen through
        // `newIntent`, and the screen then finishes.
        mfa.newIntent(tap());
        waitFor(mfa.get()::isFinishing);
        // The code screen's result is passed back to the login by hand. The login then opens the
        // browser for this user.
        shadowOf(login).receiveResult(mfa.get().getIntent(), shadowOf(mfa.get()).getResultCode(), shadowOf(mfa.get()).getResultIntent());
        assertEquals(email, waitFor(() -> next(login, ActivityBrowser.class)).controller.apiRequest.getUser().getEmail());
    }

    /** Once the screen has its challenge, the key is held to the phone: the system hands the tag to the foreground activity. */
    private static <T extends Activity> ActivityController<T> tapWhenAsked(ActivityController<T> screen) {
        // Waits until the screen's intent carries the `u2fChallenge` extra. Only then is the tap
        // delivered through `newIntent`, the way a foreground activity receives an NFC intent.
        waitFor(() -> screen.get().getIntent().hasExtra("com.garsanex.app.u2fChallenge"));
        return screen.newIntent(tap());
    }

    private static Intent tap() {
        try {
            // `Tag.createMockTag` is reached by reflection. The tag has id bytes 1, 2, 3, 4 and
            // one technology with an empty extras bundle.
            Tag tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                    .invoke(null, new byte[]{1, 2, 3, 4}, new int[]{3 /* ISO-DEP */}, new Bundle[]{new Bundle()}, 0L);
            return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test outright.
            throw new AssertionError(e);
        }
    }

    /** A U2F security key answering the APDUs sent over IsoDep: a P-256 key pair made on register, signing on authenticate. */
    @Implements(IsoDep.class)
    public static class SecurityKey extends ShadowIsoDep {
        /**
         * DER certificate that every register response contains unchanged, placed after the key
         * handle.
         */
        static final byte[] CERT = Base64.getDecoder().decode("MIIBjzCCATWgAwIBAgIUaWia0C8SacAIc3pcKYvAVx70+JMwCgYIKoZIzj0EAwIwHDEaMBgGA1UEAwwRVGVzdCBzZWN1cml0eSBrZXkwIBcNMjYxMjE1MTgwMTA3WhgPMjEyNjExMjExODAxMDdaMBwxGjAYBgNVBAMMEVRlc3Qgc2VjdXJpdHkga2V5MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEqumH/kekx9zuQ/ksfyT4CtnPf8FTcrLtQXwcLqGemmlqsTSJVYX9ruVFdjFlpVlhRbO9oRTk2sKTgl0lhmUr8qNTMFEwHQYDVR0OBBYEFOCZuEPIuHVVtCSocR2bZy7a+kOuMB8GA1UdIwQYMBaAFOCZuEPIuHVVtCSocR2bZy7a+kOuMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIhAKfUn0M57ttzPKzj4CVsBBvWqk7iwcVhx0QbJQgZPqygAiApeT1abQHyl4mtzV0UpiYo6T8Uq9dk9YlXcEyfaLBBeA==");
        /**
         * PKCS#8-encoded EC private key, parsed on each register, which signs the registration
         * data.
         */
        static final String ATTESTATION_KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgyI1d7ntVccjKD7p/LdZuc+xG7ZkZ+UqXFIfQ7hZSEn2hRANCAASq6Yf+R6TH3O5D+Sx/JPgK2c9/wVNysu1BfBwuoZ6aaWqxNIlVhf2u5UV2MWWlWWFFs72hFOTawpOCXSWGZSvy";
        /**
         * Static so that the pair made by a register tap is still there for a later authenticate
         * tap, even if that tap comes through another `IsoDep` object.
         */
        static KeyPair credential;
        /**
         * Random 32-byte key handle from the last register. An authenticate request must carry
         * exactly these bytes, and the test swaps this field to make a tap fail.
         */
        static byte[] handle;
        /**
         * Signature counter, raised before each accepted authenticate; only its low byte reaches
         * the response.
         */
        static int counter;

        @Implementation
        protected byte[] transceive(byte[] apdu) throws java.io.IOException {
            if (apdu[1] == (byte) 0xA4) return new byte[]{(byte) 0x90, 0};   // SELECT of the U2F applet
            // Reads the command data using the short length byte at offset 4. With a length of 64,
            // data is `apdu[5..69)`: the 32-byte challenge and then the 32-byte application
            // parameter, split on the next line.
            byte[] data = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xff));
            // Authenticate data starts with the same 64 bytes, followed by a handle length byte at
            // offset 64 and the handle from offset 65.
            byte[] challenge = Arrays.copyOfRange(data, 0, 32), app = Arrays.copyOfRange(data, 32, 64);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                if (apdu[1] == 1) {   // REGISTER
                    KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
                    gen.initialize(new ECGenParameterSpec("secp256r1"));
                    credential = gen.generateKeyPair();
                    new SecureRandom().nextBytes(handle = new byte[32]);
                    // The X.509 encoding of a P-256 public key is 91 bytes. Its last 65 bytes,
                    // from offset 26, are the uncompressed point that goes into the register
                    // response.
                    byte[] pub = Arrays.copyOfRange(credential.getPublic().getEncoded(), 26, 91);
                    PrivateKey attestation = KeyFactory.getInstance("EC").generatePrivate(
                            new PKCS8EncodedKeySpec(Base64.getDecoder().decode(ATTESTATION_KEY)));
                    // Register response in order: leading byte 5, public key, handle length,
                    // handle, certificate, then the attestation signature. That signature covers
                    // one zero byte, the application, the challenge, the handle and the public
                    // key.
                    out.write(new byte[]{5});
                    out.write(pub);
                    out.write(new byte[]{(byte) handle.length});
                    out.write(handle);
                    out.write(CERT);
                    out.write(sign(attestation, new byte[1], app, challenge, handle, pub));
                } else {   // AUTHENTICATE
                    // A handle other than the registered one is refused with status 6A 80. No
                    // signature is sent and the counter is not raised.
                    if (!Arrays.equals(handle, Arrays.copyOfRange(data, 65, data.length))) return new byte[]{0x6A, (byte) 0x80};
                    // User-presence flag 1 is followed by a 4-byte counter of which only the last
                    // byte is set. When `counter` was 0, this sends 01 00 00 00 01.
                    byte[] presence = {1, 0, 0, 0, (byte) ++counter};
                    out.write(presence);
                    // Signs the application, the presence bytes and the challenge with the private
                    // key made at register.
                    out.write(sign(credential.getPrivate(), app, presence, challenge));
                }
            } catch (GeneralSecurityException e) {
                // A crypto setup failure fails the test instead of being passed on as an
                // `IOException`.
                throw new AssertionError(e);
            }
            // Every answer that gets this far ends with status 90 00.
            out.write(new byte[]{(byte) 0x90, 0});
            return out.toByteArray();
        }

        static byte[] sign(PrivateKey key, byte[]... parts) throws GeneralSecurityException {
            // `SHA256withECDSA` gives a DER-encoded ECDSA signature over the parts fed in order,
            // so the order of the arguments is the order of the signed bytes.
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(key);
            for (byte[] part : parts) signature.update(part);
            return signature.sign();
        }
    }

    private static ActivitySetupTFA setUp(String email, int method) {
        // Logs in, opens the two-factor screen, checks the method's radio button and starts its
        // setup. Callers then pick up the screen that setup starts.
        ActivitySetupTFA tfa = openTfaSetup(logIn(email, PW));
        ((RadioButton) tfa.findViewById(method)).setChecked(true);
        tfa.do2faSetup(null);
        return tfa;
    }

    private static ActivitySetupTFA openTfaSetup(ActivityBrowser browser) {
        ActivitySettings settings = AccountTest.openSettings(browser);
        settings.setup2FA(null);
        ActivitySetupTFA tfa = next(settings, ActivitySetupTFA.class);
        // Returns only once the screen's intent carries the `mfaMethod` extra.
        waitFor(() -> tfa.getIntent().hasExtra("com.garsanex.app.mfaMethod"));
        return tfa;
    }

    /** Signs in again from scratch, as after logging out. */
    static ActivityLogin startLogin(String email) {
        // Clears the stored session and data, so the sign-in below starts from the login screen
        // with nothing kept.
        ActivityBrowser.logoutAndClearData(null, null, false);
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextTextEmailAddress)).setText(email);
        ((EditText) login.findViewById(R.id.editTextTextPassword)).setText(PW);
        login.startLogin(null);
        return login;
    }

    /** Types the code on the second-factor keypad and hands the screen's result to its caller. */
    static void typeCode(ActivityMFA mfa, String code, Activity caller) {
        for (char c : code.toCharArray()) mfa.appendDigit("" + c);
        // Robolectric does not carry results between activities built separately. The code
        // screen's result code and result intent are therefore handed to the caller here.
        shadowOf(caller).receiveResult(mfa.getIntent(), shadowOf(mfa).getResultCode(), shadowOf(mfa).getResultIntent());
    }

    /**
     * Reads a `TextView`'s text. The tests use it for the "[*]" marker on method radios and for
     * header messages.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
