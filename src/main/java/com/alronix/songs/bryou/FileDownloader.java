/*
 * Runs each download on the IntentService worker thread. It broadcasts DOWNLOADING, checks the
 * HTTP status and content type, then streams the body into TO_PATH plus .part, sending PROGRESS
 * every 64 KiB. On success it renames the part file into place and broadcasts DOWNLOADED. A
 * failure broadcasts ERROR with a message and a stop from onDestroy broadcasts CANCELLED, and both
 * delete the part file. Every reply carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME from the
 * request.
 */
package com.alronix.songs.bryou;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP and reports each step as a local broadcast.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.alronix.songs.bryou.extra.";
    /**
     * Bytes between progress broadcasts: every eighth full 8192-byte read.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * volatile because onDestroy sets it on the main thread while the worker loop reads it.
     */
    private volatile boolean stopped = false;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        // The part file keeps an unfinished download out of TO_PATH.
        File temp = new File(to + ".part");
        // Sent before connecting, so listeners see the change even if the connection then fails.
        send(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Drops parameters, so "audio/mpeg; charset=x" becomes "audio/mpeg" and can match the
            // refused list.
            if (type != null) type = type.split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Any 2xx passes; a 404 gives 4 here and an error message such as "HTTP 404 Not
            // Found".
            if (code / 100 != 2) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            if (refused != null && refused.contains(type)) {
                sendError(intent, "Unacceptable content type: " + type);
                return;
            }
            // getContentLength returns -1 when the server sends no length, so TOTAL_BYTES can be
            // -1.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read and before the write, so at most one buffer is read
                    // after a stop.
                    if (stopped) break;
                    out.write(buffer, 0, n);
                    done += n;
                    // Example: with full 8192-byte reads, PROGRESS goes out at 65536 bytes, then
                    // 131072, and so on.
                    if (done - reported >= PROGRESS_STEP) {
                        sendProgress(intent, done, total);
                        reported = done;
                    }
                }
            }
            // The part file is discarded and no rename happens.
            if (stopped) {
                temp.delete();
                send(reply(intent, "CANCELLED"));
                return;
            }
            // A final report, so bytes after the last full step are reported too.
            sendProgress(intent, done, total);
            // renameTo returns false rather than throwing; turning that into an IOException sends
            // it down the error path.
            if (!temp.renameTo(new File(to))) throw new IOException("Unable to rename " + temp + " to " + to);
            Intent downloaded = reply(intent, "DOWNLOADED");
            downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            send(downloaded);
        } catch (IOException e) {
            // Also reached after a failed rename, so no part file is left behind.
            temp.delete();
            sendError(intent, e.toString());
        } finally {
            // Runs on every path, including the early returns for a bad status or type.
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    // A broadcast for action carrying the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME
    private Intent reply(Intent request, String action) {
        Intent intent = new Intent("com.alronix.songs.bryou.FileDownloader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        for (String key : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(EXTRA + key, request.getStringExtra(EXTRA + key));
        }
        return intent;
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent intent = reply(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        send(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = reply(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
