/*
 * Handles the positive button of the large-transfer warning by passing the dialog's held upload
 * groups to TransferManager.uploadGroupsAsync, which fetches the endpoint and sends them.
 */
package com.garsanex.app;

import android.content.DialogInterface;

class LargeTransferContinueListener implements DialogInterface.OnClickListener {

    final LargeTransferDialog largeTransferDialog;

    LargeTransferContinueListener(LargeTransferDialog largeTransferDialog) {
        this.largeTransferDialog = largeTransferDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        largeTransferDialog.transferManager.uploadGroupsAsync(largeTransferDialog.map);
    }
}
