package com.garsanex.app;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.garsanex.api.StatsInfo;
import com.garsanex.api.UserInfo;

import java.util.ArrayList;

/*
 * the backup activity lets the user backup some/all of the files on the Android device
 */
public class ActivityBackup extends AppCompatActivity {
	// used to bind the backup service
	private ServiceConnection serviceConnection;
	
	// with this we know if we are currently bound to a backup service
	private boolean bound;

	// next id given to an item found by the scan
	static long nextScanId = 1;

	// these are the files that we found in the scanning operation
	private ArrayList imageFiles = null, videoFiles = null, audioFiles = null, documentFiles = null;
	
	// tells us if we have already started the asynctask on this activity
	private AsyncTask scanTask = null;

	/**
	 * AsyncTask to scan the shared storage to find all the files we can upload
	 */
	private class ScanTask extends AsyncTask<Void, Void, Void> {

		/**
		 * This runs on the background thread through doInBackground and touches no views. Either
		 * scan may return null. If both do, all four lists end up empty. Files of any other type
		 * are dropped.
		 */
		protected Void scanFiles(Void... values) {
			AppUtils.writeLog("searching for files...");

			ArrayList fileList = AppUtils.scanCameraMedia(TheApplication.appContext, userInfo, false, false);
			final ArrayList documentList = AppUtils.scanDocuments(TheApplication.appContext, false);
			
			// move all the file information to one list
			if(fileList != null && documentList != null) fileList.addAll(documentList);
			else if(fileList == null) // we allow a null value for any one of the lists
				fileList = documentList;
			
			// The lists are replaced on every scan, not cleared. showScanResult reads them on the
			// main thread after this returns.
			imageFiles = new ArrayList();
			audioFiles = new ArrayList();
			videoFiles = new ArrayList();
			documentFiles = new ArrayList();
			
			if(fileList != null) {
				// break up this main list into separate ones
				for(Object obj: fileList) {
					final ScanInfo sInfo = (ScanInfo) obj;
					
					if(sInfo.getFileType() == FileType.IMAGE) imageFiles.add(sInfo);
					else if(sInfo.getFileType() == FileType.AUDIO) audioFiles.add(sInfo);
					else if(sInfo.getFileType() == FileType.VIDEO) videoFiles.add(sInfo);
					else if(sInfo.getFileType() == FileType.DOCUMENT) documentFiles.add(sInfo);
				}
				
				AppUtils.writeLog("found " + fileList.size() + " files");
			}
			
			return null;
		}
		
