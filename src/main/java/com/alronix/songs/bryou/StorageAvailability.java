/*
 * Tells whether external storage is currently mounted with read and write access.
 */
package com.alronix.songs.bryou;

import android.os.Environment;

final class StorageAvailability {
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
