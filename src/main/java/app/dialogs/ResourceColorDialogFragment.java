/*
 * Lets the user pick a folder color from a radio group and sends the choice to the server off the
 * main thread. onCreateDialog reads the folder row and user info from the arguments that
 * newInstance stores, optionally tints each option label with its color, and preselects the option
 * matching the row's current color code. On confirm the checked option is mapped back to a code
 * from 0 to 8 and passed to setColor, which calls the API on an executor and posts the outcome to
 * the main looper. A successful change updates the row through ResourceMapper.getBrowser(), but
 * only while a listener is known.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garsanex.api.StatusResponse;
import com.garsanex.api.UserInfo;
import com.garsanex.app.APIRequest;
import com.garsanex.app.ActivityBrowser;
import com.garsanex.app.R;
import com.garsanex.app.ResourceRow;
import com.garsanex.app.AppUtils;
import com.garsanex.app.ResourceMapper;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public class ResourceColorDialogFragment extends DialogFragment {
    /**
     * Acts only as a gate for the on-screen update after success; it comes from setListener or
     * from the host ActivityBrowser's controller.
     */
    @Nullable
    ResourceMapper listener;

    @SuppressWarnings({"ConstantConditions"})
    private void setColor(@NonNull ResourceRow row, @NonNull UserInfo info, int color) {
        final FragmentActivity activity = getActivity();

        if (listener == null) {
            if (activity instanceof ActivityBrowser) {
                listener = ((ActivityBrowser) activity).controller;
            }
        }

        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        // A weak reference keeps the background task from holding the activity; snackbars receive
        // whatever get() returns when the callback runs.
        final WeakReference<Activity> weakActivity = new WeakReference<Activity>(activity);
        executor.execute(() -> {
            final APIRequest request = new APIRequest(info);
            request.setActivity(weakActivity.get());

            // A null response is treated as a failed request, distinct from an error response that
            // carries a server message.
            final StatusResponse response = request.setFolderTheme(row, color);
            handler.post(() -> {
                // Outcomes run on the main thread: null shows a fixed error text, an error
                // response shows the server message, and success updates the row color.
                if (response == null) {
                    AppUtils.showSnackbar(weakActivity.get(), R.string.error_change_color);
                } else if (response.isError()) {
                    AppUtils.showSnackbarText(weakActivity.get(), response.getMessage());
                } else {
                    if (listener != null) {
                        // The update goes through the static browser accessor, not the listener
                        // itself, which only decides whether it happens.
                        ResourceMapper.getBrowser().setRowColor(row, color);
                    }
                }
            });
        });
    }

    /**
     * Instance method that builds a separate fragment; its bundle keys must match those read in
     * onCreateDialog.
     */
    public ResourceColorDialogFragment newInstance(@NonNull ResourceRow row, @NonNull UserInfo info) {
        final ResourceColorDialogFragment dialog = new ResourceColorDialogFragment();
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
        final View content = getLayoutInflater().inflate(R.layout.dialog_choose_color, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialog);
        if (getArguments() == null) {
            return builder.create();
        }
        final ResourceRow folder = getArguments().getParcelable("com.garsanex.app.imageResource");
        final UserInfo userInfo = getArguments().getParcelable("com.garsanex.app.userinfo");
        final Context context = getActivity();
        // Any missing folder, user info or activity yields an empty dialog, so setColor is only
        // reached with both values present.
        if (folder == null || userInfo == null || context == null) {
            return builder.create();
        }
        // Only when usesFileProvider returns false are the option labels tinted with their folder
        // colors; otherwise they keep the layout's text color.
        if (!AppUtils.usesFileProvider()) {
            // Color options text
            ((RadioButton) content.findViewById(R.id.folder_option_black)).setTextColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorBlackFolder));
            ((RadioButton) content.findViewById(R.id.folder_option_red)).setTextColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorRedFolder));
            ((RadioButton) content.findViewById(R.id.folder_option_blue)).setTextColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorBlueFolder));
            ((RadioButton) content.findViewById(R.id.folder_option_green)).setTextColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorGreenFolder));
            ((RadioButton) content.findViewById(R.id.folder_option_yellow)).setTextColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorYellowFolder));
            ((RadioButton) content.findViewById(R.id.folder_option_orange)).setTextColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorOrangeFolder));
            ((RadioButton) content.findViewById(R.id.folder_option_brown)).setTextColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorBrownFolder));
            ((RadioButton) content.findViewById(R.id.folder_option_grey)).setTextColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorGreyFolder));
        }

        final RadioGroup colorGroup = content.findViewById(R.id.folder_color_radio_group);
        // Codes 1 to 8 select the matching option; any other value, including 0, selects the
        // default option.
        switch (folder.getColor()) {
            case 1:
                colorGroup.check(R.id.folder_option_black);
                break;
            case 2:
                colorGroup.check(R.id.folder_option_red);
                break;
            case 3:
                colorGroup.check(R.id.folder_option_blue);
                break;
            case 4:
                colorGroup.check(R.id.folder_option_green);
                break;
            case 5:
                colorGroup.check(R.id.folder_option_yellow);
                break;
            case 6:
                colorGroup.check(R.id.folder_option_orange);
                break;
            case 7:
                colorGroup.check(R.id.folder_option_brown);
                break;
            case 8:
                colorGroup.check(R.id.folder_option_grey);
                break;
            default:
                colorGroup.check(R.id.folder_option_default);
                break;
        }

        final Dialog dialog = builder.setTitle(R.string.change_color).setView(content)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reverses the mapping above; the default option, or no checked option at
                        // all, leaves colorChoice at 0. For example, a checked grey option gives
                        // 8.
                        int selectedOptionID = colorGroup.getCheckedRadioButtonId();
                        int colorChoice = 0;
                        if (selectedOptionID == R.id.folder_option_black) {
                            colorChoice = 1;
                        } else if (selectedOptionID == R.id.folder_option_red) {
                            colorChoice = 2;
                        } else if (selectedOptionID == R.id.folder_option_blue) {
                            colorChoice = 3;
                        } else if (selectedOptionID == R.id.folder_option_green) {
                            colorChoice = 4;
                        } else if (selectedOptionID == R.id.folder_option_yellow) {
                            colorChoice = 5;
                        } else if (selectedOptionID == R.id.folder_option_orange) {
                            colorChoice = 6;
                        } else if (selectedOptionID == R.id.folder_option_brown) {
                            colorChoice = 7;
                        } else if (selectedOptionID == R.id.folder_option_grey) {
                            colorChoice = 8;
                        }
                        // The code is sent even when unchanged from the row's current color.
                        setColor(folder, userInfo, colorChoice);
                    }
                }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        return dialog;
    }
}
