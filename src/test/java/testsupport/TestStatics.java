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
    }

    private static void set(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
