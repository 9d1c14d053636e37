/*
 * Holds the main screen's string ids: the prompts for choosing a local folder and a volume, the
 * subscribe and reconnect labels, the version prefix, the status messages and the privacy page
 * settings.
 */
package resources;

import com.galmelin.drivedownload.R;

/** Resource ids of the main screen. */
public abstract class Strings {
    public static int chooseLocalFolderTitle = R.string.chooseLocalFolderTitle;
    public static int chooseLocalFolderMessage = R.string.chooseLocalFolderMessage;
    public static int chooseVolumeTitle = R.string.chooseVolumeTitle;
    public static int subscribeLabel = R.string.subscribeLabel;
    public static int reconnectLabel = R.string.reconnectLabel;
    public static int versionPrefix = R.string.versionPrefix;
    /**
     * The status strings from here on describe the download and folder-choice states that the main
     * screen reports.
     */
    public static int downloadStartingStatus = R.string.downloadStartingStatus;
    public static int downloadDisabledStatus = R.string.downloadDisabledStatus;
    public static int noDownloadScheduledStatus = R.string.noDownloadScheduledStatus;
    public static int downloadDueStatus = R.string.downloadDueStatus;
    public static int folderChoiceLockedStatus = R.string.folderChoiceLockedStatus;
    public static int folderChoiceEnabledStatus = R.string.folderChoiceEnabledStatus;
    /**
     * These two ids give the privacy page its local-file key and the page itself.
     */
    public static int webIsLocalFileKey = R.string.webIsLocalFileKey;
    public static int privacyPolicyPage = R.string.privacyPolicyPage;
    // The privacy page's extras carry the names that WebViewActivity reads.
    public static int webUrlKey = R.string.key_url;
    public static int webTitleKey = R.string.key_timeout;
}
