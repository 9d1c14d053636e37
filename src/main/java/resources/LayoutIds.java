/*
 * Holds the chooser's grid and list screen layouts and their row layouts. Folder and file rows
 * share one layout in each form, so a change to it affects both.
 */
package resources;

import com.galmelin.drivedownload.R;

/** Resource ids of the folder chooser screens and their rows. */
public abstract class LayoutIds {
    public static int activityChooseFolderGrid = R.layout.activity_choose_folder_grid;
    public static int activityChooseFolderList = R.layout.activity_choose_folder_list;
    public static int folderGridItem = R.layout.gd_folder_adapter;
    public static int fileGridItem = R.layout.gd_folder_adapter;
    public static int folderListItem = R.layout.gd_list_folder_adapter;
    public static int fileListItem = R.layout.gd_list_folder_adapter;
}
