/*
 * Holds the Nextcloud download notification's string ids; the message and channel fields map to
 * R's notification_text and notification_channel.
 */
package resources;

import com.galmelin.drivedownload.R;

/** Resource ids of the Nextcloud download notification. */
public abstract class StringIds {
    public static int notification_title = R.string.notification_title;
    public static int notification_message = R.string.notification_text;
    public static int notification_category = R.string.notification_channel;
}
