/*
 * Asks StorageManager for the storage volumes and keeps the mounted ones as label-to-path pairs,
 * in a LinkedHashMap that preserves the order in which they were reported.
 */
package storage;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.LinkedHashMap;

public abstract class StorageVolumes {
    /**
     * The mounted storage volumes, each as its label mapped to its root path, the primary volume
     * first. When none is reported, the external storage directory stands alone.
     */
    public static LinkedHashMap<String, String> getVolumePaths(Context context) {
        LinkedHashMap<String, String> paths = new LinkedHashMap<>();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            File directory = volume.getDirectory();
            // Volumes with no directory or not in the mounted state, such as a card that was
            // removed, are left out.
            if (directory != null && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                // When two volumes share a label, the later path replaces the earlier one but
                // keeps the first one's place in the order.
                paths.put(volume.getDescription(context), directory.getAbsolutePath());
            }
        }
        // The fallback keeps the map from ever being empty, so callers always get at least one
        // entry.
        if (paths.isEmpty()) {
            paths.put("Internal storage", Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        return paths;
    }
}
