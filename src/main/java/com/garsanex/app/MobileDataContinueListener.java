package com.garsanex.app;

import android.content.DialogInterface;

/**
 * startTransfers starts the downloads but only groups the uploads; it does not send them.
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
    }
}
