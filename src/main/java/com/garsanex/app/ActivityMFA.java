/*
 * Collects a second authentication factor and returns it to the caller as the activity result. For
 * "sms" and "gauth" the user types a numeric code on on-screen buttons or hardware keys. Each
 * digit goes into enteredCode and passes through updateDisplay to submitIfComplete, which finishes
 * once the code reaches codeLength. For "u2f" a challenge is fetched on a background executor and
 * kept in a field, the launching intent and saved state. While resumed, NFC foreground dispatch
 * routes a tapped key to onNewIntent, and authenticateWithTag has the key sign the challenge, then
 * sends the response on a background thread. All network results are posted back to the main
 * looper, and the activity is reached through a WeakReference.
 */
package com.garsanex.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.garsanex.api.StatusResponse;
import com.garsanex.api.U2FAuthResponse;
import com.garsanex.api.UserInfo;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.json.JSONException;

/**
 * Callers pass the code length, MFA method, user info and an optional earlier U2F challenge as
 * intent extras; onCreate reads them all.
 */
public class ActivityMFA extends AppCompatActivity {

    // provided when calling
    static int defaultCodeLength = 5;
    static int extendedCodeLength = 6;
    private UserInfo userInfo = null;

    /**
     * One string per digit, in entry order. Its size never exceeds codeLength because appendDigit
     * and digitEnter refuse input once full.
     */
    private final ArrayList<String> enteredCode = new ArrayList<>();
    private String mfaMethod = "";
    /**
     * Starts at 5 and is overwritten in onCreate from the codeLength extra, which also defaults to
     * 5 when absent.
     */
    private int codeLength = defaultCodeLength;
    /**
     * Null until a challenge has been fetched or restored; a non-null value makes onCreate and
     * onResume reuse it instead of asking the server again.
     */
    private U2FAuthResponse u2fChallenge = null;

    /**
     * Also writes the challenge into the launching intent, which onResume wraps in the NFC
     * PendingIntent, so later deliveries carry it. The header prompt changes only when an enabled
     * NFC adapter is present.
     */
    private void showU2fChallenge(U2FAuthResponse result) {
        this.u2fChallenge = result;
        getIntent().putExtra("com.garsanex.app.u2fChallenge", result);

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        if (adapter != null && adapter.isEnabled()) {
            ((TextView) findViewById(R.id.header_text_msg)).setText(R.string.mfa_insert_key);
        }
    }

