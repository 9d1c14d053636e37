/*
 * Mirrors one remote WebDAV folder tree into a local folder in a single pass, then schedules the
 * next pass through an alarm. doWork starts an asynchronous billing check and then runs runSync,
 * which loads credentials, resolves the local target and checks that the remote root exists. When
 * pre-delete is enabled it lists the whole remote tree and removes local items that are not on it
 * before downloading; otherwise that removal runs after a successful download walk in
 * downloadWebdavFolder. The fields are filled once from the input Data in the constructor, and
 * keepRunning can be cleared by the billing callbacks at any point, so the loops poll shouldStop
 * between items. Every exit from runSync except a stop exit calls scheduleNextSync, with a delay
 * chosen by the outcome.
 */
package com.galmelin.btswebdav;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.api.client.util.DateTime;
import com.owncloud.android.lib.resources.files.model.RemoteFile;

import download.AlarmScheduler;
import download.DownloadHelper;
import download.DriveNames;
import download.FileEntry;

import webdav.WebdavClient;
import webdavimpl.WebdavClientImpl;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The purchases listener interface is implemented because connectBilling passes this worker to the
 * billing client's setListener; purchase updates themselves are ignored.
 */
public class DownloadWorker extends Worker implements PurchasesUpdatedListener {
    
    private static final String TAG = "BTSDWFDownloadWorker";
    
    /**
     * The alarm action and request code are handed back to the scheduler, so each next alarm
     * reuses the values this run was started with.
     */
    private String alarmAction;
    private int alarmRequestCode;
    
    private String folderId;
    private String folderName;
    private String localPath;
    /**
     * When set and at least three characters long, the Uri takes precedence over localPath in
     * resolveLocalFolder.
     */
    private String localUri;
    /**
     * Read from the same input key as folderName; it serves as the remote root path and as the
     * prefix stripped from listed paths.
     */
    private String remoteFolderPath;
    private int syncMinutes;
    private boolean enableMobileData;
    private boolean reportProgress;
    private boolean enableLogging;
    private String settingsLocalPath;
    /**
     * Loaded fresh by loadAccount on every run and set to null by scheduleNextSync; it stays null
     * when loading fails.
     */
    private SigninWebdavActivity.WebdavCredentials account;
    private String accountName;
    private WebdavClient webdavClient;
    private boolean enablePreDelete;
    /**
     * When this is null, connectBilling does nothing and keepRunning stays true for the whole run.
     */
    private String subscriptionToValidate;
    /**
     * Cleared only by checkSubscriptionValid, which runs on a billing callback, so it can change
     * while a sync is already in progress.
     */
    private boolean keepRunning = true;
    /**
     * Collects the product ids of owned in-app and subscription purchases; it is created or
     * cleared each time billing setup succeeds.
     */
    private ArrayList ownedItems;
    private boolean reportDebug;
    private final Context appContext;
    
    /**
     * A count shared by all instances, incremented in doWork and decremented in onStopped, where
     * it is clamped at zero.
     */
    private static int runningCount;
    
