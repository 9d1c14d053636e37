/*
 * Holds the folder and file icon ids for the Drive chooser rows, copied from R.
 */
package drive;

import com.galmelin.drivedownload.R;

/** Resource ids of the chooser rows. */
public abstract class IconResources {
    public static int folderIcon = R.drawable.ic_folder;
    public static int fileIcon = R.drawable.ic_file;
}
