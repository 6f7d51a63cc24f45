/*
 * Collects a four-digit PIN on a keypad screen and either sets it up (a first entry followed by a
 * matching confirmation) or checks it against a stored SHA-1 hex hash. Digits come from on-screen
 * buttons through digitEnter or from hardware keys through onKeyUp and addDigit. Each add or
 * delete calls refreshDots, which redraws the four dots and then calls checkPin, so validation
 * runs after every keystroke. The mode and the user and stats objects are read from intent extras
 * in onCreate, and both digit lists survive activity recreation through the saved-instance bundle.
 */
package com.garsanex.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.garsanex.api.StatsInfo;
import com.garsanex.api.UserInfo;

import java.util.ArrayList;

public class ActivityPinlock extends AppCompatActivity {

    /**
     * Set from intent extras in onCreate, so both are null until then; userInfo is used when
     * saving the use-PIN flag, and both are passed on when launching the browser.
     */
    UserInfo userInfo = null;
    StatsInfo statInfo = null;

    /**
     * One string per digit. enteredPinCode holds the first or only entry. confirmPinCode is used
     * only in confirm mode, after the first entry has reached four digits. Every add path stops at
     * four, so neither list grows past that.
     */
    ArrayList<String> enteredPinCode = new ArrayList<>();
    ArrayList<String> confirmPinCode = new ArrayList<>();

    /**
     * pinConfirm selects setup mode instead of verify mode; pinFromBrowser makes a successful
     * verify simply finish, instead of launching the browser.
     */
    boolean pinConfirm = false;
    boolean pinFromBrowser = false;

