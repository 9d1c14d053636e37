/*
 * Holds the Nextcloud chooser's view ids, copied from R. They are the same ids that the other
 * chooser id classes hold, here under this screen's names.
 */
package nextcloud;

import com.galmelin.drivedownload.R;

/** Resource ids of the Nextcloud folder chooser. */
public abstract class ActivityViewIds {
    public static int folderLabel = R.id.choose_folder_name_view;
    /**
     * Folders and files each get a grid id and a list id, to match the grid and list layouts in
     * ActivityLayouts.
     */
    public static int folderGrid = R.id.choose_folder_grid;
    public static int fileGrid = R.id.choose_file_grid;
    public static int folderList = R.id.choose_folder_list;
    public static int fileList = R.id.choose_file_list;
    public static int progressBar = R.id.choose_folder_progressbar;
    public static int confirmButton = R.id.choose_folder_select_button;
    public static int cancelButton = R.id.choose_folder_cancel_button;
    public static int upButton = R.id.choose_folder_up_button;
    public static int wifiSettingsButton = R.id.sign_wifi_button;
    public static int signInButton = R.id.sign_in_button;
    public static int signOutButton = R.id.sign_out_button;
    public static int refreshButton = R.id.refresh_button;
}
