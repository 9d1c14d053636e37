/* Stand-in for a WebDAV client library's entry: one resource of a PROPFIND answer, read through Sardine. */
package webdav;

import com.github.sardine.DavResource;

import java.net.URI;
import java.util.Date;

public class WebdavEntry {
    private final DavResource resource;
    private final URI requestUrl;

    public WebdavEntry(DavResource resource, URI requestUrl) {
        this.resource = resource;
        this.requestUrl = requestUrl;
    }

    /** The decoded path on the server, e.g. "/dav/My Photos/". */
    public String getPath() {
        return resource.getPath();
    }

    public Date getModified() {
        return resource.getModified();
    }

    public long getContentLength() {
        return resource.getContentLength();
    }

    public String getEtag() {
        return resource.getEtag();
    }

    /** A stable id of the entry: its absolute URL. */
    public Object getId() {
        return requestUrl.resolve(resource.getHref()).toString();
    }

    /** "httpd/unix-directory" for a folder. */
    public String getContentType() {
        return resource.getContentType();
    }
}
