/*
 * Runs one background pass that mirrors a Nextcloud folder into a local folder, then sets an alarm
 * for the next pass. doWork starts an asynchronous billing check and then runSync, which connects
 * the single sign-on account, resolves or creates the local folder, walks the remote tree in
 * syncFolder to download new or changed files, and removes local items whose paths no remote
 * listing recorded, either before downloading (pre-delete) or after a fully successful walk. The
 * walkers share the pathsFound list and the existingLocalFiles map built from the local tree.
 * Billing callbacks can clear subscriptionValid at any moment, and isStopRequested, checked
 * throughout, then ends the work as a cancellation does.
 */
package com.galmelin.btsnextcloud;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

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
import com.google.gson.GsonBuilder;
import com.nextcloud.android.sso.aidl.NextcloudRequest;
import com.nextcloud.android.sso.api.NextcloudAPI;
import com.nextcloud.android.sso.helper.SingleAccountHelper;
import com.nextcloud.android.sso.model.SingleSignOnAccount;
import com.owncloud.android.lib.resources.files.model.RemoteFile;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import nextcloud.RemoteFileFetcher;

import download.AlarmScheduler;
import download.DownloadHelper;
import download.FileEntry;
import util.PathUtils;

/**
 * Implements PurchasesUpdatedListener so it can be passed to the billing client builder as its
 * listener; purchases are read through explicit queries instead, and the update callback is empty.
 */
public class DownloadWorker extends Worker implements PurchasesUpdatedListener {
    private String remoteFolderPath;
    private NextcloudAPI nextcloudApi;
    private SingleSignOnAccount ssoAccount;
    private int alarmRequestCode;
    private String alarmAction;
    private String folderId;
    private String folderName;
    private String localStorePath;
    private String accountName;
    private int syncMinutes;
    private String localUri;
    private String localPath;
    private boolean mobileDataEnabled;
    private boolean preDeleteEnabled;
    private boolean loggingEnabled;
    private boolean reportDebug;
    private boolean reportProgress;
    /**
     * Product ID that must appear among the user's purchases; when null, checkSubscriptions
     * returns at once and the subscription stays valid.
     */
    private String subscriptionToValidate;
    /**
     * Holds product IDs returned by getProducts, not purchase tokens; created or emptied on each
     * successful billing setup and filled by the two handle methods.
     */
    private ArrayList<String> purchaseTokens;
    /**
     * Starts true and is only ever set to false, by updateSubscriptionState; isStopRequested reads
     * it, so a sync can end partway once billing results arrive.
     */
    private boolean subscriptionValid = true;
    /**
     * Static, so shared by all worker instances: raised in doWork, lowered only in onStopped and
     * never below zero.
     */
    private static int runningCount;
    private Context appContext;
    private static String logStartMessage = "BTSDNCFDownloadWorker Started";

    /**
     * True once WorkManager has stopped this work or the billing check found no matching product;
     * every loop and phase of the sync polls this to end early.
     */
    private boolean isStopRequested() {
        boolean isRequested = isStopped();
        return !subscriptionValid || isRequested;
    }

    private void logSyncStart() {
        String msg = String.format(Locale.US,
                "Start SyncFoldersTask: mRemoteFolderPath=%s, mLocalPath=%s, mLocalUriString=%s, mReportProgress=%b, mEnableLogging=%b",
                this.remoteFolderPath, this.localPath, this.localUri, this.reportProgress, true);
        DownloadHelper.logInfo(msg, this.loggingEnabled);
    }

