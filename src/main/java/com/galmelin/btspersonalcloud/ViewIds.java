/*
 * Holds the view ids of the Personal Cloud sign-in form and folder chooser, copied from R. The
 * fields are not final, so they cannot be used as switch case labels.
 */
package com.galmelin.btspersonalcloud;

import com.galmelin.drivedownload.R;

/** Resource ids of the Personal Cloud screens. */
public abstract class ViewIds {
    public static int personal_cloud_url = R.id.personal_cloud_url;
    public static int personal_cloud_username = R.id.personal_cloud_username;
    public static int personal_cloud_password = R.id.personal_cloud_password;
    public static int personal_cloud_token = R.id.personal_cloud_token;
    public static int cancel_button = R.id.cancel_button;
    public static int login_button = R.id.login_button;
    /**
     * The chooser ids from here on are the same R ids that nextcloud.ActivityViewIds and
     * resources.ItemViewIds hold under other names.
     */
    public static int folderNameText = R.id.choose_folder_name_view;
    public static int folderGrid = R.id.choose_folder_grid;
    public static int fileGrid = R.id.choose_file_grid;
    public static int folderList = R.id.choose_folder_list;
    public static int fileList = R.id.choose_file_list;
    public static int progressBar = R.id.choose_folder_progressbar;
    public static int selectButton = R.id.choose_folder_select_button;
    public static int cancelButton = R.id.choose_folder_cancel_button;
    public static int upButton = R.id.choose_folder_up_button;
    public static int wifiButton = R.id.sign_wifi_button;
    public static int signInButton = R.id.sign_in_button;
    public static int signOutButton = R.id.sign_out_button;
    public static int reloadButton = R.id.refresh_button;
    /**
     * The row ids inside the chooser's item layouts, where each entry's name and icon go.
     */
    public static int file_name = R.id.file_name;
    public static int file_icon = R.id.file_icon;
}
