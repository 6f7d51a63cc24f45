/*
 * Shows a rename dialog for one resource row and sends the new name to the server off the main
 * thread. onCreateDialog reads the row and user info from the arguments bundle that newInstance
 * fills, then prefills the name field, without its extension for plain files, next to a
 * keep-extension checkbox. The positive button hands the typed name and checkbox state to
 * renameResource. That method runs the API call on an executor and posts the result to the main
 * looper, where it updates the row's filename, tells the listener or shows a reload hint, and
 * retitles a preview activity.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garsanex.api.UserInfo;
import com.garsanex.app.APIRequest;
import com.garsanex.app.ActivityBrowser;
import com.garsanex.app.ActivityImagePreview;
import com.garsanex.app.ActivityPdfView;
import com.garsanex.app.R;
import com.garsanex.app.ResourceRow;
import com.garsanex.app.AppUtils;
import com.garsanex.app.ResourceMapper;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public class RenameDialogFragment extends DialogFragment {
    /**
     * Receives the list update after a successful rename; it is set through setListener or, when
     * still null, taken from the host ActivityBrowser's controller inside renameResource.
     */
    @Nullable
    ResourceMapper listener;

    void renameResource(@NonNull final ResourceRow row, @NonNull final UserInfo info, @NonNull final String name, boolean keepExt) {
        // An empty name returns without any request or message, so confirming a cleared field just
        // closes the dialog.
        if (name.isEmpty()) {
            return;
        }
        final FragmentActivity activity = getActivity();
        if (listener == null) {
            if (activity instanceof ActivityBrowser) {
                listener = ((ActivityBrowser)activity).controller;
            }
        }

        // The folder id is read before the request starts, so the later list update targets the
        // folder that was open when the rename began; -1 remains when no listener could be found.
        long currentFolderID = -1;
        if (null != listener) {
            currentFolderID = listener.getCurrentFolder().getFileID();
        }
        // The old extension is read before the rename, because the success branch rebuilds the
        // displayed filename from it.
        final String extension = row.getExtension();

        final long resourceID = row.getFileID();

        Executor executor = AppUtils.newCachedExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        // The background task holds the activity only weakly, so every later use must cope with
        // get() returning null once the activity is gone.
        final WeakReference<Activity> weakActivity = new WeakReference<Activity>(activity);
        final long finalCurrentFolderID = currentFolderID;

        executor.execute(() -> {
            final APIRequest request = new APIRequest(info);
            request.setActivity(weakActivity.get());

            // A negative return value is treated as failure in the posted callback below.
            final long result = request.renameItem(row, name, resourceID, keepExt);

            // Row and UI updates are posted back to the main looper because views may only be
            // changed on the main thread.
            handler.post(() -> {
                if (result < 0) {
                    AppUtils.showSnackbar(weakActivity.get(), R.string.error_renaming);
                } else {
                    // The extension is appended only for plain, non-crypto files whose old
                    // extension is non-empty and when keepExt is set; for example, name "report"
                    // with extension "pdf" becomes "report.pdf".
                    if (!extension.isEmpty() && !row.isDirectory() && !row.isCrypto() && keepExt) {
                        row.setFilename(name + "." + extension);
                    } else {
                        row.setFilename(name);
                    }
                    // Without a listener the list cannot be updated in place, so the user is told
                    // the change appears after a reload instead.
                    if (listener != null) {
                        AppUtils.showSnackbar(weakActivity.get(), R.string.renamed);
                        listener.renameRowInList(row, finalCurrentFolderID);
                    } else {
                        AppUtils.showSnackbar(weakActivity.get(), R.string.item_updated_on_reload);
                    }
                    // instanceof is false for a collected activity, so neither title update runs
                    // in that case.
                    if (weakActivity.get() instanceof ActivityImagePreview) {
                        ((ActivityImagePreview) weakActivity.get()).setTitleForFile(name);
                    } else if (weakActivity.get() instanceof ActivityPdfView) {
                        ((ActivityPdfView) weakActivity.get()).setActionBarTitle(name);
                    }
                }
            });
        });
    }

    /**
     * Instance method that builds a separate fragment; the two bundle keys must match the ones
     * read in onCreateDialog.
     */
    public RenameDialogFragment newInstance(@NonNull ResourceRow row, @NonNull UserInfo info) {
        final RenameDialogFragment dialog = new RenameDialogFragment();
        final Bundle args = new Bundle();
        args.putParcelable("com.garsanex.app.imageResource", row);
        args.putParcelable("com.garsanex.app.userinfo", info);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(@Nullable final ResourceMapper target) {
        listener = target;
    }

    @NonNull @Override
    @SuppressWarnings({"ConstantConditions"})
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialog);

        // Missing arguments or a missing row yield an empty dialog instead of a crash.
        if (getArguments() == null) {
            return builder.create();
        }
        final ResourceRow resource = getArguments().getParcelable("com.garsanex.app.imageResource");
        if (resource == null) {
            return builder.create();
        }
        boolean crypto = resource.isCrypto();
        final UserInfo userInfo = getArguments().getParcelable("com.garsanex.app.userinfo");

        View content = getLayoutInflater().inflate(R.layout.dialog_rename, null);
        builder.setView(content);

        String filename = resource.getFilename();
        // Directories and crypto rows show their full name; other files show the name returned by
        // getNameNoExt, matching the keep-extension case.
        if (!resource.isDirectory() && !crypto) {
            filename = ResourceRow.getNameNoExt(resource.getFilename());
        }  // else don't touch filename

        final EditText nameField = content.findViewById(R.id.rename_dialog_filename);
        final LinearLayout keepExtRow = content.findViewById(R.id.rename_dialog_keep_ext_row);
        // The keep-extension option only applies to plain files, so its row is hidden for
        // directories and crypto rows.
        if (resource.isDirectory() || crypto) {
            keepExtRow.setVisibility(View.GONE);
        }
        final AppCompatCheckBox keepExtCheckBox = content.findViewById(R.id.rename_dialog_keep_ext);
        // Toggling the checkbox replaces the field text with the stripped or the full name,
        // discarding whatever the user had typed.
        keepExtCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    String strippedFilename = ResourceRow.getNameNoExt(resource.getFilename());
                    nameField.setText(strippedFilename);
                } else {
                    nameField.setText(resource.getFilename());
                }
            }
        });
        // Tapping anywhere on the row flips the checkbox, which in turn fires the change listener
        // above.
        keepExtRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keepExtCheckBox.setChecked(!keepExtCheckBox.isChecked());
            }
        });
        nameField.setSelectAllOnFocus(true);
        nameField.setText(filename);

        int titleTextID;
        if (resource.isDirectory()) {
            titleTextID = R.string.rename_folder_dialog_title;
        } else {
            titleTextID = R.string.rename_file_dialog_title;
        }
        final Dialog dialog = builder.setTitle(getString(titleTextID))
                .setPositiveButton(R.string.rename_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String newName = nameField.getText().toString();
                        // The checkbox state is read at confirm time and decides in renameResource
                        // whether the old extension is reattached.
                        boolean keepExt = keepExtCheckBox.isChecked();
                        AppUtils.writeLog("renaming to " + newName + "; keepExt=" + keepExt);
                        renameResource(resource, userInfo, newName, keepExt);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        return dialog;
    }
}