    /**
     * Walks one remote folder and recurses into subfolders. Each visited item's local relative
     * path, with a trailing separator, goes into remotePathsFound; deleteUnlisted() later matches
     * these entries against getFullPath(), so the two forms must agree. For example,
     * localFolderPath "/" and item "Photos" add "/Photos/". Returns false if a listing fails or is
     * null, a local folder cannot be made, mobile data is blocked or a download fails. A stop
     * request ends the walk early with the result so far.
     */
    private boolean syncFolder(Context appContext, NextcloudAPI apiClient, String remoteFolderId, FileEntry localFolder, String localFolderPath,
                               ArrayList<String> remotePathsFound, HashMap<String, FileEntry> existingLocalFiles) {

        List<RemoteFile> items;

        try {
            items = RemoteFileFetcher.listFolder(apiClient, remoteFolderId);
        } catch (Exception e) {
            final String msg = String.format(Locale.US, "Failed to get folder items from Google Drive, " +
                    "Exception was %s", e.getLocalizedMessage());
            DownloadHelper.logInfo(msg, this.loggingEnabled);
            DownloadHelper.logInfo(String.format(Locale.US,
                    "No Files. The value being returned for success = %b", true), this.loggingEnabled);
            return false;
        }

        // A null listing counts as a failure just like an exception, so runSync skips the
        // post-sync deletion that needs a complete path list.
        if (items == null) {
            return false;
        }

        boolean result = true;

        final String countMsg = String.format(Locale.US, "Got %d remote folder items", items.size());
        DownloadHelper.logInfo(countMsg, this.loggingEnabled);

        for (RemoteFile item : items) {

            // Handle item
            String mime = item.getMimeType();
            String remotePath = item.getRemotePath();
            String filename = PathUtils.getFileName(remotePath);

            DateTime remoteFileTimestamp = new DateTime(item.getModifiedTimestamp());
            long remoteFileSize = item.getLength();

            // The path is recorded before the folder or file is handled; an item named "a.jpg" at
            // localFolderPath "/Photos/" is stored as "/Photos/a.jpg/", so files carry the
            // trailing separator too.
            String currentPath = localFolderPath + filename + File.separator;
            remotePathsFound.add(currentPath);

            if (mime.contentEquals("DIR")) {
                // This is a folder
                FileEntry localDir = getOrCreateFolder(appContext, localFolder, localFolderPath, filename, existingLocalFiles);
                if (localDir == null) {
                    // The local folder could not be created or accessed
                    return false;
                }

                // A stop here breaks with result still true; runSync then sees the same stop and
                // reports 107 rather than treating the walk as a success.
                if (isStopRequested()) break;

                final String msg = String.format(Locale.US,
                        "Looking for items in folder %s/%s", localDir, currentPath);
                DownloadHelper.logInfo(msg, this.loggingEnabled);

                // The child listing uses this item's remote path, while currentPath becomes the
                // local prefix, so the local tree mirrors the remote names level by level.
                result = syncFolder(appContext, apiClient, remotePath, localDir, currentPath, remotePathsFound, existingLocalFiles);

                if (!result) {
                    // Abort; the caller handles the failure
                    break;
                }
            } else {
                final String msg = String.format(Locale.US, "CreatingFile for items in folder %s%s", localFolderPath, remotePath);
                DownloadHelper.logInfo(msg, this.loggingEnabled);

                // This is a file
                if (DownloadHelper.isNetworkUnavailable(appContext, this.mobileDataEnabled)) {
                    // Network availability is checked before each file, not once per run, so
                    // losing the allowed connection mid-walk ends the walk at the next file.
                    DownloadHelper.reportFileStatus(appContext, null, 104,
                            this.loggingEnabled, this.reportProgress);
                    return false;
                }

                FileEntry localFile;

                // downloadFile returns the existing entry when it is current, the renamed new file
                // on success, or null on any failure, and null aborts the whole walk.
                localFile = downloadFile(appContext, apiClient, existingLocalFiles,
                        localFolder, localFolderPath, PathUtils.getFileName(remotePath),
                        remotePath, remoteFileTimestamp, remoteFileSize);

                if (localFile == null) {
                    return false;
                }
            }

            // Checked after every item, files included, so a cancel or a late billing result takes
            // effect between downloads.
            if (isStopRequested()) break;
        }

        return result;
    }

    /**
     * Lists remote paths only, in the same form syncFolder uses, for the pre-delete pass. Unlike
     * syncFolder, a stop request returns false at once, and so does a failed nested listing.
     */
    private boolean collectRemotePaths(NextcloudAPI apiClient, ArrayList<String> remotePathsFound, String remotePath, String appendPath) {
        List<RemoteFile> items;

        try {
            items = RemoteFileFetcher.listFolder(apiClient, remotePath);
        } catch (Exception e) {
            final String msg = String.format(Locale.US, "Failed to get folder items from Google Drive, " +
                    "Exception was %s", e.getLocalizedMessage());
            DownloadHelper.logInfo(msg, this.loggingEnabled);
            DownloadHelper.logInfo(String.format(Locale.US,
                    "No Files. The value being returned for success = %b", false), this.loggingEnabled);
            return false;
        }

        // Reported once per folder listed, before its items are walked.
        DownloadHelper.reportFileStatus(this.appContext, new FileEntry(remotePath), 106,
                this.loggingEnabled, this.reportProgress);

        final String msg = String.format(Locale.US, "Got %d remote folder items", items.size());
        DownloadHelper.logInfo(msg, this.loggingEnabled);

        for (RemoteFile item : items) {
            // Unlike syncFolder, a stop returns false here, so the pre-delete branch never deletes
            // against a partial list.
            if (isStopRequested()) return false;

            String mime = item.getMimeType();
            String itemRemotePath = item.getRemotePath();
            String filename = PathUtils.getFileName(itemRemotePath);

            // Same prefix, name and separator form as syncFolder: with appendPath "/", a folder
            // "Docs" holding "x.txt" adds "/Docs/" and then "/Docs/x.txt/".
            String currentPath = appendPath + filename + File.separator;
            remotePathsFound.add(currentPath);

            if (mime.contentEquals("DIR")) {
                // This is a folder
                if (!collectRemotePaths(apiClient, remotePathsFound, itemRemotePath, currentPath)) return false;
            }
        }

        DownloadHelper.logInfo(String.format(Locale.US,
                "The value being returned for success = %b", true), this.loggingEnabled);
        return true;
    }

    /**
     * Depth-first removal of local items whose getFullPath is absent from pathsFound. Files are
     * checked inside the loop; a folder is checked only after its children, so its unlisted
     * contents are already gone when it is deleted. Each deletion reports -1 on success or 999 on
     * failure and does not end the walk.
     */
    private void deleteUnlisted(Context appContext, FileEntry localFolderFile, ArrayList<String> pathsFound) {

        if (!localFolderFile.exists()) {
            DownloadHelper.logInfo(String.format("Local Folder %s does *not* exist", localFolderFile.getPath()), this.loggingEnabled);

            // Do not do anything
            return;
        }

        FileEntry[] items = localFolderFile.listFiles();
        for (FileEntry item : items) {
            if (item.isDirectory()) {
                if (isStopRequested()) break;

                // if this is a directory, recurse
                deleteUnlisted(appContext, item, pathsFound);
            } else {
                // Partial downloads saved under dotted hidden names match no recorded path unless
                // a remote item has that same name, so leftovers are removed here as well.
                boolean found = (pathsFound.contains(item.getFullPath()));
                if (!found) {
                    // Delete it and report the result
                    if (item.delete()) {
                        DownloadHelper.reportFileStatus(appContext, item, -1, this.loggingEnabled, this.reportProgress);
                    } else {
                        DownloadHelper.reportFileStatus(appContext, item, 999, this.loggingEnabled, this.reportProgress);
                    }
                }
            }

            if (isStopRequested()) break;
        }

        // runSync seeds "/" into pathsFound for the root's entry in this check; the step is
        // skipped after a stop so a half-cleaned folder is not removed.
        if ((!isStopRequested()) && (!pathsFound.contains(localFolderFile.getFullPath()))) {
            if (localFolderFile.delete()) {
                DownloadHelper.reportFileStatus(appContext, localFolderFile, -1, this.loggingEnabled, this.reportProgress);
            } else {
                DownloadHelper.reportFileStatus(appContext, localFolderFile, 999, this.loggingEnabled, this.reportProgress);
            }
        }
    }

