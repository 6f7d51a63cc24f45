/*
 * Holds an ImagePreviewFragment so that a download without a body can be reported to it once this
 * runnable runs.
 */
package com.garsanex.app;

/**
 * Posted to the main thread when the encrypted download has no response body; logs code 2.
 */
class NoResponseBodyFailTask implements Runnable {
    final ImagePreviewFragment fragment;

    NoResponseBodyFailTask(ImagePreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.onLoadFailed(2);
    }
}
