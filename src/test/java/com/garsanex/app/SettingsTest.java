/*
 * Robolectric tests of the settings screen. They cover switches stored per user and read back by
 * the app's own readers, the auto-upload worker, the download folder chooser, night mode, and
 * auto-encrypt, which needs the account's encryption key. Static state the screens change (the
 * crypto flag and the default night mode) is reset after each test. The tests reset the browser's
 * login and refresh statics themselves before logging in.
 */
package com.garsanex.app;

import android.app.AlertDialog;
import android.content.*;
import android.view.ViewGroup;
import android.widget.*;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.garsanex.api.UserInfo;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
    /**
     * Runs after every test, failed ones included, because both values are process-wide and would
     * carry into later tests.
     */
    @After
    public void restoreProcessState() {
        ActivityBrowser.cryptoActive = false;
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** Switches persist for this user only and are read where the app reads them; disk usage, auto-upload work, download folder, night mode. */
    @Test
    public void settingsPersistPerUserAndTakeEffect() throws Exception {
        // Resets browser statics that an earlier test may have left set, before this login.
        ActivityBrowser.loggedIn = false;
        ActivityBrowser.lastRefreshMillis = 0;
        AccountTest.grantMedia();
        Context ctx = RuntimeEnvironment.getApplication();
        ActivityBrowser browser = logIn("a9@example.com", AccountTest.PW);
        waitFor(() -> browser.getIntent().getParcelableExtra("com.garsanex.app.statinfo"));   // user-stats came back
        ActivitySettings s = AccountTest.openSettings(browser);
        // The extra disk usage row is expected to end with "10 GB" for the new account.
        assertTrue(SecondFactorTest.text(s, R.id.userRExtraDiskUsageValue).endsWith("10 GB"));
        int[] switches = {R.id.wifiSwitch, R.id.notificationSwitch, R.id.mediasNotificationSwitch, R.id.downloadNotificationSwitch,
                R.id.notificationSoundSwitch, R.id.notificationVibrateSwitch, R.id.smartUploadSwitch, R.id.autoplaySwitch, R.id.bgplaySwitch};
        // Each switch is clicked once, flipping it from its default.
        for (int id : switches) s.findViewById(id).performClick();
        String summary = new APIRequest(s.userInfo).buildSettingsSummary();   // the settings as the diagnosis ticket reads them
        // After one flip, four lines read ON and five read OFF, so the switches behind them
        // started the opposite way.
        for (String line : new String[]{"WiFi only: ON", "organize: ON", "autoplay: ON", "background playback: ON", "media playback: OFF",
                "sharing: OFF", "downloads: OFF", "sound: OFF", "vibration: OFF"}) assertTrue(line, summary.contains(line));
        UserInfo other = new UserInfo();
        // A user with the next id reads wifi-only as off, which shows the stored value is kept per
        // user.
        other.setUserId(s.userInfo.getUserId() + 1);
        assertFalse(ActivitySettings.isWifiOnly(other));
        ActivitySettings again = AccountTest.openSettings(browser);
        // A newly opened settings screen shows the same states as the screen that changed them.
        for (int id : switches) assertEquals(checked(s, id), checked(again, id));

        // Turning photo upload on shows a dialog. Even after its negative button the upload work
        // is enqueued, and turning the switch off again cancels that work.
        again.findViewById(R.id.uploadPhotosSwitch).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(WorkInfo.State.ENQUEUED, uploadWork(ctx));
        again.findViewById(R.id.uploadPhotosSwitch).performClick();
        assertEquals(WorkInfo.State.CANCELLED, uploadWork(ctx));

        again.findViewById(R.id.radioButton_other).performClick();
        DirectoryChooserActivity chooser = next(again, DirectoryChooserActivity.class);
        // Reaches the chooser's button row by position: the first child of the content view, then
        // that child's third child. The fourth button is OK.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
        buttons.getChildAt(3).performClick();   // OK: this folder
        shadowOf(again).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // The folder the chooser returned in `selected_dir` is what `AppUtils` reports as this
        // user's download directory.
        assertEquals(new File(shadowOf(chooser).getResultIntent().getStringExtra("selected_dir")), AppUtils.getDownloadDirectory(ctx, s.userInfo));

        // Choosing night mode on changes the app-wide default, and the browser is recreated on the
        // main looper.
        again.nightmodeRadioClick(again.findViewById(R.id.nightmodeRadioOn));
        ShadowLooper.idleMainLooper();   // the browser is recreated
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    /** Auto-encrypt: a key dialog that ends without a key leaves it off; with the account's key it stays on and the key is kept. */
    @Test
    public void autoEncryptNeedsTheEncryptionKey() {
        ActivityBrowser.loggedIn = false;
        ActivitySettings s = AccountTest.openSettings(logIn("a9-key@example.com", AccountTest.PW));
        CompoundButton encrypt = s.findViewById(R.id.autoEncryptSwitch);
        // Turning encryption on asks first, and the positive button leads to the key creation
        // dialog fragment.
        encrypt.performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DialogFragment create = waitFor(() -> (DialogFragment) s.getSupportFragmentManager().findFragmentByTag("cryptoGenerateDialog"));
        String salt = "0123456789abcdef0123456789abcdef";   // meanwhile another device sets the key
        // Stores on the server the hash derived from `key-of-mine` with this salt (the second
        // value of the pair). The account therefore already has a key when the dialog is
        // confirmed.
        assertFalse(new APIRequest(s.userInfo).storeCryptoHash(salt, (String) FileCipher.deriveKeyPair("key-of-mine", salt).second).isError());
        AlertDialog mine = (AlertDialog) create.getDialog();
        ((EditText) mine.findViewById(R.id.passwordInput)).setText("another-key");
        ((EditText) mine.findViewById(R.id.passwordVerifyView)).setText("another-key");
        // Confirming a different key once the account has one ends without a key. The switch flips
        // back off and the setting is not stored.
        AccountTest.ok(mine);
        waitFor(() -> !encrypt.isChecked());
        assertFalse(ActivitySettings.isUploadAutoEncrypt(s.userInfo));

        encrypt.performClick();
        // Waits for an alert dialog other than the earlier one, which is the dialog asking for the
        // existing key.
        AlertDialog ask = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() == mine ? null : (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        ((EditText) ask.findViewById(R.id.passwordInput)).setText("key-of-mine");
        // With the key that matches the stored hash, the key is kept for auto-upload and the
        // switch stays on.
        AccountTest.ok(ask);
        waitFor(() -> AppUtils.hasAutoUploadKey(s));
        assertTrue(encrypt.isChecked() && ActivitySettings.isUploadAutoEncrypt(s.userInfo));
    }

    private static boolean checked(ActivitySettings s, int id) {
        return ((CompoundButton) s.findViewById(id)).isChecked();
    }

    /**
     * Idles the main looper so the switch's work request is handled, then reads the state of the
     * first work under the browser's auto-upload work name.
     */
    private static WorkInfo.State uploadWork(Context ctx) throws Exception {
        ShadowLooper.idleMainLooper();
        return WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(ActivityBrowser.autoUploadWorkName).get().get(0).getState();
    }
}
