package com.garsanex.app;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;

import com.google.android.material.textfield.TextInputEditText;
import com.garsanex.api.StatusResponse;

import java.util.concurrent.Executor;

class DeleteAccountClickListener implements DialogInterface.OnClickListener
{
    final ActivitySettings settings;
    final TextInputEditText text;

    DeleteAccountClickListener(ActivitySettings settings, TextInputEditText text)
    {
        super();
        this.settings = settings;
        this.text = text;
    }

    /**
     * A missing or empty password closes the dialog without sending any request.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Editable pw = text.getText();
        if (pw == null) {
            dialog.dismiss();
            return;
        }
        final String password = pw.toString();
        if (password.isEmpty()) {
            dialog.dismiss();
            return;
        }
        // The request runs off the main thread. The result is posted back to the main looper
        // because the toasts need the UI thread.
        final Executor exec = AppUtils.newCachedExecutor();
        final Handler hand = new Handler(Looper.getMainLooper());

        exec.execute(() -> {
            APIRequest aReq = new APIRequest(settings.userInfo);
            aReq.setActivity(settings);
            StatusResponse bResp = aReq.deleteAccount(password);
            hand.post(() -> {
                // A null response or an error without a message gets the generic toast. A success
                // shows whatever message the server returned, then signs out.
                if (bResp == null) {
                    AppUtils.showToast(settings, R.string.server_no_answer);
                    return;
                }
                if (bResp.isError()) {
                    String bMsg = bResp.getMessage();
                    if (bMsg == null || bMsg.isEmpty())
                        AppUtils.showToast(settings, R.string.server_no_answer);
                    else
                        AppUtils.showToastText(settings, bMsg);
                } else {
                    AppUtils.showToastText(settings, bResp.getMessage());
                    AppUtils.logout(settings, true);
                }
            });
        });
    }
}
