/* Stand-in for a WebDAV client library's client interface (the app's code also knew it as webdavapi.WebdavClient). */
package webdav;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface WebdavClient {
    void setCredentials(String username, String password);

    /** Checks that the server answers at url and accepts the credentials; throws when not. */
    void setServerUrl(String url) throws IOException;

    /** The resource at url and, with depth 1, its children. */
    List<WebdavEntry> listFiles(String url, int depth) throws IOException;

    InputStream get(String url) throws IOException;
}
