package com.garsanex.app;

/**
 * Posted to the main thread when the encrypted image has no URL; logs code 1.
 */
class SetLoadFailedOneTask implements Runnable {
    final ImagePreviewFragment fragment;

    SetLoadFailedOneTask(ImagePreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.onLoadFailed(1);
    }
}
