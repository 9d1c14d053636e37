/*
 * Holds the main screen's view ids and the item ids of its cloud menu, copied from R into static
 * fields that are not final. Because of that they cannot be used as switch case labels, so menu
 * and click handling has to compare them with if statements.
 */
package resources;

import com.galmelin.drivedownload.R;

/** Resource ids of the main screen. */
public abstract class Ids {
    /**
     * The text views come first, then the edit fields, then the buttons from downloadNowButton on,
     * then the switches from mobileDataSwitch on.
     */
    public static int statusText = R.id.statusText;
    public static int folderIdText = R.id.folderIdText;
    public static int folderNameText = R.id.folderNameText;
    public static int accountNameText = R.id.accountNameText;
    public static int accountTypeText = R.id.accountTypeText;
    public static int localPathText = R.id.localPathText;
    public static int localUriText = R.id.localUriText;
    public static int nextDownloadText = R.id.nextDownloadText;
    public static int versionText = R.id.versionText;
    public static int activityLogText = R.id.activityLogText;
    public static int priceText = R.id.priceText;
    public static int syncMinutesEdit = R.id.syncMinutesEdit;
    public static int googleFolderIdEdit = R.id.googleFolderIdEdit;
    public static int downloadNowButton = R.id.downloadNowButton;
    public static int privacyButton = R.id.privacyButton;
    public static int clearLogButton = R.id.clearLogButton;
    public static int chooseLocalButton = R.id.chooseLocalButton;
    public static int chooseGoogleButton = R.id.chooseGoogleButton;
    public static int chooseNextCloudButton = R.id.chooseNextCloudButton;
    public static int chooseCloudButton = R.id.chooseCloudButton;
    public static int subscribeButton = R.id.subscribeButton;
    public static int mobileDataSwitch = R.id.mobileDataSwitch;
    public static int enableDownloadSwitch = R.id.enableDownloadSwitch;
    public static int preDeleteSwitch = R.id.preDeleteSwitch;
    /**
     * The three spare switches are ordinary view ids like the others; nothing in this class gives
     * them a role.
     */
    public static int spareSwitchX = R.id.spareSwitchX;
    public static int spareSwitchY = R.id.spareSwitchY;
    public static int spareSwitchZ = R.id.spareSwitchZ;
    public static int subscribeLayout = R.id.subscribeLayout;
    /**
     * These four ids belong to menu items rather than to views in the layout, so they are looked
     * up through the menu and not through findViewById.
     */
    public static int googleDriveMenuItem = R.id.googleDriveMenuItem;
    public static int nextCloudMenuItem = R.id.nextCloudMenuItem;
    public static int personalCloudMenuItem = R.id.personalCloudMenuItem;
    public static int webdavMenuItem = R.id.webdavMenuItem;
}
