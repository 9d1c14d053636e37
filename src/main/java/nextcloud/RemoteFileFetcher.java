/*
 * Sends each request as a WebDAV PROPFIND through the Nextcloud single sign-on API, parses the XML
 * reply with a namespace-aware DOM parser, and turns each response element into a RemoteFile.
 * getFile and listFolder differ only in the Depth header and in listFolder dropping the entry for
 * the folder itself. Every href goes through remotePath, so entries and the requested path are
 * compared in one decoded, slash-trimmed form.
 */
package nextcloud;

import com.nextcloud.android.sso.aidl.NextcloudRequest;
import com.nextcloud.android.sso.api.NextcloudAPI;
import com.nextcloud.android.sso.model.SingleSignOnAccount;
import com.owncloud.android.lib.resources.files.model.RemoteFile;

import android.net.Uri;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URI;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads folders of a Nextcloud server through its WebDAV endpoint: PROPFIND on
 * /remote.php/webdav plus the path, answered as RemoteFile entries whose remote path is the path
 * below that endpoint ("/" for the root) and whose MIME type is "DIR" for folders.
 */
public abstract class RemoteFileFetcher {
    /**
     * Put in front of the path in every request URL, and cut out of every href by remotePath.
     */
    private static final String WEBDAV = "/remote.php/webdav";
    private static final String DAV = "DAV:";
    /**
     * Each property asked for here is one that propfind reads back, so reading a new property also
     * means requesting it here; the oc prefix is the namespace that fileid is looked up in.
     */
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\"?><d:propfind xmlns:d=\"DAV:\" xmlns:oc=\"http://owncloud.org/ns\">"
            + "<d:prop><d:resourcetype/><d:getcontenttype/><d:getcontentlength/><d:getlastmodified/><d:getetag/><oc:fileid/></d:prop></d:propfind>";

    /** The file or folder at path itself. */
    public static RemoteFile getFile(NextcloudAPI api, SingleSignOnAccount account, String path) throws Exception {
        // With Depth 0 the reply holds only the target itself; a reply with no response element
        // gives null.
        List<RemoteFile> files = propfind(api, path, "0");
        return files.isEmpty() ? null : files.get(0);
    }

    /** The children of the folder at path, without the folder itself; a failed request throws. */
    public static List<RemoteFile> listFolder(NextcloudAPI api, String path) {
        try {
            // With Depth 1 the reply also includes the folder itself, which is removed below.
            List<RemoteFile> files = propfind(api, path, "1");
            // The folder's own path goes through the same encoding and remotePath as the hrefs.
            // For example "/Photos/" becomes "/Photos", which matches its self entry, while a
            // child "/Photos/a.txt" stays in the list.
            String self = remotePath(Uri.encode(WEBDAV + path, "/"));
            files.removeIf(file -> file.getRemotePath().equals(self));
            return files;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The path below the WebDAV endpoint, decoded, without a trailing "/" except for the root. */
    private static String remotePath(String href) throws Exception {
        // getPath decodes percent escapes, so "My%20Files" becomes "My Files", and it handles
        // hrefs given either as full URLs or as bare paths.
        String path = new URI(href).getPath();
        // indexOf also finds the endpoint behind a server prefix before it; when the endpoint is
        // absent, the whole path is kept.
        int endpoint = path.indexOf(WEBDAV);
        path = endpoint < 0 ? path : path.substring(endpoint + WEBDAV.length());
        // Removes every trailing slash, so "/a//" becomes "/a" and the endpoint's own href becomes
        // "" and then "/".
        path = path.replaceAll("/+$", "");
        return path.isEmpty() ? "/" : path;
    }

    /**
     * Searches all descendants of the element, not only its direct children, and uses the first
     * match trimmed; it gives null when there is none.
     */
    private static String text(Element prop, String namespace, String name) {
        NodeList nodes = prop.getElementsByTagNameNS(namespace, name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static List<RemoteFile> propfind(NextcloudAPI api, String path, String depth) throws Exception {
        Map<String, List<String>> headers = new HashMap<>();
        // The depth is "0" for the item itself or "1" for the item and its children.
        headers.put("Depth", Arrays.asList(depth));
        headers.put("Content-Type", Arrays.asList("application/xml; charset=utf-8"));
        NextcloudRequest request = new NextcloudRequest.Builder()
                .setMethod("PROPFIND")
                .setUrl(Uri.encode(WEBDAV + path, "/"))
                .setHeader(headers)
                .setRequestBody(PROPFIND_BODY)
                .build();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, the getElementsByTagNameNS lookups below would match
        // nothing, whatever prefix the server uses for "DAV:".
        factory.setNamespaceAware(true);
        org.w3c.dom.Document document;
        // The reply stream is closed once it has been parsed, even if parsing throws.
        try (InputStream in = api.performNetworkRequest(request)) {
            document = factory.newDocumentBuilder().parse(in);
        }

        List<RemoteFile> files = new ArrayList<>();
        NodeList responses = document.getElementsByTagNameNS(DAV, "response");
        for (int i = 0; i < responses.getLength(); i++) {
            Element response = (Element) responses.item(i);
            RemoteFile file = new RemoteFile(remotePath(text(response, DAV, "href")));
            // This default stands unless a successful propstat supplies a content type or marks
            // the item as a collection.
            file.setMimeType("application/octet-stream");
            NodeList propstats = response.getElementsByTagNameNS(DAV, "propstat");
            for (int j = 0; j < propstats.getLength(); j++) {
                Element propstat = (Element) propstats.item(j);
                String status = text(propstat, DAV, "status");
                // Propstats without a 200 status, such as the block listing properties the server
                // lacks, are skipped so they cannot overwrite values; " 200" matches a status line
                // like "HTTP/1.1 200 OK".
                if (status == null || !status.contains(" 200")) {
                    continue;
                }
                String type = text(propstat, DAV, "getcontenttype");
                String length = text(propstat, DAV, "getcontentlength");
                String modified = text(propstat, DAV, "getlastmodified");
                String etag = text(propstat, DAV, "getetag");
                if (type != null && !type.isEmpty()) {
                    file.setMimeType(type);
                }
                // Checked after the content type, so a folder always ends up as "DIR" even when
                // the server also sent a type.
                if (propstat.getElementsByTagNameNS(DAV, "collection").getLength() > 0) {
                    file.setMimeType("DIR");
                }
                if (length != null && !length.isEmpty()) {
                    // A length that is not a number throws NumberFormatException out of the whole
                    // request.
                    file.setLength(Long.parseLong(length));
                }
                if (modified != null && !modified.isEmpty()) {
                    // Dates are read in the RFC 1123 form that WebDAV uses; any other form throws
                    // DateTimeParseException.
                    file.setModifiedTimestamp(ZonedDateTime.parse(modified, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli());
                }
                if (etag != null) {
                    // ETags come quoted, so the quotes are stripped and "\"abc\"" is stored as
                    // abc.
                    file.setEtag(etag.replace("\"", ""));
                }
                String fileId = text(propstat, "http://owncloud.org/ns", "fileid");
                if (fileId != null) {
                    file.setRemoteId(fileId);
                }
            }
            // Every response is added, even one with no 200 propstat, which then keeps only its
            // path and the default type.
            files.add(file);
        }
        return files;
    }
}