    /**
     * Fires only at exactly codeLength digits: with codeLength 6 and "12345" entered nothing
     * happens, and a sixth digit returns "123456" plus the unchanged userInfo as RESULT_OK.
     */
    void submitIfComplete() {
        if (enteredCode.size() == codeLength) {
            // compose the entered code and send it to the MFA step
            final String enteredCodeStr = joinDigits(enteredCode);
            // Only the length is logged, not the digits.
            AppUtils.writeLog("*** entered code, length = " + enteredCodeStr.length());

            // send back the obtained result
            Intent intent = new Intent();
            intent.putExtra("com.garsanex.app.resultCode", enteredCodeStr);
            intent.putExtra("com.garsanex.app.userinfo", userInfo);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Entry point for hardware number keys; digits typed after the code is full are dropped.
     */
    public void appendDigit(final String digit) {
        if (enteredCode.size() >= codeLength) {
            return;
        }
        enteredCode.add(digit);

        updateDisplay();
    }

    /**
     * Concatenates in list order with no separator, e.g. ["4","0","7"] gives "407"; an empty list
     * gives "".
     */
    String joinDigits(ArrayList<String> digits) {
        StringBuilder joined = new StringBuilder();
        for (String digit : digits) {
            joined.append(digit);
        }
        return joined.toString();
    }

    /**
     * Runs on the main thread from onNewIntent, so the NFC exchange with the key blocks until it
     * returns. Only the server call that follows is moved to a background thread.
     */
    public void authenticateWithTag(IsoDep isoDep) {
        String challengeJson = null;
        String response = null;
        try {
            NfcU2fClient nfc = new NfcU2fClient(isoDep);
            // Gson turns a null challenge into the text "null". The check below then skips the
            // exchange, response stays null, and the method returns without any message.
            challengeJson = new Gson().toJson(u2fChallenge);
            AppUtils.writeLog("auth challenge json: " + challengeJson);
            if(!"null".equals(challengeJson)) {
                response = nfc.authenticate(challengeJson, getString(R.string.mfa_enter_pin));
                AppUtils.writeLog("auth response: " + response);
            }
        }
        catch(ApduException ex) {
            if (ex.getMessage() != null)
                Log.e("challenge-fragment", ex.getMessage());
            // The suffixes (1), (2) and (3) in the toast tell the APDU, I/O and JSON failure paths
            // apart.
            AppUtils.showToastText(this, getString(R.string.mfa_failed) + " (1)");
            AppUtils.writeLog("NFC failed-1 exception: " + ex.getLocalizedMessage());
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
            AppUtils.showToastText(this, getString(R.string.mfa_failed) + " (2)");
            AppUtils.writeLog("NFC failed-2 exception: " + ex.getLocalizedMessage());
            return;
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showToastText(this, getString(R.string.mfa_failed) + " (3)");
            AppUtils.writeLog("NFC failed-3 exception: " + e.getLocalizedMessage());
            return;
        }

        // Reached without an exception only when no challenge was available; nothing is shown and
        // the activity stays waiting for another tap.
        if(challengeJson == null || response == null) {
            return;
        }

        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        final WeakReference<Activity> activityWeakReference = new WeakReference<>(this);
        // Copies into final locals so the lambdas below can capture them.
        final String finalChallengeJson = challengeJson;
        final String finalResponse = response;

        executor.execute(() -> {
            APIRequest request = new APIRequest(userInfo);
            request.setActivity(activityWeakReference.get());
            // A missing userInfo sends user id 0.
            UserInfo userInfoLocal = request.finishU2fAuthentication(userInfo != null ? userInfo.getUserId() : 0, finalChallengeJson, finalResponse);
            handler.post(() -> {
                // A null result is treated as a network failure. A result flagged as an error
                // shows its server message. Otherwise the returned user info replaces the
                // caller's.
                if (userInfoLocal == null) {
                    // show error
                    AppUtils.showToast(activityWeakReference.get(), R.string.network_error);
                    return;
                }
                if (!userInfoLocal.isError()) {
                    Intent intent = new Intent();
                    AppUtils.writeLog("activityMFA: status=" + userInfoLocal);
                    intent.putExtra("com.garsanex.app.userinfo", userInfoLocal);
                    setResult(Activity.RESULT_OK, intent);

                    finish();
                } else {
                    AppUtils.showToastText(
                            activityWeakReference.get(),
                            userInfoLocal.getMessage());
                }
            });
        });
    }

    /**
     * Joins with an empty separator, the same text joinDigits would give. Every edit path ends
     * here, so completion is checked after each add, delete or restore.
     */
    void updateDisplay() {
        final TextView tv = findViewById(R.id.mfa_display_pincode);
        final String enteredCodeStr = AppUtils.joinWithSeparator(enteredCode, "");
        tv.setText(enteredCodeStr);

        submitIfComplete();
    }

    /**
     * Asks the server to resend the code in the background. On success the header is left
     * unchanged.
     */
    void requestSmsCode(int userId) {
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        final WeakReference<Activity> activityWeakReference = new WeakReference<>(this);

        executor.execute(() -> {
            APIRequest request = new APIRequest(userInfo);
            request.setActivity(activityWeakReference.get());
            StatusResponse status = request.resendSmsCode(userId);
            handler.post(() -> {
                final TextView msgContent = findViewById(R.id.header_text_msg);
                if (status == null) {
                    AppUtils.showToast(activityWeakReference.get(), R.string.network_error);
                    msgContent.setText(R.string.network_error);

                } else if (status.isError() && !status.getMessage().contains("No phone number stored")){
                    AppUtils.showToastText(activityWeakReference.get(), status.getMessage());
                    msgContent.setText(status.getMessage());
                }

            });
        });
    }

    /**
     * Fetches a fresh challenge in the background. On success showU2fChallenge stores it; on
     * failure the header shows the network error or the server message.
     */
    void requestU2fChallenge(int userId) {
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        final WeakReference<Activity> activityWeakReference = new WeakReference<>(this);

        executor.execute(() -> {
            final APIRequest request = new APIRequest(userInfo);
            request.setActivity(activityWeakReference.get());
            U2FAuthResponse challenge = request.startU2fAuthentication(userId);
            handler.post(() -> {
                final TextView msgContent = findViewById(R.id.header_text_msg);
                if (challenge == null) {
                    AppUtils.showToast(activityWeakReference.get(), R.string.network_error);
                    msgContent.setText(R.string.network_error);
                } else if (!challenge.isError()) {
                   showU2fChallenge(challenge);
                } else {
                    AppUtils.showToastText(activityWeakReference.get(), challenge.getMessage());
                    msgContent.setText(challenge.getMessage());
                }
            });
        });
    }

    /**
     * The method decides the texts: "sms" and "gauth" get the MFA title and a subtitle, while
     * "u2f" gets only the title and its header text is set later by onCreate or onResume. Any
     * other value leaves both empty.
     */
    void setupToolbar() {
        final Toolbar toolbar = findViewById(R.id.mfa_toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayUseLogoEnabled(false);
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setDisplayShowTitleEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(false);

            String title = "", subtitle = "";

            switch (mfaMethod) {
                case "sms":
                    title = getString(R.string.mfa_title);
                    subtitle = getString(R.string.mfa_send_sms);
                    break;
                case "gauth":
                    title = getString(R.string.mfa_title);
                    subtitle = getString(R.string.mfa_code_auth);
                    break;
                case "u2f":
                    title = getString(R.string.mfa_title);
                    break;
            }

            TextView headerText = findViewById(R.id.header_text_msg);
            headerText.setText(subtitle);

            //new set custom title/subtitle so that we can customize text style and position
            if (ResourceMapper.boldTypeface != null) {
                SpannableString spannableString = new SpannableString(title);
                spannableString.setSpan(new CustomTypefaceSpan(ResourceMapper.boldTypeface), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionbar.setTitle(spannableString);
            } else {
                actionbar.setTitle(title);
            }

            toolbar.setTitleTextColor(getResources().getColor(R.color.colorToolbarText));
        }
    }

    /**
     * Removes the last digit, or does nothing on an empty code. The view is not read, which is why
     * onKeyUp can pass null.
     */
    public void digitDelete(View v) {
        if (enteredCode.isEmpty()) {
            return;
        }
        enteredCode.remove(enteredCode.size() - 1);

        updateDisplay();
    }

    /**
     * Click handler for the on-screen keypad: the digit string comes from the tag of the pressed
     * button, with the same cap as appendDigit.
     */
    public void digitEnter(View v) {
        final String digit = (String) v.getTag();
        if (enteredCode.size() >= codeLength) {
            return;
        }
        enteredCode.add(digit);

        updateDisplay();
    }

    /**
     * Opens the system NFC settings. When the user returns, onResume checks the adapter again and
     * updates the screen.
     */
    public void enableNfc(View v) {
        Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mfa);

        Intent intent = getIntent();
        codeLength = intent.getIntExtra("com.garsanex.app.codeLength", defaultCodeLength);
        // May be null when the extra is missing; later checks use "u2f".equals(...) so they
        // tolerate that.
        mfaMethod = intent.getStringExtra("com.garsanex.app.mfaMethod");
        userInfo = intent.getParcelableExtra("com.garsanex.app.userinfo");
        u2fChallenge = intent.getParcelableExtra("com.garsanex.app.u2fChallenge");

        setupToolbar();

        // U2F hides the keypad pane and picks one of three states: no NFC hardware, NFC switched
        // off, or ready to read a key.
        if ("u2f".equals(mfaMethod)) {
            findViewById(R.id.mfa_pane).setVisibility(View.GONE);
            TextView headerText = findViewById(R.id.header_text_msg);
            ImageView nfcIcon = findViewById(R.id.secu_key_img);
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
            if (adapter == null) {
                headerText.setText(R.string.mfa_no_nfc);
                nfcIcon.setVisibility(View.GONE);
            } else if (!adapter.isEnabled()) {
                // ask for enabling NFC
                nfcIcon.setVisibility(View.GONE);
                headerText.setText(R.string.mfa_keep_phone_touch);
                findViewById(R.id.enable_nfc).setVisibility(View.VISIBLE);
            } else {
                // start listen NFC
                nfcIcon.setVisibility(View.VISIBLE);
                headerText.setText(R.string.mfa_insert_key_simple);

                //if challenge was processed previously, reuse the previous one, otherwise request new
                if (u2fChallenge == null) {
                    AppUtils.writeLog("requesting U2F challenge!!!!!!!");
                    // Without userInfo the request uses user id 0.
                    requestU2fChallenge(userInfo != null ? userInfo.getUserId() : 0);
                } else {
                    showU2fChallenge(u2fChallenge);
                }
            }
        } else if ("sms".equals(mfaMethod)){
            requestSmsCode(userInfo != null ? userInfo.getUserId() : 0);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Maps top-row digit keys and DEL onto the same paths as the on-screen keypad; all other
        // keys fall through to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                appendDigit("0");
                return true;

            case KeyEvent.KEYCODE_1:
                appendDigit("1");
                return true;

            case KeyEvent.KEYCODE_2:
                appendDigit("2");
                return true;

            case KeyEvent.KEYCODE_3:
                appendDigit("3");
                return true;

            case KeyEvent.KEYCODE_4:
                appendDigit("4");
                return true;

            case KeyEvent.KEYCODE_5:
                appendDigit("5");
                return true;

            case KeyEvent.KEYCODE_6:
                appendDigit("6");
                return true;

            case KeyEvent.KEYCODE_7:
                appendDigit("7");
                return true;

            case KeyEvent.KEYCODE_8:
                appendDigit("8");
                return true;

            case KeyEvent.KEYCODE_9:
                appendDigit("9");
                return true;

            case KeyEvent.KEYCODE_DEL:
                digitDelete(null);
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The tag arrives through the foreground-dispatch PendingIntent set up in onResume;
        // intents without a tag are ignored.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            IsoDep isoDep = IsoDep.get(tag);
            authenticateWithTag(isoDep);

        }
    }

    /**
     * Pairs with the enableForegroundDispatch in onResume, because dispatch may only stay active
     * while the activity is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if ("u2f".equals(this.mfaMethod)) {
            AppUtils.writeLog("u2f auth: disable dispatch");
            final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
            if (adapter != null && adapter.isEnabled()) {
                adapter.disableForegroundDispatch(this);
            }
        }
    }

    /**
     * Android calls this after onCreate and before onResume. A restored complete code therefore
     * goes through updateDisplay and submits at once.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ArrayList<String> prevEnteredCode = savedInstanceState.getStringArrayList("com.garsanex.app.enteredPinCode");
        if (prevEnteredCode != null && !prevEnteredCode.isEmpty()) {
            enteredCode.addAll(prevEnteredCode);
            updateDisplay();
        }
        // Overwrites whatever onCreate read from the intent, so onResume sees the saved challenge,
        // which may be null.
        u2fChallenge = savedInstanceState.getParcelable("com.garsanex.app.u2fChallenge");
    }

    @Override
    public void onResume() {
        super.onResume();
        if ("u2f".equals(this.mfaMethod)) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
            // NFC enabled? start scanning
            if (adapter != null && adapter.isEnabled()) {
                AppUtils.writeLog("u2f auth: enable dispatch");

                Intent intent = getIntent();
                // SINGLE_TOP makes the tag reach this instance through onNewIntent instead of
                // starting a new copy of the activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent pendingIntent = PendingIntent.getActivity(
                        this, 0, intent, AppUtils.isAndroid12OrLater() ? PendingIntent.FLAG_MUTABLE : 0);

                // Only tags that offer the IsoDep technology are routed here.
                adapter.enableForegroundDispatch(this, pendingIntent,
                        new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)},
                        new String[][]{new String[]{IsoDep.class.getName()}});
            }

            ImageView nfcIcon = findViewById(R.id.secu_key_img);
            TextView headerText = findViewById(R.id.header_text_msg);
            Button enableNfcBtn = findViewById(R.id.enable_nfc);
            // Hidden first, then shown again only if NFC is still off, for example after returning
            // from settings without enabling it.
            enableNfcBtn.setVisibility(View.GONE);
            // With no NFC hardware the header keeps the message set in onCreate.
            if (adapter != null) {
                if (!adapter.isEnabled()) {
                    // ask for enabling NFC
                    nfcIcon.setVisibility(View.GONE);
                    headerText.setText(R.string.mfa_keep_phone_touch);
                    enableNfcBtn.setVisibility(View.VISIBLE);
                } else {
                    // start listen NFC
                    nfcIcon.setVisibility(View.VISIBLE);
                    headerText.setText(R.string.mfa_insert_key_simple);

                    //if challenge was processed previously, reuse the previous one, otherwise request new
                    if (u2fChallenge == null) {
                        AppUtils.writeLog("requesting U2F challenge2!!!!!!!");
                        requestU2fChallenge(userInfo != null ? userInfo.getUserId() : 0);
                    } else {
                        showU2fChallenge(u2fChallenge);
                    }
                }
            }
        }
    }

    /**
     * Saves the typed digits and the current challenge so a recreated activity keeps them without
     * a new server request.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("com.garsanex.app.enteredPinCode", enteredCode);
        outState.putParcelable("com.garsanex.app.u2fChallenge", u2fChallenge);
    }
}
