/*
 * Holds the name and icon view ids inside each Nextcloud chooser row.
 */
package resources;

import com.galmelin.drivedownload.R;

/** Resource ids of the Nextcloud chooser rows. */
public abstract class ActivityViewIds {
    public static int name_view = R.id.file_name;
    public static int icon_view = R.id.file_icon;
}