    /**
     * Ends every normal run: sets the alarm that starts the next pass and releases the Nextcloud
     * connection. A missing network overrides the requested delay with 5 minutes, so a 60-minute
     * request made while offline becomes 5.
     */
    private void scheduleNextSync(Context appContext, int triggerInMinutes, String subscription) {
        if (DownloadHelper.isNetworkUnavailable(appContext, this.mobileDataEnabled)) {
            triggerInMinutes = 5;
        }

        // Reschedule
        String msg = String.format(Locale.US, "Scheduling next sync in %d minutes", triggerInMinutes);
        DownloadHelper.logInfo(msg, this.loggingEnabled);

        // The delay is passed in milliseconds, so 60 minutes becomes 60 * 60 * 1000 = 3,600,000;
        // every loaded setting is handed to the alarm along with the fixed "nextcloud" tag.
        AlarmScheduler.scheduleAlarm(appContext, VKDriveAlarmReceiver.class, this.alarmRequestCode,
                this.alarmAction, triggerInMinutes * 60 * 1000,
                true, subscription, "nextcloud", this.folderId, this.folderName,
                this.localStorePath, this.localUri, this.syncMinutes, this.mobileDataEnabled,
                this.preDeleteEnabled, this.accountName);

        // Stores the same minute count under kNextDownloadTime.
        DownloadHelper.saveNextDownloadTime(appContext, "kNextDownloadTime", triggerInMinutes);
        // The connection is closed here, so nothing may use nextcloudApi after scheduling; every
        // call to this method in runSync is followed by a return or the end of the method.
        if (this.nextcloudApi != null) {
            try {
                this.nextcloudApi.stop();
            } catch (Exception ignore) {
            }
            this.nextcloudApi = null;
        }
        this.ssoAccount = null;
    }

    /**
     * Looks up the current single sign-on account; when the lookup throws or returns null,
     * ssoAccount stays null and no NextcloudAPI is created.
     */
    private void connectAccount(Context appContext) {
        try {
            this.ssoAccount = SingleAccountHelper.getCurrentSingleSignOnAccount(appContext);
        } catch (Exception e) {
            this.ssoAccount = null;
        }

        if (this.ssoAccount != null) {
            // Both connection callbacks are empty, so connection trouble only surfaces through the
            // later listing or download calls.
            this.nextcloudApi = new NextcloudAPI(appContext, this.ssoAccount, new GsonBuilder().create(),
                    new NextcloudAPI.ApiConnectedListener() {
                        @Override
                        public void onConnected() {
                            // ignore
                        }

                        @Override
                        public void onError(Exception e) {
                            // ignore
                        }
                    });
        }
    }

