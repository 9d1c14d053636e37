/*
 * Holds the main screen's cloud options menu id, copied from R.
 */
package resources;

import com.galmelin.drivedownload.R;

/** Resource ids of the main screen. */
public abstract class Menus {
    public static int cloudMenu = R.menu.cloud_menu;
}