		/**
		 * This runs on the main thread after the scan. It sums sizes per category and stores the
		 * totals that confirmUploadQuota compares with the free space. Images and videos are shown
		 * together as media: 3 images and 2 videos show as 5 files with their combined size.
		 */
		protected void showScanResult(final Void value) {
			findViewById(R.id.disclaimerrelativelayout).setVisibility(View.VISIBLE);
			
			// we need to hide the progress bar as well as show the scan result
			hideProgress();
			
			final TextView imagesTextView, audioTextView, documentsTextView;
			ArrayList curList;
			String sizeString;
			int count;
			long resultSize = 0;
			
			if(imageFiles != null && videoFiles != null) {
				// update the amount of media information
				imagesTextView = findViewById(R.id.photos_textview);
				
				count = imageFiles.size() + videoFiles.size();
				
				curList = imageFiles;
				
				resultSize = 0;
				
				// get total size
				for(Object obj: curList) {
					final ScanInfo sInfo = (ScanInfo) obj;
					
					resultSize += sInfo.getFileSize();
				}
				
				curList = videoFiles;
				
				for(Object obj: curList) {
					final ScanInfo sInfo = (ScanInfo) obj;
					
					resultSize += sInfo.getFileSize();
				}
				
				// The total is stored before the view check, so the quota estimate is set even
				// without the text view.
				mediaBytes = resultSize;
				
				if(imagesTextView == null) return;
				
				sizeString = AppUtils.formatFileSize(resultSize);
				
				// get the correct plurals
				imagesTextView.setText(getResources().getQuantityString(R.plurals.positive_total_number_description, count, count, sizeString));
			}
			
			if(documentFiles != null) {
				// update the count of document files
				documentsTextView = findViewById(R.id.documents_textview);
				
				count = documentFiles.size();
				
				curList = documentFiles;
				
				resultSize = 0;
				
				// get total size
				for(Object obj: curList) {
					final ScanInfo sInfo = (ScanInfo) obj;
					
					resultSize += sInfo.getFileSize();
				}
				
				documentBytes = resultSize;
				
				sizeString = AppUtils.formatFileSize(resultSize);
				
				if(documentsTextView == null) return;

				// get the correct plurals
				documentsTextView.setText(getResources().getQuantityString(R.plurals.positive_total_number_description, count, count, sizeString));
			}
			
			if(audioFiles != null) {
				// update the count of audio files
				audioTextView = findViewById(R.id.music_textview);
				
				count = audioFiles.size();
			
				curList = audioFiles;
			
				resultSize = 0;
			
				// get total size
				for(Object obj: curList) {
					final ScanInfo sInfo = (ScanInfo) obj;
					
					resultSize += sInfo.getFileSize();
				}
				
				audioBytes = resultSize;
				
				sizeString = AppUtils.formatFileSize(resultSize);
				
				if(audioTextView == null) return;

				// get the correct plurals
				audioTextView.setText(getResources().getQuantityString(R.plurals.positive_total_number_description, count, count, sizeString));
			}
		}
		
		protected void onUpdateProgress(final Void... progress) {}

		@Override
		protected void onPreExecute() {
			// hide the scanning information while we scan
			final View disclaimerView = findViewById(R.id.disclaimerrelativelayout);
			// INVISIBLE keeps the layout space, so the screen does not shift when the results
			// appear.
			disclaimerView.setVisibility(View.INVISIBLE);
			
			showProgress();
		}
		
		@Override
		protected Void doInBackground(Void... values) {
			// scan for all the files especially the media files
			return scanFiles(values);
		}
		
		@Override
		protected void onProgressUpdate(Void... progress) {
			onUpdateProgress(progress);
		}
		
		@Override
		protected void onPostExecute(final Void value) {
			// set results to the ui
			showScanResult(value);
		}
	}
	
	/*
	 * Object that wraps the service
	 */
	private ServiceBackup backupService;

	// the parent user info record
	private UserInfo userInfo = null;
	
	// the statistics
	private StatsInfo statsInfo = null;
	
	/**
	 * These codes tell the two permission requests apart in onRequestPermissionsResult, so they
	 * must differ.
	 */
	private final int searchRequestCode = 57903;
	private final int backupRequestCode = 57904;
	
	// these tell us the size on bytes for the chosen media
	private long mediaBytes = 0, documentBytes = 0, audioBytes = 0;
	
