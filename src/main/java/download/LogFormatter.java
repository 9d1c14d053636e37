/*
 * Builds activity-log lines as "date: subject result" from integer result codes, and finds a mime
 * type from a URL's extension. File results append a word to the date and path, while download and
 * subscription results put a fixed label in place of the path. The date uses the default locale's
 * date-time format.
 */
package download;

import android.webkit.MimeTypeMap;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

abstract public class LogFormatter {
    static public String formatLogEntry(int resultCode, String file) {
        String localDateTime = DateFormat.getDateTimeInstance().format(new Date());
        // Locale.US applies only to the "%s: %s" pattern, not to the date text.
        String status = String.format(Locale.US,"%s: %s", localDateTime, file);

        // Code 2 with "/x/a.jpg" gives "<date>: /x/a.jpg Downloaded"; code 100 gives "<date>:
        // Download Status: Started" and ignores the path.
        switch(resultCode) {
            case 1:
                status = status + " " + "Created";
                break;
            case 2:
                status = status + " " + "Downloaded";
                break;
            case 999:
                status = status + " " + "Error";
                break;
            case 3:
                status = status + " " + "Downloading";
                break;
            case -1:
                status = status + " " + "Removed";
                break;
            case 0:
                status = status + " " + "Up to date";
                break;
            case 105:
                status = String.format(Locale.US,"%s: %s", localDateTime, "Log Status:") + " " + "Cleared";
                break;
            case 103:
                status = String.format(Locale.US,"%s: %s", localDateTime, "Subscription Status:") + " " + "Not Found";
                break;
            case 100:
                status = String.format(Locale.US,"%s: %s", localDateTime, "Download Status:") + " " + "Started";
                break;
            case 107:
                status = String.format(Locale.US,"%s: %s", localDateTime, "Download Status:") + " " + "Stopped";
                break;
            case 101:
                status = String.format(Locale.US,"%s: %s", localDateTime, "Download Status:") + " " + "Finished";
                break;
            case 102:
                status = String.format(Locale.US,"%s: %s", localDateTime, "Download Status:") + " " + "Cancelled";
                break;
            case 109:
                status = status + " " + "Scanned";
                break;
            case 104:
                status = String.format(Locale.US,"%s: %s", localDateTime, "Download Status:") + " " + "No Network";
                break;
            case 108:
                status = String.format(Locale.US,"%s: %s", localDateTime, "Download Status:") + " " + "New Worker";
                break;
            case 106:
                status = status + " " + "Got Cloud Info";
                break;

            default:
                // Any unlisted code is still logged, with the path.
                status = status + " " + "Unknown";
        }
        return(status);
    }

    public static String getMimeType(String url) {
        // A URL without an extension gives an empty string, whose lookup gives null, as an unknown
        // extension does.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            return (mime.getMimeTypeFromExtension(extension));
        }

        return(null);
    }
}
