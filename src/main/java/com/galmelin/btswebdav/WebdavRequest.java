/*
 * Holds one WebDAV operation's parameters, named by a WebdavOperation constant. It derives
 * urlPath, the server URL's path, once in the constructor. WebdavTask and getFileUrl use urlPath
 * to rebuild full URLs from server-relative paths.
 */
package com.galmelin.btswebdav;

import android.net.Uri;

import java.net.URL;

public class WebdavRequest
{
    String serverUrl;
    String username;
    String extraArg;
    String path;
    String action;
    String urlPath;
    String token;

    WebdavRequest(String action, String serverUrl, String username, String extraArg, String path, String token)
    {
        this.action = action;
        this.serverUrl = serverUrl;
        this.username = username;
        this.extraArg = extraArg;
        this.path = path;
        this.token = token;

        try
        {
            URL url = new URL(this.serverUrl);
            this.urlPath = url.getPath();
        }
        catch (Exception ex)
        {
            // A malformed or null server URL gives an empty urlPath, which makes relativePath
            // leave paths unchanged.
            this.urlPath = "";
        }
    }

    /**
     * Only get_file requests get a URL; every other action returns null. With a server URL path of
     * /dav and the path "/dav/my file.txt", the result is the server URL plus "/my%20file.txt",
     * because '/' is kept unencoded.
     */
    String getFileUrl()
    {
        String result = null;
        if (WebdavTask.WebdavOperation.get_file.name().equals(action))
        {
            result = serverUrl + Uri.encode(WebdavHelper.relativePath(path, urlPath), "/");
        }
        return result;
    }
}
