package testsupport;

import java.lang.reflect.Field;

/** Clears the static caches that the app code keeps across Robolectric tests in one sandbox. */
public final class TestStatics {
    private TestStatics() {
    }

    public static void reset() {
        set("download.DownloadHelper", "workManager");
        set("download.DownloadHelper", "workRequest");
        set("download.DownloadHelper", "notificationManager");
        set("download.DownloadHelper", "activityLog");
        set("androidx.work.WorkManager", "instance");
        set("com.galmelin.btsgoogledrive.DownloadGoogleDriveFolderService", "isRunning", false);
        set("com.galmelin.btsnextcloud.DownloadNextCloudFolderService", "isRunning", false);
        set("com.galmelin.btspersonalcloud.DownloadPersonalCloudFolderService", "running", false);
        set("com.galmelin.btswebdav.DownloadWebdavFolderService", "running", false);
    }

    private static void set(String className, String fieldName) {
        set(className, fieldName, null);
    }

    private static void set(String className, String fieldName, Object value) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
