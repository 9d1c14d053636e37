/*
 * Holds the string ids for the Personal Cloud download notification's title, text and channel
 * name, copied from R.
 */
package com.galmelin.btspersonalcloud;

import com.galmelin.drivedownload.R;

/** Resource ids of the Personal Cloud download notification. */
public abstract class StringIds {
    public static int notificationTitle = R.string.notification_title;
    public static int notificationText = R.string.notification_text;
    public static int notificationChannelName = R.string.notification_channel;
}
