/*
 * Turns the confirm click of the empty-trash dialog into one API call whose result drives the UI.
 * The ResourceMapper supplies everything needed: the API request, the browser activity used for
 * snackbars and strings, and the current folder that is reread after success. The request runs on
 * a worker thread, and every UI step is posted back through a Handler on the main looper, so no
 * view is touched off the main thread.
 */
package com.garsanex.app;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.garsanex.api.DeleteResult;

import java.util.concurrent.Executor;

/**
 * Dialog click handler that empties the trash through the API on a background thread, then reports
 * the result on the main thread.
 */
class EmptyTrashConfirmListener implements DialogInterface.OnClickListener {
    final ResourceMapper mapper;

    EmptyTrashConfirmListener(ResourceMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * The dialog and the button index are not used, so any click that reaches this listener
     * empties the trash.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Executor taskExecutor = AppUtils.newCachedExecutor();
        // Bound to the main looper because the snackbars and the folder reread touch views, which
        // must happen on the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        taskExecutor.execute(() -> {
            // eraseTrash is a blocking request, which is why it runs on the executor and not in
            // onClick.
            DeleteResult deleteResult = this.mapper.getApiRequest().eraseTrash();
            mainHandler.post(() -> {
                // A null result counts as failure. The server message replaces the generic error
                // only when a result exists.
                boolean success = deleteResult != null && !deleteResult.isError();
                if (success) {
                    AppUtils.showSnackbar(ResourceMapper.getBrowser(), R.string.toast_delete_confirm);
                    // Rereads the current folder so the list reflects the emptied trash.
                    this.mapper.rereadDir(this.mapper.getCurrentFolder(), true);
                } else {
                    String msg = ResourceMapper.getBrowser().getString(R.string.error_generic);
                    if (deleteResult != null) {
                        msg = deleteResult.getMessage();
                    }
                    AppUtils.showSnackbarText(ResourceMapper.getBrowser(), msg);
                }
            });
        });
    }
}
