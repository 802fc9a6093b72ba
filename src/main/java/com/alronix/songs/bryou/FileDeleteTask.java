/*
 * Deletes one file on a new thread and posts the boolean result to the main thread. The callback
 * never runs on the deleting thread.
 */
package com.alronix.songs.bryou;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file on a background thread and reports the outcome on the main thread.
 */
public class FileDeleteTask {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    public void execute(final String path) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // File.delete returns false, rather than throwing, when the file is missing or cannot
            // be removed.
            final boolean success = new File(path).delete();
            handler.post(() -> callback.onResult(success));
        }).start();
    }
}
