/*
 * Shows the earlier versions of one file and lets the user download any of them. onCreate builds
 * the toolbar and list, then reads the user and file from the intent; only then can fetchVersions
 * run, since it needs the user. The fetch runs on a background executor and posts its result back
 * to the main thread, where it fills the shared versions list that the adapter displays. The list
 * is kept across recreation through the saved state instead of being fetched again.
 * downloadDownloadVersion is not shown; downloadVersion checks storage permission and passes one
 * transfer through startDownloadToFolder and startDownload to the TransferManager queue.
 */
package com.garsanex.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.garsanex.api.UserInfo;
import com.garsanex.api.VersionData;
import com.garsanex.api.VersionsResponse;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class ActivityVersions extends AppCompatActivity {

	private VersionsAdapter adapter = null;

	private ResourceRow resource = null;
	private UserInfo userInfo = null;

	/**
	 * Shared with the adapter by reference, so it must be changed in place (clear/addAll) and
	 * never replaced, or the adapter would keep showing the old list.
	 */
	private final ArrayList<VersionData> versions = new ArrayList<>();

	OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			finish();
		}
	};

	private void setupRecyclerView() {
		RecyclerView recycleView = findViewById(R.id.recycler_view);
		// The adapter has to exist before onRestoreInstanceState or a fetch result calls
		// notifyListChanged; otherwise that call does nothing.
		adapter = new VersionsAdapter(this, versions);
		CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this);
		recycleView.addItemDecoration(new DividerItemDecoration(recycleView.getContext(), DividerItemDecoration.VERTICAL));
		recycleView.setLayoutManager(layoutManager);
		recycleView.setItemAnimator(new DefaultItemAnimator());
		recycleView.setAdapter(adapter);
	}

	void notifyListChanged() {
		// notify the adapter about the change
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_versions);
		getOnBackPressedDispatcher().addCallback(backPressedCallback);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		Resources res = getResources();
		toolbar.setTitleTextColor(res.getColor(R.color.white));
		AppUtils.tintNavigationIcon(this, toolbar);

		//-- initialize recycler view components:
		setupRecyclerView();

		Intent intent = getIntent();
		// Must come before fetchVersions, because it fills userInfo and resource, and
		// fetchVersions returns at once while userInfo is null.
		loadIntentData(intent);

		// load the versions only on a fresh start; otherwise they are restored from the saved state
		if (savedInstanceState == null) {
			fetchVersions();
		}
	}

	void loadIntentData(Intent intent) {
		if (intent != null) {
			userInfo = intent.getParcelableExtra("com.garsanex.app.userinfo");
			resource = intent.getParcelableExtra("com.garsanex.app.imageResource");
			String fileTitle = getString(R.string.previous_versions);

			ActionBar actionBar = getSupportActionBar();
			// The header icon, file name and title are set only when both the file and the action
			// bar exist; the user is stored even without them.
			if (resource != null && actionBar != null) {
				ImageView iconView = findViewById(R.id.item_icon);
				int drawableIconID = resource.getIconResource(false);
				Drawable drawable = AppCompatResources.getDrawable(getApplicationContext(), drawableIconID);
				if (drawable != null) {
					iconView.setImageDrawable(drawable);
				}
				TextView filenameTv = findViewById(R.id.item_title);
				filenameTv.setText(resource.getFilename());

				//-- set title:
				if (ResourceMapper.boldTypeface != null) {
					SpannableString spannableString = new SpannableString(fileTitle);
					CustomTypefaceSpan clickSpan = new CustomTypefaceSpan(ResourceMapper.boldTypeface);
					// The span covers the whole title, from index 0 to its length, so all of it is
					// drawn in the bold typeface.
					spannableString.setSpan(clickSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					actionBar.setTitle(spannableString);
				} else {
					actionBar.setTitle(fileTitle);
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// 252 must match the request code that downloadVersion passes to
			// AppUtils.checkStoragePermission. Granting asks for all-files access and shows a
			// toast, but this handler does not start the download itself.
			case 252: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					AppUtils.requestAllFilesAccess(this);
					AppUtils.showToast(this, R.string.grant_write_rights);
				} else {
					AppUtils.showSnackbar(this, R.string.rw_permissions_needed);
				}
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		loadIntentData(intent);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore state members from saved instance
		ArrayList<VersionData> savedList = savedInstanceState.getParcelableArrayList("com.garsanex.app.versionList");
		if (savedList != null) {
			versions.clear();
			versions.addAll(savedList);
			notifyListChanged();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the versions list unless it is too large for the bundle.
		if (versions != null && versions.size() <= 300) {
			outState.putParcelableArrayList("com.garsanex.app.versionList", versions);
		} else {
			AppUtils.writeLog("versions list too large!!!");
		}
	}

	public void fetchVersions() {
		if (userInfo == null) {
			return;
		}
		Executor executor = AppUtils.newCachedExecutor();
		Handler handler = new Handler(Looper.getMainLooper());
		WeakReference<ActivityVersions> weakReference = new WeakReference<>(this);

		// The network call runs off the main thread. The view work is posted back through a
		// Handler on the main looper, because the list and adapter must only be touched there.
		executor.execute(() -> {
			APIRequest api = new APIRequest(userInfo);
			api.setActivity(weakReference.get());
			VersionsResponse apiResponse = api.listVersions(resource);

			handler.post(() -> {
				if (apiResponse != null) {
					// On an error reply the message is shown and the current list is left
					// unchanged.
					if (apiResponse.isError()) {
						AppUtils.showToastText(this, apiResponse.getMessage());
						return;
					}
					ArrayList<VersionData> items = apiResponse.getVersions();
					if (items != null) {
						for (VersionData vd : items) {
							// Each version takes the crypto flag of the file being viewed, which
							// startDownload later copies onto the transfer.
							vd.setCrypto(resource.isCrypto());
						}
					}
					// A null or empty result clears the list, so the screen shows no versions and
					// no stale entries.
					if (items == null || items.isEmpty()) {
						versions.clear();
					} else {
						versions.clear();
						versions.addAll(apiResponse.getVersions());
					}
					notifyListChanged();
				} else {
					AppUtils.showToast(this, R.string.error_server);
				}
			});
		});
	}

	public void downloadVersion(VersionData versionData) {
		// Builds a download source from the version's URL but with the current file's name and
		// crypto flag. A version of "report.pdf" is therefore saved as report.pdf in the user's
		// download folder.
		ResourceRow source = new ResourceRow();
		source.setDownloadUrl(versionData.getUrl());
		source.setFilename(resource.getFilename());
		source.setCrypto(resource.isCrypto());
		source.setDirectory(false);

		if (AppUtils.checkStoragePermission(this, 252)) { //R/W permissions are granted
			File downloadFolder = AppUtils.getDownloadDirectory(getApplicationContext(), userInfo);
			File file = new File(downloadFolder, source.getFilename());
			String destinationPath = file.getAbsolutePath();
			TransferOp newItem = new TransferOp(TransferOp.TransferOpType.DOWNLOAD, source, destinationPath);
			startDownloadToFolder(downloadFolder, file, newItem);
		} else {
			AppUtils.writeLog("downloadTheFile()-2: no rw permissions");
		}
	}

	// Checks the download folder and starts the download
	private void startDownloadToFolder(File folder, File resultFile, TransferOp downloadItem) {
		// Gives up when the folder is null or not a local path; when it is only not a directory,
		// the problem is logged and the download still starts.
		if (folder == null || !AppUtils.isLocalPath(folder.getAbsolutePath()) || !folder.isDirectory()) {
			AppUtils.writeLog("fileSelected4Download2: error: folder=" + folder);
			if (folder != null && !AppUtils.isLocalPath(folder.getAbsolutePath())) {
				AppUtils.writeLog("not local: " + folder.getAbsolutePath());
				return;
			}
			if (folder != null && !folder.isDirectory()) {
				AppUtils.writeLog("not a directory!!! " + folder.getAbsolutePath());
			}
			if (folder == null) {
				AppUtils.writeLog("deskFolder == null!!!");
				return;
			}
		}
		AppUtils.writeLog("--> file selected (DLv): " + resultFile.getAbsolutePath());
		startDownload(downloadItem);
	}

	// prepares the download list and starts the download
	void startDownload(TransferOp transferOp) {
		if (transferOp.getDownloadSource() == null) {
			AppUtils.writeLog("verDL: no source!");
		}
		transferOp.setCrypto(transferOp.getDownloadSource().isCrypto());
		//-- add the transfer to a single-item list:
		final List<TransferOp> singleItemList = new ArrayList<>();
		singleItemList.add(transferOp);
		//-- launch thread
		AppUtils.newCachedExecutor().execute(() -> {
			TransferManager.enqueueDownloads(singleItemList, userInfo);
		});
	}
}
