/*
 * Builds the mobile-data warning for a list of transfer ops and shows it when run on the UI
 * thread, which TransferManager.showMobileDataDialog arranges through runOnUiThread. Confirming
 * runs the whole list through startTransfers and then dispatchUploads. Cancelling leaves the list
 * untransferred.
 */
package com.garsanex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import java.util.ArrayList;

class MobileDataDialog implements Runnable {

    final Activity activity;
    final ArrayList list;
    final TransferManager transferManager;

    MobileDataDialog(TransferManager transferManager, Activity activity, ArrayList list) {
        this.transferManager = transferManager;

        this.activity = activity;
        this.list = list;
    }

    @Override
    public void run() {
        String message = transferManager.context.getString(R.string.mobileDataWarning);
        Dialog dialog = new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setTitle(R.string.warningTitle)
                .setMessage(message)
                .setPositiveButton(R.string.actionGotIt, new MobileDataContinueListener(this))
                .setNegativeButton(R.string.actionCancel, new MobileDataCancelListener(this))
                .create();

        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // If the activity is already finishing, the dialog is skipped and the list is never
        // transferred.
        if (!activity.isFinishing())
            dialog.show();
    }
}
