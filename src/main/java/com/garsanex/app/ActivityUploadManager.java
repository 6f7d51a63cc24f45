/*
 * Shows overall progress of the upload service's tasks and lets the user pause, resume, cancel or
 * list them. A handler runs updateLayoutVisibility about every refreshIntervalMs to switch between
 * the empty and active layouts and to recompute the percent, the time estimate and the count of
 * files left. The percent is measured against initialTotal, the byte total of the tasks found in
 * onCreate, or on a later tick while that total is still zero. completedBytes adds the bytes of
 * tasks that a broadcast receiver reports as completed, failed or cancelled. The receiver is
 * registered in onCreate, and both the receiver and the refresh loop end in onDestroy.
 */
package com.garsanex.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.dialogs.UploadListSheet;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.Date;
import java.util.List;

import net.gotev.uploadservice.HttpUploadTask;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

public class ActivityUploadManager extends AppCompatActivity
{

  private UploadServiceBroadcastReceiver uploadReceiver;
  /**
   * Drives the refresh loop. onDestroy sets it to null so that a run already executing does not
   * post itself again.
   */
  Handler handler = new Handler();
  /**
   * Baseline byte total that the percent is measured against; zero means no baseline has been
   * taken yet.
   */
  long initialTotal = 0;
  /**
   * Bytes of tasks reported finished, whatever the outcome. It survives recreation through the
   * saved bundle.
   */
  long completedBytes = 0;
  /**
   * Delay between refreshes in milliseconds. It is static, so every instance shares one value.
   */
  public static int refreshIntervalMs = 1000;

  OnBackPressedCallback backCallback = new OnBackPressedCallback(true)
  {
    @Override
    public void handleOnBackPressed()
    {
      finish();
    }
  };

  /**
   * Sums uploaded and total bytes over every listed task and skips lookups that return null. No
   * tasks or a zero total gives 0. Ceil rounds any fraction up, so 1 byte of 1000 is 0.1 and
   * returns 1. The result is clamped to 0..100.
   */
  public static int getUploadProgressPercent()
  {
    long uploadedBytes = 0;
    long totalBytes = 0;
    for(String taskId : UploadService.getTaskList()) {
      HttpUploadTask task = (HttpUploadTask) UploadService.getTask(taskId);
      if(task == null) continue;
      uploadedBytes += task.getUploadedBytes();
      totalBytes += task.getTotalLength();
    }
    if(totalBytes == 0) {
      return 0;
    }
    double progress = (uploadedBytes / (double) totalBytes) * 100;
    int percentage = (int) Math.ceil(progress);
    if(percentage < 0) percentage = 0;
    if(percentage > 100) percentage = 100;
    return percentage;
  }

  /**
   * Byte total of the tasks listed right now; tasks whose lookup returns null are skipped.
   */
  long getTotalUploadLength()
  {
    long totalBytes = 0;
    for(String taskId : UploadService.getTaskList()) {
      HttpUploadTask task = (HttpUploadTask) UploadService.getTask(taskId);
      if(task == null) continue;
      totalBytes += task.getTotalLength();
    }
    return totalBytes;
  }

  /**
   * Every outcome, including failure and cancellation, adds the task's full byte count to
   * completedBytes, so a failed or cancelled upload counts as done in the percent. Errors and
   * cancellations are also logged with their upload id.
   */
  void registerUploadReceiver()
  {
    uploadReceiver = new UploadServiceBroadcastReceiver()
    {

      @Override
      public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse)
      {
        long totalBytes = uploadInfo.getTotalBytes();
        completedBytes += totalBytes;
      }

      @Override
      public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception)
      {
        String uploadId = uploadInfo.getUploadId();
        completedBytes += uploadInfo.getTotalBytes();
        AppUtils.writeLog("upload error::" + uploadId + ": " + (serverResponse != null ? serverResponse.getBodyAsString() : String.valueOf(exception)));
      }

