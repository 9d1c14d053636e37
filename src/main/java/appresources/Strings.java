/*
 * Holds the ids of the strings that name the web view screen's intent extras: full screen, URL,
 * timeout and exit URL.
 */
package appresources;

import com.galmelin.drivedownload.R;

/** Resource ids of the web view screen's extra names. */
public abstract class Strings {
    public static int key_full_screen = R.string.key_full_screen;
    public static int key_url = R.string.key_url;
    public static int key_timeout = R.string.key_timeout;
    public static int key_exit_url = R.string.key_exit_url;
}
