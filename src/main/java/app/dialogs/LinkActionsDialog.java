package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garsanex.api.StatusResponse;
import com.garsanex.api.UserInfo;
import com.garsanex.app.APIRequest;
import com.garsanex.app.ActivityDiagnosis;
import com.garsanex.app.AppUtils;

import java.util.concurrent.Executor;

/**
 * Dialog listing account, help and diagnosis entries.
 */
public class LinkActionsDialog extends DialogFragment {

    /**
     * Displays the diagnosis page.
     */
    private void openDiagnosis(UserInfo info) {
        // REORDER_TO_FRONT brings an already open diagnosis screen forward instead of stacking a
        // second one.
        Intent diag = new Intent(getActivity(), ActivityDiagnosis.class);
        diag.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        diag.putExtra("com.garsanex.app.userinfo", info);
        startActivity(diag);
    }

    /**
     * Initializes a new dialog instance.
     *
     * @param info The user info.
     * @return a new instance.
     */
    public LinkActionsDialog newInstance(UserInfo info) {
        LinkActionsDialog ld = new LinkActionsDialog();
        Bundle extras = new Bundle();
        extras.putParcelable("com.garsanex.app.userinfo", info);
        ld.setArguments(extras);
        return ld;
    }

    /**
     * Opens a special section of the website.
     *
     * @param info  The user info.
     * @param url   The url.
     * @param title The title of the page.
     */
    void openRedirect(final UserInfo info, FragmentActivity activity,
                      final String url, final String title) {
        // The redirect is requested off the main thread and handled on the main looper. The
        // activity is held strongly until the result is handled.
        Executor ex = AppUtils.newCachedExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        ex.execute(() -> {
            StatusResponse result;
            APIRequest request = new APIRequest(info);
            request.setActivity(activity);
            result = request.requestRedirect(url);
            handler.post(() -> {
                // Only a response without an error flag is opened. A null response means no answer
                // and falls through to the generic message.
                if (result != null && !result.isError()) {
                    AppUtils.openLink(activity, result.getUrl(), title);
                } else {
                    String errmsg;

                    if (result != null) {
                        errmsg = result.getMessage();
                    } else {
                        errmsg = activity.getString(2131951921);
                    }

                    // Every failure is logged with the entry title and then shown as a toast.
                    AppUtils.writeLog("redirect error (4) for " + title + ": " + errmsg);
                    AppUtils.showToastMessage(activity, errmsg);
                }
            });
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), 2132017502);

        if (getArguments() == null) {
            return builder.create();
        }

        final UserInfo info = getArguments().getParcelable("com.garsanex.app.userinfo");
        // The order here must match the switch cases below: indexes 0 to 5 pick the action for
        // each label.
        String[] listItems = {
                getString(2131952500),
                getString(2131951932),
                getString(2131951816),
                getString(2131952510),
                getString(2131952358),
                getString(2131952441)
        };

        Context theContext = getActivity();

        // The redirect URLs are built from info, so without it, or without a context, an empty
        // dialog is returned.
        if (info == null || theContext == null) {
            return builder.create();
        }

        final String infoTitle = theContext.getString(2131952499);
        final String appTitle = theContext.getString(2131951931);
        final String linkPrivacyPolicy = theContext.getString(2131952364);
        // The first two entries fetch a token redirect before opening. Help, support and the
        // privacy page open their URLs directly.
        String tokenUrl = APIRequest.buildTokenRedirectUrl(infoTitle, info);
        String appUrl = APIRequest.buildTokenRedirectUrl(appTitle, info);
        String helpUrl = getString(2131951817);
        String supportUrl = getString(2131952512);

        Dialog dlg = builder.setItems(listItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        String at = getString(2131952500);
                        openRedirect(info, getActivity(), tokenUrl, at);
                        break;
                    case 1:
                        String aT = getString(2131951932);
                        openRedirect(info, getActivity(), appUrl, aT);
                        break;
                    case 2:
                        String aT2 = getString(2131951816);
                        AppUtils.openLink(getActivity(), helpUrl, aT2);
                        break;
                    case 3:
                        String aT3 = getString(2131952510);
                        AppUtils.openLink(getActivity(), supportUrl, aT3);
                        break;
                    case 4:
                        String aT4 = getString(2131952358);
                        AppUtils.openLink(getActivity(), linkPrivacyPolicy, aT4);
                        break;
                    case 5:
                        openDiagnosis(info);
                        break;
                    default:
                        break;
                }
                // The dialog is dismissed after every choice, including an unknown index.
                dialog.dismiss();
            }
        }).create();
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        return dlg;
    }
}