      @Override
      public void onCancelled(Context context, UploadInfo uploadInfo)
      {
        String uploadId = uploadInfo.getUploadId();
        completedBytes += uploadInfo.getTotalBytes();
        AppUtils.writeLog("upload canceled::" + uploadId);
      }

    };

    IntentFilter filter = new IntentFilter();
    // Only the upload service's status action is delivered, and the not-exported flag limits
    // senders to the app itself.
    filter.addAction("com.garsanex.app.uploadservice.broadcast.status");

    // Registered on the application context; onDestroy unregisters it from that same context.
    ContextCompat.registerReceiver(getApplicationContext(), uploadReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  void setupToolbar()
  {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if(actionBar != null) {
      actionBar.setDisplayUseLogoEnabled(false);
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(R.string.upload_manager);
    }
    toolbar.setTitleTextColor(getResources().getColor(R.color.garsanex_white));
    AppUtils.tintNavigationIcon(this, toolbar);
  }

  /**
   * Shows play and the resume label while the shared paused flag is set, and pause otherwise.
   */
  void updatePauseButton()
  {
    ImageView pauseImg = findViewById(R.id.pause_img_view);
    TextView pauseText = findViewById(R.id.pause_label_view);
    if(UploadService.uploadsPaused) {
      pauseImg.setImageResource(R.drawable.play);
      pauseText.setText(R.string.resume_all_uploads);
    } else {
      pauseImg.setImageResource(R.drawable.pause);
      pauseText.setText(R.string.pause_all_uploads);
    }
  }

  /**
   * Recomputes the three progress views from the live task list plus completedBytes and
   * initialTotal.
   */
  void updateProgressViews()
  {
    long uploadedBytes = 0;
    long remainingBytes = 0;
    // Retakes the baseline while it is still zero, so uploads queued after the screen opened
    // become the total.
    if(initialTotal == 0) {
      initialTotal = getTotalUploadLength();
    }

    // Show details for the task that has started upload
    double currentProgressRate = 0;
    int fileCount = 0;
    String activeTaskId = "";
    List<String> tasks = UploadService.getTaskList();
    // The first task that has a start time, sent bytes and a size becomes the active task. Its
    // speed and unsent bytes drive the estimate. Tasks before it only add their uploaded bytes.
    for(String taskId : tasks) {
      HttpUploadTask task = (HttpUploadTask) UploadService.getTask(taskId);
      if(task == null) continue;
      long startMillis = task.getStartTime();
      long bytesUpload = task.getUploadedBytes();
      uploadedBytes += bytesUpload;
      long totalBytes = task.getTotalLength();
      if(startMillis == 0 || bytesUpload == 0 || totalBytes == 0) continue; // Find active task
      activeTaskId = taskId;
      long gapMillis = new Date().getTime() - startMillis;
      currentProgressRate = 0; //bytes per second
      // Integer division drops sub-second time, so during the first second the rate stays 0 and no
      // estimate shows. For example, 3,000,000 bytes after 2,900 ms counts as 2 s, which gives
      // 1,500,000 bytes per second.
      if(gapMillis / 1000 > 0) {
        currentProgressRate = bytesUpload / (double) (gapMillis / 1000);
      }
      remainingBytes = totalBytes - bytesUpload;
      fileCount = task.params.files.size() - task.getSuccessfullyUploadedFiles().size();
      break; // break the loop here
    }

    // With no active task all three views are cleared and the percent is not computed.
    if(activeTaskId.isEmpty()) {
      TextView remainingView = findViewById(R.id.upload_remaining);
      TextView percentView = findViewById(R.id.upload_percent);
      CircularProgressIndicator progressIndicator = findViewById(R.id.upload_percents_view);
      remainingView.setText("");
      percentView.setText("");
      progressIndicator.setProgress(0);
      return;
    }

    String remainingTime = "";
    // Goes over every task except the active one and adds its uploaded bytes, its remaining bytes
    // when they are not negative, and its count of files not yet uploaded.
    for(String taskId : tasks) {
      if(taskId.equals(activeTaskId)) continue;

      HttpUploadTask task = (HttpUploadTask) UploadService.getTask(taskId);

      if(task == null) {
        AppUtils.writeLog("task == null!!! " + taskId);
        continue;
      }
      long bytesUploaded = task.getUploadedBytes();
      uploadedBytes += bytesUploaded;
      long totalBytes = task.getTotalLength();

      if(totalBytes == 0) {
        AppUtils.writeLog("total bytes == 0!!!" + taskId);
        continue;
      }
      long remaining = totalBytes - bytesUploaded;
      if(remaining >= 0) remainingBytes += remaining;
      fileCount += task.params.files.size() - task.getSuccessfullyUploadedFiles().size();
    }
    // Clamps the file count so the label never shows a negative number.
    if(fileCount < 0) fileCount = 0;

    TextView remainingView = findViewById(R.id.upload_remaining);
    TextView percentView = findViewById(R.id.upload_percent);
    CircularProgressIndicator progressIndicator = findViewById(R.id.upload_percents_view);

    // Don't show remaining time for paused uploads
    if(!UploadService.uploadsPaused && currentProgressRate > 0) {
      // Remaining seconds are the remaining bytes divided by the active task's rate, rounded up.
      // For example, 4,500,000 bytes at 1,500,000 bytes per second gives 3 s.
      int leftSeconds = (int) Math.ceil(remainingBytes / currentProgressRate);
      if(leftSeconds < 0) leftSeconds = 0;
      remainingTime = UploadInfo.elapsedTimeStr(leftSeconds);
      StringBuilder strBuilder = new StringBuilder();
      strBuilder.append(getString(R.string.estimated_upload_time));
      strBuilder.append(" ");
      strBuilder.append(remainingTime);
      strBuilder.append("\n");
      strBuilder.append(getString(R.string.uploaded_bytes));
      strBuilder.append(" ");
      strBuilder.append(fileCount);
      remainingView.setText(strBuilder.toString());
    } else {
      remainingView.setText("");
    }

    // A zero baseline with an active task shows as complete instead of dividing by zero.
    if(initialTotal == 0) {
      percentView.setText("100%");
      progressIndicator.setProgress(100);
      return;
    }
    // For example, an initialTotal of 10,000, 2,500 uploaded and 5,000 completed gives 0.75, shown
    // as 75%; the result is clamped to 0..100.
    double progressRatio = (uploadedBytes + completedBytes) / (double) initialTotal;
    int percentage = (int) Math.ceil(progressRatio * 100);
    if(percentage < 0) percentage = 0;
    if(percentage > 100) percentage = 100;
    percentView.setText(percentage + "%");
    progressIndicator.setProgress(percentage);
  }

  /**
   * Runs on each tick. The layout choice comes from TransferManager.hasActiveUploads, while the
   * numbers come from the service's task list.
   */
  void updateLayoutVisibility()
  {
    boolean hasUpload = TransferManager.hasActiveUploads();
    LinearLayout noUploadsLayout = findViewById(R.id.bl_no_upload);
    LinearLayout uploadLayout = findViewById(R.id.bl_upload);
    if(!hasUpload) {
      uploadLayout.setVisibility(View.GONE);
      noUploadsLayout.setVisibility(View.VISIBLE);
    } else {
      noUploadsLayout.setVisibility(View.GONE);
      uploadLayout.setVisibility(View.VISIBLE);
    }
    updatePauseButton();
    updateProgressViews();
  }

  /**
   * Asks for confirmation first. Confirming clears the paused flag and resumes all uploads, then
   * stops them all; the negative button only dismisses the dialog.
   */
  public void cancelAllUploads(View view)
  {
    AlertDialog cancelDialog = new AlertDialog.Builder(this, R.style.MessageDialogTheme)
            .setTitle(R.string.cancel_upload)
            .setMessage(R.string.cancel_upload_message)
            .setPositiveButton(R.string.stop_remaining, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                UploadService.uploadsPaused = false;
                UploadService.resumeAllUploads();
                UploadService.stopAllUploads();
              }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.cancel();
              }
            })
            .create();
    if(cancelDialog.getWindow() != null)
      cancelDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    cancelDialog.show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_upload_manager);
    getOnBackPressedDispatcher().addCallback(this.backCallback);
    setupToolbar();
    registerUploadReceiver();
    updatePauseButton();
    // Takes the baseline before the first refresh.
    initialTotal = getTotalUploadLength();

    // The first refresh runs after 1 ms. Each run then posts itself again every refreshIntervalMs
    // until onDestroy nulls the handler.
    if(handler != null) {
      handler.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          updateLayoutVisibility();
          // Once onDestroy has nulled the handler, this check stops the loop.
          if(handler != null)
            handler.postDelayed(this, refreshIntervalMs);
        }
      }, 1);
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Removing every pending callback and nulling the handler ends the refresh loop; the receiver
    // is then unregistered from the application context.
    if(handler != null) handler.removeCallbacksAndMessages(null);
    handler = null;
    getApplicationContext().unregisterReceiver(uploadReceiver);
  }

  /**
   * Restores the last shown text and completedBytes. initialTotal is not restored but recomputed
   * from the live tasks in onCreate.
   */
  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    TextView remainingView = findViewById(R.id.upload_remaining);
    TextView percentView = findViewById(R.id.upload_percent);
    String uploadRemaining = savedInstanceState.getString("com.garsanex.app.uploadRemaining");
    String uploadProgress = savedInstanceState.getString("com.garsanex.app.uploadProgress");
    remainingView.setText(uploadRemaining);
    percentView.setText(uploadProgress);
    completedBytes = savedInstanceState.getLong("com.garsanex.app.uploadedBytes", 0L);
  }

  /**
   * Saves the shown text and completedBytes under the keys that onRestoreInstanceState reads.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    TextView remainingView = findViewById(R.id.upload_remaining);
    TextView percentView = findViewById(R.id.upload_percent);
    outState.putString("com.garsanex.app.uploadRemaining", remainingView.getText().toString());
    outState.putString("com.garsanex.app.uploadProgress", percentView.getText().toString());
    outState.putLong("com.garsanex.app.uploadedBytes", completedBytes);
  }

  /**
   * Adds the upload list bottom sheet through a fragment transaction, and only while the fragment
   * manager has not saved state, since a commit after that throws.
   */
  public void openUploadsQueue(View view)
  {
    DialogFragment bottomSheetAction = UploadListSheet.newInstance(this);
    bottomSheetAction.setCancelable(true);
    FragmentManager fragmentManager = getSupportFragmentManager();
    if(!fragmentManager.isStateSaved()) {
      FragmentTransaction ft = fragmentManager.beginTransaction();
      String transactionTag = "com.garsanex.app.uploads_bottom_sheet_dialog";
      ft.add(bottomSheetAction, transactionTag);
      ft.commit();
    }
  }

  /**
   * Flips the shared paused flag and pauses or resumes all uploads to match. The button is redrawn
   * at once rather than on the next tick.
   */
  public void pauseAllUploads(View view)
  {
    if(UploadService.uploadsPaused) {
      UploadService.uploadsPaused = false;
      UploadService.resumeAllUploads();
    } else {
      UploadService.uploadsPaused = true;
      UploadService.pauseAllUploads();
    }
    updatePauseButton();
  }

}
