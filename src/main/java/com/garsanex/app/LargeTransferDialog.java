/*
 * Builds and shows the warning that TransferManager.startUploads posts to the UI thread when
 * queued uploads total at least its large-size threshold while the device is on mobile data. The
 * dialog keeps the upload groups. Its positive button sends them through uploadGroupsAsync, and
 * its negative button cancels without sending.
 */
package com.garsanex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import java.util.Map;

class LargeTransferDialog implements Runnable {

    final Activity activity;
    final Map map;
    final TransferManager transferManager;

    LargeTransferDialog(TransferManager transferManager, Activity activity, Map map) {
        this.transferManager = transferManager;

        this.activity = activity;
        this.map = map;
    }

    @Override
    public void run() {
        String message = transferManager.context.getString(R.string.mobileDataWarning);
        Dialog dialog = new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setTitle(R.string.warningTitle)
                .setMessage(message)
                .setPositiveButton(R.string.actionGotIt, new LargeTransferContinueListener(this))
                .setNegativeButton(R.string.actionCancel, new LargeTransferCancelListener(this))
                .create();

        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Nothing is shown, and no upload starts from this prompt, if the activity is already
        // finishing.
        if (!activity.isFinishing())
            dialog.show();
    }
}
