/*
 * Holds the Nextcloud chooser's grid and list screen layouts and its row layouts. Folder and file
 * rows point at the same layout in each form, so a change to it affects both.
 */
package nextcloud;

import com.galmelin.drivedownload.R;

/** Resource ids of the Nextcloud folder chooser. */
public abstract class ActivityLayouts {
    public static int gridActivity = R.layout.activity_choose_folder_grid;
    public static int listActivity = R.layout.activity_choose_folder_list;
    public static int folderGridItem = R.layout.gd_folder_adapter;
    public static int fileGridItem = R.layout.gd_folder_adapter;
    public static int folderListItem = R.layout.gd_list_folder_adapter;
    public static int fileListItem = R.layout.gd_list_folder_adapter;
}
