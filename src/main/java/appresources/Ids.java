/*
 * Copies the web view screen's view id and its back and forward menu item ids from R into static
 * fields.
 */
package appresources;

import com.galmelin.drivedownload.R;

/** Resource ids of the web view screen. */
public abstract class Ids {
    public static int web_view = R.id.web_view;
    public static int menu_back = R.id.menu_back;
    public static int menu_forward = R.id.menu_forward;
}
