/*
 * Receives files or text shared from other apps, lets the user pick a destination folder on the
 * remote account, and queues uploads there before finishing. The flow runs from onCreate through
 * the permission check, the saved-user check and the intent action, into the browsing view. In
 * that view, navigateToDir and goBack change folderStack and loadDirectory fetches the listing off
 * the main thread, then refills items on it. Confirming turns each shared Uri into a TransferOp,
 * or scans a shared folder into many, and hands them to a TransferManager. The cryptoEnabled flag
 * is shared across all of these and picks which root the stack starts from and how ops are built.
 */
package com.garsanex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.garsanex.api.FileInfo;
import com.garsanex.api.RecursiveFile;
import com.garsanex.api.RecursiveListing;
import com.garsanex.api.StatusResponse;
import com.garsanex.api.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.Executor;

/**
 * Implements the permission-result callback so that granting storage access after the prompt
 * restarts intent handling from the beginning.
 */
public class ActivityFileUpload extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Whether uploads go to the encrypted area; it is set by the checkbox, restored from saved
     * state, and read by every path that builds a TransferOp.
     */
    boolean cryptoEnabled = false;
    /**
     * Loaded in handleIntent; when no saved user exists the activity finishes before any view is
     * built, so later methods can expect it to be set.
     */
    UserInfo userInfo = null;

    /** Call back code to request the user of permissions */
    static int permissionRequestCode = 883;

    /**
     * Uris taken from the share intent: one for SEND and one or more for SEND_MULTIPLE; elements
     * are cast to Uri when uploading.
     */
    private final ArrayList selectedUris = new ArrayList();
    /**
     * ResourceRows from the root folder down to the folder being shown; the top is the upload
     * destination, and more than one entry means there is a parent to go back to.
     */
    private final Stack folderStack = new Stack();
    /**
     * Rows shown in the list; loadDirectory clears and refills this same instance rather than
     * replacing it, so the list handed to the adapter in setupRecycler stays the one being
     * changed.
     */
    private final ArrayList items = new ArrayList();
    /**
     * Stays null until setupRecycler runs, which is why refreshList checks it.
     */
    private ResourceAdapter adapter = null;

    /**
     * Walks dir depth first and appends a ScanInfo for every folder, always before that folder's
     * contents. Every path found must start with basePath, since basePath's length is cut off the
     * front to get the relative path. With rList null, every file is kept with overwrite id 0.
     */
    public static void scanDirectory(File dir, ArrayList out, String basePath, RecursiveListing rList, boolean crypto){
        // listFiles returns null for a path that is not a directory or cannot be read; both cases
        // add nothing.
        if (dir == null) return;
        File[] activeFiles = dir.listFiles();
        if (activeFiles == null) return;

        // Each folder is appended before recursing into it, so a parent folder entry always comes
        // before any entry found beneath it.
        for (File element : activeFiles){
            if (element.isDirectory()){
                ScanInfo info = new ScanInfo();
                info.setPath(element.getAbsolutePath());
                info.setFileType(FileType.FOLDER);
                out.add(info);
                scanDirectory(element, out, basePath, rList, crypto);
            } else {
                String filePath = element.getAbsolutePath();
                ScanInfo info = new ScanInfo();
                info.setPath(filePath);
                info.setFileType(FileType.FILE);
                // File times are reduced to whole seconds to match the remote modification times;
                // a file whose time is unknown has lastModified 0 and skips the comparison below.
                long modSeconds = element.lastModified()/1000;
                info.setDate(modSeconds);
                // Example: basePath "/sdcard/" and filePath "/sdcard/Docs/a.txt" give
                // "Docs/a.txt".
                String fileRelPath = filePath.substring(basePath.length());
                // In crypto mode the local path is passed through ActivityBrowser.decryptPath
                // before it is compared with remote full paths.
                if (crypto){
                    fileRelPath = ActivityBrowser.decryptPath(fileRelPath);
                }

                AppUtils.writeLog("fileRelPath=" + fileRelPath + ", moddate="+ modSeconds);
                long overwriteFid = 0;
                // For a remote file with the same path: times within one second are the same
                // version and the file is dropped; a newer device copy keeps the file and
                // remembers the remote id for overwriting; an older device copy is dropped.
                // Example with remote time 1000: device 1001 is dropped, 1005 is kept with
                // overwrite id, 990 is dropped.
                if (modSeconds > 0 && rList != null){
                    if (rList.getFiles() != null){
                        for (RecursiveFile rfile : rList.getFiles()){
                            if (rfile.getFullPath().equals(fileRelPath)){
                                if (Math.abs(rfile.getFilemod() - modSeconds) <= 1L) {
                                    AppUtils.writeLog("file won't be uploaded: fullPath: "+ fileRelPath +", device path: "+ filePath);
                                    fileRelPath = null;
                                    break;
                                } else if(modSeconds > rfile.getFilemod()) {
                                    AppUtils.writeLog("rfile mod: "+ rfile.getFilemod()+ ", device mod: "+ modSeconds +", relpath:"+fileRelPath);
                                    overwriteFid = rfile.getId();
                                } else {
                                    AppUtils.writeLog("won't upload2: rfile mod: "+ rfile.getFilemod()+ ", device mod: "+ modSeconds +", relpath:"+fileRelPath);
                                    fileRelPath = null;
                                    break;
                                }
                            }
                        }
                    }
                }
                // The overwrite id is recorded before the keep check, but a dropped file never
                // reaches out, so only kept entries carry it.
                info.setOvFileId(overwriteFid);
                if (fileRelPath != null){
                    out.add(info);
                }
            }
        }
    }

    /**
     * Builds the folder list: a vertical layout manager, a divider inset by the row padding, a
     * default item animator, and an empty view shown when items has no rows.
     */
    private void setupRecycler() {
        final RecyclerViewEmptySupport resList = findViewById(R.id.resourceList);
        this.adapter = new ResourceAdapter(this, this.items);
        CustomLinearLayoutManager llm = new CustomLinearLayoutManager(this);
        int dividerInset = (int) getResources().getDimension(R.dimen.tableRowPadding);
        final RowDividerDecoration dividerItemDecoration = new RowDividerDecoration(this, LinearLayoutManager.VERTICAL, dividerInset, 0);
        int color = ContextCompat.getColor(getApplicationContext(), R.color.accentVeryLight);
        int dividerSize = (int) getResources().getDimension(R.dimen.tableDividerSize);
        dividerItemDecoration.setDividerColor(color);
        dividerItemDecoration.setDividerSize(dividerSize);
        resList.addItemDecoration(dividerItemDecoration);
        resList.setLayoutManager(llm);
        resList.setItemAnimator(new DefaultItemAnimator());
        resList.setAdapter(this.adapter);
        resList.setEmptyView(findViewById(R.id.empty_list_view), this);
    }

    /**
     * Closes the activity without queueing anything.
     */
    public void cancelDialog(View view) { finish(); }

    /**
     * No layout is set here; handleIntent may finish early, and the content view is only inflated
     * later in initUploadView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        handleIntent(getIntent(), savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("com.garsanex.app.isCrypto", cryptoEnabled);
    }

    /**
     * Uploads at once when crypto is off or a key is already active; otherwise a key dialog is
     * shown, and both a successful key entry and a dismissal upload, the dismissal after showing
     * an invalid-key toast.
     */
    public void confirmUpload(View view) {
        if (!cryptoEnabled){
            uploadSelected();
            return;
        }
        // cryptoActive is only read after this refresh call.
        AppUtils.refreshAutoUploadKey(getApplicationContext());
        if (ActivityBrowser.cryptoActive){
            uploadSelected();
            return;
        }
        CryptoKeyDialog cryptoKeyDialog = new CryptoKeyDialog(this.userInfo, this);
        final Runnable continueFn = new Runnable() {
            @Override
            public void run() { uploadSelected(); }
        };
        final Runnable uploadAnyway = new Runnable() {
            @Override
            public void run() {
                AppUtils.showToast(ActivityFileUpload.this, R.string.encryption_invalid_key);
                uploadSelected();
            }
        };

        cryptoKeyDialog.setSuccessCallback(continueFn);
        cryptoKeyDialog.setDismissCallback(uploadAnyway);
        cryptoKeyDialog.fetchStatusAndShow();
    }

    /**
     * Asks for a folder name with a preset "untitled" text fully selected, then creates it
     * remotely under the folder that was current when the dialog opened.
     */
    public void createFolder(View view){
        AlertDialog alertDialog;
        LayoutInflater inflater = LayoutInflater.from(this);
        final View editView = inflater.inflate(R.layout.two_button_edit, null);
        // Captured now, so navigation while the dialog is open does not change where the folder is
        // created.
        final ResourceRow currentFolder = (ResourceRow) this.folderStack.peek();
        final EditText editText = editView.findViewById(R.id.singleEditText);
        editText.setText(R.string.untitled);
        editText.setSelectAllOnFocus(true);
        AlertDialog.Builder builder;
        // Building and showing a dialog on an activity that is finishing is avoided.
        if (!isFinishing()) {
            builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            alertDialog = builder.setTitle(R.string.create_new_folder).setView(editView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String newFolderName = editText.getText().toString();
                            // An empty name closes the dialog without any request.
                            if (newFolderName.isEmpty()) return;
                            createFolderRemote(newFolderName, currentFolder, userInfo);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).create();
            Window window = alertDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
            alertDialog.show();
        }
    }

    /**
     * Runs the create request on a background executor and handles the result on the main thread,
     * holding the activity only through a weak reference. A null status shows the generic failure.
     * An error status shows its message. A folder id above zero with no error opens the new folder
     * under the parent's root id. Example: an error with id 5 only shows the message, while no
     * error with id 0 shows the generic failure.
     */
    void createFolderRemote(String filename, ResourceRow rRow, com.garsanex.api.UserInfo user){
        final WeakReference<AppCompatActivity> weakReference =
                new WeakReference<>(this);

        final Executor executor = AppUtils.newCachedExecutor();
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            final APIRequest apiRequest = new APIRequest(user);
            apiRequest.setActivity(weakReference.get());
            final StatusResponse status = apiRequest.createFolder(rRow, filename, cryptoEnabled);
            uiHandler.post(() -> {
                if (status == null){
                    AppUtils.showSnackbar(weakReference.get(), R.string.create_folder_failed);
                    return;
                }
                if (status.isError()) AppUtils.showSnackbarText(weakReference.get(), status.getMessage());
                long createdFolderId = status.getFolderId();
                if (createdFolderId > 0){
                    if (!status.isError()) {
                        final ResourceRow row = new ResourceRow(createdFolderId, filename, true);
                        row.setRootId(rRow.getRootId());
                        navigateToDir(row);
                    }
                } else AppUtils.showSnackbar(weakReference.get(), R.string.create_folder_failed);
            });
        });
    }

    /**
     * Entry for both the first start and the retry after a permission grant; without storage
     * permission it returns and waits for onRequestPermissionsResult to call it again.
     */
    void handleIntent(Intent intent, Bundle savedInstanceState){
        if (!AppUtils.checkStoragePermission(this, permissionRequestCode)) return;

        if (intent == null) { finish(); return; }
        String action = intent.getAction();
        userInfo = AppUtils.getSavedUser();
        // Without a saved user the upload cannot proceed, so a toast worded for single or multiple
        // shares is shown and the activity closes.
        if (userInfo == null){
            if ("android.intent.action.SEND_MULTIPLE".equals(action)){
                AppUtils.showToast(this, R.string.share_failed_setup_app_multiple);
            } else AppUtils.showToast(this, R.string.share_failed_setup_app);
            finish();
            return;
        }

        AppUtils.writeLog("file upload: type="+ intent.getType());

        // Only the two share actions are handled; any other action closes the activity.
        if ("android.intent.action.SEND".equals(action)) {
            handleStreamIntent(intent, false, savedInstanceState);
        } else if ("android.intent.action.SEND_MULTIPLE".equals(action)) {
            handleStreamIntent(intent, true, savedInstanceState);
        } else {
            finish();
        }
    }

    /**
     * Collects the shared Uris and opens the browsing view; a single share without a stream is
     * treated as plain text, and a multiple share without a list closes the activity.
     */
    private void handleStreamIntent(Intent intent, boolean isMulti, Bundle savedInstanceState){
        if (!isMulti){
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri == null){
                handleSendText(intent);
                return;
            }
            this.selectedUris.add(uri);
        } else {
            ArrayList uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris == null){
                finish();
                return;
            }
            this.selectedUris.addAll(uris);
        }
        initUploadView(savedInstanceState);
    }

    /**
     * Plain shared text is written to a new cache file and queued at once as an upload with folder
     * id 0 and root -10, without showing the browser; the activity finishes on every path,
     * including non-text types.
     */
    private void handleSendText(Intent intent){
        String type = intent.getType();
        if ("text/plain".equals(type)){
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text == null) { AppUtils.writeLog("no text passed!"); finish(); return; }
            AppUtils.writeLog("text passed: "+ text);

            // Example name shape: "text-" followed by twelve generated characters and ".txt", so
            // repeated shares get distinct files.
            String fileName = "text-" + new RandomStringGenerator(12).generate() +".txt";
            AppUtils.writeLog("filename: "+ fileName);

            File textFile = getCacheFile(fileName);
            if (textFile != null){

                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(textFile);
                    outputStream.write(text.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.writeLog("sendText exception: "+ e.getLocalizedMessage());
                } finally {
                    if (outputStream != null){
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Nothing is queued when no cache location could be found.
            if (textFile != null){
                ArrayList transferOpsList = new ArrayList();
                long fileSize = textFile.length();
                TransferOp transferOp = new TransferOp(TransferOp.TransferOpType.UPLOAD, textFile.getAbsolutePath(), 0L);
                transferOp.setRootId(-10L);
                transferOp.setCrypto(false);
                transferOp.setFilename(fileName);
                transferOp.setFilesize(fileSize);
                transferOpsList.add(transferOp);
                TransferManager transferManager = new TransferManager(this, userInfo);
                transferManager.setTransferOps(transferOpsList);
                transferManager.setActivityFinished(true);
                transferManager.startPendingTransfers();
            }
        }
        finish();
    }

    /**
     * Picks a location in fallback order: the external cache dir, then the app's external files
     * dir, then the download directory, returning null only when all three are unavailable; an
     * existing file with the same name is reused and only logged.
     */
    private File getCacheFile(String fileName){
        File filesDir;
        File cacheDir = getExternalCacheDir();

        if (cacheDir == null) {
            AppUtils.writeLog("_cache dir == null");
            filesDir = AppUtils.getExternalDir(getApplicationContext(), null);
            if (filesDir == null) {
                AppUtils.writeLog("_externalFilesDir == null!");
                cacheDir = AppUtils.getDownloadDirectory(getApplicationContext(), userInfo);
                if (cacheDir == null){
                    return null;
                } else filesDir = new File(cacheDir, fileName);
            } else {
                filesDir = new File(filesDir, fileName);
            }
        } else {
            filesDir = new File(cacheDir, fileName);
        }
        if (filesDir.exists()) AppUtils.writeLog("cache file exists: "+ filesDir.getAbsolutePath());
        return filesDir;
    }

    /**
     * Only the first grant result is checked; on grant, all-files access is requested and the
     * intent is handled again with a null bundle, so no saved crypto flag is restored on that
     * path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode){
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppUtils.requestAllFilesAccess(this);
                handleIntent(getIntent(), null);
            } else finish();
        }
    }

    /**
     * Inflates the browser, loads the home root unless crypto was restored, and wires the encrypt
     * checkbox. The single rRow created here is reused and mutated by the checkbox listener for
     * every switch between roots.
     */
    void initUploadView(Bundle savedInstanceState){
        // handleIntent can reach this after the activity has been told to finish, and setting a
        // layout then would be wasted.
        if (this.isFinishing()) return; // if creation happens on activity finishing

        setContentView(R.layout.activity_file_upload);
        setupToolbar();
        AppUtils.hideSystemUi(this);
        setupRecycler();
        final ResourceRow rRow = new ResourceRow(ResourceMapper.homeRow.getFileID(), ResourceMapper.homeRow.getFilename(), true);
        rRow.setRootId(ResourceMapper.homeRow.getRootId());

        if (savedInstanceState != null){
            cryptoEnabled = savedInstanceState.getBoolean("com.garsanex.app.isCrypto", false);
        }
        // When the saved state restores crypto mode, no folder is loaded here.
        if (!cryptoEnabled) navigateToDir(rRow);

        LinearLayout layoutCrypto = findViewById(R.id.cryptoLayout);
        // With low quota the crypto controls are hidden and no listeners are attached, so crypto
        // mode cannot be switched on from this view.
        if (ResourceMapper.isQuotaLow(userInfo)){
            layoutCrypto.setVisibility(View.GONE);
            return;
        }

        final AppCompatCheckBox checkBoxEncrypt = findViewById(R.id.cryptoCheckbox);
        TextView labelUpload = findViewById(R.id.labelUpload);
        // Tapping the label toggles the checkbox, which then runs the same change listener.
        labelUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBoxEncrypt.setChecked(!checkBoxEncrypt.isChecked());
            }
        });
        // Checking switches to the crypto root (file and root id -60), straight away if a key is
        // active, otherwise after the key dialog. Unchecking returns to the home root. A
        // successful key and a dismissal both navigate, the dismissal with an invalid-key toast.
        checkBoxEncrypt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cryptoEnabled = isChecked;

                final String cryptoFolderName = getString(R.string.browse_crypto);
                if (isChecked){
                    AppUtils.refreshAutoUploadKey(getApplicationContext());
                    if (ActivityBrowser.cryptoActive){
                        rRow.setFilename(cryptoFolderName);
                        rRow.setFileID(-60L);
                        rRow.setRootId(-60);
                        navigateToDir(rRow);
                        return;
                    }

                    final CryptoKeyDialog cryptoKeyDialog = new CryptoKeyDialog(userInfo, ActivityFileUpload.this);
                    final Runnable continueFn = new Runnable() {
                        @Override
                        public void run() {
                            rRow.setFilename(cryptoFolderName);
                            rRow.setFileID(-60L);
                            rRow.setRootId(-60);
                            navigateToDir(rRow);
                        }
                    };
                    final Runnable resetCheckbox = new Runnable() {
                        @Override
                        public void run() {
                            // Cancelling unchecks the box, which fires this listener again with
                            // false and navigates back to the home root.
                            checkBoxEncrypt.setChecked(false);
                        }
                    };
                    final Runnable uploadAnyway = new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showToast(ActivityFileUpload.this, R.string.encryption_invalid_key);
                            rRow.setFilename(cryptoFolderName);
                            rRow.setFileID(-60L);
                            rRow.setRootId(-60);
                            navigateToDir(rRow);
                        }
                    };

                    cryptoKeyDialog.setCancelCallback(resetCheckbox);
                    cryptoKeyDialog.setSuccessCallback(continueFn);
                    cryptoKeyDialog.setDismissCallback(uploadAnyway);
                    cryptoKeyDialog.fetchStatusAndShow();
                } else {
                    rRow.setFilename(ResourceMapper.homeRow.getFilename());
                    rRow.setFileID(ResourceMapper.homeRow.getFileID());
                    rRow.setRootId(ResourceMapper.homeRow.getRootId());
                    navigateToDir(rRow);
                }
            }
        });
    }

    /**
     * The toolbar home button goes up one folder, which does nothing at the root, and the menu
     * item opens the create-folder dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int nId = item.getItemId();
        if (nId == android.R.id.home) {
            goBack(null);
            return true;
        }

        if (nId == R.id.action_create_folder) {
            createFolder(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_browse_new, menu);
        return true;
    }

    /**
     * A shared folder is uploaded as a tree into the folder currently on top of the stack.
     */
    void uploadDirectory(Uri uri, final String fpath){
        AppUtils.writeLog("uploading directory "+ fpath);
        uploadFolderTree(this, fpath,
                (ResourceRow)folderStack.peek(), folderStack);
    }

    /**
     * Builds one upload op per shared file into the folder on top of the stack; shared folders are
     * handed to uploadFolderTree instead, and then startUpload queues the collected ops and
     * finishes.
     */
    void uploadSelected(){
        if (selectedUris == null) return;
        long folder = ((ResourceRow)folderStack.peek()).getFileID();
        ArrayList transferOps = new ArrayList();
        // Only a single share uses the intent subject as a fallback name, since one subject cannot
        // name several files.
        boolean isSingleShare =  selectedUris.size() == 1;
        String subjectName = "";
        if (isSingleShare){
            subjectName = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
            AppUtils.writeLog("* file upload: itemName="+ subjectName);
        }
        for (Object obj : selectedUris){
            Uri uri = (Uri) obj;
            if (uri == null) continue;
            String fpath = AppUtils.resolveUriPath(this, uri);
            AppUtils.writeLog("** file upload: fpath="+fpath + ", uri="+ uri);
            // An unresolved path becomes the empty string; new File("") is not a directory, so the
            // Uri is still queued as a file with the Uri attached to the op.
            if (fpath == null || fpath.isEmpty()) fpath = "";

            File fileOrFolder = new File(fpath);
            if (fileOrFolder.isDirectory()){
                uploadDirectory(uri, fpath);
                continue;
            }

            String filename = ActivityBrowser.getDisplayName(getApplicationContext(), uri);
            if (filename == null){
                // Name fallback example: with no display name and subject "Report" the file is
                // named "Report"; with no subject either it is named "file.dat".
                if (subjectName == null || subjectName.isEmpty()) filename = "file.dat";
                else filename = subjectName;
            }
            long fileSize = ActivityBrowser.getFileSize(getApplicationContext(), uri);
            TransferOp op = new TransferOp(TransferOp.TransferOpType.UPLOAD, fpath, folder);
            op.setUri(uri);
            // Root id -60 is used for crypto uploads and -10 otherwise, the same values used by
            // the other upload paths here.
            op.setRootId(this.cryptoEnabled ? -60L : -10L);
            op.setCrypto(this.cryptoEnabled);
            op.setFilename(filename);
            op.setFilesize(fileSize);
            transferOps.add(op);
        }
        startUpload(transferOps);
    }

    @Override
    public void onResume(){
        super.onResume();
        checkPinLock();
    }

    /**
     * Clears the shared "prompt shown" flag once PIN_TIMEOUT_MS or more has passed since the last
     * prompt, then opens the PIN screen if a PIN is enabled and no prompt is marked as shown.
     * Example: returning after the timeout with a PIN set opens the PIN screen again.
     */
    void checkPinLock(){
        if (System.currentTimeMillis()
                - ActivityBrowser.pinPromptMillis >= ActivityBrowser.PIN_TIMEOUT_MS){
            ActivityBrowser.pinPromptShown = false;
        }
        boolean isPinCodeEnabled = ActivitySettings.isPinCodeEnabled(userInfo);
        if (isPinCodeEnabled && !ActivityBrowser.pinPromptShown){
            final Intent intent = new Intent(this, ActivityPinlock.class);
            intent.putExtra("com.garsanex.app.userinfo", userInfo);
            intent.putExtra("com.garsanex.app.pinFromBrowser", true);
            startActivity(intent);
        }
    }

    /**
     * Redraws the rows and rebuilds the title from the stack, so both must be called after items
     * or folderStack change.
     */
    void refreshList(){
        if (this.adapter != null) this.adapter.notifyDataSetChanged();
        updateTitlePath();
    }

    /**
     * In crypto mode the readiness flag and key come from ActivityBrowser's static state at this
     * moment; the manager is told the activity is finished and the activity closes right after
     * starting the transfers.
     */
    void startUpload(ArrayList transferOps){
        TransferManager transferManager = new TransferManager(this, userInfo);
        transferManager.setActivityFinished(true);
        transferManager.setFolderStack(null);
        if (cryptoEnabled){
            boolean hasKey = ActivityBrowser.cryptoActive;
            transferManager.setReadyToDownload(hasKey);
            transferManager.setCryptoKey(ActivityBrowser.encryptionKey);
        }
        transferManager.setTransferOps(transferOps);
        transferManager.startPendingTransfers();
        finish();
    }

    /**
     * Uses the bold typeface as a span over the whole title when it has been loaded, otherwise
     * plain text.
     */
    void setTitlePath(String path){
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null){
            if (ResourceMapper.boldTypeface != null){
                SpannableString title = new SpannableString(path);
                title.setSpan(new CustomTypefaceSpan(ResourceMapper.boldTypeface),
                        0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                supportActionBar.setTitle(title);
            } else {
                supportActionBar.setTitle(path);
            }
        }
    }

    /**
     * The stack iterates from bottom to top, so the path reads root first. Example: rows named
     * "Files" then "Docs" give "/Files/Docs/".
     */
    void updateTitlePath(){
        StringBuilder path = new StringBuilder();
        for (Iterator it = this.folderStack.iterator(); it.hasNext(); ) {
            String name = ((ResourceRow) it.next()).getFilename();
            path.append("/");
            path.append(name);
        }
        setTitlePath(path.append("/").toString());
    }

    /**
     * The home button starts with the menu icon; updateNavIcon swaps it for an up arrow once the
     * stack is deeper than the root.
     */
    void setupToolbar(){
        ActionBar actionBar;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_baseline_menu_24);
        }
        toolbar.setTitleTextColor(getResources().getColor(R.color.white_text));
        AppUtils.tintNavigationIcon(this, toolbar);
    }

    void updateNavIcon(boolean goUp){
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            if (goUp)  actionBar.setHomeAsUpIndicator(R.drawable.ic_up_24dp);
            else actionBar.setHomeAsUpIndicator(R.drawable.ic_baseline_menu_24);
        }
    }

    /**
     * Shows the spinner and hides the list and empty view, fetches the listing on a background
     * executor, then on the main thread lists folders before files, each sorted by name ascending.
     */
    void loadDirectory(final ResourceRow rRow){
        final ProgressBar progressBar = findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);
        final RecyclerViewEmptySupport recycler = findViewById(R.id.resourceList);
        recycler.setVisibility(View.INVISIBLE);
        findViewById(R.id.empty_list_view).setVisibility(View.GONE);

        final Executor listFolderExecutor = AppUtils.newCachedExecutor();
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        listFolderExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ResourceRow> rows = fetchRows(rRow);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        recycler.setVisibility(View.VISIBLE);
                        // A failed fetch keeps the previous items and only refreshes the list and
                        // title.
                        if (rows == null){
                            refreshList();
                            return;
                        }
                        final ArrayList files = new ArrayList();
                        final ArrayList folders = new ArrayList();
                        for (ResourceRow searchRow : rows){
                            if (searchRow.isDirectory()){
                                folders.add(searchRow);
                            } else files.add(searchRow);
                        }

                        items.clear();
                        if (!folders.isEmpty()){
                            Collections.sort(folders, ResourceMapper.nameAscComparator);
                            items.addAll(folders);
                        }
                        if (!files.isEmpty()){
                            Collections.sort(files, ResourceMapper.nameAscComparator);
                            items.addAll(files);
                        }
                        refreshList();
                        // The up arrow is shown only when there is a parent folder to return to.
                        updateNavIcon(folderStack.size() > 1);
                        AppUtils.hideSystemUi(ActivityFileUpload.this);
                    }
                });
            }
        });
    }

    /**
     * Does nothing at the root; otherwise drops the current folder and reloads a copy of the
     * parent, sending a negative parent id as 0. Example: a parent id of -60 is loaded with id 0.
     */
    public void goBack(View view) {
        if (this.folderStack.size() <= 1) return;

        this.folderStack.pop();
        ResourceRow parentRow = (ResourceRow) this.folderStack.peek();
        ResourceRow rRow = new ResourceRow(parentRow);
        rRow.setFileID(parentRow.getFileID() >= 0 ?
                parentRow.getFileID() : 0);
        loadDirectory(rRow);
    }

    /**
     * An id of zero or less resets the stack to a single root row, crypto or home depending on the
     * mode, instead of pushing; any positive id is pushed. The listing is then loaded for the row
     * passed in, not for the root row.
     */
    public void navigateToDir(ResourceRow rRow){
        AppUtils.writeLog("walkDownToDir: "+ rRow.getFileID() + " root: "+ rRow.getRootId());
        if (rRow.getFileID() <= 0){ // return to root if directory id is 0 or less
            this.folderStack.clear();
            if (cryptoEnabled){
                this.folderStack.push(ResourceMapper.cryptoRow);
            } else this.folderStack.push(ResourceMapper.homeRow);
        } else {
            folderStack.push(rRow);
        }
        loadDirectory(rRow);
    }

    /**
     * Called on the background thread from loadDirectory; a null listing returns null so the
     * caller can tell a failure from an empty folder, and entries that map to no row are dropped.
     */
    private ArrayList fetchRows(ResourceRow currentFolderRow){
        APIRequest request = new APIRequest(userInfo);
        request.setActivity(this);
        ArrayList listing = request.listFolder(currentFolderRow);
        if (listing == null) return null;
        ArrayList rtn = new ArrayList();
        for (Object obj : listing){
            FileInfo fileInfo = (FileInfo)obj;
            ResourceRow row = ResourceMapper.toResourceRow(fileInfo);
            if (row != null) rtn.add(row);
        }
        return rtn;
    }

    /**
     * Upload local folder contents to the remote server
     * @param activity the calling activity, finished once the upload is queued
     * @param fpath local folder path
     * @param parentRow the current folder entry (new files will be uploaded here)
     * @param stack the directory stack
     */
    void uploadFolderTree(final AppCompatActivity activity, final String fpath,
                          final ResourceRow parentRow, final Stack stack){
        if (fpath == null) {
            AppUtils.showToast(activity, R.string.upload_dir_failed_msg);
            return;
        }
        // The flag is copied now so the background scan uses the mode that was active when the
        // upload started.
        final boolean calleeCryptoEnabled = this.cryptoEnabled;

        File dir = new File(fpath);
        final String basedir= dir.getName();
        // A path with no last name part, such as the file system root, gives an empty folder name
        // and cannot be sent relative to anything.
        if (basedir.isEmpty() || basedir.equals("/") || basedir.equals(File.separator)){
            AppUtils.showToast(activity, R.string.upload_dir_failed_msg);
            return;
        }

        // Everything before the last occurrence of the folder name is the prefix to strip.
        // Example: "/sdcard/Docs" gives basedir "Docs" and basePath "/sdcard/", so files are sent
        // relative to "Docs".
        int baseDirPos = fpath.lastIndexOf(basedir);
        final String basePath = fpath.substring(0, baseDirPos);
        final APIRequest apiRequest = new APIRequest(userInfo);

        final WeakReference<AppCompatActivity> weakReference = new WeakReference<>(activity);

        final Executor listFilesExecutor = AppUtils.newCachedExecutor();
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        listFilesExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The scan and op building run off the main thread; the activity is handed over
                // through the weak reference.
                apiRequest.setActivity(weakReference.get());
                ArrayList scanResults = new ArrayList();

                File folder = new File(fpath);
                // With no remote listing passed, scanDirectory keeps every file and gives each an
                // overwrite id of 0.
                scanDirectory(folder, scanResults, basePath, null, calleeCryptoEnabled);

                final ArrayList transferOps = new ArrayList();
                // Only file entries become ops; folder entries from the scan are passed over.
                for (Object obj : scanResults){
                    ScanInfo scanInfo = (ScanInfo)obj;
                    String localpath = scanInfo.getPath(); // local folder or path
                    if (localpath == null) continue;
                    if (scanInfo.getFileType() == FileType.FILE){
                        // Example: basePath "/sdcard/" and "/sdcard/Docs/sub/a.txt" give relative
                        // path "Docs/sub/a.txt", name "a.txt" at index 9, and remote dir
                        // "Docs/sub", the minus one dropping the slash before the name.
                        String fileRelativePath = localpath.substring(basePath.length());
                        String selectedFileName = new File(localpath).getName();
                        // Only files whose own name starts with a dot are skipped; files inside
                        // such folders are still included, since the scan enters every folder.
                        if (selectedFileName.startsWith(".")) continue;
                        int selectedFilenamePosition = fileRelativePath.lastIndexOf(selectedFileName);
                        String remoteDirPath = fileRelativePath.substring(0, selectedFilenamePosition - 1);
                        // In crypto mode the remote folder path goes through
                        // ActivityBrowser.encryptPath before it is put on the op.
                        if (calleeCryptoEnabled) remoteDirPath = ActivityBrowser.encryptPath(remoteDirPath);
                        // Every op targets the id of the folder chosen in the browser, with the
                        // relative folder path carried separately on the op.
                        TransferOp transferOp = new TransferOp(TransferOp.TransferOpType.UPLOAD, localpath, parentRow.getFileID());
                        transferOp.setCrypto(calleeCryptoEnabled);
                        transferOp.setRootId(cryptoEnabled ? -60L : -10L);
                        transferOp.setDirPath(remoteDirPath);
                        if (scanInfo.getOvFileId() > 0){
                            transferOp.setOverwrite(true);
                            transferOp.setOvFileId(scanInfo.getOvFileId());
                        }
                        transferOps.add(transferOp);
                    }
                }

                // Back on the main thread the ops are queued with the crypto key and readiness
                // from ActivityBrowser, or a toast is shown when there is nothing to send, and the
                // activity finishes in both cases.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!transferOps.isEmpty()){
                            TransferManager transferManager = new TransferManager(weakReference.get(), apiRequest.getUser());
                            transferManager.setTransferOps(transferOps);
                            transferManager.setActivityFinished(true);
                            transferManager.setFolderStack(stack);
                            transferManager.setReadyToDownload(ActivityBrowser.cryptoActive);
                            transferManager.setCryptoKey(ActivityBrowser.encryptionKey);
                            transferManager.startPendingTransfers();
                        } else {
                            AppUtils.showToast(weakReference.get(), R.string.autoupload_no_changes);
                        }
                        weakReference.get().finish();
                    }
                });
            }
        });
    }
}
