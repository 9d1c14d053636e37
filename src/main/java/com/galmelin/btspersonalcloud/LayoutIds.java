/*
 * Holds the Personal Cloud sign-in layout id and the folder chooser's screen and row layout ids,
 * in grid and list forms, copied from R.
 */
package com.galmelin.btspersonalcloud;

import com.galmelin.drivedownload.R;

/** Resource ids of the Personal Cloud screens. */
public abstract class LayoutIds {
    public static int activity_signin_personal_cloud = R.layout.activity_signin_personal_cloud;
    public static int activityGrid = R.layout.activity_choose_folder_grid;
    public static int activityList = R.layout.activity_choose_folder_list;
    public static int folderGridItem = R.layout.gd_folder_adapter;
    /**
     * File rows use the same layout as folder rows in both forms, so editing that layout changes
     * both.
     */
    public static int fileGridItem = R.layout.gd_folder_adapter;
    public static int folderListItem = R.layout.gd_list_folder_adapter;
    public static int fileListItem = R.layout.gd_list_folder_adapter;
}
