/*
 * Holds the folder and file icon ids for the WebDAV chooser rows, copied from R.
 */
package res;

import com.galmelin.drivedownload.R;

/** Resource ids of the WebDAV chooser rows. */
public abstract class DrawableIds {
    public static int ic_folder = R.drawable.ic_folder;
    public static int ic_file = R.drawable.ic_file;
}
