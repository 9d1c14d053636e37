/*
 * Holds the folder icon id shown on the main screen, copied from R.
 */
package resources;

import com.galmelin.drivedownload.R;

/** Resource ids of the main screen. */
public abstract class Drawables {
    public static int folderIcon = R.drawable.ic_folder;
}
