// Stand-in for net.gotev.uploadservice (not served): the task list, run one at a time on a background thread.
package net.gotev.uploadservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Unlike the library, where this class extends Android's Service, here it is a plain class of
 * static state with a private constructor.
 */
public final class UploadService {
    public static volatile boolean uploadsPaused = false;
    private static final Map<String, UploadTask> tasks = new LinkedHashMap<>();
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private UploadService() {}

    static void start(UploadTask task) {
        synchronized (tasks) {
            tasks.put(task.params.id, task);
        }
        executor.execute(task);
    }

    static void finished(UploadTask task) {
        synchronized (tasks) {
            tasks.remove(task.params.id);
        }
    }

    public static UploadTask getTask(String id) {
        synchronized (tasks) {
            return tasks.get(id);
        }
    }

    public static List<String> getTaskList() {
        synchronized (tasks) {
            return new ArrayList<>(tasks.keySet());
        }
    }

    public static boolean uploadsInProgress() {
        synchronized (tasks) {
            return !tasks.isEmpty();
        }
    }

    public static void pauseAllUploads() {
        uploadsPaused = true;
    }

    public static synchronized void resumeAllUploads() {
        uploadsPaused = false;
        UploadService.class.notifyAll();
    }

    public static synchronized void stopAllUploads() {
        synchronized (tasks) {
            for (UploadTask task : tasks.values())
                task.cancel();
        }
        UploadService.class.notifyAll();
    }

    /** Blocks the sending thread while uploads are paused, until resumed or the task is cancelled. */
    static synchronized void waitWhilePaused(UploadTask task) throws InterruptedException {
        while (uploadsPaused && !task.cancelled)
            UploadService.class.wait();
    }
}
