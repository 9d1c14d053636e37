/*
 * Turns WebDAV PROPFIND answers into RemoteFile objects for the rest of the app. Each call reads
 * the stored credentials, builds a WebdavRequest and runs it at once through WebdavTask.perform on
 * the caller's thread. A call returns null when the request fails, and entries are mapped to "DIR"
 * or "FILE" by content type.
 */
package com.galmelin.btswebdav;

import android.content.Context;

import com.owncloud.android.lib.resources.files.model.RemoteFile;

import java.util.ArrayList;
import java.util.List;

import webdav.WebdavEntry;

public abstract class WebdavHelper
{
    public static List listFolder(Context context, String folderPath)
    {
        List<RemoteFile> result = new ArrayList<>();
        SigninWebdavActivity.WebdavCredentials credentials = SigninWebdavActivity.loadCredentials(context);
        // The extra argument is always empty here; the stored token is passed so perform can
        // decrypt it back into the password.
        WebdavRequest request = new WebdavRequest(WebdavTask.WebdavOperation.list_folder_paths.name(), credentials.url, credentials.username, "", folderPath, credentials.token);
        WebdavResult webdavResult = null;
        try
        {
            webdavResult = WebdavTask.perform(request);
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }

        // A failed request gives null, so that callers keep their local copies.
        if ((webdavResult == null) || (webdavResult.files == null))
        {
            return null;
        }

        // The first entry describes the listed folder itself and is skipped.
        boolean isFirstItem = false;
        // Uses a depth-1 listing, so the first entry is the folder and the rest are its direct
        // children.
        for (WebdavEntry entry : (List<WebdavEntry>)webdavResult.files)
        {
            if (isFirstItem == false)
            {
                isFirstItem = true;
                continue;
            }

            RemoteFile remoteFile = new RemoteFile();
            remoteFile.setRemotePath(entry.getPath());
            if (entry.getModified() != null)
            {
                remoteFile.setModifiedTimestamp(entry.getModified().getTime());
            }

            remoteFile.setLength(entry.getContentLength());

            if (entry.getEtag() != null)
            {
                remoteFile.setEtag(entry.getEtag());
            }

            // getId() is dereferenced without a check, so every entry must carry an id.
            remoteFile.setRemoteId(entry.getId().toString());
            remoteFile.setMimeType(entry.getContentType().equals("httpd/unix-directory") ? "DIR" : "FILE");

            result.add(remoteFile);
        }

        return result;
    }

    /**
     * Asks for a depth-0 answer, so the single entry at index 0 describes the path itself. The
     * initial folderPath is overwritten with the server's path for that entry.
     */
    public static RemoteFile getFileInfo(SigninWebdavActivity.WebdavCredentials credentials, String folderPath)
    {
        RemoteFile remoteFile = new RemoteFile(folderPath);

        WebdavRequest request = new WebdavRequest(WebdavTask.WebdavOperation.get_folder_info.name(), credentials.url, credentials.username, "", folderPath, credentials.token);
        WebdavResult webdavResult = null;
        try
        {
            webdavResult = WebdavTask.perform(request);
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }

        // A failed request gives null, as in listFolder.
        if ((webdavResult == null) || (webdavResult.files == null))
        {
            return null;
        }

        WebdavEntry entry = (WebdavEntry)webdavResult.files.get(0);
        remoteFile.setRemotePath(entry.getPath());

        if (entry.getModified() != null)
        {
            remoteFile.setModifiedTimestamp(entry.getModified().getTime());
        }

        remoteFile.setLength(entry.getContentLength());

        if (entry.getEtag() != null)
        {
            remoteFile.setEtag(entry.getEtag());
        }

        remoteFile.setRemoteId(entry.getId().toString());
        remoteFile.setMimeType(entry.getContentType().equals("httpd/unix-directory") ? "DIR" : "FILE");

        return remoteFile;
    }

    /**
     * Strips the server URL's path prefix from a path the server returned, so it can be appended
     * to the server URL again. For example, "/dav/docs/a.txt" with urlPath "/dav" gives
     * "/docs/a.txt". Null arguments, an empty urlPath or a non-matching prefix return filePath
     * unchanged.
     */
    public static String relativePath(String filePath, String urlPath)
    {
        if ((filePath != null) && (urlPath != null) && !urlPath.isEmpty() && filePath.startsWith(urlPath))
        {
            return filePath.substring(urlPath.length());
        }

        return filePath;
    }
}
