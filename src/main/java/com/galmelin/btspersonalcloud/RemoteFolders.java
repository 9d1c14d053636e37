/*
 * Fetches folder listings and single-entry details from the personal cloud server and turns the
 * JSON reply into RemoteFile objects. Both methods read the saved account and send the request
 * synchronously through ServerRequestTask.sendRequest, so they must run off the main thread. Both
 * return null when no body comes back. The reply is one JSON object whose keys are remote paths
 * and whose values carry ctime, length, isdir, etag and remoteid.
 */
package com.galmelin.btspersonalcloud;

import android.content.Context;

import com.owncloud.android.lib.resources.files.model.RemoteFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RemoteFolders {

    static public List listFolder(Context context, String folderPath) {
        // This is a raw list of RemoteFile, and it is empty when the reply is an empty object.
        List entries = new ArrayList();
        SigninPersonalCloudActivity.AccountInfo accountInfo = SigninPersonalCloudActivity.loadAccountInfo(context);
        // The password slot is empty: the stored token authenticates the request, and folderPath
        // goes in the path field.
        ServerRequest req = new ServerRequest(ServerRequestTask.RequestCommand.list_folder_paths.name(), accountInfo.url, accountInfo.username, "", folderPath, accountInfo.token);
        JSONObject remoteFolder = null;
        ServerResponse response = null;
        try {
            response = ServerRequestTask.sendRequest(req);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A failed request gives null, so that callers keep their local copies.
        if (null == response || null == response.body) {
            return null;
        }
        try {
            remoteFolder = new JSONObject(response.body);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        if (null != remoteFolder) {
            Iterator<String> iter = remoteFolder.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // Defaults stand when a field is missing. A JSONException stops reading at that
                // field, fields read earlier keep their values, and the entry is still added.
                int ctime = 0;
                long length = 0;
                String type = "DIR";
                String etag = "";
                String remoteid = "";
                try {
                    JSONObject file = (JSONObject) remoteFolder.get(key);
                    ctime = (int) file.get("ctime");
                    // A length past 2 GB comes as a Long
                    length = file.getLong("length");
                    boolean isdir = (boolean) file.get("isdir");
                    if (!isdir) type = "FILE";
                    etag = (String) file.get("etag");
                    remoteid = (String) file.get("remoteid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                RemoteFile entry = new RemoteFile();
                entry.setRemotePath(key);
                entry.setCreationTimestamp(ctime);
                // ctime is in seconds and the modified stamp is in milliseconds. The long multiply
                // keeps 2000000000 from overflowing int and gives 2000000000000.
                entry.setModifiedTimestamp(ctime * 1000L);
                entry.setLength(length);
                entry.setEtag(etag);
                entry.setRemoteId(remoteid);
                // Only DIR or FILE is ever set here, which matches the icon test in
                // FileListAdapter.
                entry.setMimeType(type);
                entries.add(entry);
            }
        }

        return entries;
    }

    /**
     * The entry starts out holding only documentId, and that is what is returned if the body is
     * not valid JSON.
     */
    public static RemoteFile getFileInfo(SigninPersonalCloudActivity.AccountInfo accountInfo, String documentId) {
        RemoteFile entry = new RemoteFile(documentId);
        ServerRequest req = new ServerRequest(ServerRequestTask.RequestCommand.get_folder_info.name(), accountInfo.url, accountInfo.username, "", documentId, accountInfo.token);

        JSONObject folder = null;
        ServerResponse response = null;
        try {
            response = ServerRequestTask.sendRequest(req);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A failed request gives null, as in listFolder.
        if (null == response || null == response.body) {
            return null;
        }
        try {
            folder = new JSONObject(response.body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Iterator<String> iter = null;
        if (null != folder) {
            iter = folder.keys();
        }

        if (null != iter) {
            while (iter.hasNext()) {
                String key = iter.next();
                int ctime = 0;
                long length = 0;
                String type = "DIR";
                String etag = "";
                String remoteid = "";
                try {
                    JSONObject file = (JSONObject) folder.get(key);
                    ctime = (int) file.get("ctime");
                    // A length past 2 GB comes as a Long
                    length = file.getLong("length");
                    boolean isdir = (boolean) file.get("isdir");
                    if (! isdir)
                        type = "FILE";
                    etag = (String) file.get("etag");
                    remoteid = (String) file.get("remoteid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Every key writes into the same entry, so when there are several keys the last
                // one iterated wins.
                entry.setRemotePath(key);
                entry.setCreationTimestamp(ctime);
                entry.setModifiedTimestamp(ctime * 1000L);
                entry.setLength(length);
                entry.setEtag(etag);
                entry.setRemoteId(remoteid);
                entry.setMimeType(type);
            }
        }

        return entry;
    }
}
