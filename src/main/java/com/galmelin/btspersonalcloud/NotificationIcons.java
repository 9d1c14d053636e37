/*
 * Holds the Personal Cloud download notification's icon id, copied from R.
 */
package com.galmelin.btspersonalcloud;

import com.galmelin.drivedownload.R;

/** Resource ids of the Personal Cloud download notification. */
public abstract class NotificationIcons {
    public static int icon = R.drawable.appkiticon;
}
