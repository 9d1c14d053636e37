/*
 * Holds the download notification's icon id, copied from R.
 */
package resources;

import com.galmelin.drivedownload.R;

/** Resource ids of the download notification. */
public abstract class NotificationDefaults {
    public static int notificationIcon = R.drawable.appkiticon;
}