    /**
     * Drives one pass. Early exits for no network, an invalid subscription, no remote path or a
     * missing root each schedule the next pass first; stops report 107 and return without
     * scheduling. A thrown exception retries in 1 minute, a failed walk in 1 minute, and a clean
     * pass waits syncMinutes.
     */
    private void runSync() {
        ArrayList<String> pathsFound = new ArrayList<>();
        HashMap<String, FileEntry> existingLocalFiles = new HashMap<>();

        DownloadHelper.showToast(logStartMessage, this.reportDebug, this.appContext);
        DownloadHelper.logInfo(logStartMessage, this.loggingEnabled);

        // Connected before the network check, so the scheduleNextSync call on each early exit also
        // closes this connection.
        connectAccount(this.appContext);

        logSyncStart();

        // Checked before the subscription flag; this exit and the next both retry in 5 minutes.
        if (DownloadHelper.isNetworkUnavailable(this.appContext, this.mobileDataEnabled)) {
            DownloadHelper.reportFileStatus(this.appContext, null, 104,
                    this.loggingEnabled, this.reportProgress);
            scheduleNextSync(this.appContext, 5, this.subscriptionToValidate);
            return;
        }

        // Validate our subscription status before going much further...
        if (!this.subscriptionValid) {
            // subscriptionValid is set by the billing callbacks started in doWork, so it may still
            // be the initial true if they have not run yet; a later false is caught by
            // isStopRequested during the walk.
            DownloadHelper.reportFileStatus(this.appContext, null, 103,
                    this.loggingEnabled, this.reportProgress);
            scheduleNextSync(this.appContext, 5, this.subscriptionToValidate);
            return;
        }

        // Locate the local folder
        FileEntry localFolderFile = resolveLocalFolder();

        // Nothing to sync without a remote folder
        if (this.remoteFolderPath == null) {
            // A missing remote path is not treated as an error: the normal interval is kept.
            String msg = "Folder ID is null, nothing to do";
            DownloadHelper.logInfo(msg, this.loggingEnabled);
            scheduleNextSync(this.appContext, this.syncMinutes, this.subscriptionToValidate);
            return;
        }

        boolean result = true;

        try {
            String msg;

            pathsFound.clear();

            msg = String.format(Locale.US, "Requesting files for %s", this.remoteFolderPath);
            DownloadHelper.logInfo(msg, this.loggingEnabled);

            // A second network check right before the first remote call, with the same 5-minute
            // retry.
            if (DownloadHelper.isNetworkUnavailable(this.appContext, this.mobileDataEnabled)) {
                DownloadHelper.reportFileStatus(this.appContext, null, 104,
                        this.loggingEnabled, this.reportProgress);
                scheduleNextSync(this.appContext, 5, this.subscriptionToValidate);
                return;
            }

            // The root item confirms that the remote folder exists and, when no local folder is
            // usable, names the one created below.
            RemoteFile rootFolder = RemoteFileFetcher.getFile(this.nextcloudApi, this.ssoAccount, this.remoteFolderPath);

            if (rootFolder != null) {
                msg = String.format(Locale.US, "getRemoteFolder for %s returned %s",
                        this.remoteFolderPath, rootFolder.getRemotePath());
                DownloadHelper.logInfo(msg, this.loggingEnabled);
            } else {
                msg = String.format("getRemoteFolder for %s returned null",
                        this.remoteFolderPath);
                DownloadHelper.logInfo(msg, this.loggingEnabled);
            }

            if (rootFolder == null) {
                DownloadHelper.reportFileStatus(this.appContext, null, 104,
                        this.loggingEnabled, this.reportProgress);
                scheduleNextSync(this.appContext, 5, this.subscriptionToValidate);
                return;
            }

            // Recorded before the fallback below, so a folder created from scratch is never
            // scanned into existingLocalFiles, and every remote file is then downloaded into it.
            boolean hasLocalFolder = localFolderFile != null;

            if (localFolderFile == null) {
                // Without a usable local folder, create one under external storage
                // named after the remote folder
                FileEntry storageRoot = new FileEntry(Environment.getExternalStorageDirectory());
                // existingLocalFiles is still empty here, so getOrCreateFolder never finds a match
                // and goes straight to getChild, naming the new folder after the root's remote
                // path.
                localFolderFile = getOrCreateFolder(this.appContext, storageRoot, File.separator,
                        rootFolder.getRemotePath(), existingLocalFiles);
            }

            if (localFolderFile != null) {
                msg = String.format("Final local path will be %s", localFolderFile.toString());
                DownloadHelper.logInfo(msg, this.loggingEnabled);
            } else {
                msg = "Final local path will be null";
                DownloadHelper.logInfo(msg, this.loggingEnabled);
            }

            if (localFolderFile != null) {
                // Add the root folder to the imported files list, so they don't get auto-deleted
                pathsFound.add(File.separator);
            }

            if (hasLocalFolder) {
                // Maps local relative paths to entries for the whole tree; downloadFile and
                // getOrCreateFolder look up keys such as "/Photos/a.jpg" or "/Photos/.a.jpg" and
                // remove the keys they replace.
                existingLocalFiles = localFolderFile.collectTree(File.separator);
            }
            // This is where the recursion begins...

            // With pre-delete, gather all remote paths and remove unlisted local items
            // before downloading
            if (this.preDeleteEnabled) {
                // pathsFound holds only "/" here, or nothing when there is no local folder; it is
                // saved so the listing's paths can be discarded and syncFolder starts from the
                // same state, e.g. ["/"] grows to ["/", "/Docs/", "/Docs/x.txt/"] and is reset to
                // ["/"].
                ArrayList<String> pathsSaved = new ArrayList<>(pathsFound);

                // Recurse, but only gather the paths
                if ((localFolderFile != null) && !isStopRequested()) {
                    // A failed listing holds only part of the tree, so nothing is removed on it.
                    boolean listed = collectRemotePaths(this.nextcloudApi, pathsFound, this.remoteFolderPath, File.separator);

                    if (isStopRequested()) {
                        DownloadHelper.reportFileStatus(this.appContext, null, 107,
                                this.loggingEnabled, this.reportProgress);
                        return;
                    }

                    if (listed) {
                        deleteUnlisted(this.appContext, localFolderFile, pathsFound);
                    }

                    if (isStopRequested()) {
                        DownloadHelper.reportFileStatus(this.appContext, null, 107,
                                this.loggingEnabled, this.reportProgress);
                        return;
                    }
                }

                pathsFound.clear();
                pathsFound.addAll(pathsSaved);
            }

            // Walks and downloads from the root; a false return, not an exception, is what selects
            // the 1-minute retry at the end.
            result = syncFolder(this.appContext, this.nextcloudApi, this.remoteFolderPath,
                    localFolderFile, File.separator, pathsFound, existingLocalFiles);

            if (isStopRequested()) {
                DownloadHelper.reportFileStatus(this.appContext, null, 107,
                        this.loggingEnabled, this.reportProgress);
                return;
            }
        } catch (Exception e) {
            String msg = e.getMessage();

            if (msg != null) {
                DownloadHelper.logInfo(msg, this.loggingEnabled);
            }

            final String resultMsg = String.format(Locale.US,
                    "Exception. The value being returned for success = %b",
                    result);
            DownloadHelper.logInfo(resultMsg, this.loggingEnabled);

            DownloadHelper.reportFileStatus(this.appContext, null, 999,
                    loggingEnabled, reportProgress);

            // Any exception from the try block is logged, reported as 999 and retried after 1
            // minute instead of the normal interval.
            scheduleNextSync(this.appContext, 1, this.subscriptionToValidate);
            return;
        }

        // Without pre-delete, remove unlisted local items after a successful sync
        if ((!this.preDeleteEnabled) && (localFolderFile != null)) {

            // Deletion runs only after a walk that finished without failure, because a failed walk
            // leaves pathsFound without the items past the failure point, and deleting against it
            // would remove files that still exist remotely.
            if ((!isStopRequested()) && result) {
                deleteUnlisted(this.appContext, localFolderFile, pathsFound);

                if (isStopRequested()) {
                    DownloadHelper.reportFileStatus(this.appContext, null, 107,
                            this.loggingEnabled, this.reportProgress);
                    return;
                }
            }
        }

        final String resultMsg = String.format(Locale.US,
                "Finished. The value being returned for success = %b", result);
        DownloadHelper.logInfo(resultMsg, this.loggingEnabled);

        if (result) {
            scheduleNextSync(this.appContext, this.syncMinutes, this.subscriptionToValidate);
        } else {
            scheduleNextSync(this.appContext, 1, this.subscriptionToValidate);
        }
    }

