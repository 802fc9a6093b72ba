/*
 * Holds per-uri cache entries in a concurrent map. Each entry is created on its first write by
 * obtain, so concurrent writers share one entry. Reads go through find and fall back to empty
 * values for unknown or null uris. The saved file is a format string, then records each preceded
 * by true, then a closing false. read and write are synchronized on the class, so neither sees the
 * other half done. mergeFrom folds a second map into this one and deletes duplicate files
 * asynchronously.
 */
package com.alronix.songs.bryou;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.alronix.songs.bryou.CacheItem.CacheStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The cached songs of one cache file, keyed by their original uri.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onDeleteResult(String original_uri, String file, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // First entry of a cache file
    private static final String FORMAT = "AudioCacheMap 1";

    public MapListener mapListener;
    public StatusListener statusListener;
    /**
     * Concurrent because the IntentServices and the main thread may use the same map; null keys
     * are rejected.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    private CacheItem find(String uri) {
        // ConcurrentHashMap.get throws on a null key, so a null uri is treated as absent instead.
        return (uri != null) ? items.get(uri) : null;
    }

    private CacheItem obtain(String uri) {
        // putIfAbsent keeps the first item when two threads race, and both callers get that one
        // back.
        CacheItem item = new CacheItem();
        CacheItem old = items.putIfAbsent(uri, item);
        return (old != null) ? old : item;
    }

    public boolean contains(String uri) {
        return find(uri) != null;
    }

    public boolean isCached(String uri) {
        CacheItem item = find(uri);
        return item != null && item.merged;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        // An unknown uri gets a fresh default item, so changes made to it are not stored.
        return (item != null) ? item : CacheItem.empty();
    }

    public String getFilePath(String uri) {
        CacheItem item = find(uri);
        // An unknown uri gives the empty string, not null.
        return (item != null) ? item.filePath : "";
    }

    public void setFilePath(String uri, String path) {
        obtain(uri).filePath = path;
    }

    public void setState(String uri, CacheStatus state) {
        obtain(uri).status = state;
        // Read once, so a listener cleared on another thread between the check and the call cannot
        // lead to a call on null.
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(uri, state);
    }

    public void setMerged(String uri, boolean merged) {
        obtain(uri).merged = merged;
    }

    public void setProgress(String uri, int percent) {
        obtain(uri).progress = percent;
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioCache";
    }

    /**
     * The SHA-1 of the uri in hex, with the uri's extension, in getDirectory().
     */
    public String buildFilename(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        String ext = (name != null && name.matches(".*\\.\\w{1,5}")) ? name.substring(name.lastIndexOf('.')) : "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8));
            // %040x pads with zeros, because the positive BigInteger of a digest starting with
            // zero bytes would otherwise give fewer than 40 digits.
            return getDirectory() + "/" + String.format("%040x", new BigInteger(1, digest)) + ext;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds the items this map lacks. Where both maps hold a cached file for a uri at different
     * paths, this map's file stays and the other one is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String uri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(uri);
            // Unknown here, so all four fields are copied into a new entry.
            if (mine == null) {
                CacheItem copy = obtain(uri);
                copy.filePath = theirs.filePath;
                copy.status = theirs.status;
                copy.merged = theirs.merged;
                copy.progress = theirs.progress;
            } else if (mine.merged && theirs.merged && !mine.filePath.equals(theirs.filePath)) {
                final String path = theirs.filePath;
                // The delete runs on a worker thread, and the listener, if set, is called on the
                // main thread with the uri, path and outcome.
                new FileDeleteTask(success -> {
                    if (mapListener != null) mapListener.onDeleteResult(uri, path, success);
                }).execute(path);
            }
        }
    }

    /**
     * Reads the app's private file filename. Returns null when cancel is set before the end.
     */
    static synchronized AudioCacheMap read(Context context, String filename, AtomicBoolean cancel) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            // The format check rejects a file of another kind before any record is read.
            if (!FORMAT.equals(in.readUTF())) throw new IOException("Not an audio cache file: " + filename);
            // true precedes each record and false ends the list; a file cut short throws
            // EOFException, which is an IOException.
            while (in.readBoolean()) {
                // Checked once per record, so a cancel takes effect before the next record.
                if (cancel.get()) return null;
                CacheItem item = map.obtain(in.readUTF());
                item.filePath = in.readUTF();
                // An unknown status name throws IllegalArgumentException, which is turned into an
                // IOException below so callers see one failure type.
                item.status = CacheStatus.valueOf(in.readUTF());
                item.merged = in.readBoolean();
                item.progress = in.readInt();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Writes map to the app's private file filename. Returns false, leaving the file as it was,
     * when cancel is set before the end.
     */
    static synchronized boolean write(Context context, String filename, AudioCacheMap map, AtomicBoolean cancel) throws IOException {
        // Serialised to memory first, so a cancel before the end leaves the old file untouched;
        // the file is opened only for the final copy.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(FORMAT);
        for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
            if (cancel.get()) return false;
            CacheItem item = entry.getValue();
            out.writeBoolean(true);
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.merged);
            out.writeInt(item.progress);
        }
        out.writeBoolean(false);
        // MODE_PRIVATE replaces the file's previous contents.
        try (FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            bytes.writeTo(file);
        }
        return true;
    }
}
