/*
 * Holds an ImagePreviewFragment so that a failure can be reported to it later, when this runnable
 * runs.
 */
package com.garsanex.app;

/**
 * Posted to the main thread after an IOException during the encrypted download; logs code 3.
 */
class DownloadErrorFailTask implements Runnable {
    final ImagePreviewFragment fragment;

    DownloadErrorFailTask(ImagePreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.onLoadFailed(3);
    }
}
