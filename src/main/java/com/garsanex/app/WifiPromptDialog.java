/*
 * Prompts on the UI thread when uploads are held back because the user chose Wi-Fi only and the
 * device is on mobile data. "Later" stores the held groups as pending uploads. The neutral button
 * turns Wi-Fi-only off and sends the groups through TransferManager.startUploads.
 */
package com.garsanex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import java.util.Map;

class WifiPromptDialog implements Runnable {

    final Activity activity;
    final Map map;
    final TransferManager transferManager;

    WifiPromptDialog(TransferManager transferManager, Activity activity, Map map) {
        this.transferManager = transferManager;

        this.activity = activity;
        this.map = map;
    }

    @Override
    public void run() {
        String message = transferManager.context.getString(R.string.wifiOnlyWarning);
        Dialog dialog = new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setMessage(message)
                .setPositiveButton(R.string.actionLater, new WifiPromptLaterListener(this))
                .setNeutralButton(R.string.actionEnableAndUpload, new WifiPromptEnableListener(this))
                .create();

        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // No isFinishing check is made here. dispatchUploads checks it before posting this
        // runnable.
        dialog.show();
    }
}
