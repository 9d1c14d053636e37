/*
 * Stand-in for the Android cloud client library's RemoteFile model (that library is not served):
 * one file or folder on a server. Folders have the MIME type "DIR".
 */
package com.owncloud.android.lib.resources.files.model;

import java.io.Serializable;

public class RemoteFile implements Serializable {
    private String remotePath;
    private String mimeType;
    private long length;
    private long creationTimestamp;
    private long modifiedTimestamp;
    private String etag;
    private String remoteId;

    public RemoteFile() {
    }

    public RemoteFile(String remotePath) {
        this.remotePath = remotePath;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public long getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    public void setModifiedTimestamp(long modifiedTimestamp) {
        this.modifiedTimestamp = modifiedTimestamp;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }
}
