/*
 * Holds the string ids for the app name and for the download notification's title, text and
 * channel used by the Google Drive part.
 */
package resources;

import com.galmelin.drivedownload.R;

/** Resource ids of the Google Drive part. */
public abstract class StringResources {
    public static int appName = R.string.app_name;
    public static int notificationTitle = R.string.notification_title;
    public static int notificationText = R.string.notification_text;
    public static int notificationChannel = R.string.notification_channel;
}
