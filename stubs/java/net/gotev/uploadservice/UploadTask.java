// Stand-in for net.gotev.uploadservice (not served): a queued upload and its parameters.
package net.gotev.uploadservice;

public abstract class UploadTask implements Runnable {
    public UploadTaskParameters params;
    volatile boolean cancelled = false;

    void cancel() {
        cancelled = true;
    }
}