	/**
	 * This estimates the upload from the checked boxes and the scanned totals. It warns when the
	 * upload does not fit and otherwise starts the backup. A missing audio box is taken to mean
	 * the options layout is not shown; the other two boxes are then assumed present.
	 */
	private void confirmUploadQuota() {
		boolean showQuotaWarning = false;
		final CheckBox mediaCheckBox = findViewById(R.id.media_checkbox);
		final CheckBox documentCheckBox = findViewById(R.id.documents_checkbox);
		final CheckBox audioCheckBox = findViewById(R.id.audio_checkbox);
		
		if(audioCheckBox != null) {
	    	final boolean option_media = mediaCheckBox.isChecked();
	    	final boolean option_documents = documentCheckBox.isChecked();
	    	final boolean option_audio = audioCheckBox.isChecked();
	    	
	    	long totalBytes = 0;
	    	
	    	// we estimate the total size of the chosen files
	    	if(option_media) totalBytes += mediaBytes;
	    	if(option_documents) totalBytes += documentBytes;
	    	if(option_audio) totalBytes += audioBytes;
	    	
	    	AppUtils.writeLog("total upsize: " + totalBytes);
	    	
	    	if(statsInfo != null && totalBytes > 0) {
		    	// do we have enough space to upload the file?
		    	final long amountLeft = statsInfo.getDisk_quota() - statsInfo.getDisk_usage();
		    	
		    	// so we warn the user
				if(statsInfo.getDisk_quota() > 0 && totalBytes >= amountLeft) {
					// the chosen files don't fit into the space that is left
		    		final String quotaMsg = getString(R.string.backup_quota_warning_message, AppUtils.formatFileSize(amountLeft), AppUtils.formatFileSize(totalBytes));
					final String title = getString(R.string.backup_popup_title);
		    		
		        	// A finishing activity gets no dialog, but the flag is still set below, so the
		        	// backup does not start either.
		        	if(!isFinishing()) {
		        	    final AlertDialog alertDialog = new AlertDialog.Builder(ActivityBackup.this, R.style.ThemeOverlay)
		        	    .setTitle(title)
			    	    .setMessage(quotaMsg)
			    		.setPositiveButton(R.string.backup_popup_upgrade, new DialogInterface.OnClickListener() {
			        	    @Override
			        	    public void onClick(DialogInterface dialog, int which) {
			        	    	// show the plans to the user
			        	    	ActivityBrowser.openPlans(ActivityBackup.this, userInfo);
			        	    }
			        	}).setNegativeButton(R.string.backup_popup_close, new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                    dialog.cancel();
			                }
			           	})
			       	    .create();
		        	    
		        	    if(alertDialog.getWindow() != null) alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

			       	    alertDialog.show();
		        	}
		    		
		    		showQuotaWarning = true;
				}
	    	}
			
