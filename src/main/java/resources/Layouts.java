/*
 * Holds the main screen's layout id, copied from R.
 */
package resources;

import com.galmelin.drivedownload.R;

/** Resource ids of the main screen. */
public abstract class Layouts {
    public static int activityMain = R.layout.activity_main;
}
