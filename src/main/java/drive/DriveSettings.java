/*
 * Reads the Drive root URL from the private preferences file named after the app's package, and
 * falls back to the Drive library's default when the key is not set.
 */
package drive;

import android.content.Context;

import com.google.api.services.drive.Drive;

/** The Drive client's settings that a device keeps in the app's preferences. */
public abstract class DriveSettings {
    /**
     * The root URL the Drive client talks to: the preference kDriveRootUrl, by default the Drive
     * library's own root URL. It must end with "/".
     */
    public static String rootUrl(Context context) {
        // Tests write kDriveRootUrl into this same file to point the client at a local server.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString("kDriveRootUrl", Drive.DEFAULT_ROOT_URL);
    }
}