	    	// After a warning the backup is not started, and the user has to press start again.
	    	if(!showQuotaWarning) startBackupChecked();
		}
	}
	
	private void showBackupLayout() {
		setContentView(R.layout.backup_main_layout);
		
		setupToolbar();
	}
	
	// starts an encrypted backup, asking for the crypto key first if needed
	void prepareBackup(final boolean backupMedia, final boolean backupDocuments, final boolean backupAudio, final boolean includeSubfolders) {
		// If the crypto key is already active, the encrypted backup starts at once. Otherwise the
		// key dialog decides. Its success and its dismiss both start the encrypted backup, and
		// dismiss also shows a warning.
		AppUtils.refreshAutoUploadKey(getApplicationContext());
	
		// we arrive here in case the user has a crypto key enabled
		if(ActivityBrowser.cryptoActive) {
			startBackupService(backupMedia, backupDocuments, backupAudio, true, includeSubfolders);
		
			showBackupLayout();
			
			return;
		}
		
		final Runnable dismissCallback, successCallback;
		final CryptoKeyDialog cryptoDialog = new CryptoKeyDialog(userInfo, this);
		
		// we start the backup once the key has been set
		successCallback = new Runnable() {
			@Override
			public void run() {
				startBackupService(backupMedia, backupDocuments, backupAudio, true, includeSubfolders);
				
				showBackupLayout();
			}
		};
		
		// always keep performing the chosen operation
		dismissCallback = new Runnable() {
			@Override
			public void run() {
				// warn the user
				AppUtils.showSnackbar(ActivityBackup.this, R.string.fake_crypto_key_warning);
				
				startBackupService(backupMedia, backupDocuments, backupAudio, true, includeSubfolders);
				
				showBackupLayout();
			}
		};
		
		// no cancelling allowed
		cryptoDialog.setCancelCallback(null);
		cryptoDialog.setSuccessCallback(successCallback);
		
		// in case we cannot correctly set the new crypto key
		cryptoDialog.setDismissCallback(dismissCallback);
		
		cryptoDialog.fetchStatusAndShow();
	}
	
	/**
	 * This is static, so it is shared by every instance. It is reset to 0 each time a backup is
	 * checked.
	 */
	static long pendingBytes = 0;
	
	// called by the "Start backup" button
	public void startBackup(final View view) {
		// A null task means no scan has started yet, for example when storage permission is still
		// missing. While the scan runs the file lists are not ready. Both cases refuse to start.
		if(scanTask == null || scanTask.getStatus() == AsyncTask.Status.RUNNING) {
			AppUtils.writeLog("task still running0");
			AppUtils.showSnackbar(this, R.string.backup_still_running);
			return;
		}
		
		// we are now going to upload files, so we need the storage permission
		if(AppUtils.checkStoragePermission(this, backupRequestCode)) confirmUploadQuota();
	}
	
	void startBackupChecked() {
        // get file syncing options
    	boolean option_media = false;
    	boolean option_documents = false;
    	boolean option_audio = false;
    	boolean option_encrypt = false;
    	
    	pendingBytes = 0;
		
		// The progress bar also disables the button. Every early return below hides it again.
		showProgress();
		
		final CheckBox mediaCheckBox = findViewById(R.id.media_checkbox);
		final CheckBox documentCheckBox = findViewById(R.id.documents_checkbox);
		final CheckBox audioCheckBox = findViewById(R.id.audio_checkbox);
		
		final SwitchCompat encryptSwitch = findViewById(R.id.encrypt_switch);
		final SwitchCompat subfoldersSwitch = findViewById(R.id.recursive_switch);
		
		if(audioCheckBox == null) {
			hideProgress();
			
			return;
		}
		
    	option_media = mediaCheckBox.isChecked();
    	option_documents = documentCheckBox.isChecked();
    	option_audio = audioCheckBox.isChecked();
		
		if(!option_media && !option_documents && !option_audio) {
			AppUtils.writeLog("nothing selected for upload");
			AppUtils.showSnackbar(this, R.string.nothing_selected);
			
			hideProgress();
			
			return;
		}

    	if(encryptSwitch != null) option_encrypt = encryptSwitch.isChecked();
		
		// Media counts images plus videos. Zero means the scan found nothing for the chosen types.
		int amountToUpload = 0;
		
		// estimate number of upload files
		if(option_media && imageFiles != null) amountToUpload += imageFiles.size();
		if(option_media && videoFiles != null) amountToUpload += videoFiles.size();
		if(option_documents && documentFiles != null) amountToUpload += documentFiles.size();
		if(option_audio && audioFiles != null) amountToUpload += audioFiles.size();
		
		// nothing to upload?
		if(amountToUpload == 0) {
			hideProgress();
			
			AppUtils.writeLog("no data selected for backup");
			AppUtils.showSnackbar(this, R.string.backup_nothing_to_do);
			return;
		}
		
		AppUtils.writeLog("total file count for backup: " + amountToUpload);
		
		hideProgress();
		
		// do we encrypt? if so we ask the user for a passphrase
		if(option_encrypt && !ResourceMapper.isQuotaLow(userInfo)) {
			// The layout must contain the recursive switch, because it is read here without a null
			// check.
			prepareBackup(option_media, option_documents, option_audio, subfoldersSwitch.isChecked());
			
			return;
		}
						
		// start the backup service (to upload files)
		startBackupService(option_media, option_documents, option_audio, false, subfoldersSwitch.isChecked());
		
		showBackupLayout();
	}
	
	// start backup for particular types of media files
	void startBackupService(final boolean backupMedia, final boolean backupDocuments, final boolean backupAudio, final boolean encryptThem, final boolean includeSubfolders) {
		// On Android 8 and later the service is started as a foreground service. It then has to
		// promote itself to the foreground soon after starting.
		final Intent intent = new Intent(getApplicationContext(), ServiceBackup.class);
    
		// start or restart service
		if(AppUtils.isAndroid8OrLater()) startForegroundService(intent);
		else startService(intent);
    
		// connect and binder to backup service
		bindService(intent, serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// we've bound to ServiceBackup, cast the IBinder and get ServiceBackup instance
				ServiceBackup.BackupBinder binder = (ServiceBackup.BackupBinder) service;
				backupService = binder.getService();
				bound = true;
        	
				// before we start the service, make sure we set the user info record from the framework
				backupService.setUserInfo(userInfo);
				backupService.setCryptoMode(encryptThem);
				
				backupService.setIncludeFolders(includeSubfolders);

				// are we going to backup the shared storage?
				backupService.startBackup(backupMedia, backupDocuments, backupAudio);
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				// The system calls this only when the service is lost unexpectedly, not when
				// unbindService is called.
				bound = false;
			}
		}, Context.BIND_AUTO_CREATE);
	}

	/**
	 * the back button callback
	 */
	OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			// A started service keeps running after this activity finishes and unbinds.
			finish();
		}
	};

	// the 'show a dialog when we are blocked' method
	public void showBlockedDialog() {
		final AlertDialog alertDialog = new AlertDialog.Builder(ActivityBackup.this, R.style.ThemeOverlay)
		.setMessage(getString(R.string.permission_blocked))
		.setPositiveButton(R.string.warning_ok, new DialogInterface.OnClickListener() {
			// close the dialog and remove the task
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// we need to close the app at this stage
				dialog.dismiss();
				
	            // This closes the activity and also removes its task from the recent apps list.
	            finishAndRemoveTask();
			}
		}).create();
	
		if(alertDialog.getWindow() != null) alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	
		alertDialog.show();
	}
	
	// this hides the progress bar and enables the button
	void hideProgress() {
		final ProgressBar progressBar = findViewById(R.id.uploadProgressBar);
		
		if(progressBar != null) {
			progressBar.setVisibility(ProgressBar.INVISIBLE);
			
			final Button button = findViewById(R.id.backupbutton);
			
			if(button != null) button.setEnabled(true);
		}
	}
	
	// this shows the progress bar as well as disables the button
	void showProgress() {
		final ProgressBar progressBar = findViewById(R.id.uploadProgressBar);
		
		if(progressBar != null) {
			progressBar.setVisibility(ProgressBar.VISIBLE);
			
			if(!AppUtils.usesFileProvider()) {
				final int progressColor = ContextCompat.getColor(this, R.color.colorDarkProgressBar);
        		progressBar.getIndeterminateDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
			}
			
			final Button button = findViewById(R.id.backupbutton);
			
			if(button != null) button.setEnabled(false);
		}
	}
	
	// the toolbar is part of the main user experience
	void setupToolbar() {
		final Toolbar toolbar = findViewById(R.id.actionbar);
		setSupportActionBar(toolbar);
		
		final ActionBar ab = getSupportActionBar();
		
	    if(ab != null) {
	    	ab.setDisplayUseLogoEnabled(false);
	    	ab.setDisplayShowHomeEnabled(true);
	    	ab.setDisplayShowTitleEnabled(true);
	    	ab.setDisplayHomeAsUpEnabled(true);
	    	
	    	final String titleText = getString(R.string.title_backup);
	    	
	    	if(ResourceMapper.boldTypeface != null) {
	    		final SpannableString spanStr = new SpannableString(titleText);
		    	spanStr.setSpan(new CustomTypefaceSpan(ResourceMapper.boldTypeface), 0, spanStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	ab.setTitle(spanStr);
	    	} else {
	    		ab.setTitle(titleText);
	    	}
	    	
	    	toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
	    }
	    
	    AppUtils.tintNavigationIcon(this, toolbar);
	}
	
	void setupViews() {
		// this activity contains the main backup options: start or cancel
		setContentView(R.layout.backup_main_layout_dialog);
		
		setupToolbar();
		
		final CheckBox mediaCheckBox = findViewById(R.id.media_checkbox);
		final CheckBox documentCheckBox = findViewById(R.id.documents_checkbox);
		final CheckBox audioCheckBox = findViewById(R.id.audio_checkbox);
		
		final SwitchCompat cryptoSwitch = findViewById(R.id.encrypt_switch);
		final SwitchCompat recursiveSwitch = findViewById(R.id.recursive_switch);
		
		final View cryptoView = findViewById(R.id.linearLayout_encrypt_files);
		final View subfoldersView = findViewById(R.id.linearLayout_recursive);
		
		// hide the encryption option for this user if needed
		if(ResourceMapper.isQuotaLow(userInfo) && cryptoSwitch != null) {
			cryptoSwitch.setVisibility(View.GONE);
			cryptoView.setVisibility(View.GONE);
		}
		
		if(mediaCheckBox != null) {
			final View mediaView = findViewById(R.id.mediafilesview);
			final View documentsView = findViewById(R.id.documentfilesview);
			final View musicView = findViewById(R.id.musicfilesview);
			
			// clicking on this lets the user chose the image, video files
			mediaView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					mediaCheckBox.toggle();
				}
			});
			
			// one for the document files
			documentsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					documentCheckBox.toggle();
				}
			});
			
			// and the same for the audio files
			musicView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					audioCheckBox.toggle();
				}
			});
			
			// or the backup encryption options
			cryptoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					if(cryptoSwitch != null) cryptoSwitch.toggle();
				}
			});
			
			// or on the include subfolders option
			subfoldersView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					if(recursiveSwitch != null) recursiveSwitch.toggle();
				}
			});
		}
		
		// the first time we only remember that the backup screen was shown
		if(!AppUtils.isFirstBackupDone(userInfo.getUserId())) AppUtils.setFirstBackupDone(userInfo.getUserId());
		else {
			// later on we show another disclaimer text
			final TextView disclaimer = findViewById(R.id.search_disclaimer);
			
			if(disclaimer == null) return;
			
			disclaimer.setText(R.string.backup_recursive_search);
		}
		
		// search for those media files
		if(AppUtils.checkStoragePermission(this, searchRequestCode)) scanTask = new ScanTask().execute(new Void[]{null, null, null});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getOnBackPressedDispatcher().addCallback(backCallback);
		
		final Intent intent = getIntent();
		
		userInfo = intent.getParcelableExtra("com.garsanex.app.userinfo");
		statsInfo = intent.getParcelableExtra("com.garsanex.app.statinfo");
	
		// if this happens, just close the parent activity
		if(userInfo == null) {
			finish();
			
			return;
		}
		
		// On Android 10 and later only the blocked dialog is shown. Its button closes the task,
		// and the views are never set up.
		if(AppUtils.isAndroid10OrLater()) showBlockedDialog();
		else setupViews();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unbinding a connection that is not bound throws IllegalArgumentException, so the flag
		// guards the call.
		if(bound) {
		    unbindService(serviceConnection);
		    
		    bound = false;
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	
    	if(requestCode == backupRequestCode) {
	        // An empty result array means the request was interrupted, and it is treated as a
	        // denial.
	        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	// The backup needs a finished scan. Without one this returns, and the user has to
	        	// press start again.
	        	if(scanTask == null || scanTask.getStatus() == AsyncTask.Status.RUNNING) {
	        		AppUtils.writeLog("task still running1");
	        		
	        		return;
	        	}
	        	
	        	AppUtils.requestAllFilesAccess(this);
				
				confirmUploadQuota();
	        }
    	} else if(requestCode == searchRequestCode) {
	        // If this permission is denied, scanTask stays null and startBackup keeps refusing.
	        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        	scanTask = new ScanTask().execute(new Void[]{null, null, null});
    	}
    }
    
	// called when user presses the back button
	public void goBack(View v) {
		finish();
	}
}
