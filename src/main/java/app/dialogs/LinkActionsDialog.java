/*
 * Shows a list of six entries and acts on the one tapped. Two entries open server pages through a
 * token redirect, three open fixed links, and one starts the diagnosis screen. onCreateDialog
 * builds every URL up front from string resources and the user info in the arguments. The click
 * handler maps the tapped position to an action and then dismisses the list. openRedirect asks the
 * server for the final address on a background task, then opens it or shows the error on the main
 * thread.
 */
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
import com.garsanex.app.R;

import java.util.concurrent.Executor;

/**
 * Dialog listing account, help and diagnosis entries.
 */
public class LinkActionsDialog extends DialogFragment {

    /**
     * Displays the diagnosis page.
     */
    private void openDiagnosis(UserInfo info) {
        Intent diag = new Intent(getActivity(), ActivityDiagnosis.class);
        // REORDER_TO_FRONT brings an existing diagnosis screen forward instead of stacking another
        // copy.
        diag.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The user info is passed under the same key the dialogs use for their own arguments.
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
        // Returns a new dialog with the info stored in its arguments; the receiver is not changed.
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
        // The url goes to requestRedirect. The page opened is the URL carried in the response, not
        // the one passed in, and only when the response has no error.
        Executor ex = AppUtils.newCachedExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        ex.execute(() -> {
            StatusResponse result;
            APIRequest request = new APIRequest(info);
            request.setActivity(activity);
            result = request.requestRedirect(url);
            handler.post(() -> {
                if (result != null && !result.isError()) {
                    AppUtils.openLink(activity, result.getUrl(), title);
                } else {
                    // A null result means no reply and uses the server_no_answer text; otherwise
                    // the server's own message is used. In both cases the text is logged and shown
                    // as a toast.
                    String errmsg;

                    if (result != null) {
                        errmsg = result.getMessage();
                    } else {
                        errmsg = activity.getString(R.string.server_no_answer);
                    }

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
                new AlertDialog.Builder(getActivity(), R.style.AppAlertDialog);

        // Missing arguments produce an empty dialog.
        if (getArguments() == null) {
            return builder.create();
        }

        final UserInfo info = getArguments().getParcelable("com.garsanex.app.userinfo");
        // The order of these six strings sets the positions the click handler switches on.
        // Reordering them requires changing the switch cases to match.
        String[] listItems = {
                getString(R.string.link_account),
                getString(R.string.link_apps),
                getString(R.string.link_help),
                getString(R.string.link_support),
                getString(R.string.link_privacy),
                getString(R.string.link_diagnosis)
        };

        Context theContext = getActivity();

        // Without user info the redirect URLs cannot be built, so an empty dialog is returned.
        if (info == null || theContext == null) {
            return builder.create();
        }

        final String accountPath = theContext.getString(R.string.link_account_path);
        final String appsPath = theContext.getString(R.string.link_apps_path);
        final String linkPrivacyPolicy = theContext.getString(R.string.link_privacy_url);
        // The account and apps URLs go through buildTokenRedirectUrl with the user info. The help,
        // support and privacy entries use the plain resource URLs.
        String accountUrl = APIRequest.buildTokenRedirectUrl(accountPath, info);
        String appUrl = APIRequest.buildTokenRedirectUrl(appsPath, info);
        String helpUrl = getString(R.string.link_help_url);
        String supportUrl = getString(R.string.link_support_url);

        Dialog dlg = builder.setItems(listItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // getActivity is read at click time, not captured when the dialog is
                        // built.
                        openRedirect(info, getActivity(), accountUrl, getString(R.string.link_account));
                        break;
                    case 1:
                        openRedirect(info, getActivity(), appUrl, getString(R.string.link_apps));
                        break;
                    case 2:
                        AppUtils.openLink(getActivity(), helpUrl, getString(R.string.link_help));
                        break;
                    case 3:
                        AppUtils.openLink(getActivity(), supportUrl, getString(R.string.link_support));
                        break;
                    case 4:
                        AppUtils.openLink(getActivity(), linkPrivacyPolicy, getString(R.string.link_privacy));
                        break;
                    case 5:
                        openDiagnosis(info);
                        break;
                    default:
                        break;
                }
                // Dismiss runs for every position, including right after a redirect has only been
                // started.
                dialog.dismiss();
            }
        }).create();
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        return dlg;
    }
}
