/*
 * Runs a WebDAV PROPFIND synchronously on the calling thread and wraps the outcome in a
 * WebdavResult. The stored token is first decrypted back into the password, and a new client is
 * built for each call. Success always reports 207 with the entries. An IOException gives -1, its
 * text and null files, which WebdavHelper treats as failure.
 */
package com.galmelin.btswebdav;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

import webdav.WebdavClient;
import webdav.WebdavEntry;
import webdavimpl.WebdavClientImpl;

public abstract class WebdavTask extends AsyncTask
{
    public enum WebdavOperation
    {
        none,
        login,
        list_folder_paths,
        get_folder_info,
        get_file
    }

    public static WebdavResult perform(WebdavRequest request)
    {
        String password = SigninWebdavActivity.decrypt(request.token);

        WebdavClient client = new WebdavClientImpl();
        client.setCredentials(request.username, password);

        String message = null;
        try
        {
            List<WebdavEntry> entries = null;
            // folder listings are requested with depth 1, everything else with depth 0
            int depth = 0;
            if (request.action.equals(WebdavOperation.list_folder_paths.name()))
            {
                depth = 1;
            }

            // The path is made relative to the server URL's own path so that prefix is not
            // repeated. It is encoded with '/' kept, so only the segments are escaped.
            String relativePath = WebdavHelper.relativePath(request.path, request.urlPath);
            entries = client.listFiles(request.serverUrl + Uri.encode(relativePath, "/"), depth);

            // 207 is the Multi-Status answer that a successful PROPFIND gets
            return new WebdavResult(request.action, 207, null, entries);
        }
        catch (IOException error)
        {
            message = error.toString();
        }

        return new WebdavResult(request.action, -1, message, null);
    }
}