    /**
     * Back goes through pinGoHome, so in verify mode leaving the keypad closes the task instead of
     * uncovering the screen below.
     */
    OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            pinGoHome(null);
        }
    };

    /**
     * Hides the status line, then acts only when the active list has four digits. In setup mode
     * that means storing the PIN or restarting, and in verify mode it means opening the app or
     * reporting an error. While the first setup entry is complete but the confirmation is not, it
     * keeps the confirm prompt shown.
     */
    void checkPin() {
        TextView pinStatus = findViewById(R.id.pinStatus);
        TextView pinDescr = findViewById(R.id.pinDescr);
        pinStatus.setVisibility(View.INVISIBLE);

        // setup: confirm PIN code
        if (pinConfirm) {
            // Both entries are compared as joined strings; for example, digits 1,2,3,4 become
            // "1234".
            if (confirmPinCode.size() == 4) {
                String firstEntry = concatDigits(enteredPinCode);
                String confirm = concatDigits(confirmPinCode);
                if (!firstEntry.equals(confirm)) {
                    // reject and restart
                    enteredPinCode.clear();
                    confirmPinCode.clear();
                    // refreshDots reruns checkPin with both lists empty, and that call hides the
                    // status line again. The error text must therefore be made visible after this
                    // call, not before it.
                    refreshDots();
                    pinStatus.setVisibility(View.VISIBLE);
                    pinStatus.setText(R.string.pin_confirm_error);
                    pinDescr.setText(R.string.pin_descr);
                } else {
                    // store PIN code
                    String hashedPin = AppUtils.sha1Hex(firstEntry);
                    if (hashedPin != null) {
                        AppUtils.saveUserBoolean("com.garsanex.app.usePinCode", true, userInfo);
                        AppUtils.saveString(hashedPin, "com.garsanex.app.enteredPinCode");
                        AppUtils.showToast(this, R.string.settings_pin_code_set);
                        ActivityBrowser.pinPromptShown = true;
                        ActivityBrowser.pinPromptMillis = System.currentTimeMillis();
                    } else {
                        AppUtils.showToast(this, R.string.no_network_message);
                    }
                    finish();
                    return;
                }
            } else if (enteredPinCode.size() == 4) {
                pinDescr.setText(R.string.pin_confirm);
            }
        } else {
            // verify entered PIN code
            if (enteredPinCode.size() == 4) {
                // enteredHash is null if hashing fails and savedHash is null if no PIN was saved.
                // The case-insensitive compare makes upper- and lower-case hex equal.
                String enteredHash = AppUtils.sha1Hex(concatDigits(enteredPinCode));
                String savedHash = AppUtils.getSavedString("com.garsanex.app.enteredPinCode");
                if (enteredHash != null && enteredHash.equalsIgnoreCase(savedHash)) {
                    // return to the browser screen if opened from there
                    if (pinFromBrowser) {
                        ActivityBrowser.pinPromptShown = true;
                        ActivityBrowser.pinPromptMillis = System.currentTimeMillis();
                        finish();
                        return;
                    }
                    // verified, proceed
                    ActivityLogin.launchBrowser(this, userInfo, statInfo);
                } else if (enteredHash != null && savedHash != null) {
                    // PIN code mismatch
                    AppUtils.writeLog("PIN is incorrect");
                    enteredPinCode.clear();
                    confirmPinCode.clear();
                    refreshDots();
                    pinStatus.setVisibility(View.VISIBLE);
                    pinStatus.setText(R.string.pin_code_wrong);
                } else {
                    pinStatus.setVisibility(View.VISIBLE);
                    pinStatus.setText(R.string.no_network_message);
                }
            }
        }
    }

    /**
     * Used for hardware keys. It picks the list the same way digitEnter does, and drops any digit
     * beyond the fourth.
     */
    public void addDigit(String digit) {
        ArrayList<String> digits = enteredPinCode;
        if (pinConfirm && enteredPinCode.size() == 4) {
            digits = confirmPinCode;
        }
        if (digits.size() >= 4) {
            return;
        }
        digits.add(digit);
        refreshDots();
    }

    /**
     * Joins the digit strings in entry order; an empty list gives an empty string.
     */
    String concatDigits(ArrayList<String> digits) {
        StringBuilder sb = new StringBuilder();
        for (String d : digits) {
            sb.append(d);
        }
        return sb.toString();
    }

    /**
     * Resets all four dots to outlines, then fills the first n, where n is the size of the active
     * list; for example, a size of 2 fills dots 1 and 2. It always finishes by calling checkPin.
     */
    void refreshDots() {
        ArrayList<String> digits = enteredPinCode;
        if (pinConfirm && enteredPinCode.size() == 4) {
            digits = confirmPinCode;
        }
        View pinDot1 = findViewById(R.id.pinDot1);
        View pinDot2 = findViewById(R.id.pinDot2);
        View pinDot3 = findViewById(R.id.pinDot3);
        View pinDot4 = findViewById(R.id.pinDot4);
        Context context = getApplicationContext();
        Drawable circleOutline = ContextCompat.getDrawable(context, R.drawable.circle_outline);
        Drawable circleFilled = ContextCompat.getDrawable(context, R.drawable.circle_filled);
        pinDot1.setBackground(circleOutline);
        pinDot2.setBackground(circleOutline);
        pinDot3.setBackground(circleOutline);
        pinDot4.setBackground(circleOutline);
        if (digits.size() == 1) {
            pinDot1.setBackground(circleFilled);
        }
        if (digits.size() == 2) {
            pinDot1.setBackground(circleFilled);
            pinDot2.setBackground(circleFilled);
        }
        if (digits.size() == 3) {
            pinDot1.setBackground(circleFilled);
            pinDot2.setBackground(circleFilled);
            pinDot3.setBackground(circleFilled);
        }
        if (digits.size() == 4) {
            pinDot1.setBackground(circleFilled);
            pinDot2.setBackground(circleFilled);
            pinDot3.setBackground(circleFilled);
            pinDot4.setBackground(circleFilled);
        }
        checkPin();
    }

    /**
     * Removes the last digit of the active list. In confirm mode, once the first entry is
     * complete, the active list is confirmPinCode. Deleting while that list is empty therefore
     * does nothing and does not reopen the first entry.
     */
    public void digitDelete(View view) {
        ArrayList<String> digits = enteredPinCode;
        if (pinConfirm && enteredPinCode.size() == 4) {
            digits = confirmPinCode;
        }
        if (digits.isEmpty()) {
            return;
        }
        digits.remove(digits.size() - 1);
        refreshDots();
    }

    /**
     * The button's tag must be a String holding its digit. The tag is read before the size check,
     * but a fifth digit is still dropped.
     */
    public void digitEnter(View view) {
        ArrayList<String> digits = enteredPinCode;
        if (pinConfirm && enteredPinCode.size() == 4) {
            digits = confirmPinCode;
        }
        final String digitValue = (String)view.getTag();
        if (digits.size() >= 4) {
            return;
        }
        digits.add(digitValue);
        refreshDots();
    }

    /**
     * Missing boolean extras default to false, so without extras the screen verifies a PIN rather
     * than setting one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pinlock);
        getOnBackPressedDispatcher().addCallback(backCallback);
        Intent intent = getIntent();
        pinConfirm = intent.getBooleanExtra("com.garsanex.app.pinConfirm", false);
        userInfo = intent.getParcelableExtra("com.garsanex.app.userinfo");
        statInfo = intent.getParcelableExtra("com.garsanex.app.statinfo");
        pinFromBrowser = intent.getBooleanExtra("com.garsanex.app.pinFromBrowser", false);
    }

    /**
     * The digit keys and DEL are consumed by returning true. Every other key goes to the default
     * handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                addDigit("0");
                return true;
            case KeyEvent.KEYCODE_1:
                addDigit("1");
                return true;
            case KeyEvent.KEYCODE_2:
                addDigit("2");
                return true;
            case KeyEvent.KEYCODE_3:
                addDigit("3");
                return true;
            case KeyEvent.KEYCODE_4:
                addDigit("4");
                return true;
            case KeyEvent.KEYCODE_5:
                addDigit("5");
                return true;
            case KeyEvent.KEYCODE_6:
                addDigit("6");
                return true;
            case KeyEvent.KEYCODE_7:
                addDigit("7");
                return true;
            case KeyEvent.KEYCODE_8:
                addDigit("8");
                return true;
            case KeyEvent.KEYCODE_9:
                addDigit("9");
                return true;
            case KeyEvent.KEYCODE_DEL:
                digitDelete(null);
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * enteredPinCode is restored first, so the list choice in refreshDots is correct when
     * confirmPinCode is restored. Each non-empty list triggers refreshDots, and through it
     * checkPin, so a restored complete entry is checked again.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String extraName = "com.garsanex.app.enteredPinCode";
        ArrayList<String> extraValue = savedInstanceState.getStringArrayList(extraName);
        if (extraValue != null && !extraValue.isEmpty()) {
            enteredPinCode.addAll(extraValue);
            refreshDots();
        }
        extraName = "com.garsanex.app.confirmPinCode";
        extraValue = savedInstanceState.getStringArrayList(extraName);
        if (extraValue != null && !extraValue.isEmpty()) {
            confirmPinCode.addAll(extraValue);
            refreshDots();
        }
    }

    /**
     * Uses the same keys that onRestoreInstanceState reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("com.garsanex.app.enteredPinCode", enteredPinCode);
        outState.putStringArrayList("com.garsanex.app.confirmPinCode", confirmPinCode);
    }

    /**
     * In setup mode this only closes the keypad. In verify mode it clears the browser's prompt
     * state (false and 0), and finishAffinity closes this activity together with the ones below it
     * in the task that share its affinity.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void pinGoHome(View v) {
        if (pinConfirm) {
            finish();
        } else {
            ActivityBrowser.pinPromptShown = false;
            ActivityBrowser.pinPromptMillis = 0L;
            finishAffinity();
        }
    }
}
