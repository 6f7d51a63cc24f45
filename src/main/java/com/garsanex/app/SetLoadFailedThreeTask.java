package com.garsanex.app;

/**
 * Posted to the main thread after an IOException during the encrypted download; logs code 3.
 */
class SetLoadFailedThreeTask implements Runnable {
    final ImagePreviewFragment fragment;

    SetLoadFailedThreeTask(ImagePreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.onLoadFailed(3);
    }
}
