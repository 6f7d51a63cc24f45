/*
 * Enrolls or removes the account's two-factor method and shows the current one as three radio
 * options (authenticator app, SMS, U2F). The current method comes from the launching intent. If it
 * is absent, loadTfaMethod fetches it on a background executor, posts the result to the main
 * looper, stores it in the field and in the intent, and calls updateMethodUi. do2faDelete asks for
 * a code and passes it to deleteTfaMethod, while do2faSetup opens the setup screen for the checked
 * option. A local broadcast from a setup screen triggers a reload, so the receiver registered in
 * onCreate is paired with an unregister in onDestroy.
 */
package com.garsanex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garsanex.api.StatusResponse;
import com.garsanex.api.TFAMethodResponse;
import com.garsanex.api.UserInfo;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public class ActivitySetupTFA extends AppCompatActivity {

    /**
     * Account data given to every APIRequest and forwarded to the setup screens; if the intent
     * lacks it, the null is only logged and used as is.
     */
    private UserInfo userInfo = null;
    /**
     * Null, an error response, or a null or empty method all mean "no method set" to
     * updateMethodUi and do2faDelete.
     */
    private TFAMethodResponse tfaMethod = null;

    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver setupReceiver = null;

    /**
     * Sends the entered code on a background thread, then on the main thread shows the server's
     * message and closes the screen; a null response shows the generic server error and keeps the
     * screen open.
     */
    void deleteTfaMethod(String totpCode) {
        Executor bgExecutor = AppUtils.newCachedExecutor();
        Handler resultHandler = new Handler(Looper.getMainLooper());

        // get() yields null once the activity is gone, and that null is what setActivity and the
        // toast helpers then receive.
        final WeakReference<ActivitySetupTFA> activitySetupTFAWeakReference = new WeakReference<>(this);

        bgExecutor.execute(() -> {

            APIRequest request = new APIRequest(userInfo);
            request.setActivity(activitySetupTFAWeakReference.get());

            final StatusResponse response = request.disableTfa(totpCode);

            // The result is handed to the main looper because views and toasts must be touched on
            // the UI thread.
            resultHandler.post(() -> {
                if (response == null) {
                    Activity curActivity = activitySetupTFAWeakReference.get();

                    AppUtils.showToast(curActivity, R.string.serverError);
                    return;
                }

                // Any non-null response closes the screen, whether or not it reports an error,
                // after its message is shown.
                AppUtils.showToastText(activitySetupTFAWeakReference.get(), response.getMessage());

                finish();
            });
        });

    }

    void loadTfaMethod() {
        Executor bgExecutor = AppUtils.newCachedExecutor();
        final Handler resultHandler = new Handler(Looper.getMainLooper());

        final WeakReference<ActivitySetupTFA> activitySetupTFAWeakReference = new WeakReference<>(this);

        bgExecutor.execute(() -> {
            // A reload triggered by the broadcast starts from a fresh empty response rather than
            // the old method, and keeps that object if the request fails or errors.
            tfaMethod = new TFAMethodResponse();
            APIRequest request = new APIRequest(userInfo);
            request.setActivity(activitySetupTFAWeakReference.get());
            final TFAMethodResponse response = request.getTfaMethod();

            resultHandler.post(() -> {

                if (response == null) {
                    Activity curActivity = activitySetupTFAWeakReference.get();

                    AppUtils.showToast(curActivity, R.string.serverError);
                    return;
                }

                // An error response changes nothing on screen and shows no toast, unlike a null
                // response.
                if (response.isError()) {
                    return;
                }

                tfaMethod = response;

                // Stores the method under the same key onCreate reads, so a later read of this
                // intent finds it without another request.
                getIntent().putExtra("com.garsanex.app.mfaMethod", response);

                updateMethodUi();

            });
        });
    }

    /**
     * With no usable method, only hides the action button. Otherwise it labels the three options,
     * prefixes the active one with "[*] ", checks it, and installs a listener that shows the
     * button only while the checked option is the active method.
     */
    void updateMethodUi() {

        final Button actionButton = findViewById(R.id.mfaActionButton);

        if (tfaMethod == null || tfaMethod.isError() || tfaMethod.getMethod() == null || tfaMethod.getMethod().isEmpty()) {

            AppUtils.writeLog("setupTFA: response == null");

            actionButton.setVisibility(View.GONE);

            return;
        }

        RadioGroup setupRadio = findViewById(R.id.setupRadioGroup);
        // Reads the tfaMethod field at each change; e.g. with "sms" active, picking gAuthRadio
        // hides the button and picking smsRadio again shows it.
        setupRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == R.id.gAuthRadio && "gauth".equals(tfaMethod.getMethod())) {
                    actionButton.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.smsRadio && "sms".equals(tfaMethod.getMethod())) {
                    actionButton.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.u2fRadio && "u2f".equals(tfaMethod.getMethod())) {
                    actionButton.setVisibility(View.VISIBLE);
                } else {
                    actionButton.setVisibility(View.GONE);
                }
            }
        });

        RadioButton gauthRadio = findViewById(R.id.gAuthRadio);
        RadioButton smsRadio = findViewById(R.id.smsRadio);
        RadioButton u2fRadio = findViewById(R.id.u2fRadio);

        // When the quota is low, the SMS label gets "[Premium] ", except when SMS is the active
        // method, where "[*] " takes that place.
        boolean premium = true;
        if (ResourceMapper.isQuotaLow(userInfo)) premium = false;
        String premLabel = premium ? "" : "[Premium] ";

        // getMethod is non-null and non-empty here because of the guard above.
        switch (tfaMethod.getMethod()) {
            case "gauth":
                gauthRadio.setText(getString(R.string.authenticator_label, "[*] "));
                smsRadio.setText(getString(R.string.SMS_label, premLabel));
                u2fRadio.setText(getString(R.string.u2f_label, ""));

                // RadioGroup ignores a check of the id it already holds, so clearing first makes
                // the listener fire (first with -1, then with the option) even when that option
                // was already checked.
                setupRadio.clearCheck();
                setupRadio.check(R.id.gAuthRadio);
                actionButton.setVisibility(View.VISIBLE);

                break;

            case "sms":
                gauthRadio.setText(getString(R.string.authenticator_label, ""));
                smsRadio.setText(getString(R.string.SMS_label, "[*] "));
                u2fRadio.setText(getString(R.string.u2f_label, ""));

                setupRadio.clearCheck();
                setupRadio.check(R.id.smsRadio);
                actionButton.setVisibility(View.VISIBLE);

                break;

            case "u2f":
                gauthRadio.setText(getString(R.string.authenticator_label, ""));
                smsRadio.setText(getString(R.string.SMS_label, premLabel));
                u2fRadio.setText(getString(R.string.u2f_label, "[*] "));

                setupRadio.clearCheck();
                setupRadio.check(R.id.u2fRadio);
                actionButton.setVisibility(View.VISIBLE);

                break;

            // An unrecognised method only relabels the options: nothing is checked and the action
            // button keeps its current visibility.
            default:
                gauthRadio.setText(getString(R.string.authenticator_label, ""));
                smsRadio.setText(getString(R.string.SMS_label, premLabel));
                u2fRadio.setText(getString(R.string.u2f_label, ""));
                break;
        }
    }

    /**
     * Works only when a method is set; the dialog collects a code, and only a non-empty code leads
     * to deleteTfaMethod.
     */
    public void do2faDelete(View view) {

        if (tfaMethod == null || tfaMethod.isError() || tfaMethod.getMethod() == null || tfaMethod.getMethod().isEmpty()) {
            AppUtils.writeLog("delButton: no response or method set");
            return;
        }

        // No dialog is built for an activity that is already closing.
        if (isFinishing()) return;

        // Create question and text dialog
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
        // Inflated without a parent because the dialog supplies the container through setView.
        View promptView = layoutInflaterAndroid.inflate(R.layout.dialog_question, null);

        EditText userInput = promptView.findViewById(R.id.alertTextBox);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogThemeMaterial)
                .setTitle(R.string.d_title_del_tfaMethod)
                .setView(promptView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String totpCode = userInput.getText().toString();

                        // Empty input closes the dialog without sending any request.
                        if (totpCode.isEmpty()) {
                            dialog.dismiss();
                            return;
                        }

                        deleteTfaMethod(totpCode);

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        // set the popup dialog background transparent
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        alertDialog.show();
    }

    /**
     * Refuses when an existing method differs from the checked option. Otherwise it opens the
     * matching setup screen with userInfo; with nothing checked (id -1), no branch matches and
     * nothing happens.
     */
    public void do2faSetup(View view) {

        RadioGroup setupRadio = findViewById(R.id.setupRadioGroup);
        int checkedId = setupRadio.getCheckedRadioButtonId();

        // does currently selected option have the right activation state (does it correlate with current mfa option)
        if (tfaMethod != null && tfaMethod.getMethod() != null && !tfaMethod.getMethod().isEmpty()) {

            // E.g. with "sms" active and gAuthRadio checked, this toasts and returns before any
            // screen opens.
            if (checkedId == R.id.gAuthRadio && !"gauth".equals(tfaMethod.getMethod())) {
                AppUtils.showToastText(this, "Please delete the current 2FA method first");
                return;
            } else if (checkedId == R.id.smsRadio && !"sms".equals(tfaMethod.getMethod())) {
                AppUtils.showToastText(this, "Please delete the current 2FA method first");
                return;
            } else if (checkedId == R.id.u2fRadio && !"u2f".equals(tfaMethod.getMethod())) {
                AppUtils.showToastText(this, "Please delete the current 2FA method first");
                return;
            }
        }

        if (checkedId == R.id.u2fRadio) {

            Intent intent = new Intent(this, ActivitySetupU2F.class);
            intent.putExtra("com.garsanex.app.userinfo", userInfo);
            this.startActivity(intent);

        } else if (checkedId == R.id.smsRadio) {

            Intent intent = new Intent(this, ActivitySetupSMS.class);
            intent.putExtra("com.garsanex.app.userinfo", userInfo);
            this.startActivity(intent);

        } else if (checkedId == R.id.gAuthRadio) {

            Intent intent = new Intent(this, ActivitySetupGAuth.class);
            intent.putExtra("com.garsanex.app.userinfo", userInfo);
            // Only the authenticator screen receives the current method, as the plain method
            // string rather than the parcelable response.
            if (tfaMethod != null) intent.putExtra("com.garsanex.app.mfaMethod", tfaMethod.getMethod());
            this.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // inflate view must be before accessing its components
        setContentView(R.layout.activity_mfasetup);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar appBar = getSupportActionBar();

        if (appBar != null) {
            appBar.setDisplayUseLogoEnabled(false);

            appBar.setDisplayShowHomeEnabled(true);
            appBar.setDisplayShowTitleEnabled(true);
            appBar.setDisplayHomeAsUpEnabled(true);

            String title = getString(R.string.toolbar_title_settings);

            // The bold typeface spans the whole title when ResourceMapper provides one; otherwise
            // the plain string is used.
            if (ResourceMapper.boldTypeface != null) {
                SpannableString s = new SpannableString(title);
                s.setSpan(new CustomTypefaceSpan(ResourceMapper.boldTypeface), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                appBar.setTitle(s);
            } else {
                appBar.setTitle(title);
            }

            toolbar.setTitleTextColor(getResources().getColor(R.color.toolbarTitle));
        }

        AppUtils.tintNavigationIcon(this, toolbar);

        final Intent intent = getIntent();

        // A missing userInfo is only logged, so later requests are built with null.
        userInfo = intent.getParcelableExtra("com.garsanex.app.userinfo");
        if (userInfo == null) {
            AppUtils.writeLog("setup2FA: userInfo == null !!!!!!!!");
        }

        tfaMethod = intent.getParcelableExtra("com.garsanex.app.mfaMethod");

        // A method passed in the intent skips the network request entirely.
        if (tfaMethod == null) {
            loadTfaMethod();
        } else {
            updateMethodUi();
        }

        // Any screen that sends this action through LocalBroadcastManager, such as
        // ActivitySetupU2F after enrollment, makes this screen fetch the method again.
        setupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if ("com.garsanex.app.mfaSetupFinished".equals(action)) {

                    // reload mfa method
                    loadTfaMethod();

                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garsanex.app.mfaSetupFinished");

        // Registered on the local manager only, and matched by the mfaSetupFinished action set in
        // the filter.
        LocalBroadcastManager.getInstance(this).registerReceiver(setupReceiver, filter);

        AppUtils.writeLog("onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Exceptions from unregistering are printed and swallowed so that destruction continues.
        if (setupReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(setupReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // A saved value replaces the one taken from the intent only when one was actually saved.
        UserInfo restoredInfo = savedInstanceState.getParcelable("com.garsanex.app.userinfo");
        if (restoredInfo != null) {
            this.userInfo = restoredInfo;
        }

        AppUtils.writeLog("restoreInstState");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only userInfo is saved here; a loaded tfaMethod is kept in the intent instead.
        outState.putParcelable("com.garsanex.app.userinfo", userInfo);

        AppUtils.writeLog("saveInstState");
    }
}
