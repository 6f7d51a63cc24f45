/*
 * Handles the positive button of the mobile-data warning that TransferManager.queueWithDataWarning
 * raises.
 */
package com.garsanex.app;

import android.content.DialogInterface;

/**
 * startTransfers starts the downloads and groups the uploads; dispatchUploads then sends them.
 */
class MobileDataContinueListener implements DialogInterface.OnClickListener {

    final MobileDataDialog mobileDataDialog;

    MobileDataContinueListener(MobileDataDialog mobileDataDialog) {
        this.mobileDataDialog = mobileDataDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mobileDataDialog.transferManager.startTransfers(
                mobileDataDialog.list);
        // Must follow startTransfers, because uploads only reach pendingGroups there. The map
        // passed is pendingGroups itself and is not cleared here.
        mobileDataDialog.transferManager.dispatchUploads(mobileDataDialog.transferManager.pendingGroups);
    }
}
