/*
 * Holds the WebDAV sign-in screen's layout id, copied from R.
 */
package res;

import com.galmelin.drivedownload.R;

/** Resource ids of the WebDAV sign-in screen. */
public abstract class LayoutIds {
    public static int activity_signin_webdav = R.layout.activity_signin_webdav;
}
