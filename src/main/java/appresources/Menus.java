/*
 * Holds the web view screen's options menu id, copied from R.
 */
package appresources;

import com.galmelin.drivedownload.R;

/** Resource ids of the web view screen. */
public abstract class Menus {
    public static int web_view_menu = R.menu.web_view_menu;
}
