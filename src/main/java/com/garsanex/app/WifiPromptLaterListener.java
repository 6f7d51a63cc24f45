/*
 * Defers the held upload groups by storing them through savePendingUploads. startSavedUploads can
 * send them later, once Wi-Fi-only no longer blocks them.
 */
package com.garsanex.app;

import android.content.DialogInterface;

class WifiPromptLaterListener implements DialogInterface.OnClickListener {

    final WifiPromptDialog wifiPromptDialog;

    WifiPromptLaterListener(WifiPromptDialog wifiPromptDialog) {
        this.wifiPromptDialog = wifiPromptDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        //queued this time, for next attempt
        wifiPromptDialog.transferManager.savePendingUploads(wifiPromptDialog.map);
        dialogInterface.dismiss();
    }
}
