package download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.webkit.MimeTypeMap;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NamesAndLogLinesTest {
    @Test
    public void everyCodeGetsItsWordAfterThePathOrItsLabel() {
        Object[][] fileCodes = {{1, "Created"}, {2, "Downloaded"}, {3, "Downloading"}, {-1, "Removed"}, {0, "Up to date"},
                {106, "Got Cloud Info"}, {109, "Scanned"}, {999, "Error"}, {42, "Unknown"}};
        for (Object[] code : fileCodes) {
            assertTrue(LogFormatter.formatLogEntry((Integer) code[0], "/a/b.mp4").endsWith(": /a/b.mp4 " + code[1]));
        }
        Object[][] statusCodes = {{100, "Download Status: Started"}, {101, "Download Status: Finished"},
                {102, "Download Status: Cancelled"}, {103, "Subscription Status: Not Found"},
                {104, "Download Status: No Network"}, {105, "Log Status: Cleared"},
                {107, "Download Status: Stopped"}, {108, "Download Status: New Worker"}};
        for (Object[] code : statusCodes) {
            String line = LogFormatter.formatLogEntry((Integer) code[0], "/a/b.mp4");
            assertTrue(line, line.endsWith(": " + code[1]));
        }
    }

    @Test
    public void mimeTypeComesFromTheExtension() {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        assertEquals("video/mp4", LogFormatter.getMimeType("file:/x/clip.mp4"));
        assertNull(LogFormatter.getMimeType("file:/x/clip.unknownext"));
    }

    @Test
    public void accountTypesAndFoldersGetTheirDisplayNames() {
        assertEquals("Google Drive", DriveNames.driveDisplayName("com.google"));
        assertEquals("NextCloud Drive", DriveNames.driveDisplayName("nextcloud"));
        assertEquals("PersonalCloud Drive", DriveNames.driveDisplayName("personalcloud"));
        assertEquals("Webdav Drive", DriveNames.driveDisplayName("webdav"));
        assertEquals("other", DriveNames.driveDisplayName("other"));

        assertEquals("My NextCloud", DriveNames.folderDisplayName("nextcloud", "/"));
        assertEquals("My Webdav", DriveNames.folderDisplayName("webdav", "/"));
        assertEquals("My Personal Cloud", DriveNames.folderDisplayName("personalcloud", "/"));
        assertEquals("My NextCloud", DriveNames.folderDisplayName("other", "/"));
        assertEquals("b", DriveNames.folderDisplayName("webdav", "/a/b"));
        assertEquals("", DriveNames.folderDisplayName("webdav", null));
    }
}