    public DownloadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.appContext = context;
        // Input data has to be read before the first status report, because that report uses the
        // enableLogging and reportProgress flags.
        this.readInputData(workerParams.getInputData());
        DownloadHelper.reportFileStatus(context, null, 108,
                this.enableLogging, this.reportProgress);
    }
    
    
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List list) {
    }
    
    // Stop when the work was cancelled or the subscription check failed
    private boolean shouldStop() {
        // Covers both a WorkManager stop request and a failed subscription check.
        boolean stop = this.isStopped();
        stop = stop || !this.keepRunning;
        return stop;
    }
    
    private void logStartSync() {
        String msg = String.format(Locale.US,
                "Start SyncFoldersTask: mRemoteFolderPath=%s, mLocalPath=%s, mLocalUriString=%s, mReportProgress=%b, mEnableLogging=%b",
                this.remoteFolderPath, this.localPath, this.localUri,
                this.reportProgress, true);
        DownloadHelper.logInfo(msg, this.enableLogging);
    }
    
    /**
     * Walks one remote folder recursively, mirroring folders and downloading files into
     * localFolder. Each item's path is appended to remoteFilePathList for the later removal
     * pass. Returns false on a listing failure, a null listing, an unresolvable folder, lost
     * network or a failed download, and the first failure ends the whole walk. A stop request
     * returns the current success value.
     */
    private boolean downloadWebdavFolder(Context context,
                                         String remoteFolderId,
                                         FileEntry localFolder,
                                         String folderPath,
                                         ArrayList remoteFilePathList,
                                         HashMap fileHashMap) {
        
        List fileList = null;
        try {
            // Listing errors are caught here, so a failing listing ends the walk with false
            // instead of reaching runSync's exception handler.
            fileList = WebdavHelper.listFolder(context, remoteFolderId);
        } catch (Exception e) {
            String msg = String.format(Locale.US, "Failed to get folder items from Google Drive, Exception was %s",
                    e.getLocalizedMessage());
            DownloadHelper.logInfo(msg, this.enableLogging);
            msg = String.format(Locale.US, "No Files. The value being returned for success = %b",
                    true);
            DownloadHelper.logInfo(msg, this.enableLogging);
            return false;
        }
        
        if (fileList == null) {
            return false;
        }
        
        String msg = String.format(Locale.US, "Got %d remote folder items", fileList.size());
        DownloadHelper.logInfo(msg, this.enableLogging);
        // Only a nested walk can change this value, and a false result returns immediately, so
        // after the loop it is still true.
        boolean success = true;
        Iterator<RemoteFile> iterator = fileList.iterator();
        while (iterator.hasNext()) {
            RemoteFile remoteFile = iterator.next();
            String remoteFilename;
            FileEntry localFile;
            DateTime remoteFileModTime;
            long remoteFileSize;
            String remoteFilePath;
            
            remoteFilePath = remoteFile.getRemotePath();
            // The remote timestamp is wrapped as a DateTime, and downloadFile compares its value
            // with the local lastModified.
            remoteFileModTime = new DateTime(remoteFile.getModifiedTimestamp());
            remoteFileSize = remoteFile.getLength();
            // The full remote path is used as the filename; DriveNames derives the display name
            // from it.
            remoteFilename = remoteFilePath;
            String mimeValue = remoteFile.getMimeType();
            
            String displayName = DriveNames.folderDisplayName("webdav", remoteFilename);
            // Names containing "." or ".." segments are skipped and never recorded, so
            // removeUnlisted treats any local copy of them as unlisted.
            if (!isRelativeName(displayName)) {
                msg = String.format(Locale.US, "Skipping item with unusable name %s", remoteFilePath);
                DownloadHelper.logInfo(msg, this.enableLogging);
                continue;
            }
            
            // Every item path ends in a separator; for folderPath "/" and the name "a", itemPath
            // is "/a/", and it becomes the prefix for that folder's children.
            String itemPath = folderPath + displayName + File.separator;
            // The path is recorded before the item is handled, so it is already in the list when
            // its folder or download fails.
            remoteFilePathList.add(itemPath);
            
            // The WebDAV library reports folders with the mime type "DIR"; every other type is
            // treated as a file.
            if (mimeValue.contentEquals("DIR")) {
                localFile = this.resolveFolder(context,
                        localFolder,
                        folderPath,
                        DriveNames.folderDisplayName("webdav", remoteFilename),
                        fileHashMap);
                
                // A folder that cannot be resolved locally ends the whole walk, so runSync skips
                // the post-download removal and retries in one minute.
                if (localFile == null) {
                    return false;
                }
                if (this.shouldStop()) {
                    return success;
                }
                msg = String.format(Locale.US, "Looking for items in folder %s/%s", localFile,
                        itemPath);
                DownloadHelper.logInfo(msg, this.enableLogging);
                // The remote path serves as the folder id for the nested listing, and itemPath
                // serves as the local key prefix.
                success = this.downloadWebdavFolder(context,
                        remoteFilePath,
                        localFile,
                        itemPath,
                        remoteFilePathList,
                        fileHashMap);
                if (!success) {
                    return success;
                }
            } else {
                msg = String.format(Locale.US, "CreatingFile for items in folder %s%s",
                        folderPath, remoteFilename);
                DownloadHelper.logInfo(msg, this.enableLogging);
                // Connectivity is checked before each file, so losing the network halfway through
                // ends the walk with false and runSync schedules a retry in one minute.
                if (DownloadHelper.isNetworkUnavailable(context, this.enableMobileData)) {
                    DownloadHelper.reportFileStatus(context, null,
                            104, this.enableLogging,
                            this.reportProgress);
                    return false;
                }
                // The stored token is decrypted for each file, and WebdavRequest builds the
                // download URL from the account URL and the remote path.
                String token = SigninWebdavActivity.decrypt(this.account.token);
                WebdavRequest webdavRequest = new WebdavRequest(WebdavTask.WebdavOperation.get_file.name(),
                        this.account.url,
                        this.account.username,
                        token,
                        remoteFilename,
                        this.account.token);
                
                // A null result means the download, the size check or the final rename failed, and
                // that ends the entire walk.
                localFile = this.downloadFile(context,
                        fileHashMap,
                        localFolder,
                        folderPath,
                        DriveNames.folderDisplayName("webdav", remoteFilename),
                        webdavRequest.getFileUrl(),
                        remoteFileModTime,
                        remoteFileSize);
                if (localFile == null) {
                    return false;
                }
            }
            
            if (this.shouldStop()) {
                return success;
            }
        }
        return success;
    }
    
    // A name may not step out of its folder; "." is excluded because downloads add a "." prefix
    private static boolean isRelativeName(String name) {
        // A null display name is treated as unusable and the item is skipped.
        if (name == null) {
            return false;
        }
        // Each "/"-separated segment is checked: "a/../b" is rejected at "..", "a/b" is accepted,
        // and an empty name yields the single segment "" and passes.
        for (String segment : name.split("/")) {
            if (segment.equals(".") || segment.equals("..")) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Recursively appends every remote item under remoteFolderId to remoteFilePathList, with the
     * sync root prefix stripped. Folders are added without a trailing separator and files with
     * one. Returns false when this or a nested listing fails or a stop is requested.
     */
    private boolean listWebdavFolder(ArrayList remoteFilePathList, String remoteFolderId, String remoteFolderPath) {
        String msg;
        List fileList;
        try {
            // Uses the application context because this method is also called recursively without
            // one.
            fileList = WebdavHelper.listFolder(this.appContext, remoteFolderId);
        } catch (Exception e) {
            msg = String.format(Locale.US, "Failed to get folder items from Webdav Drive, Exception was %s",
                    e.getLocalizedMessage());
            DownloadHelper.logInfo(msg, this.enableLogging);
            msg = String.format(Locale.US, "No Files. The value being returned for success = %b",
                    false);
            DownloadHelper.logInfo(msg, this.enableLogging);
            return false;
        }
        if (fileList == null) {
            return false;
        }
        // This entry only wraps the remote folder id so progress can be reported for it; nothing
        // is created locally.
        FileEntry localFolder = new FileEntry(remoteFolderId);
        DownloadHelper.reportFileStatus(this.appContext,
                localFolder,
                106,
                this.enableLogging,
                this.reportProgress);
        msg = String.format(Locale.US, "Got %d remote folder items", fileList.size());
        DownloadHelper.logInfo(msg, this.enableLogging);
        
        Iterator<RemoteFile> iterator = fileList.iterator();
        while (iterator.hasNext()) {
            RemoteFile remoteFile = iterator.next();
            String remoteFilePath;
            String mimeType;
            
            // A stop returns false, which runSync treats as an incomplete listing, so no removal
            // runs.
            if (this.shouldStop()) {
                return false;
            }
            
            mimeType = remoteFile.getMimeType();
            remoteFilePath = remoteFile.getRemotePath();
            // The root prefix is removed: with the root "/docs/" and the path "/docs/a/b.txt",
            // this yields "a/b.txt", which is recorded below as "/a/b.txt/".
            remoteFilePath = this.stripPrefix(remoteFilePath, remoteFolderPath);
            
            String itemName;
            if (mimeType.contentEquals("DIR")) {
                // Folders are recorded without a trailing separator and files with one, which
                // differs from the paths downloadWebdavFolder records.
                itemName = File.separator + remoteFilePath;
            } else {
                itemName = File.separator + remoteFilePath + File.separator;
            }
            remoteFilePathList.add(itemName);
            if (mimeType.contentEquals("DIR")) {
                // Nested calls pass the field's root path as the prefix, so paths at every depth
                // are stripped relative to the same root.
                if (!this.listWebdavFolder(remoteFilePathList, remoteFile.getRemotePath(), this.remoteFolderPath)) {
                    return false;
                }
            }
        }
        
        msg = String.format(Locale.US, "The value being returned for success = %b", true);
        DownloadHelper.logInfo(msg, this.enableLogging);
        return true;
    }
    
    /**
     * Works depth first: files whose full path is missing from the list are deleted, then the
     * folder itself is deleted after its children when its own path is unlisted.
     */
    private void removeUnlisted(Context context, FileEntry localFolder, ArrayList remoteFilePathList) {
        String path;
        String msg;
        
        if (localFolder.exists()) {
            FileEntry[] fileList = localFolder.listFiles();
            int count = fileList.length;
            
            for (int i = 0; i < count; i++) {
                FileEntry localFile = fileList[i];
                if (localFile.isDirectory()) {
                    if (!this.shouldStop()) {
                        // Recursion stops once a stop is requested, while the loop below breaks
                        // after the current entry.
                        this.removeUnlisted(context, localFile, remoteFilePathList);
                    }
                } else {
                    path = localFile.getFullPath();
                    
                    // An exact string match against the list, so getFullPath must produce the same
                    // format, with separators, that the list entries use.
                    if (!remoteFilePathList.contains(path)) {
                        // A delete is reported with one status when it succeeds and with another
                        // when it fails; a failure does not end the pass.
                        if (localFile.delete()) {
                            DownloadHelper.reportFileStatus(context, localFile,
                                    -1,
                                    this.enableLogging, this.reportProgress);
                        } else {
                            DownloadHelper.reportFileStatus(context, localFile,
                                    999, this.enableLogging,
                                    this.reportProgress);
                        }
                    }
                }
                if (this.shouldStop()) {
                    break;
                }
            }
            
            // The folder's own path is checked only after its children; runSync adds the separator
            // entry so that a root whose full path equals it is kept.
            if (!this.shouldStop()) {
                path = localFolder.getFullPath();
                if (!remoteFilePathList.contains(path)) {
                    if (localFolder.delete()) {
                        DownloadHelper.reportFileStatus(context, localFolder,
                                -1,
                                this.enableLogging, this.reportProgress);
                    } else {
                        DownloadHelper.reportFileStatus(context, localFolder,
                                999, this.enableLogging,
                                this.reportProgress);
                    }
                }
            }
        } else {
            // A missing local folder is only logged; nothing is deleted under it.
            msg = String.format("Local Folder %s does *not* exist", localFolder.getPath());
            DownloadHelper.logInfo(msg, this.enableLogging);
        }
    }
    
    private void scheduleNextSync(Context context, int minutes, String subscriptionToValidate) {
        // Without a usable network, the requested delay is replaced by a five-minute retry.
        if (DownloadHelper.isNetworkUnavailable(context, this.enableMobileData)) {
            minutes = 5;
        }
        
        String msg = String.format(Locale.US, "Scheduling next sync in %d minutes", minutes);
        DownloadHelper.logInfo(msg, this.enableLogging);
        
        // Minutes are converted to milliseconds; the default of 60 minutes gives a delay of
        // 3,600,000.
        int delay = minutes * 60000;
        // All sync settings are passed along with the alarm, so the next run receives the same
        // configuration as input.
        AlarmScheduler.scheduleAlarm(context,
                VKDriveAlarmReceiver.class,
                this.alarmRequestCode,
                this.alarmAction,
                delay, true, subscriptionToValidate, "webdav", this.folderId, this.folderName,
                this.settingsLocalPath, this.localUri, this.syncMinutes, this.enableMobileData,
                this.enablePreDelete, this.accountName);
        
        // Records when the next download is due, under the key kNextDownloadTime.
        DownloadHelper.saveNextDownloadTime(context, "kNextDownloadTime", minutes);
        // The credentials are dropped after scheduling; the next run loads them again in
        // loadAccount.
        this.account = null;
    }
    
    private void loadAccount(Context context) {
        // Any failure while loading or decrypting leaves account null, while webdavClient may
        // already have been replaced.
        try {
            this.account = SigninWebdavActivity.loadCredentials(context);
            this.webdavClient = new WebdavClientImpl();
            String token = SigninWebdavActivity.decrypt(this.account.token);
            this.webdavClient.setCredentials(this.account.username, token);
        } catch (Exception e) {
            this.account = null;
        }
    }
    
    private void runSync() {
        FileEntry localFolder = null;
        boolean success = true;
        FileEntry localFile;
        // Maps local relative paths to their entries; it stays empty when no local folder was
        // resolved, so no file is recognised as already downloaded.
        HashMap<String, FileEntry> fileHashMap = new HashMap<>();
        // Gathers the relative paths of remote items, and removeUnlisted later uses it to decide
        // what to delete.
        ArrayList remoteFilePathList = new ArrayList();
        
        DownloadHelper.showToast("BTSDWFDownloadWorker Started", this.reportDebug, this.appContext);
        DownloadHelper.logInfo("BTSDWFDownloadWorker Started", this.enableLogging);
        this.loadAccount(this.appContext);
        this.logStartSync();
        
        // Checked before anything else; without a network the run reports status and retries in
        // five minutes.
        if (DownloadHelper.isNetworkUnavailable(this.appContext, this.enableMobileData)) {
            DownloadHelper.reportFileStatus(this.appContext, null,
                    104, this.enableLogging,
                    this.reportProgress);
            this.scheduleNextSync(this.appContext, 5, this.subscriptionToValidate);
            return;
        }
        
        // The billing check may already have finished and cleared keepRunning before this point;
        // then the run only reports and reschedules.
        if (!this.keepRunning) {
            DownloadHelper.reportFileStatus(this.appContext, null,
                    103, this.enableLogging,
                    this.reportProgress);
            this.scheduleNextSync(this.appContext, 5, this.subscriptionToValidate);
            return;
        }
        
        // Resolved before the remote checks; a null result selects the fallback folder under
        // external storage further down.
        localFile = this.resolveLocalFolder();
        if (this.remoteFolderPath == null) {
            DownloadHelper.logInfo("Folder ID is null, nothing to do", this.enableLogging);
            // With no remote path configured, the run waits the normal interval instead of
            // retrying soon.
            this.scheduleNextSync(this.appContext, this.syncMinutes, this.subscriptionToValidate);
            return;
        }
        
        try {
            remoteFilePathList.clear();
            String message = String.format(Locale.US, "Requesting files for %s", this.remoteFolderPath);
            DownloadHelper.logInfo(message, this.enableLogging);
            if (DownloadHelper.isNetworkUnavailable(this.appContext, this.enableMobileData)) {
                DownloadHelper.reportFileStatus(this.appContext, null,
                        104, this.enableLogging,
                        this.reportProgress);
                this.scheduleNextSync(this.appContext, 5, this.subscriptionToValidate);
                return;
            }
            
            // Confirms that the remote root exists; a null result is handled like a network
            // failure, with a five-minute retry.
            RemoteFile remoteFile = WebdavHelper.getFileInfo(this.account, this.remoteFolderPath);
            if (remoteFile != null) {
                message = String.format(Locale.US, "getRemoteFolder for %s returned %s",
                        this.remoteFolderPath, remoteFile.getRemotePath());
                DownloadHelper.logInfo(message, this.enableLogging);
            } else {
                message = String.format("getRemoteFolder for %s returned null",
                        this.remoteFolderPath);
                DownloadHelper.logInfo(message, this.enableLogging);
            }
            
            if (remoteFile == null) {
                DownloadHelper.reportFileStatus(this.appContext, null, 104, this.enableLogging, this.reportProgress);
                this.scheduleNextSync(this.appContext, 5, this.subscriptionToValidate);
                return;
            }
            if (localFile == null) {
                // The fallback folder is placed under the external storage root, named after the
                // remote path.
                FileEntry localFolderRoot = new FileEntry(Environment.getExternalStorageDirectory());
                localFolder = this.resolveFolder(this.appContext, localFolderRoot, File.separator, remoteFile.getRemotePath(), fileHashMap);
            } else {
                localFolder = localFile;
            }
            
            if (localFolder != null) {
                message = String.format("Final local path will be %s", localFolder.toString());
                DownloadHelper.logInfo(message, this.enableLogging);
            } else {
                DownloadHelper.logInfo("Final local path will be null", this.enableLogging);
            }
            
            if (localFolder != null) {
                // The root entry keeps removeUnlisted from deleting the sync root itself.
                remoteFilePathList.add(File.separator);
            }
            if (localFile != null) {
                // Builds the map of existing local items keyed from the separator, which lets
                // downloadFile and resolveFolder reuse them.
                fileHashMap = localFile.collectTree(File.separator);
            }
            
            if (this.enablePreDelete) {
                // A snapshot is taken so the entries added by the full listing, which use a
                // different path format, are discarded after the removal.
                ArrayList pathsBeforeListing = new ArrayList(remoteFilePathList);
                if (localFolder != null && !this.shouldStop()) {
                    boolean listed = this.listWebdavFolder(remoteFilePathList, this.remoteFolderPath, this.remoteFolderPath);
                    if (this.shouldStop()) {
                        DownloadHelper.reportFileStatus(this.appContext, null, 107, this.enableLogging, this.reportProgress);
                        return;
                    }
                    
                    // A failed listing holds only part of the tree, so nothing is removed on it.
                    if (listed) {
                        // Runs only after a complete listing, so local items are removed before
                        // any download starts.
                        this.removeUnlisted(this.appContext, localFolder, remoteFilePathList);
                    }
                    if (this.shouldStop()) {
                        DownloadHelper.reportFileStatus(this.appContext, null, 107, this.enableLogging, this.reportProgress);
                        return;
                    }
                }
                remoteFilePathList.clear();
                remoteFilePathList.addAll(pathsBeforeListing);
            }
            
            // The walk starts at the remote root with the separator as the local prefix, so
            // top-level keys look like "/name".
            success = this.downloadWebdavFolder(this.appContext, this.remoteFolderPath, localFolder, File.separator, remoteFilePathList, fileHashMap);
            if (shouldStop()) {
                DownloadHelper.reportFileStatus(this.appContext, null, 107, this.enableLogging, this.reportProgress);
                return;
            }
        } catch (Exception ex) {
            String message = ex.getMessage();
            if (message != null) {
                DownloadHelper.logInfo(message, this.enableLogging);
            }
            message = String.format(Locale.US, "Exception. The value being returned for success = %b", success);
            DownloadHelper.logInfo(message, this.enableLogging);
            DownloadHelper.reportFileStatus(this.appContext, null, 999, this.enableLogging, this.reportProgress);
            this.scheduleNextSync(this.appContext, 1, this.subscriptionToValidate);
            return;
        }
        
        // Without pre-delete, removal runs only after a fully successful walk, so a partial list
        // never causes deletions.
        if (!this.enablePreDelete && localFolder != null) {
            if (!this.shouldStop() && success) {
                this.removeUnlisted(this.appContext, localFolder, remoteFilePathList);
                if (this.shouldStop()) {
                    DownloadHelper.reportFileStatus(this.appContext, null, 107, this.enableLogging, this.reportProgress);
                    return;
                }
            }
        }
        String message = String.format(Locale.US, "Finished. The value being returned for success = %b", success);
        DownloadHelper.logInfo(message, this.enableLogging);
        // A successful pass waits the configured interval, while a failed one retries after one
        // minute.
        if (success) {
            this.scheduleNextSync(this.appContext, this.syncMinutes, this.subscriptionToValidate);
        } else {
            this.scheduleNextSync(this.appContext, 1, this.subscriptionToValidate);
        }
    }
    
    private void connectBilling(Context context, String itemToValidate) {
        
        // Without a product to validate, no billing connection is made and keepRunning stays true.
        if (itemToValidate != null) {
            
            try {
                
                BillingClient billingClient;
                
                billingClient = BillingClient.newBuilder(context)
                        .setListener(this)
                        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                        .build();
                
                
                // startConnection returns at once; the check runs on callbacks while runSync
                // continues, and it can clear keepRunning at any later time.
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        
                        if (billingResult != null) {
                            // 0 is the billing library's OK response code; other results leave
                            // ownedItems unchanged and do not run the check.
                            if (billingResult.getResponseCode() == 0) {
                                
                                if (DownloadWorker.this.ownedItems == null) {
                                    DownloadWorker.this.ownedItems = new ArrayList<String>();
                                } else {
                                    DownloadWorker.this.ownedItems.clear();
                                }
                                
                                // Starts the chain of queries: in-app purchases, then
                                // subscriptions, then checkSubscriptionValid.
                                DownloadWorker.this.queryInappPurchases(billingClient,
                                        DownloadWorker.this.ownedItems);
                            }
                        }
                        
                    }
                    
                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
            } catch (Exception e) {
            
            }
        }
    }
    
    /**
     * Copies in 1024-byte chunks until read returns -1; any exception yields false, and closing
     * the streams is left to the callers.
     */
    private boolean copyStream(InputStream inputStream, OutputStream outputStream) {
        boolean result = false;
        try {
            byte[] buffer = new byte[1024];
            int length;
            
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            result = true;
        } catch (Exception ignored) {
        }
        return result;
    }
    
    // Downloads into a hidden "." file first and renames it over the final name once complete
    private FileEntry downloadFile(Context context,
                                   HashMap fileHashMap,
                                   FileEntry localFolder,
                                   String folderPath,
                                   String filename,
                                   String downloadPath,
                                   DateTime remoteFileDateTime,
                                   long remoteFileSize) {
        String hiddenFilename;
        String fullPath;
        boolean isPreviousDownload;
        boolean isHiddenPreviousDownload;
        
        // For folderPath "/a/" and filename "b.txt", the keys are "/a/b.txt" and the hidden
        // partial "/a/.b.txt".
        fullPath = folderPath + filename;
        hiddenFilename = folderPath + "." + filename;
        isPreviousDownload = fileHashMap.containsKey(fullPath);
        FileEntry previousDownload = (FileEntry) fileHashMap.get(fullPath);
        isHiddenPreviousDownload = fileHashMap.containsKey(hiddenFilename);
        FileEntry previousHiddenDownload = (FileEntry) fileHashMap.get(hiddenFilename);
        
        // An existing file is kept when the remote time is not newer and the sizes match: a remote
        // time of 1000, a local time of 1500 and both sizes 42 means no download.
        if (isPreviousDownload && previousDownload != null) {
            long localLastModified = previousDownload.lastModified();
            long localFileSize = previousDownload.length();
            if (remoteFileDateTime.getValue() <= localLastModified &&
                    remoteFileSize == localFileSize) {
                DownloadHelper.reportFileStatus(context, previousDownload,
                        0, this.enableLogging,
                        this.reportProgress);
                return previousDownload;
            }
        }
        
        // A leftover hidden partial from an earlier attempt is deleted before a new download
        // starts.
        if (isHiddenPreviousDownload && previousHiddenDownload != null) {
            try {
                previousHiddenDownload.delete();
            } catch (Exception e) {
                String msg = String.format(Locale.US, "Failed to delete previous download attempt %s",
                        previousHiddenDownload.getPath());
                DownloadHelper.logInfo(msg, this.enableLogging);
            }
        }
        
        fileHashMap.remove(hiddenFilename);
        FileEntry hiddenFile = new FileEntry(context, localFolder, hiddenFilename);
        DownloadHelper.reportFileStatus(context, hiddenFile,
                3, this.enableLogging,
                this.reportProgress);
        
        boolean downloadSuccessful = false;
        String msg = String.format(Locale.US, "Opening output stream to %s", hiddenFile.getPath());
        DownloadHelper.logInfo(msg, this.enableLogging);
        try {
            // The try-with-resources closes the stream before the size check below reads the
            // length.
            try (OutputStream outputStream = hiddenFile.openOutputStream()) {
                msg = String.format(Locale.US, "Starting download to %s", hiddenFile.getPath());
                DownloadHelper.logInfo(msg, this.enableLogging);
                downloadSuccessful = this.downloadTo(outputStream, downloadPath);
            }
        } catch (Exception e) {
            Log.i(TAG, "Exception", e);
        }
        
        if (!downloadSuccessful) {
            if (previousHiddenDownload != null) {
                msg = String.format(Locale.US, "Failed to download to the hidden file %s",
                        previousHiddenDownload.getPath());
                DownloadHelper.logInfo(msg, this.enableLogging);
            }
            DownloadHelper.reportFileStatus(context, hiddenFile,
                    999, this.enableLogging,
                    this.reportProgress);
            return null;
        }
        
        // The download counts only when the hidden file's length equals the remote size; for a
        // remote size of 42, a local length of 40 returns null and leaves the partial behind.
        if (remoteFileSize != hiddenFile.length()) {
            msg = String.format(Locale.US, "Failed to close download file %s",
                    hiddenFile.getPath());
            DownloadHelper.logInfo(msg, this.enableLogging);
            DownloadHelper.reportFileStatus(context, hiddenFile, 999,
                    this.enableLogging, this.reportProgress);
            return null;
        }
        
        // The old copy is removed only after the new data is complete, so a failed download keeps
        // the previous file.
        if (isPreviousDownload && previousDownload != null) {
            previousDownload.delete();
            fileHashMap.remove(fullPath);
        }
        
        FileEntry finalFile = new FileEntry(context, localFolder, fullPath);
        // This also clears a file at the final path that was not in the map.
        if (finalFile.exists()) {
            finalFile.delete();
        }
        
        msg = String.format(Locale.US, "Renaming from %s to %s", hiddenFile.getPath(), finalFile.getPath());
        DownloadHelper.logInfo(msg, this.enableLogging);
        // When the rename fails, the run reports and returns null, leaving the complete data in
        // the hidden file.
        if (!hiddenFile.renameTo(finalFile)) {
            DownloadHelper.reportFileStatus(context, hiddenFile, 999, this.enableLogging, this.reportProgress);
            return null;
        }
        
        DownloadHelper.reportFileStatus(context,
                finalFile,
                2,
                this.enableLogging, this.reportProgress);
        return finalFile;
    }
    
    private FileEntry resolveFolder(Context context, FileEntry localFolder, String folderPath, String folderName, HashMap fileHashMap) {
        // The parent must exist and be writable before any child folder is resolved.
        if (!localFolder.exists()) {
            DownloadHelper.reportFileStatus(context, localFolder, 999, this.enableLogging, this.reportProgress);
            return null;
        }
        
        if (!localFolder.canWrite()) {
            DownloadHelper.reportFileStatus(context, localFolder, 999, this.enableLogging, this.reportProgress);
            return null;
        }
        
        String itemPath = folderPath + folderName;
        boolean fileIsPresentLocally = fileHashMap.containsKey(itemPath);
        FileEntry localFile = (FileEntry) fileHashMap.get(itemPath);
        
        // A known directory is reused even when it is not writable; in that case no status is
        // reported for it.
        if (fileIsPresentLocally && localFile != null) {
            if (localFile.isDirectory()) {
                if (localFile.canWrite()) {
                    DownloadHelper.reportFileStatus(context, localFile, 0, this.enableLogging, this.reportProgress);
                }
                return localFile;
            }
            
            // A file that occupies the folder's name is deleted so that the folder can take its
            // place.
            localFile.delete();
        }
        
        FileEntry folderFile = localFolder.getChild(folderPath, folderName);
        
        // The child is used only if it exists and is writable afterwards; otherwise the caller
        // receives null.
        if (folderFile.exists() && folderFile.canWrite()) {
            DownloadHelper.reportFileStatus(context, folderFile, 1, this.enableLogging, this.reportProgress);
            return folderFile;
        }
        
        DownloadHelper.reportFileStatus(context, folderFile, 999, this.enableLogging, this.reportProgress);
        return null;
    }
    
    private boolean downloadTo(OutputStream outputStream, String fileUrl) {
        boolean result = false;
        try {
            // The response stream is closed by the try-with-resources; any error is logged and
            // yields false.
            try (InputStream inputStream = this.webdavClient.get(fileUrl)) {
                result = copyStream(inputStream, outputStream);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        return result;
    }
    
    private FileEntry resolveLocalFolder() {
        FileEntry results = null;
        // Uris shorter than three characters, such as "" or "ab", are ignored in favour of
        // localPath.
        if (this.localUri != null && this.localUri.length() >= 3) {
            String msg = String.format(Locale.US, "Using local Uri: %s", this.localUri);
            DownloadHelper.logInfo(msg, this.enableLogging);
            try {
                results = new FileEntry(this.appContext, Uri.parse(this.localUri));
            } catch (Exception ignored) {
            }
        } else {
            if (this.localPath != null) {
                String msg = String.format(Locale.US, "Using local path: %s", this.localPath);
                DownloadHelper.logInfo(msg, this.enableLogging);
            }
            try {
                results = new FileEntry(this.localPath);
            } catch (Exception ignored) {
            }
        }
        
        // Fall back to the local path when the Uri could not be used
        if (results == null) {
            if (this.localPath != null) {
                String msg = String.format(Locale.US, "Using local path: %s", this.localPath);
                DownloadHelper.logInfo(msg, this.enableLogging);
            }
            try {
                results = new FileEntry(this.localPath);
            } catch (Exception ignored) {
            
            }
        }
        
        if (results == null) {
            DownloadHelper.logInfo("Local path file wrapper is (null)", this.enableLogging);
        } else {
            // A missing folder is created; when creation fails, the run gets null and falls back
            // later.
            if (!results.exists()) {
                if (!results.createDirectory()) {
                    String msg = String.format(Locale.US, "Local folder does *not* exist and could *not* be created: %s", results.toString());
                    DownloadHelper.logInfo(msg, this.enableLogging);
                    results = null;
                } else {
                    String msg = String.format(Locale.US, "Local folder created: %s", results.toString());
                    DownloadHelper.logInfo(msg, this.enableLogging);
                }
            } else {
                String msg = String.format(Locale.US, "Local folder exist: %s", results.toString());
                DownloadHelper.logInfo(msg, this.enableLogging);
            }
        }
        
        if (results == null || !results.isDirectory()) {
            if (results == null) {
                DownloadHelper.logInfo("Local folder is (null)", this.enableLogging);
            } else {
                String msg = String.format(Locale.US, "Local folder is *not* a directory : %s", results.toString());
                DownloadHelper.logInfo(msg, this.enableLogging);
            }
        } else if (!results.canWrite()) {
            String msg = String.format(Locale.US, "Local folder is a directory but is *not* writeable: %s", results.toString());
            DownloadHelper.logInfo(msg, this.enableLogging);
            results = null;
        } else {
            String msg = String.format(Locale.US, "Local folder is a directory and is writable: %s", results.toString());
            DownloadHelper.logInfo(msg, this.enableLogging);
        }
        return results;
    }
    
    private void readInputData(Data data) {
        // Defaults: request code 1234, a 60-minute interval, mobile data and logging on, and debug
        // reports, progress reports and pre-delete off.
        this.alarmRequestCode = data.getInt("com.galmelin.btsdrive.kAlarmRequestCode", 1234);
        this.alarmAction = data.getString("com.galmelin.btsdrive.kAlarmAction");
        if (this.alarmAction == null) {
            this.alarmAction = "com.galmelin.vkdrive.VKDRIVE_ALARM_ACTION";
        }
        
        this.folderId = data.getString("com.galmelin.btsdrive.kFolderID");
        this.folderName = data.getString("com.galmelin.btsdrive.kFolderName");
        // settingsLocalPath and localPath come from the same key; the first is handed on to the
        // alarm.
        this.settingsLocalPath = data.getString("com.galmelin.btsdrive.kLocalPath");
        this.accountName = data.getString("com.galmelin.btsdrive.kAccountName");
        
        this.remoteFolderPath = data.getString("com.galmelin.btsdrive.kFolderName");
        this.syncMinutes = data.getInt("com.galmelin.btsdrive.kSyncMinutes", 60);
        this.localPath = data.getString("com.galmelin.btsdrive.kLocalPath");
        this.localUri = data.getString("com.galmelin.btsdrive.kLocalUri");
        this.subscriptionToValidate = data.getString("com.galmelin.btsdrive.kSubscriptionToValidate");
        this.enableMobileData = data.getBoolean("com.galmelin.btsdrive.kEnableMobileData", true);
        this.enableLogging = data.getBoolean("com.galmelin.btsdrive.kEnableLogging", true);
        this.reportDebug = data.getBoolean("com.galmelin.btsdrive.kReportDebug", false);
        this.reportProgress = data.getBoolean("com.galmelin.btsdrive.kReportProgress", false);
        this.enablePreDelete = data.getBoolean("com.galmelin.btsdrive.kEnablePreDelete", false);
    }
    
    /**
     * Synchronized with the subscription callback, since both add to the shared list from billing
     * threads.
     */
    public synchronized void onInappPurchasesQueried(BillingClient billingClient, ArrayList items, List purchases) {
        
        Iterator<Purchase> iterator = purchases.iterator();
        while (iterator.hasNext()) {
            Purchase purchase = iterator.next();
            
            List<String> skusList = purchase.getProducts();
            
            items.addAll(skusList);
        }
        
        // The subscription query runs only after the in-app results are in, so the check sees both
        // kinds of purchase.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType("subs")
                .build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List purchaseList) {
                DownloadWorker.this.onSubsPurchasesQueried(items, purchaseList);
            }
        });
    }
    
    
    /**
     * Adds the subscription product ids and then checks ownership, so the check always runs last
     * in the chain.
     */
    public synchronized void onSubsPurchasesQueried(ArrayList items, List purchases) {
        
        Iterator<Purchase> iterator = purchases.iterator();
        while (iterator.hasNext()) {
            Purchase purchase = iterator.next();
            
            List<String> skusList = purchase.getProducts();
            
            items.addAll(skusList);
        }
        
        this.checkSubscriptionValid();
    }
    
    public String stripPrefix(String value, String prefix) {
        // An empty value or prefix leaves the value unchanged; "/docs/a" with "/docs/" gives "a",
        // and a path without the prefix is returned as is.
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(prefix)) {
            return value;
        }
        
        if (value.startsWith(prefix)) {
            int count = prefix.length();
            value = value.substring(count);
        }
        return value;
    }
    
    
    @Override
    public void onStopped() {
        runningCount = runningCount - 1;
        if (runningCount < 0) {
            runningCount = 0;
        }
    }
    
    
    @Override
    public ListenableWorker.Result doWork() {
        try {
            
            // Start and finish statuses bracket the sync so progress listeners can see when a run
            // begins and ends.
            DownloadHelper.reportFileStatus(this.appContext, null, 100, this.enableLogging, this.reportProgress);
            ++runningCount;
            // The billing check is started before the sync so the two overlap; a failed check
            // stops the sync through shouldStop.
            this.connectBilling(this.appContext, this.subscriptionToValidate);
            this.runSync();
            DownloadHelper.reportFileStatus(this.appContext, null, 101, this.enableLogging, this.reportProgress);
            
        } catch (Exception e) {
            
            // An exception that escapes the sync schedules a five-minute retry and still returns
            // success, so the next pass comes from the alarm rather than a work retry.
            try {
                this.scheduleNextSync(this.appContext, 5, this.subscriptionToValidate);
                DownloadHelper.reportFileStatus(this.appContext, null, 999, this.enableLogging, this.reportProgress);
                DownloadHelper.reportFileStatus(this.appContext, null, 101, this.enableLogging, this.reportProgress);
                return ListenableWorker.Result.success();
                
            } catch (Exception e2) {
                // Failure is returned only when the rescheduling or reporting itself throws.
                return ListenableWorker.Result.failure();
            }
            
        }
        
        return ListenableWorker.Result.success();
    }
    
    void queryInappPurchases(BillingClient billingClient, ArrayList items) {
        
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchasesResponseListener() {
            
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List purchaseList) {
                
                DownloadWorker.this.onInappPurchasesQueried(billingClient, items,
                        purchaseList);
            }
        });
    }
    
    public void checkSubscriptionValid() {
        // A missing product clears keepRunning for the rest of this worker's run; nothing in this
        // class sets it back.
        if (!this.ownedItems.contains(this.subscriptionToValidate)) {
            this.keepRunning = false;
        }
    }
}
