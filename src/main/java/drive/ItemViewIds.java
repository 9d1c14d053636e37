/*
 * Holds the name and icon view ids inside each chooser row.
 */
package drive;

import com.galmelin.drivedownload.R;

/** Resource ids of the chooser rows. */
public abstract class ItemViewIds {
    public static int nameText = R.id.file_name;
    public static int iconImage = R.id.file_icon;
}
