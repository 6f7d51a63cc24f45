/*
 * Handles the cancel button of the large-transfer warning by cancelling the dialog, so none of the
 * held upload groups is sent from that prompt.
 */
package com.garsanex.app;

import android.content.DialogInterface;

class LargeTransferCancelListener implements DialogInterface.OnClickListener {

    final LargeTransferDialog largeTransferDialog;

    LargeTransferCancelListener(LargeTransferDialog largeTransferDialog) {
        this.largeTransferDialog = largeTransferDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
