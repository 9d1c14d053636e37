/*
 * Holds the folder and file icon ids for the Nextcloud chooser rows, copied from R.
 */
package resources;

import com.galmelin.drivedownload.R;

/** Resource ids of the Nextcloud chooser rows. */
public abstract class DrawableIds {
    public static int folder_icon = R.drawable.ic_folder;
    public static int file_icon = R.drawable.ic_file;
}