    /**
     * Starts an asynchronous chain of billing setup, then the in-app query, then the subscription
     * query, ending in updateSubscriptionState. Nothing waits for it, so the outcome lands while
     * runSync is working. A null subscription name, a setup response code other than 0, or an
     * exception leaves subscriptionValid true.
     */
    private void checkSubscriptions(final Context appContext, final String subscriptionName) {
        if (subscriptionName == null) return;

        try {
            final BillingClient billingClient =
                    BillingClient
                            .newBuilder(appContext)
                            .setListener(this)
                            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                            .build();

            //start the connection after initializing the billing client
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult != null) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == 0) {
                            // The same list object is reused and emptied, then passed down the
                            // whole query chain.
                            if (purchaseTokens == null) {
                                purchaseTokens = new ArrayList<>();
                            } else {
                                purchaseTokens.clear();
                            }

                            //queryPurchases
                            queryInAppPurchases(billingClient, purchaseTokens);
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Note: no need to do anything here
                }
            });
        } catch (Exception ignore) {
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns 0 or -1; the streams stay open for the
     * callers' try-with-resources to close. Any read or write exception returns false, which
     * downloadFile treats as a failed download.
     */
    private boolean copyStream(InputStream ins, OutputStream os) {
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = ins.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
            return true;
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    /**
     * Downloads into a hidden sibling whose name starts with a dot and renames it to the final
     * name only after its length matches the remote size, so the final name never holds a partial
     * file. Returns the current entry, the new entry, or null on failure.
     */
    private FileEntry downloadFile(Context appContext, NextcloudAPI apiClient,
                             HashMap<String, FileEntry> existingLocalFiles,
                             FileEntry containerFolder, String subPath, String filename, String remotePath,
                             DateTime remoteFileTimestamp, long remoteFileSize) {

        // Does this local file already exist?
        boolean hasIt = false;
        String finalPath = subPath + filename;
        FileEntry finalFile = null;
        String hiddenDownloadPath = subPath + "." + filename;
        boolean hasPrevTry = false;
        FileEntry hiddenFile = null;

        // Keys join the level prefix and the name: subPath "/Photos/" with "a.jpg" gives
        // "/Photos/a.jpg", and the hidden attempt is "/Photos/.a.jpg".
        hasIt = existingLocalFiles.containsKey(finalPath);
        if (hasIt) {
            finalFile = existingLocalFiles.get(finalPath);
        }

        hasPrevTry = existingLocalFiles.containsKey(hiddenDownloadPath);
        if (hasPrevTry) {
            hiddenFile = existingLocalFiles.get(hiddenDownloadPath);
        }

        if (hasIt && (finalFile != null)) {
            // We have it, check the file timestamps and file
            long wrapperTimestamp = finalFile.lastModified();
            long wrapperSize = finalFile.length();

            // Kept only when the remote time is not newer and the sizes match; remote time 1000
            // against local 2000 with 500 bytes each is current, while remote time 3000 or a
            // remote size of 501 forces a new download.
            if (!(remoteFileTimestamp.getValue() > wrapperTimestamp || remoteFileSize != wrapperSize)) {
                // We have a valid, up-to-date file already
                DownloadHelper.reportFileStatus(appContext, finalFile, 0,
                        this.loggingEnabled, this.reportProgress);
                return finalFile;
            }
        }

        if (hasPrevTry && (hiddenFile != null)) {
            // Remove old, hidden previous attempt
            try {
                hiddenFile.delete();
            } catch (Exception e) {
                String msg = String.format(Locale.US,
                        "Failed to delete previous download attempt %s",
                        hiddenFile.getPath());
                DownloadHelper.logInfo(msg, this.loggingEnabled);
            }
        }

        // Dropped from the map whether or not the delete worked, since a new hidden file takes its
        // place below.
        existingLocalFiles.remove(hiddenDownloadPath);

        // Download it
        final FileEntry newHiddenFileEntry = new FileEntry(appContext, containerFolder, hiddenDownloadPath);

        // Report the status
        DownloadHelper.reportFileStatus(appContext,
                newHiddenFileEntry, 3,
                this.loggingEnabled, this.reportProgress);

        String msg;

        msg = String.format(Locale.US, "Opening output stream to %s",
                newHiddenFileEntry.getPath());
        DownloadHelper.logInfo(msg, this.loggingEnabled);

        boolean result = false;

        // try-with-resources closes the hidden file before its length is checked; an exception
        // from opening or closing leaves result as it was last set.
        try (OutputStream stream = newHiddenFileEntry.openOutputStream()) {
            msg = String.format(Locale.US, "Starting download to %s",
                    newHiddenFileEntry.getPath());
            DownloadHelper.logInfo(msg, this.loggingEnabled);

            result = downloadToStream(apiClient, stream, remotePath);
        } catch (Exception e) {
            // A failure to close keeps the download result
        }

        if (!result) {
            if (hiddenFile != null) {
                msg = String.format(Locale.US,
                        "Failed to download to the hidden file %s",
                        hiddenFile.getPath());
                DownloadHelper.logInfo(msg, this.loggingEnabled);
            }

            // Report the error
            DownloadHelper.reportFileStatus(appContext,
                    newHiddenFileEntry, 999,
                    this.loggingEnabled, this.reportProgress);

            return null;
        }

        // A length differing from the remote size after a reported success counts as a failure;
        // the final file is left untouched.
        if (remoteFileSize != newHiddenFileEntry.length()) {
            msg = String.format(Locale.US,
                    "Failed to close download file %s",
                    newHiddenFileEntry.getPath());
            DownloadHelper.logInfo(msg, this.loggingEnabled);

            // Report the error
            DownloadHelper.reportFileStatus(appContext,
                    newHiddenFileEntry, 999,
                    this.loggingEnabled, this.reportProgress);

            return null;
        }

        // We now have a valid hidden file
        // Create the new File wrapper object for the permanent file
        // If there is an old final file, or a new final file with the new timestamp, remove it...
        if (hasIt && (finalFile != null)) {
            // The old final file is removed only now that a verified replacement exists.
            finalFile.delete();
            existingLocalFiles.remove(finalPath);
        }

        FileEntry newFinalFileEntry = new FileEntry(appContext, containerFolder, finalPath);

        // Also clears anything at the final name that the map did not know of, so renameTo has a
        // free target.
        if (newFinalFileEntry.exists()) {
            newFinalFileEntry.delete();
        }

        msg = String.format(Locale.US, "Renaming from %s to %s",
                newHiddenFileEntry.getPath(), newFinalFileEntry.getPath());
        DownloadHelper.logInfo(msg, this.loggingEnabled);

        // A failed rename reports 999 on the hidden entry and returns null, which aborts the walk.
        if (!newHiddenFileEntry.renameTo(newFinalFileEntry)) {
            DownloadHelper.reportFileStatus(appContext, newHiddenFileEntry, 999,
                    this.loggingEnabled, this.reportProgress);
            return null;
        }

        DownloadHelper.reportFileStatus(appContext,
                newFinalFileEntry, 2,
                this.loggingEnabled, this.reportProgress);

        return newFinalFileEntry;
    }

    /**
     * Returns a writable local folder for dirname under parentFolder, keyed as parentPath +
     * dirname in existingLocalFiles. The parent must exist and be writable or 999 and null result;
     * a directory already in the map is returned even when not writable, while a plain file under
     * that key is deleted so a folder can take its place.
     */
    private FileEntry getOrCreateFolder(Context appContext, FileEntry parentFolder, String parentPath, String dirname,
                                  HashMap<String, FileEntry> existingLocalFiles) {

        if (!parentFolder.exists()) {
            // Report the error
            DownloadHelper.reportFileStatus(appContext,
                    parentFolder, 999,
                    this.loggingEnabled, this.reportProgress);

            return null;
        }

        if (!parentFolder.canWrite()) {
            // Report the error
            DownloadHelper.reportFileStatus(appContext,
                    parentFolder, 999,
                    this.loggingEnabled, this.reportProgress);

            return null;
        }

        boolean hasIt = false;
        String finalPath = parentPath + dirname;
        FileEntry finalFile = null;

        hasIt = existingLocalFiles.containsKey(finalPath);
        if (hasIt) {
            finalFile = existingLocalFiles.get(finalPath);
        }

        // Do we have it?
        if (hasIt && (finalFile != null)) {
            // A known directory is reused; status 0 is reported only when it is writable.
            if (finalFile.isDirectory()) {
                if (finalFile.canWrite()) {
                    // We have a valid, up-to-date folder already
                    DownloadHelper.reportFileStatus(appContext, finalFile, 0,
                            this.loggingEnabled, this.reportProgress);
                }
                return finalFile;
            } else {
                // Remove it: it's a file
                finalFile.delete();
            }
        }

        // Create it
        FileEntry newFolderWrapper = parentFolder.getChild(parentPath, dirname);

        // Whatever getChild returns is accepted only if it then exists and is writable; otherwise
        // 999 and null end the walk.
        if (newFolderWrapper.exists() && newFolderWrapper.canWrite()) {
            // We now have a valid folder
            DownloadHelper.reportFileStatus(appContext,
                    newFolderWrapper, 1,
                    this.loggingEnabled, this.reportProgress);

            return newFolderWrapper;
        }

        // Error status
        DownloadHelper.reportFileStatus(appContext,
                newFolderWrapper, 999,
                this.loggingEnabled, this.reportProgress);

        return null;
    }

    /**
     * Fetches the file body over WebDAV through the single sign-on API. The path is
     * percent-encoded with "/" kept, so "/Photos/my file.jpg" becomes
     * "/remote.php/webdav/Photos/my%20file.jpg".
     */
    private boolean downloadToStream(NextcloudAPI apiClient, OutputStream stream, String remotePath) {
        String urlEndpoint = "/remote.php/webdav" + remotePath;
        urlEndpoint = Uri.encode(urlEndpoint, "/");

        NextcloudRequest nextcloudRequest = new NextcloudRequest.Builder()
                .setMethod("GET")
                .setUrl(urlEndpoint)
                .build();

        boolean result = false;
        // The response stream is closed by try-with-resources; a request or close that throws
        // leaves result as it was last set.
        try (InputStream ins = apiClient.performNetworkRequest(nextcloudRequest)) {
            result = copyStream(ins, stream);
        } catch (Exception e) {
            // A failure to close keeps the copy result
        }
        return result;
    }

    /**
     * Picks the local sync folder: a content Uri when localUri has at least 3 characters, else
     * localPath, with localPath tried again if the first attempt threw. A missing folder is
     * created, and failure to create it gives null; a directory that is not writable gives null.
     * An entry that exists but is not a directory is only logged and still returned.
     */
    private FileEntry resolveLocalFolder() {
        // Locate the local folder
        FileEntry localFolderFile = null;
        if ((this.localUri != null) && (this.localUri.length() >= 3)) {
            String msg = String.format(Locale.US, "Using local Uri: %s", this.localUri);
            DownloadHelper.logInfo(msg, this.loggingEnabled);

            try {
                localFolderFile = new FileEntry(this.appContext, Uri.parse(this.localUri));
            } catch (Exception e) {
                // Local folder is (null)
                // Fall-through to below
            }
        } else {
            if (this.localPath != null) {
                String msg = String.format(Locale.US, "Using local path: %s", this.localPath);
                DownloadHelper.logInfo(msg, this.loggingEnabled);
            }

            try {
                localFolderFile = new FileEntry(this.localPath);
            } catch (Exception e) {
                // Local folder is (null)
                // Fall-through to below
            }
        }

        // Runs after either branch fails, so a Uri that cannot be parsed falls back to the plain
        // path.
        if (localFolderFile == null) {
            if (this.localPath != null) {
                String msg = String.format(Locale.US, "Using local path: %s", this.localPath);
                DownloadHelper.logInfo(msg, this.loggingEnabled);
            }

            try {
                localFolderFile = new FileEntry(this.localPath);
            } catch (Exception ignore) {
                // Local folder is (null)
                // Fall-through to below
            }
        }

        if (localFolderFile == null) {
            String msg = "Local path file wrapper is (null)";
            DownloadHelper.logInfo(msg, this.loggingEnabled);
        } else if (!localFolderFile.exists()) {
            // A failed creation leads to null, and runSync then creates a folder under external
            // storage instead.
            if (localFolderFile.createDirectory()) {
                String msg = String.format(Locale.US, "Local folder created: %s",
                        localFolderFile.toString());
                DownloadHelper.logInfo(msg, this.loggingEnabled);
            } else {
                String msg = String.format(Locale.US, "Local folder does *not* exist and " +
                                "could *not* be created: %s",
                        localFolderFile.toString());
                DownloadHelper.logInfo(msg, this.loggingEnabled);

                localFolderFile = null;
            }
        } else {
            String msg = String.format(Locale.US, "Local folder exist: %s",
                    localFolderFile.toString());
            DownloadHelper.logInfo(msg, this.loggingEnabled);
        }

        if ((localFolderFile != null) && localFolderFile.isDirectory()) {
            if (localFolderFile.canWrite()) {
                String msg = String.format(Locale.US, "Local folder is a directory and is writable: %s",
                        localFolderFile.toString());
                DownloadHelper.logInfo(msg, this.loggingEnabled);
            } else {
                String msg = String.format(Locale.US,
                        "Local folder is a directory but is *not* writeable: %s",
                        localFolderFile.toString());
                DownloadHelper.logInfo(msg, this.loggingEnabled);

                return null;
            }
        } else if (localFolderFile == null) {
            String msg = "Local folder is (null)";
            DownloadHelper.logInfo(msg, this.loggingEnabled);
        } else {
            String msg = String.format(Locale.US, "Local folder is *not* a directory : %s",
                    localFolderFile.toString());
            DownloadHelper.logInfo(msg, this.loggingEnabled);
        }

        return localFolderFile;
    }

    /**
     * Reads every setting from the work input data with fixed keys and defaults: request code
     * 1234, a 60-minute interval, mobile data and logging on, and debug, progress and pre-delete
     * off.
     */
    private void loadSettings(Data inputData) {
        // Pull the settings from the inputData
        this.alarmRequestCode = inputData.getInt("com.galmelin.btsdrive.kAlarmRequestCode", 1234);
        this.alarmAction = inputData.getString("com.galmelin.btsdrive.kAlarmAction");
        if (this.alarmAction == null) {
            // Use fall-back default
            this.alarmAction = "com.galmelin.vkdrive.VKDRIVE_ALARM_ACTION";
        }

        this.folderId = inputData.getString("com.galmelin.btsdrive.kFolderID");
        this.folderName = inputData.getString("com.galmelin.btsdrive.kFolderName");
        this.localStorePath = inputData.getString("com.galmelin.btsdrive.kLocalPath");
        this.accountName = inputData.getString("com.galmelin.btsdrive.kAccountName");
        // remoteFolderPath reads the same key as folderName, and localPath the same key as
        // localStorePath; the folder name is used directly as the remote path to list.
        this.remoteFolderPath = inputData.getString("com.galmelin.btsdrive.kFolderName");
        this.syncMinutes = inputData.getInt("com.galmelin.btsdrive.kSyncMinutes", 60);
        this.localPath = inputData.getString("com.galmelin.btsdrive.kLocalPath");
        this.localUri = inputData.getString("com.galmelin.btsdrive.kLocalUri");
        this.subscriptionToValidate = inputData.getString("com.galmelin.btsdrive.kSubscriptionToValidate");
        this.mobileDataEnabled = inputData.getBoolean("com.galmelin.btsdrive.kEnableMobileData", true);
        this.loggingEnabled = inputData.getBoolean("com.galmelin.btsdrive.kEnableLogging", true);
        this.reportDebug = inputData.getBoolean("com.galmelin.btsdrive.kReportDebug", false);
        this.reportProgress = inputData.getBoolean("com.galmelin.btsdrive.kReportProgress", false);
        this.preDeleteEnabled = inputData.getBoolean("com.galmelin.btsdrive.kEnablePreDelete", false);
    }

    /**
     * Settings load before the first status report because that report uses loggingEnabled and
     * reportProgress from them.
     */
    public DownloadWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);

        this.appContext = appContext;
        loadSettings(params.getInputData());

        DownloadHelper.reportFileStatus(this.appContext, null, 108, this.loggingEnabled,
                this.reportProgress);
    }

    // Purchase updates are not used
    @Override
    public void onPurchasesUpdated(BillingResult e, List<Purchase> list) {
    }

    /**
     * Marks the subscription invalid when the expected product ID is missing from the collected
     * list, and never sets it back to true; it runs only after both queries have added their
     * products.
     */
    public void updateSubscriptionState() {
        if (!this.purchaseTokens.contains(this.subscriptionToValidate)) {
            // Set the flag that we are invalid and return it
            this.subscriptionValid = false;
        }
    }

    /**
     * First callback of the query chain: adds the in-app products, then queries subscriptions on
     * the same client and list. Shares this worker's lock with handleSubsPurchases.
     */
    public synchronized void handleInAppPurchases(final BillingClient billingClient,
                                                  final ArrayList<String> purchaseTokens,
                                                  List<Purchase> purchases) {
        // Handle the results
        for (Purchase purchase : purchases) {
            purchaseTokens.addAll(purchase.getProducts());
        }

        // Next, get the subscriptions...
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType("subs")
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                        //pass the values of subscriptions to handleSubsPurchases() method
                        handleSubsPurchases(purchaseTokens, list);
                    }
                });
    }

    /**
     * Last step of the chain: adds the subscription products and then judges the combined list, so
     * an in-app product with the expected ID also counts.
     */
    public synchronized void handleSubsPurchases(ArrayList<String> purchaseTokens, List<Purchase> purchases) {
        // Handle the results
        for (Purchase purchase : purchases) {
            purchaseTokens.addAll(purchase.getProducts());
        }
        // Only update once our data structure if fully ready
        updateSubscriptionState();
    }

    /**
     * Called when WorkManager stops this work; lowers the shared count, clamped at zero, and
     * closes the Nextcloud connection. isStopped then returns true, so the sync loops exit at
     * their next check.
     */
    @Override
    public void onStopped() {
        int count = runningCount;
        count--;
        if (count < 0) count = 0;

        runningCount = count;

        if (this.nextcloudApi != null) {
            try {
                this.nextcloudApi.stop();
            } catch (Exception ignore) {
            }
            this.nextcloudApi = null;
        }
    }

    /**
     * Runs on WorkManager's background thread. An exception from the sync schedules a retry in 5
     * minutes and still returns success, so WorkManager itself never retries; only an exception
     * while handling that first one returns failure.
     */
    @Override
    public ListenableWorker.Result doWork() {
        try {
            DownloadHelper.reportFileStatus(this.appContext, null, 100,
                    this.loggingEnabled, this.reportProgress);

            runningCount++;

            // Started before runSync so the billing answer can arrive during the walk and end it
            // through isStopRequested.
            checkSubscriptions(this.appContext, this.subscriptionToValidate);

            runSync();
            DownloadHelper.reportFileStatus(this.appContext, null, 101, this.loggingEnabled,
                    this.reportProgress);
        } catch (Exception e) {
            // Exception caught, treat it as "unknown"
            try {
                scheduleNextSync(this.appContext, 5, this.subscriptionToValidate);

                DownloadHelper.reportFileStatus(this.appContext, null, 999,
                        this.loggingEnabled, this.reportProgress);

                DownloadHelper.reportFileStatus(this.appContext, null, 101, this.loggingEnabled,
                        this.reportProgress);
            } catch (Exception e2) {
                return ListenableWorker.Result.failure();
            }

            return ListenableWorker.Result.success();
        }
        return ListenableWorker.Result.success();
    }

    /**
     * Second step of the billing chain, started after a successful setup; the response code is not
     * checked, and the list goes straight to handleInAppPurchases.
     */
    void queryInAppPurchases(final BillingClient billingClient,
                             final ArrayList<String> purchaseTokens) {
        // Now we query the in-apps
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType("inapp")
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult responseCode, List<Purchase> list) {
                        //pass the values in-apps list to handleInAppPurchases() method
                        handleInAppPurchases(billingClient, purchaseTokens, list);
                    }
                });
    }

    /**
     * Returns the static count shared by all instances.
     */
    public static int getRunningCount() {
        return runningCount;
    }
}
