/*
 * Runs enrollment for an authenticator app. onCreate takes the user from the intent, then reuses
 * setup data already in the intent or fetches a new secret on a background executor. The secret is
 * shown as an otpauth URI inside a QR code, with actions to copy it, share it as a PNG or open it
 * in an app. After a fetch, device and server clocks are compared and a dialog warns of skew over
 * a minute. Confirming opens the MFA code prompt; a verified code broadcasts that setup finished
 * and closes the screen.
 */
package com.garsanex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garsanex.api.GAuthSetupResponse;
import com.garsanex.api.StatusResponse;
import com.garsanex.api.UserInfo;

import net.glxn.qrgen.android.QRCode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public class ActivitySetupGAuth extends AppCompatActivity {
    /**
     * Set from the intent in onCreate; every request and the email fallback below read it.
     */
    private UserInfo user;
    /**
     * Holds the secret; written on the worker thread in fetchSecret and on the main thread when
     * the response arrives.
     */
    private GAuthSetupResponse setupResponse;
    private String mfaMethod;

    /**
     * Four timestamps in whole seconds, used to estimate how far the server clock is ahead of the
     * device clock.
     */
    static class ClockSync {
        long sentAt;
        long serverTime;
        long serverReceiveTime;
        long receivedAt;

        /**
         * Averages the two one-way differences. Example: sentAt 1000, both server values 1070,
         * receivedAt 1002 gives ((1070-1000)+(1070-1002))/2 = (70+68)/2 = 69, a server 69 seconds
         * ahead; integer division drops any half second.
         */
        long computeOffset() {
            return ( (serverTime - sentAt) + (serverReceiveTime - receivedAt) ) / 2;
        }
    }

    private void hideProgress() {
        ProgressBar indicator = findViewById(R.id.progressBar);
        if(indicator != null) {
            indicator.setVisibility(View.GONE);
        }
    }

    private void showProgress() {
        ProgressBar indicator = findViewById(R.id.progressBar);
        if(indicator != null) {
            indicator.setVisibility(View.VISIBLE);
            // The indeterminate drawable is tinted only when AppUtils.usesFileProvider() returns
            // false and the application context exists; otherwise it keeps its theme color.
            if(!AppUtils.usesFileProvider()) {
                Context context = TheApplication.appContext;
                if (context != null) {
                    int color = ContextCompat.getColor(context, R.color.primaryLight);
                    indicator.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Sends one server-time request off the main thread and compares the result with the local
     * clock on the main thread. A failed or error response only shows a toast.
     */
    public void syncClock() {
        ClockSync clock = new ClockSync();
        Executor executor = AppUtils.newCachedExecutor();
        Handler uiHandler = new Handler(Looper.getMainLooper()); // UI thread
        WeakReference<AppCompatActivity> activityRef = new WeakReference<>(this);

        executor.execute(() -> {
            // Background thread
            clock.sentAt = Math.round(System.currentTimeMillis() / 1000.0);

            APIRequest api = new APIRequest(user);
            api.setActivity(activityRef.get());
            StatusResponse response = api.getServerTime();

            uiHandler.post(() -> {
                // Update UI
                if(response == null || response.isError()) {
                    AppUtils.showToast(activityRef.get(), R.string.operation_failed);
                }
                else {
                    // Both server fields get the same value, so the offset works out to server
                    // time minus the mean of the send and receive times.
                    clock.serverTime = response.getTime_unix();
                    clock.serverReceiveTime = response.getTime_unix();
                    clock.receivedAt = Math.round(System.currentTimeMillis() / 1000.0);
                    long timediff = clock.computeOffset();
                    AppUtils.writeLog("time diff = " + timediff);
                    // Skew up to 60 seconds either way is accepted silently; beyond that the
                    // dialog is shown.
                    if(Math.abs(timediff) > (60)) {
                        showClockSkewDialog(timediff);
                    }
                }
            });
        });
    }

    /**
     * Shows the spinner, requests a new secret on a worker thread, then hides the spinner on the
     * main thread. An error response shows its own message; any other failure shows a generic
     * toast.
     */
    void fetchSecret() {
        Executor executor = AppUtils.newCachedExecutor();
        Handler uiHandler = new Handler(Looper.getMainLooper()); // UI thread
        WeakReference<AppCompatActivity> activityRef = new WeakReference<>(this);

        showProgress();

        executor.execute(() -> {
            // Background thread
            GAuthSetupResponse response;

            // Makes the field non-null while the request runs, so verifyCode will send with this
            // empty object's secret if it runs now; after a failure the field keeps it.
            setupResponse = new GAuthSetupResponse();

            APIRequest api = new APIRequest(user);
            api.setActivity(activityRef.get());
            response = api.generateGauthSecret();

            uiHandler.post(() -> {
                hideProgress();
                // Update UI
                if (response == null) {
                    AppUtils.showToast(activityRef.get(), R.string.operation_failed);
                }
                else if (response.isError()) {
                    AppUtils.showToastText(activityRef.get(), response.getMessage());
                }
                else {
                    setupResponse = response;
                    // Stores the data in the intent, so onCreate, which reads this extra, shows
                    // the code for this intent without fetching again.
                    getIntent().putExtra("com.garsanex.app.gauthSetupData", setupResponse);
                    showQrCode();
                    // The clock check runs only after a secret has been fetched, not when setup
                    // data came from the intent.
                    syncClock();
                }
            });
        });

    }

    /**
     * Encodes the otpauth URI as a 400 by 400 pixel QR code; showQrCode and saveQrCodeFile both
     * build from here.
     */
    QRCode createQrBuilder() {
        String uriStr = buildOtpAuthUri();
        return QRCode.from(uriStr)
                .withSize(400, 400);
    }

    /**
     * Writes the QR code to a temporary PNG marked for deletion on VM exit. Returns null if the
     * file cannot be created or opened; runs on the worker thread in shareQRcode.
     */
    File saveQrCodeFile() {
        QRCode qrCode = createQrBuilder();
        File file;
        OutputStream out;
        try {
            file = File.createTempFile("QR_code.", ".png");
        } catch (IOException e) {
            e.printStackTrace();
            AppUtils.writeLog("QRcodePNG() exception: " + e.getLocalizedMessage());
            file = null;
        }

        if (file == null) {
            return null;
        }
        file.deleteOnExit();

        try {
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            AppUtils.writeLog("QRcodePNG2 exception: " + e.getLocalizedMessage());
            out = null;
        }

        if(out == null) {
            return null;
        }

        // PNG is lossless, so the quality value 80 does not change the image.
        qrCode.bitmap().compress(Bitmap.CompressFormat.PNG, 80, out);

        try {
            out.flush();
            out.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    String buildOtpAuthUri() {
        String secret = setupResponse.getSecret();
        String display = getString(R.string.app_name);
        String email;
        if(user.getEmail() != null && !user.getEmail().isEmpty()) {
            email = user.getEmail();
        }
        else {
            email = user.getAuth_data().getEmail();
        }
        return "otpauth://totp/" + display + ":" + email + "?secret=" + secret + "&issuer=" + display;
    }

    /**
     * Sends the user's code with the stored secret on a worker thread. On success it broadcasts
     * the finished action and closes this screen; otherwise it shows the server message or a
     * generic failure.
     */
    void verifyCode(String code) {
        Executor executor = AppUtils.newCachedExecutor();
        Handler uiHandler = new Handler(Looper.getMainLooper()); // UI thread
        WeakReference<ActivitySetupGAuth> activityRef = new WeakReference<>(this);

        showProgress();

        executor.execute(() -> {
            // Background thread
            APIRequest api = new APIRequest(user);
            api.setActivity(activityRef.get());
            // Without setup data no request is made and the null response leads to the failure
            // toast.
            StatusResponse response = activityRef.get().setupResponse != null
                    ? api.confirmGauthCode(code, setupResponse.getSecret()) : null;

            uiHandler.post(() -> {
                hideProgress();
                // Update UI
                if(response == null) {
                    AppUtils.showToast(activityRef.get(), R.string.operation_failed);
                }
                else {
                    AppUtils.showToastText(activityRef.get(), response.getMessage());
                    if(!response.isError()) {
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
     * Inflates one of two layouts and sets up the toolbar again, since setContentView replaces the
     * view tree. onCreate passes true, showQrCode passes false.
     */
    void initView(boolean useCustomLayout) {
        if(useCustomLayout) {
            setContentView(R.layout.activity_gauth_setup);
        }
        else {
            setContentView(R.layout.activity_setup_gauth);
        }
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
            // The bold span is applied only when a bold typeface has been loaded; otherwise the
            // plain title is used.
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
    }

    /**
     * Shows the skew warning unless the activity is finishing. A positive diff means the server is
     * ahead, so the slow text is added; zero or negative adds the fast text. Either button closes
     * the screen; the positive one opens the date settings first.
     */
    void showClockSkewDialog(long diff_seconds) {
        if(!isFinishing()) {
            String text = getString(R.string.gauth_time_warning);
            if(diff_seconds > 0) {
                text = text + getString(R.string.gauth_time_slow, ""+Math.abs(diff_seconds));
            }
            else {
                text = text + getString(R.string.gauth_time_fast, ""+Math.abs(diff_seconds));
            }
            text = text + getString(R.string.gauth_time_set_it);
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                    .setTitle(R.string.gauth_time_title)
                    .setMessage(text)
                    .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
                            finish();
                            dialog.dismiss();
                        } }
                    )
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                            dialog.dismiss();
                        }
                    })
                    .create();
            // The dialog window gets a transparent background, so the dialog theme draws the
            // visible frame.
            if(dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            dialog.show();
        }
    }

    /**
     * Switches to the QR layout and fills in the image, email line and secret line. It changes
     * nothing when setup data is missing or an error, or when the user or auth data is null.
     */
    void showQrCode() {

        if(setupResponse == null || setupResponse.isError()) {
            AppUtils.writeLog("setupGAuth: response == null");
            return;
        }
        else if(user == null || user.getAuth_data() == null) {
            return;
        }

        initView(false);

        String email;
        if(user.getEmail() != null && !user.getEmail().isEmpty()) {
            email = user.getEmail();
        }
        else {
            email = user.getAuth_data().getEmail();
        }
        String secret = setupResponse.getSecret();

        ImageView qrCodeView = findViewById(R.id.gauth_qrcode);
        TextView emailAddress = findViewById(R.id.gauth_email);
        TextView secretCode = findViewById(R.id.gauth_secret);

        QRCode qrCode = createQrBuilder();
        qrCodeView.setImageBitmap(qrCode.bitmap());
        emailAddress.setText(getString(R.string.gauth_qrcode_title, email));
        secretCode.setText(getString(R.string.gauth_secret_title, secret));

    }

    /**
     * Click handler from the layout; copies the same email chosen for the URI and confirms with a
     * toast if a clipboard service exists.
     */
    public void copyEmailAddress(View view) {
        String email;
        if(user.getEmail() != null && !user.getEmail().isEmpty()) {
            email = user.getEmail();
        }
        else {
            email = user.getAuth_data().getEmail();
        }

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
        if(clipboard != null) {
            ClipData clip = ClipData.newPlainText(null, email);
            clipboard.setPrimaryClip(clip);

            AppUtils.showToast(this, R.string.copy_clipboard);
        }
    }

    public void copySecretCode(View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
        if(clipboard != null) {
            ClipData clip = ClipData.newPlainText(null, setupResponse.getSecret());
            clipboard.setPrimaryClip(clip);

            AppUtils.showToast(this, R.string.copy_clipboard);
        }
    }

    /**
     * Sets the method to gauth and starts the MFA prompt; the entered code returns through
     * onActivityResult.
     */
    public void gauthConfirmSetup(View view) {
        //Request mfa from user
        user.setMethod("gauth");
        ActivityLogin.startMfa(this, user);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 222 with a non-empty code extra triggers
        // verification.
        if(data != null && resultCode == Activity.RESULT_OK && requestCode == 222) {
            String responseData = data.getStringExtra("com.garsanex.app.resultCode");
            AppUtils.writeLog("MFA code request (gauth) returned a code");
            if(responseData != null && !responseData.isEmpty()) {
                verifyCode(responseData);
            }
        }
    }

    /**
     * Reads the user, method and any saved setup data from the intent, shows the initial layout,
     * then fetches or displays the secret.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        UserInfo extraUserInfo = intent.getParcelableExtra("com.garsanex.app.userinfo");
        if(extraUserInfo == null) {
            // finish() only schedules closing; the rest of onCreate still runs with user left
            // null.
            finish();
        }
        else {
            user = extraUserInfo;
        }

        mfaMethod = intent.getStringExtra("com.garsanex.app.mfaMethod");

        setupResponse = intent.getParcelableExtra("com.garsanex.app.gauthSetupData");

        initView(true);

        if (setupResponse == null) {
            fetchSecret();
        }
        else {
            showQrCode();
        }
    }

    /**
     * Hands the otpauth URI to whatever app handles it; any exception, such as having no handler,
     * is logged and nothing else happens.
     */
    public void openGauth(View view) {
        try {
            String uri = buildOtpAuthUri();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        }
        catch (Exception e) {
            e.printStackTrace();
            AppUtils.writeLog("GAuth activity not found: " + e.getLocalizedMessage());
        }
    }

    /**
     * Disables the share button while the PNG is written on a worker thread, re-enables it on the
     * main thread, then offers the file through a chooser.
     */
    public void shareQRcode(View view) {
        Button share_button = findViewById(R.id.share_btn);
        Executor executor = AppUtils.newCachedExecutor();
        Handler uiHandler = new Handler(Looper.getMainLooper()); // UI thread
        share_button.setEnabled(false);

        WeakReference<AppCompatActivity> activityRef = new WeakReference<>(this);
        executor.execute(() -> {
            File qrCode = saveQrCodeFile();
            uiHandler.post(() -> {
                share_button.setEnabled(true);
                if (qrCode == null) {
                    AppUtils.showToast(activityRef.get(), R.string.operation_failed);
                    return;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("image/png");
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "QR_code.png");
                // Lets the receiving app read the content URI without holding storage permission
                // itself.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                String intentPath = qrCode.getAbsolutePath();
                AppUtils.writeLog("png file path: " + intentPath);
                Uri uri = AppUtils.getFileUri(qrCode, activityRef.get().getApplicationContext());
                // With no URI the method stops after logging; the button has already been
                // re-enabled, so the user can retry.
                if(uri == null) {
                    AppUtils.writeLog("file URI == null!!!!!!!");
                    return;
                }
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

                String s = getString(R.string.share_qr_code_intent_title);

                Intent shareIntent = Intent.createChooser(sendIntent, s);

                try {
                    startActivity(shareIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    AppUtils.writeLog("sharing failed");
                }
            });
        });
    }

}
