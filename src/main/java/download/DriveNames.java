/*
 * Maps account type strings and folder paths to display labels, and holds the broadcast action
 * names that the download code sends.
 */
package download;

import java.io.File;

abstract public class DriveNames
{
    public static String progressAction = "com.galmelin.btsdrive.PROGRESS";
    public static String debugAction = "com.galmelin.btsdrive.DEBUG";

    /**
     * A null folder gives "". The root separator gives a label chosen by account type, and any
     * other type gets the first label. Other paths give their last segment, so "/a/b" gives "b".
     */
    static public String folderDisplayName(String accountType, String parentFolder) {
        if (parentFolder ==  null) {
            return("");
        }
        if (parentFolder.equals(File.separator)) {
            if(accountType.equals("nextcloud")) {
                return ("My NextCloud");
            } else if(accountType.equals("webdav")) {
                return ("My Webdav");
            } else if (accountType.equals("personalcloud")) {
                return("My Personal Cloud");
            } else {
                return ("My NextCloud");
            }
        }
        else {
            File file = new File(parentFolder);
            return(file.getName());
        }
    }

    static public String driveDisplayName(String accountType)
    {
        switch (accountType) {
            case "com.google":
                return("Google Drive");
            case "nextcloud":
                return("NextCloud Drive");
            case "personalcloud":
                return("PersonalCloud Drive");
            case "webdav":
                return("Webdav Drive");
            default:
                // An unknown type is returned as it is.
                return(accountType);

        }
    }

}
