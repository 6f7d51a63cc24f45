/*
 * Clears the user's Wi-Fi-only preference and then passes the held groups to startUploads, which
 * still applies the large-transfer and offline checks before anything is sent.
 */
package com.garsanex.app;

import android.content.DialogInterface;

class WifiPromptEnableListener implements DialogInterface.OnClickListener {

    final WifiPromptDialog wifiPromptDialog;

    WifiPromptEnableListener(WifiPromptDialog wifiPromptDialog) {
        this.wifiPromptDialog = wifiPromptDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        AppUtils.saveUserBoolean("com.garsanex.app.wifiOnly", false,
                wifiPromptDialog.transferManager.user);
        wifiPromptDialog.transferManager.startUploads(wifiPromptDialog.map);
        dialogInterface.dismiss();
    }
}
