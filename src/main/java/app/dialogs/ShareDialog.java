/*
 * Shares a list of items with one address the user types, suggesting addresses saved from earlier
 * successful shares. newInstance stores the list, up to 300 items, and the user info in the
 * arguments. onCreateDialog reads them back, fills the autocomplete from the saved set and calls
 * shareWithEmails from the share button. shareWithEmails sends one share request per item on a
 * background task, saves the address after the first success, then posts a summary snackbar on the
 * main thread.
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
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garsanex.api.StatusResponse;
import com.garsanex.api.UserInfo;
import com.garsanex.app.APIRequest;
import com.garsanex.app.AppUtils;
import com.garsanex.app.R;
import com.garsanex.app.ResourceRow;
import com.garsanex.app.TextInputAutoCompleteView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Allows sharing of the selected items with a user.
 */
@SuppressWarnings("squid:S110")
public class ShareDialog extends DialogFragment {

    /**
     * Creates a new ShareDialog instance.
     *
     * @param list The list of items to share.
     * @param info The user info.
     * @return a new instance
     */
    public ShareDialog newInstance(ArrayList list, UserInfo info) {
        ShareDialog sd = new ShareDialog();
        Bundle extras = new Bundle();
        extras.putParcelable("com.garsanex.app.userinfo", info);
        // A null list, or one with more than 300 items, is left out of the bundle and only logged.
        // The dialog then reads a null list, and shareWithEmails returns without doing anything.
        if (list != null && list.size() <= 300) {
            extras.putParcelableArrayList("com.garsanex.app.imageResource", list);
        } else {
            AppUtils.writeLog("share dlg: resource list too large!!!");
        }
        sd.setArguments(extras);
        return sd;
    }

    /**
     * Shares the items with a user.
     *
     * @param resources The list of items to share.
     * @param info      The user info.
     * @param emailTo   The user to share with.
     */
    void shareWithEmails(final ArrayList resources, final UserInfo info,
                         final String emailTo) {

        FragmentActivity activity = getActivity();

        // The null list covers the case where newInstance left it out of the arguments.
        if (activity == null || resources == null) {
            return;
        }

        Executor ex = AppUtils.newCachedExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        WeakReference<Activity> activityRef = new WeakReference<>(activity);
        // Every item is shared with "r" access and an empty folder password.
        final String access = "r";
        final String folderPassword = "";
        ex.execute(() -> {
            boolean addressSaved = false;
            APIRequest request = new APIRequest(info);
            request.setActivity(activityRef.get());

            // Requests run one after another through the same APIRequest. An item whose call
            // returns null is skipped and counts as neither success nor failure.
            for (Iterator it = resources.iterator(); it.hasNext(); ) {
                Object current = it.next();
                StatusResponse result = request.shareItem((ResourceRow) current,
                        emailTo, access, folderPassword);
                if (result == null) {
                    continue;
                }

                boolean isSuccess = !result.isError();

                // an item that is already shared still counts as success
                if (result.isError()) {
                    // The match is on the server's message text, so different wording for an
                    // already-shared item is treated as a failure.
                    String err = result.getMessage();
                    if (err != null && (err.contains("File already shared") ||
                            err.contains("Folder already shared"))) {
                        isSuccess = true;
                    }
                }

                // The address is added to the saved set at most once per run, on the first
                // success. If no item succeeds, it is not saved.
                if (!addressSaved && isSuccess) {
                    AppUtils.addToStringSet(activityRef.get(),
                            "com.garsanex.app.userShareEmails", emailTo);
                    addressSaved = true;
                }
            }

            handler.post(() -> {
                // No summary is shown if the activity is gone.
                if (activityRef.get() == null) {
                    return;
                }

                // The count is the size of the whole list, not of the items that succeeded. For
                // example, 5 items with 2 failures still report 5.
                AppUtils.showSnackbarText(activityRef.get(),
                        activityRef.get().getString(
                                R.string.items_shared, resources.size()));
            });
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.AppAlertDialog);

        if (getArguments() == null) {
            return builder.create();
        }

        View appView = getLayoutInflater().inflate(R.layout.dialog_share_many, null);
        final TextInputAutoCompleteView emailBox = appView.findViewById(R.id.emailFolder);
        // Suggestions come from the set that shareWithEmails fills under the same key. With no
        // saved addresses, or no activity, the box gets no adapter.
        Set<String> usersToShareWith = AppUtils.readStringSet(activity,
                "com.garsanex.app.userShareEmails");
        if (usersToShareWith != null && !usersToShareWith.isEmpty() && activity != null) {
            ArrayList<String> addresses = new ArrayList<>(usersToShareWith);
            ArrayAdapter<String> addressAdapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_dropdown_item_1line, addresses);
            emailBox.setAdapter(addressAdapter);
        }

        final ArrayList resources = getArguments().getParcelableArrayList("com.garsanex.app.imageResource");
        final UserInfo info = getArguments().getParcelable("com.garsanex.app.userinfo");

        Dialog dlg = builder.setTitle(R.string.share_many_title)
                .setView(appView)
                .setPositiveButton(R.string.share_many_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        String addressTo = emailBox.getText().toString();

                        // An empty address shares nothing, and the dialog still closes after the
                        // click.
                        if (addressTo.isEmpty()) {
                            return;
                        }

                        shareWithEmails(resources, info, addressTo);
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
}
