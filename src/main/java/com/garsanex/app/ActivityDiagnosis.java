/*
 * Shows the app's log under a device-info header and lets the user upload, share or delete it.
 * onCreate reads the optional UserInfo from the intent and fills the text view with the log's
 * tail. sendLog throttles presses with a timestamp shared by all instances. uploadLog then sends
 * the displayed text on a background executor and uploads the log for the returned report id. Back
 * on the main thread it shows the outcome and finishes. shareLog reads the whole file for a share
 * chooser, and deleteLog asks for confirmation before removing the file.
 */
package com.garsanex.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garsanex.api.StatusResponse;
import com.garsanex.api.UserInfo;

import java.io.File;
import java.util.concurrent.Executor;

public class ActivityDiagnosis extends AppCompatActivity {

    /**
     * Static, so the throttle covers every instance of this activity for the life of the process.
     * Zero lets the first press through.
     */
    static long lastSendTime = 0L;
    static int sendIntervalMs = 3 * 1000;
    // Only about this many bytes from the end of the log are read.
    static long maxLogBytes = 256 * 1024;

    private final int logState = 0;
    private UserInfo userInfo = null;
    OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            ActivityDiagnosis.this.finish();
        }
    };

    /**
     * The server first gets the on-screen text. Only a response with no error flag and a positive
     * id leads to the second call, which uploads the log for that id. The toast and finish() are
     * then posted to the main thread and depend on the first response alone. For example, a null
     * response shows the generic error.
     */
    private void uploadLog() {
        TextView logView = findViewById(R.id.diagnosis_log);
        Executor executor = AppUtils.newCachedExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            APIRequest api = new APIRequest(userInfo);
            // The text sent is what the view shows, the device header plus the tail read in
            // onCreate, not a fresh read of the file.
            StatusResponse resp = api.submitDiagnosticLog(logView.getText().toString(), getApplicationContext());
            if (resp == null || resp.isError() || resp.getId() <= 0) {
                AppUtils.writeLog("failed to upload diagnostic log");
            } else {
                StatusResponse uploadResp = api.uploadLog(ActivityDiagnosis.this, resp.getId());
                if (uploadResp != null && uploadResp.isError()) {
                    AppUtils.showToastText(ActivityDiagnosis.this, uploadResp.getMessage());
                }
            }
            handler.post(() -> {
                if (resp != null) {
                    String msg = resp.getMessage();
                    if (!resp.isError()) {
                        // A null or empty message falls back to a default: the report_sent string
                        // on success, a fixed English sentence on error.
                        if (msg == null || msg.isEmpty()) {
                            AppUtils.showToast(ActivityDiagnosis.this, R.string.report_sent);
                        } else {
                            AppUtils.showToastText(ActivityDiagnosis.this, msg);
                        }
                    } else {
                        if (msg == null || msg.isEmpty()) {
                            AppUtils.showToastText(ActivityDiagnosis.this, "An unexpected error occurred");
                        } else {
                            AppUtils.showToastText(ActivityDiagnosis.this, msg);
                        }
                    }
                } else {
                    AppUtils.showToast(ActivityDiagnosis.this, R.string.exception_error);
                }
                finish();
            });
        });
    }

    /**
     * The tail is counted in chars. For a 150,000-char log, substring(150000 - 102400) keeps the
     * last 102,400 chars, starting at index 47,600.
     */
    private void shareText(String logText) {
        // In case there's a lot of text, share the tail
        final int shareTailSize = 100 * 1024;
        int len = logText.length();
        if (len > shareTailSize) {
            logText = logText.substring(len - shareTailSize);
        }
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Send log text");
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, logText);
        Intent chooserIntent = Intent.createChooser(sharingIntent, "Send text via");
        // If no app can take the share, the exception is only printed and nothing is shown to the
        // user.
        try {
            startActivity(chooserIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    // read log file with header including device information
    String readLogText(boolean tailOnly) {
        // The log sits in the app's private files directory. A missing file and an empty read both
        // return "", and then no device header is added.
        File logFile = new File(getFilesDir(), AppUtils.logFileName);
        if (!logFile.exists()) {
            Log.i("c", "$$%% no log file exists");
            return "";
        }

        String logText;
        // tailOnly reads only the file's tail through readFileTail; otherwise the whole file is
        // read.
        if (tailOnly) {
            logText = AppUtils.readFileTail(logFile);
        } else {
            logText = AppUtils.readFile(logFile);
        }

        if (logText.isEmpty()) {
            return "";
        }

        // The header is the device info followed by one newline, then the log text.
        String info = AppUtils.getDeviceInfo();
        return info + "\n" + logText;
    }

    /**
     * A layout without this toolbar is allowed. The method then returns before any action bar or
     * title setup.
     */
    void setupToolbar() {
        Toolbar sampleToolbar = findViewById(R.id.sample_toolbar);
        if (sampleToolbar == null) {
            return;
        }
        setSupportActionBar(sampleToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            String title = getString(R.string.diagnosis_title);
            if (ResourceMapper.boldTypeface != null) {
                SpannableString s = new SpannableString(title);
                s.setSpan(new CustomTypefaceSpan(ResourceMapper.boldTypeface), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionBar.setTitle(s);
            } else {
                actionBar.setTitle(title);
            }
            int textColor = getResources().getColor(R.color.whiteColor);
            sampleToolbar.setTitleTextColor(textColor);
        }
        AppUtils.tintNavigationIcon(this, sampleToolbar);
    }

    void showDeleteDialog() {
        // Confirming deletes the log file and closes the screen whatever File.delete returns.
        // Cancel only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        String message = getString(R.string.delete_log);
        AlertDialog dialog = builder
                .setTitle(R.string.delete_log_title)
                .setMessage(message)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        File logFile = new File(getFilesDir(), AppUtils.logFileName);
                        logFile.delete();
                        ActivityDiagnosis.this.finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();
        // When the dialog has a window, its background is replaced with a transparent one before
        // it is shown.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.show();
    }

    public void deleteLog(View view) {
        showDeleteDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis);
        getOnBackPressedDispatcher().addCallback(backPressCallback);
        Intent intent = getIntent();
        userInfo = intent.getParcelableExtra("com.garsanex.app.userinfo");
        setupToolbar();
        TextView logView = findViewById(R.id.diagnosis_log);
        // Only the tail is shown here; shareLog reads the full file instead.
        logView.setText(readLogText(true));
    }

    public void sendLog(View view) {
        // With sendIntervalMs at 3000, a press 1,000 ms after the last send gives 1000 < 3000 and
        // only shows the throttle toast. A press 3,000 ms or more after it goes through and
        // records a new time.
        long now = System.currentTimeMillis();
        if (now - lastSendTime < sendIntervalMs) {
            AppUtils.showToast(ActivityDiagnosis.this, R.string.send_log_throttle);
            return;
        }
        lastSendTime = System.currentTimeMillis();
        uploadLog();
    }

    public void shareLog(View view) {
        // The full file is read here, and shareText then trims it to its last 102,400 chars.
        String logText = readLogText(false);
        shareText(logText);
    }
}
