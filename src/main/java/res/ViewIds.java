/*
 * Holds the WebDAV sign-in form's field and button ids, plus the name and icon ids inside each
 * chooser row, all copied from R.
 */
package res;

import com.galmelin.drivedownload.R;

/** Resource ids of the WebDAV sign-in screen and chooser rows. */
public abstract class ViewIds {
    public static int webdav_url = R.id.webdav_url;
    public static int webdav_username = R.id.webdav_username;
    public static int webdav_password = R.id.webdav_password;
    public static int webdav_token = R.id.webdav_token;
    public static int cancel_button = R.id.cancel_button;
    public static int login_button = R.id.login_button;
    public static int file_name = R.id.file_name;
    public static int file_icon = R.id.file_icon;
}
