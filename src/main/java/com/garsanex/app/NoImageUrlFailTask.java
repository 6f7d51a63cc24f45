/*
 * Holds an ImagePreviewFragment so that the missing-URL failure can be reported to it once this
 * runnable runs.
 */
package com.garsanex.app;

/**
 * Posted to the main thread when the encrypted image has no URL; logs code 1.
 */
class NoImageUrlFailTask implements Runnable {
    final ImagePreviewFragment fragment;

    NoImageUrlFailTask(ImagePreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.onLoadFailed(1);
    }
}
