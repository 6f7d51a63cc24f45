/*
 * Collects a phone number on a custom keypad, asks the server to text a code to it, then runs the
 * MFA prompt and sends the entered code with the same number for verification. Digits live in a
 * list whose joined text is both displayed and read back as the number; list and number survive
 * recreation via the instance state bundle. Network calls run on a background executor and post
 * results to the main thread, re-enabling submit after failures. Success broadcasts that MFA setup
 * finished and closes the screen.
 */
package com.garsanex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garsanex.api.StatusResponse;
import com.garsanex.api.UserInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Executor;

public class ActivitySetupSMS extends AppCompatActivity {
    /**
     * Captured from the display in sendPhoneNumber and sent again in verifyPinCode, so both
     * requests use the same number.
     */
    private String phoneNumber;
    /**
     * One string per key press, including "+"; the last entry is what delete removes.
     */
    private final ArrayList enteredDigits = new ArrayList();
    private UserInfo user;

    public ActivitySetupSMS() {
        phoneNumber = "";
    }

    public void appendDigit(String digit) {
        enteredDigits.add(digit);
        refreshPinDisplay();
    }

    /**
     * Sends the MFA code and phone number on a worker thread. Submit is re-enabled only on
     * failure; success broadcasts the finished action and closes the screen.
     */
    void verifyPinCode(String code) {
        Button submit = findViewById(R.id.sms_ok);
        Executor executor = AppUtils.newCachedExecutor();
        Handler uiHandler = new Handler(Looper.getMainLooper()); // UI thread
        WeakReference<AppCompatActivity> activityRef = new WeakReference<>(this);

        executor.execute(() -> {
            // Background thread
            APIRequest api = new APIRequest(user);
            api.setActivity(activityRef.get());
            StatusResponse response = api.verifyRegSmsCode(code, phoneNumber);
            uiHandler.post(() -> {
                // Update UI
                if(response == null) {
                    AppUtils.showToast(activityRef.get(), R.string.operation_failed);
                    submit.setEnabled(true);
                }
                else {
                    AppUtils.showToastText(activityRef.get(), response.getMessage());
                    if(response.isError()) {
                        submit.setEnabled(true);
                    } else {
                        Intent intent = new Intent(activityRef.get(), ActivitySetupTFA.class);
                        intent.setAction("com.garsanex.app.mfaSetupFinished");
                        LocalBroadcastManager.getInstance(activityRef.get()).sendBroadcast(intent);
                        finish();
                    }
                }
            });
        });

    }

    /**
     * Joins the entries with no separator, e.g. ["+", "4", "9"] shows "+49".
     */
    void refreshPinDisplay() {
        TextView result_view = findViewById(R.id.result_pin_code);
        result_view.setText(AppUtils.joinWithSeparator(enteredDigits, ""));
    }

    /**
     * Does nothing on an empty list; also used by the hardware delete key with a null view.
     */
    public void digitDelete(View view) {
        if (enteredDigits.isEmpty()) {
            return;
        }
        enteredDigits.remove(enteredDigits.size() - 1);
        refreshPinDisplay();
    }

    public void digitEnter(View view) {
        // The clicked view's tag must be a String, or the cast throws.
        enteredDigits.add((String) view.getTag());
        refreshPinDisplay();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 221 with a non-empty code extra is verified.
        if(data != null && resultCode == Activity.RESULT_OK && requestCode == 221) {
            AppUtils.writeLog("MFA requested 4 !!!!!");
            String responseData = data.getStringExtra("com.garsanex.app.resultCode");
            if(responseData != null && !responseData.isEmpty()) {
                verifyPinCode(responseData);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_setup);

        //Custom ActionBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar bar = getSupportActionBar();
        if (null != bar) {
            bar.setDisplayUseLogoEnabled(false);
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayShowTitleEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            String title = getString(R.string.mfa_setup_title);
            SpannableString bold_title;
            if(ResourceMapper.boldTypeface != null) {
                bold_title = new SpannableString(title);
                bold_title.setSpan(new CustomTypefaceSpan(ResourceMapper.boldTypeface), 0, bold_title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                bar.setTitle(bold_title);
            }
            else {
                bar.setTitle(title);
            }
            toolbar.setTitleTextColor(getResources().getColor(R.color.textWhite));
        }
        AppUtils.tintNavigationIcon(this, toolbar);

        // The user is read after the layout is set; the requests below pass it to APIRequest
        // unchecked.
        user = getIntent().getParcelableExtra("com.garsanex.app.userinfo");
    }

    /**
     * Maps hardware keys to the on-screen keypad. Enter submits only while the submit button is
     * enabled, so no second request starts while one is pending.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_NUMPAD_ADD:
            case KeyEvent.KEYCODE_PLUS:
                appendDigit("+");
                return true;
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
            case KeyEvent.KEYCODE_ENTER:
                if (findViewById(R.id.sms_ok).isEnabled()) {
                    sendPhoneNumber(null);
                }
                return true;
            case KeyEvent.KEYCODE_DEL:
                digitDelete(null);
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle buf) {
        super.onRestoreInstanceState(buf);
        // Missing number restores as an empty string; an empty or missing digit list leaves the
        // display unchanged.
        phoneNumber = buf.getString("com.garsanex.app.mfaNumber", "");
        ArrayList list = buf.getStringArrayList("com.garsanex.app.enteredPinCode");
        if (list == null || list.isEmpty()) {
            return;
        }
        enteredDigits.addAll(list);
        refreshPinDisplay();
    }

    @Override
    protected void onSaveInstanceState(Bundle buf) {
        super.onSaveInstanceState(buf);
        buf.putString("com.garsanex.app.mfaNumber", phoneNumber);
        buf.putStringArrayList("com.garsanex.app.enteredPinCode", enteredDigits);
    }

    /**
     * Disables submit, reads the number from the display and sends it on a worker thread. Two
     * characters or fewer are rejected at once: "+4" fails, "+49" is sent.
     */
    public void sendPhoneNumber(View view) {
        TextView result_view = findViewById(R.id.result_pin_code);
        Button submit = findViewById(R.id.sms_ok);
        submit.setEnabled(false);
        phoneNumber = result_view.getText().toString();
        if (phoneNumber.length() <= 2) {
            submit.setEnabled(true);
            return;
        }
        Executor executor = AppUtils.newCachedExecutor();
        Handler uiHandler = new Handler(Looper.getMainLooper()); // UI thread
        WeakReference<AppCompatActivity> activityRef = new WeakReference<>(this);

        executor.execute(() -> {
            // Background thread
            APIRequest api = new APIRequest(user);
            api.setActivity(activityRef.get());
            StatusResponse response = api.sendRegSmsCode(phoneNumber);
            uiHandler.post(() -> {
                // Update UI
                if(response == null) {
                    AppUtils.showToast(activityRef.get(), R.string.operation_failed);
                    submit.setEnabled(true);
                }
                else {
                    AppUtils.showToastText(activityRef.get(), response.getMessage());
                    if(response.isError()) {
                        submit.setEnabled(true);
                    } else {
                        // Marks the method as sms before starting the MFA prompt, whose result
                        // returns through onActivityResult.
                        user.setMethod("sms");
                        ActivityLogin.startMfa(activityRef.get(), user);
                    }
                }
            });
        });
    }
}
