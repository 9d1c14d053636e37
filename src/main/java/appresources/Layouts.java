/*
 * Holds the web view screen's layout id, copied from R.
 */
package appresources;

import com.galmelin.drivedownload.R;

/** Resource ids of the web view screen. */
public abstract class Layouts {
    public static int activity_web_view = R.layout.activity_web_view;
}
