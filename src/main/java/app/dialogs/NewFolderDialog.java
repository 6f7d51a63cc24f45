/*
 * Lets the user name a new folder in the current directory and creates it on the server.
 * onCreateDialog fills the name box with an unused default from defaultFolderName, which scans the
 * browser's row list. The OK button passes the entered name, the directory and the user info to
 * createFolder. createFolder sends the request on a background task and posts the result to the
 * main thread. There it shows a snackbar and, when a listener exists and a positive folder id came
 * back, adds the folder to the cache and the list. The listener comes from setListener or the
 * hosting browser's controller.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garsanex.api.StatusResponse;
import com.garsanex.api.UserInfo;
import com.garsanex.app.APIRequest;
import com.garsanex.app.ActivityBrowser;
import com.garsanex.app.AppUtils;
import com.garsanex.app.R;
import com.garsanex.app.ResourceMapper;
import com.garsanex.app.ResourceRow;
import com.garsanex.app.TheApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executor;

/**
 * Implements the creation of a new folder.
 */
@SuppressWarnings("squid:S110")
public class NewFolderDialog extends DialogFragment {
    /**
     * Receives the new folder's cache entry and row, and supplies the root id that decides whether
     * the request targets the encrypted section.
     */
    ResourceMapper listener;

    /**
     * Builds the default folder name for a new folder.
     *
     * @return The name of the folder.
     */
    private String defaultFolderName() {
        // Outside a browser activity there is no row list to check. The plain resource name is
        // returned, or a literal fallback when there is no application context either.
        Context c = getActivity();
        if (!(c instanceof ActivityBrowser)) {
            c = TheApplication.appContext;
            return (c != null) ? c.getString(R.string.new_folder_name) : "New Folder";
        }
        // Suffixes start at 2. If "Name" is taken, folderName becomes "Name (2)", i becomes 3 and
        // the scan restarts. If "Name (2)" is also taken it becomes "Name (3)", and that is
        // returned once no row matches.
        int i = 2;
        String folderName = c.getString(R.string.new_folder_name);
        String folderNameOrig = folderName;
        ArrayList arrayList = ((ActivityBrowser) c).controller.getRowList();
        // rescan the whole list each time the candidate name is already taken
        boolean restart = true;
        while (restart) {
            restart = false;
            for (Iterator it = arrayList.iterator(); it.hasNext(); ) {
                ResourceRow ir = (ResourceRow) it.next();
                // Only real directory rows count. Headers and files with the same name are
                // ignored, and the comparison ignores case.
                if (ir.isDirectory() && !ir.isHeader() &&
                        ir.getFilename().equalsIgnoreCase(folderName)) {
                    int nextNumber = i + 1;
                    folderName = folderNameOrig + " (" + i + ")";
                    // Once nextNumber passes 100, "Name (100)" is returned without checking
                    // whether it is taken.
                    if (nextNumber > 100) {
                        return folderName;
                    }
                    i = nextNumber;
                    restart = true;
                    break;
                }
            }
        }
        return folderName;
    }

    /**
     * Creates a new folder at the current directory.
     *
     * @param folderName The name of the new folder.
     * @param row        The current directory.
     * @param info       The user info.
     */
    void createFolder(final String folderName, final ResourceRow row, final UserInfo info) {
        FragmentActivity activity = getActivity();
        // An explicitly set listener wins; otherwise the hosting browser's controller is taken and
        // kept.
        if (listener == null && activity instanceof ActivityBrowser) {
            listener = ((ActivityBrowser) activity).controller;
        }

        Executor ex = AppUtils.newCachedExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        WeakReference<Activity> activityRef = new WeakReference<>(activity);
        ex.execute(() -> {
            APIRequest request = new APIRequest(info);
            request.setActivity(activityRef.get());
            // Worked out on the background thread. It is true only when the listener reports
            // root folder id -60 (the encrypted section), and false without a listener.
            boolean inCryptoSection = listener != null &&
                    listener.getCurrentRootId() == -60L;
            StatusResponse result = request.createFolder(row, folderName, inCryptoSection);

            handler.post(() -> {
                // A null result means no usable response came back.
                if (result == null) {
                    AppUtils.showSnackbar(activityRef.get(), R.string.folder_create_failed);
                } else {
                    // The error message is shown, but processing goes on. A positive folder id can
                    // still add the folder locally, just without the success snackbar.
                    if (result.isError()) {
                        AppUtils.showSnackbarText(activityRef.get(), result.getMessage());
                    }
                    long fileId = result.getFolderId();
                    // A zero or negative id counts as failure even when no error was flagged.
                    if (fileId > 0L) {
                        if (listener != null) {
                            if (!result.isError()) {
                                AppUtils.showSnackbar(activityRef.get(),
                                        R.string.folder_created);
                            }
                            // The cache entry is ensured first and the row is added after it, both
                            // with the name as typed.
                            listener.ensureCacheEntry(fileId, folderName, inCryptoSection);
                            listener.addFolderRow(fileId, folderName, row);
                        } else {
                            if (!result.isError()) {
                                AppUtils.showSnackbar(activityRef.get(),
                                        R.string.folder_created_elsewhere);
                            }
                        }
                    } else {
                        AppUtils.showSnackbar(activityRef.get(), R.string.folder_create_failed);
                    }
                }
            });
        });
    }

    /**
     * Creates a new NewFolderDialog instance.
     *
     * @param currentDir The current directory.
     * @param info       The user info.
     * @return a new instance.
     */
    public NewFolderDialog newInstance(ResourceRow currentDir, UserInfo info) {
        // Returns a new dialog holding the directory and the info in its arguments; the receiver
        // is not changed.
        NewFolderDialog nfd = new NewFolderDialog();
        Bundle extras = new Bundle();
        extras.putParcelable("com.garsanex.app.currentDirNFD", currentDir);
        extras.putParcelable("com.garsanex.app.userinfo", info);
        nfd.setArguments(extras);
        return nfd;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View appView = getLayoutInflater().inflate(R.layout.dialog_new_folder, null);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.AppAlertDialog);
        // One-element arrays let the button listener read values that are assigned after the
        // arrays are declared, while the array references themselves stay final.
        final ResourceRow[] currentDir = new ResourceRow[1];
        final UserInfo[] userInfo = new UserInfo[1];

        // With no arguments the dialog is empty and the inflated view is never used.
        if (getArguments() == null) {
            return builder.create();
        }

        currentDir[0] = getArguments().getParcelable("com.garsanex.app.currentDirNFD");
        userInfo[0] = getArguments().getParcelable("com.garsanex.app.userinfo");

        EditText folderNameBox = appView.findViewById(R.id.folder_name);
        String dfn = defaultFolderName();
        // Selecting all on focus lets typing replace the suggested name at once.
        folderNameBox.setSelectAllOnFocus(true);
        folderNameBox.setText(dfn);

        Dialog dlg = builder.setTitle(R.string.folder_create_title)
                .setView(appView)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        String folderName = folderNameBox.getText().toString();
                        // An empty name creates nothing, and the AlertDialog still closes after
                        // the button click.
                        if (folderName.isEmpty()) {
                            return;
                        }
                        createFolder(folderName, currentDir[0], userInfo[0]);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();

        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        return dlg;
    }

    /**
     * Sets the action listener for the dialog.
     *
     * @param listener The new listener.
     */
    public void setListener(ResourceMapper listener) {
        this.listener = listener;
    }
}
