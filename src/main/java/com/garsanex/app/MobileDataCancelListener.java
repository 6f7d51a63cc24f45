/*
 * Handles the cancel button of the mobile-data warning by cancelling the dialog, so nothing from
 * the held transfer list is started.
 */
package com.garsanex.app;

import android.content.DialogInterface;

class MobileDataCancelListener implements DialogInterface.OnClickListener {

    final MobileDataDialog mobileDataDialog;

    MobileDataCancelListener(MobileDataDialog mobileDataDialog) {
        this.mobileDataDialog = mobileDataDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
