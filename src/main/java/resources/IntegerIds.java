/*
 * Holds the drawable id for the Nextcloud download notification's icon, copied from R.
 */
package resources;

import com.galmelin.drivedownload.R;

/** Resource ids of the Nextcloud download notification. */
public abstract class IntegerIds {
    public static int checked_icon = R.drawable.appkiticon;
}
