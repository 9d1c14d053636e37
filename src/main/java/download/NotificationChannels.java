/*
 * Creates a NotificationChannel from an id, name and importance; this needs API 26 and above, and
 * the caller registers it.
 */
package download;

import android.app.NotificationChannel;

abstract public class NotificationChannels {
    public static NotificationChannel createChannel(String nid, CharSequence name, int importance) {
        return( new NotificationChannel(nid, name, importance));
    }
}
