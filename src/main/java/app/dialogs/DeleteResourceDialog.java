/*
 * Asks the user to confirm moving one item to the trash and, once confirmed, moves it from a
 * background task. onCreateDialog reads the row and the user info from the arguments that
 * newInstance stored, builds the warning text and wires the Delete button to delete. delete sends
 * the trash request off the main thread, then posts the outcome to the main looper. There it shows
 * a snackbar and, on success, drops the cached copy and has the listener remove the row. The
 * listener comes from setListener or, if none was set, from the hosting browser activity's
 * controller.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garsanex.api.UserInfo;
import com.garsanex.app.APIRequest;
import com.garsanex.app.ActivityBrowser;
import com.garsanex.app.AppUtils;
import com.garsanex.app.R;
import com.garsanex.app.ResourceMapper;
import com.garsanex.app.ResourceRow;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.concurrent.Executor;

/**
 * Dialog to confirm deletion of the selected item.
 */
@SuppressWarnings("squid:S110")
public class DeleteResourceDialog extends DialogFragment {
    /**
     * Receives the row removal after a successful delete. It may stay null, and then the trash
     * request still runs but the on-screen list is not updated.
     */
    ResourceMapper listener;

    /**
     * Deletes the selected item from the system.
     *
     * @param row The item row.
     */
    void delete(final ResourceRow row, final UserInfo info) {
        FragmentActivity activity = getActivity();

        // A listener given through setListener wins. Only when none was set is the hosting
        // browser's controller taken, and it then stays in the field for later calls.
        if (listener == null && activity instanceof ActivityBrowser) {
            listener = ((ActivityBrowser) activity).controller;
        }
        // Read now, on the main thread, so the removal names the folder that was shown when Delete
        // was pressed, even if the user navigates away before the request ends. It is -1 when
        // there is no listener.
        final long currentFolderId = listener != null
                ? listener.getCurrentFolder().getFileID() : -1L;

        Executor ex = AppUtils.newCachedExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        // A weak reference keeps the background task from holding a closed activity alive. Every
        // later use reads it again and can get null.
        WeakReference<Activity> activityRef = new WeakReference<>(activity);
        ex.execute(() -> {
            APIRequest request = new APIRequest(info);
            request.setActivity(activityRef.get());
            // Moves a one-element list to the trash.
            boolean result = request.addToTrash(Collections.singletonList(row));

            // Posting to the main looper lets the snackbars and the listener touch views. The
            // background task itself never touches them.
            handler.post(() -> {
                if (!result) {
                    // Only the failure path checks whether the activity is gone. The success path
                    // passes whatever the reference holds.
                    if (activityRef.get() != null) {
                        String whatFile = row.getFilename();
                        String errormsg = activityRef.get().getString(
                                R.string.delete_failed_item, whatFile);
                        AppUtils.showSnackbarText(activityRef.get(), errormsg);
                    }
                } else {
                    AppUtils.deleteCachedFile(activityRef.get(), row);
                    if (row.isDirectory()) {
                        AppUtils.showSnackbar(activityRef.get(), R.string.folder_moved_to_trash);
                    } else {
                        AppUtils.showSnackbar(activityRef.get(), R.string.file_moved_to_trash);
                    }
                    if (listener != null) {
                        listener.removeRow(row, currentFolderId);
                    }
                }
            });
        });
    }

    /**
     * Creates a new DeleteResourceDialog instance.
     *
     * @param ir The item row.
     * @return a new instance.
     */
    public DeleteResourceDialog newInstance(ResourceRow ir, UserInfo info) {
        // The factory is an instance method. It leaves the receiver untouched, and the returned
        // dialog carries both values in its arguments, so they survive recreation of the fragment.
        DeleteResourceDialog dlf = new DeleteResourceDialog();
        Bundle extras = new Bundle();
        extras.putParcelable("com.garsanex.app.imageResource", ir);
        extras.putParcelable("com.garsanex.app.userinfo", info);
        dlf.setArguments(extras);
        return dlf;
    }

    /**
     * Sets a listener for the dialog to use.
     *
     * @param listener The listener.
     */
    public void setListener(ResourceMapper listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity, R.style.AppAlertDialog);

        // Without arguments or an activity, an empty dialog is returned instead of failing.
        if (getArguments() == null || activity == null) {
            return builder.create();
        }

        final ResourceRow row = getArguments().getParcelable("com.garsanex.app.imageResource");
        final UserInfo info = getArguments().getParcelable("com.garsanex.app.userinfo");

        if (row == null) {
            return builder.create();
        }

        String warning = getString(row.isDirectory() ?
                R.string.delete_folder_warning :
                R.string.delete_file_warning);
        // For example, a file named a.txt gives the file warning, then a space, then "a.txt" in
        // quotes.
        warning += " \"" + row.getFilename() + "\"";

        // For encrypted items the general warning is replaced entirely, and the name goes on its
        // own line.
        if (row.isCrypto()) {
            warning = getString(R.string.delete_crypto_warning);
            warning += "\n\"" + row.getFilename() + "\"";
        }

        Dialog dlg = builder.setTitle(R.string.confirm_title)
                .setMessage(warning)
                .setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        // row and info are the values read from the arguments above, captured by
                        // the click listener.
                        delete(row, info);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();

        // getWindow can return null, so the transparent background is set only when a window
        // exists.
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        return dlg;
    }
}
