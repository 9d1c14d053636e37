/*
 * Runs one background pass that mirrors a personal-cloud folder into a local folder, then
 * schedules the next pass by alarm. doWork starts an asynchronous billing query, whose callbacks
 * can clear subscriptionValid and so make shouldStop true partway through a pass, and then calls
 * performSync. performSync resolves the local root and walks the remote tree through
 * syncRemoteFolder, which creates folders and downloads changed files through a hidden temporary
 * file. It removes local items whose paths were not seen remotely, either before or after
 * downloading depending on enablePreDelete. Each exit of performSync other than a stop request
 * ends in scheduleNextSync: 1 minute after failures, 5 when offline, syncMinutes after success.
 */
package com.galmelin.btspersonalcloud;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Data;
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

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Settings come from the WorkManager input Data read in the constructor; the worker also acts as
 * the billing PurchasesUpdatedListener, though it ignores purchase updates.
 */
public class DownloadWorker extends Worker implements PurchasesUpdatedListener  {

    /**
     * These alarm settings are read from the input data and passed unchanged to AlarmScheduler by
     * scheduleNextSync, so the next run receives the same configuration.
     */
    private int alarmRequestCode;
    private String alarmAction;

    private String folderId;
    private String folderDisplayName;
    private String alarmLocalPath;
    private String accountName;

    /**
     * Product ids gathered from in-app and subscription purchases by the billing callbacks; null
     * until billing setup first succeeds, and cleared rather than replaced on a later setup.
     */
    private ArrayList ownedSkus;

    /**
     * Starts true so a pass proceeds while the billing query is pending or when no subscription is
     * requested; only checkSubscriptionValid sets it false, and nothing here sets it back.
     */
    private boolean subscriptionValid = true;

    private Context appContext;

    /**
     * Static, so shared by every worker in the process: doWork increments it, onStopped decrements
     * it with a floor of zero, and getRunningCount exposes it.
     */
    private static int runningCount = 0;

    private String folderName;
    private String localPath;
    private String localUri;
    private int syncMinutes;
    private boolean enableMobileData;
    private boolean enableLogging;
    private boolean reportDebug;
    private boolean reportProgress;
    private boolean enablePreDelete;
    private String subscriptionToValidate;

    /**
     * Server url and token used to build download urls; loaded at the start of performSync and set
     * to null by scheduleNextSync.
     */
    private SigninPersonalCloudActivity.AccountInfo cloudClient;

    /**
     * Class constructor
     */
    public DownloadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        appContext = context;

        Data data = workerParams.getInputData();
        readInputData(data);

        // The input data must be read first, because this report uses the enableLogging and
        // reportProgress flags it sets.
        DownloadHelper.reportFileStatus(appContext, null,
                108, enableLogging, reportProgress);
    }

    /**
     * True when WorkManager has stopped this work or the billing callbacks found the required
     * product missing; the long loops poll it between items, so either condition ends the pass at
     * the next check.
     */
    private boolean shouldStop() {
        boolean stopped = isStopped();
        if (!subscriptionValid) {
            stopped = true;
        }
        return stopped;
    }

    private void logSyncStart() {
        DownloadHelper.logInfo(String.format(Locale.US,
                "Start SyncFoldersTask: mRemoteFolderPath=%s, mLocalPath=%s, mLocalUriString=%s, mReportProgress=%b, mEnableLogging=%b",
                folderName, localPath, localUri, reportProgress, Boolean.TRUE), enableLogging);
    }

    // Syncs a remote folder into a local folder, recursing into subfolders.
    // Missing local folders are created and remote files are downloaded unless an
    // up to date local copy of the same size already exists.
    // The local path of every remote item is added to remoteFilePaths so that
    // local files not found remotely can be deleted later.
    private boolean syncRemoteFolder(Context context, String pcRemoteFolder, FileEntry folder, String folderPath,
                                     ArrayList remoteFilePaths, HashMap<String, FileEntry> fileMap) {
        List remoteFolderContent;
        try {
            // A listing error or a null list fails this folder, and each caller up the recursion
            // then returns false, which performSync turns into a 1-minute retry.
            remoteFolderContent = RemoteFolders.listFolder(context, pcRemoteFolder);
        }
        catch (Exception ex) {
            DownloadHelper.logInfo(String.format(Locale.US,
                    "Failed to get folder items from Google Drive, Exception was %s",
                    ex.getLocalizedMessage()), enableLogging);
            DownloadHelper.logInfo(String.format(
                    Locale.US, "No Files. The value being returned for success = %b", Boolean.TRUE), enableLogging);
            return false;
        }

        if (remoteFolderContent == null) {
            return false;
        }

        DownloadHelper.logInfo(String.format(
                Locale.US, "Got %d remote folder items", remoteFolderContent.size()), enableLogging);

        boolean retVal = true;

        Iterator<RemoteFile> folderIterator = remoteFolderContent.iterator();
        while (folderIterator.hasNext()) {
            RemoteFile nextFile = folderIterator.next();
            String mimeType = nextFile.getMimeType();
            String remotePath = nextFile.getRemotePath();
            DateTime modifiedDate = new DateTime(nextFile.getModifiedTimestamp());
            long fileSize = nextFile.getLength();

            String localFileName = DriveNames.folderDisplayName("personalcloud", remotePath);
            // Names that are empty, "." or "..", or that contain a separator are skipped and not
            // added to remoteFilePaths, so no remote item can resolve outside its parent folder.
            if (!isSingleLocalName(localFileName)) {
                DownloadHelper.logInfo(String.format(Locale.US,
                        "Skipping remote item %s", remotePath), enableLogging);
                if (shouldStop()) {
                    break;
                }
                continue;
            }
            // Entries end with a separator: with folderPath "/" and local name "Docs",
            // localFilePath is "/Docs/", which is also the folderPath passed when recursing into
            // that folder.
            String localFilePath = folderPath + localFileName + File.separator;

            // deleteUnlistedLocal keeps a local item only when its getFullPath string equals one
            // of these entries exactly.
            remoteFilePaths.add(localFilePath);     // so we can remove local files not found remotely

            // Items whose mime type is "DIR" are folders and everything else is downloaded as a
            // file; mimeType must not be null, since contentEquals would throw.
            if (mimeType.contentEquals("DIR")) {
                // The fileMap key is folderPath plus the name, e.g. "/" + "Docs" = "/Docs"; if the
                // folder can be neither found nor obtained, the whole pass fails.
                FileEntry nextFolder = resolveLocalFolder(
                        context, folder, folderPath, DriveNames.folderDisplayName("personalcloud", remotePath), fileMap);
                if (nextFolder == null) {
                    return false;
                }

                // When stopped, the folder is obtained but not entered; the check at the end of
                // the loop then breaks out.
                if (!shouldStop()) {
                    DownloadHelper.logInfo(String.format(
                            Locale.US, "Looking for items in folder %s/%s", nextFolder, localFilePath), enableLogging);
                    // The recursion shares remoteFilePaths and fileMap, so paths from the whole
                    // tree build up in one list.
                    retVal = syncRemoteFolder(context, remotePath, nextFolder, localFilePath,
                            remoteFilePaths, fileMap);
                    if (!retVal) {
                        return retVal;
                    }
                }
            }
            else {
                DownloadHelper.logInfo(String.format(
                        Locale.US, "CreatingFile for items in folder %s%s", folderPath, remotePath), enableLogging);

                // The network is rechecked before every file, so losing the connection mid-pass
                // reports 104 and returns false.
                if (DownloadHelper.isNetworkUnavailable(context, enableMobileData)) {
                    DownloadHelper.reportFileStatus(
                            context, null, 104,
                            enableLogging, reportProgress);
                    return false;
                }

                // Built from the saved server url and token plus the remote path; if
                // loadCloudClient left cloudClient null, the NullPointerException here is caught
                // by performSync, which reports 999 and retries in 1 minute.
                String downloadUrl = new ServerRequest(
                        ServerRequestTask.RequestCommand.get_file.name(),
                        cloudClient.url,
                        "", "",
                        remotePath, cloudClient.token).getDownloadUrl();

                // A null result means the download, the size check or the rename failed; the pass
                // then stops without handling the remaining items.
                FileEntry downloadedFile = downloadFile(context, fileMap, folder, folderPath,
                        DriveNames.folderDisplayName("personalcloud", remotePath),
                        downloadUrl, modifiedDate, fileSize);
                if (downloadedFile == null) {
                    return false;
                }
            }

            if (shouldStop()) {
                break;
            }
        }

        return retVal;
    }


    // Collects the local paths of all remote items below a folder, recursing into subfolders.
    private boolean collectRemoteFolders(ArrayList list, String pcFolderID, String pcFolderPath) {
        List allFiles;
        try {
            // Uses the worker's own context; a listing error returns false after logging.
            allFiles = RemoteFolders.listFolder(appContext, pcFolderID);
        }
        catch (Exception ex) {
            DownloadHelper.logInfo(String.format(Locale.US,
                            "Failed to get folder items from Personal Cloud Drive, Exception was %s",
                            ex.getLocalizedMessage()), enableLogging);
            DownloadHelper.logInfo(String.format(
                    Locale.US, "No Files. The value being returned for success = %b", Boolean.FALSE), enableLogging);
            return false;
        }

        // Status 106 is reported once per listed folder, with a FileEntry built from the remote
        // folder path.
        DownloadHelper.reportFileStatus(appContext, new FileEntry(pcFolderID),
                106, enableLogging, reportProgress);
        DownloadHelper.logInfo(String.format(Locale.US, "Got %d remote folder items", allFiles.size()), enableLogging);

        Iterator<RemoteFile> folderIterator = allFiles.iterator();
        while (folderIterator.hasNext()) {
            // A stop request ends collection with false before the next item is read.
            if (shouldStop()) {
                return false;
            }

            RemoteFile nextFile = folderIterator.next();
            String mimeType = nextFile.getMimeType();
            String remotePath = nextFile.getRemotePath();
            // Entries are local paths below the chosen folder: with pcFolderPath "/Docs" and
            // remotePath "/Docs/a.txt", relativePath gives "/a.txt", so the entry is "/a.txt/".
            String relative = relativePath(remotePath, pcFolderPath);
            list.add((relative.startsWith(File.separator) ? "" : File.separator) + relative + File.separator);

            if (mimeType.contentEquals("DIR")) {
                // Recursion passes folderName as the prefix to strip, and performSync starts with
                // pcFolderPath equal to folderName, so every level is made relative to the same
                // remote root.
                collectRemoteFolders(list, remotePath, folderName);
            }
        }

        DownloadHelper.logInfo(String.format(Locale.US,
                "The value being returned for success = %b", Boolean.TRUE), enableLogging);
        return true;
    }

    /**
     * Walks the local tree depth first, deleting each file whose full path is not in
     * remoteFilePaths and then the folder itself if its own path is missing too; children come
     * before their folder so it can be emptied first. A successful delete reports -1 and a failed
     * one 999. On a stop request the loop ends and the folder itself is left alone.
     */
    private void deleteUnlistedLocal(Context context, FileEntry localFolder, ArrayList remoteFilePaths) {
        if (localFolder.exists()) {
            FileEntry[] fileList = localFolder.listFiles();
            for (FileEntry nextFile : fileList) {
                if (nextFile.isDirectory()) {
                    if (!shouldStop()) {
                        deleteUnlistedLocal(context, nextFile, remoteFilePaths);
                    }
                }
                else {
                    if (!remoteFilePaths.contains(nextFile.getFullPath())) {
                        if (nextFile.delete()) {
                            DownloadHelper.reportFileStatus(context, nextFile,
                                    -1, enableLogging, reportProgress);
                        }
                        else {
                            DownloadHelper.reportFileStatus(context, nextFile,
                                    999, enableLogging, reportProgress);
                        }
                    }
                }

                if (shouldStop()) {
                    break;
                }
            }

            if (!shouldStop()) {
                if (!remoteFilePaths.contains(localFolder.getFullPath())) {
                    if (localFolder.delete()) {
                        DownloadHelper.reportFileStatus(context, localFolder,
                                -1, enableLogging, reportProgress);
                    }
                    else {
                        DownloadHelper.reportFileStatus(context, localFolder,
                                999, enableLogging, reportProgress);
                    }
                }
            }


        }
        else {
            DownloadHelper.logInfo(String.format("Local Folder %s does *not* exist", localFolder.getPath()), enableLogging);
        }
    }

    /**
     * Schedules the next run by alarm and stores the delay under "kNextDownloadTime". The delay in
     * milliseconds is int arithmetic: 60 minutes gives 60 * 60 * 1000 = 3,600,000, and values up
     * to 35,791 minutes fit. The subscription id is passed on so the next run checks it again.
     */
    private void scheduleNextSync(Context context, int minutes, String subscriptionNeeded) {
        if (DownloadHelper.isNetworkUnavailable(context, enableMobileData)) {
            minutes = 5;        // without a usable network try again in a few minutes
        }

        DownloadHelper.logInfo(String.format(Locale.US, "Scheduling next sync in %d minutes", minutes), enableLogging);
        AlarmScheduler.scheduleAlarm(context, VKDriveAlarmReceiver.class, alarmRequestCode,
                alarmAction, minutes * 60 * 1000, true, subscriptionNeeded,
            "personalcloud", folderId, folderDisplayName, alarmLocalPath,
                localUri, syncMinutes, enableMobileData, enablePreDelete, accountName);

        DownloadHelper.saveNextDownloadTime(context, "kNextDownloadTime", minutes);
        // performSync and doWork call this only right before returning, so nothing later in the
        // same pass uses the cleared client.
        cloudClient = null;
    }

    /**
     * Starts an asynchronous chain (connection setup, then in-app purchases, then subscriptions,
     * ending in checkSubscriptionValid) and returns at once, so subscriptionValid may change
     * before or during performSync. With no subscription to verify nothing is queried, and any
     * error building or connecting the client is swallowed; either way subscriptionValid stays
     * true.
     */
    private void queryPurchases(Context context, String subscriptionToVerify) {
        if (subscriptionToVerify == null) {
            return;
        }

        try  {
            final BillingClient billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Only an OK setup continues the chain; on any other result or on a disconnect
                    // the owned list is not refreshed and subscriptionValid keeps its value.
                    if ((billingResult != null) && (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)) {
                        // The list is created on first use and cleared otherwise, so products from
                        // an earlier connection do not carry over.
                        if (getOwnedSkus(DownloadWorker.this) == null) {
                            setOwnedSkus(DownloadWorker.this, new ArrayList<>());
                        } else {
                            getOwnedSkus(DownloadWorker.this).clear();
                        }
                        queryInAppPurchases(billingClient, getOwnedSkus(DownloadWorker.this));
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
        catch (Exception ex) {
            // Do nothing
        }
    }

    /**
     * Any exception while loading the saved account is swallowed and leaves cloudClient null.
     */
    private void loadCloudClient(Context context) {
        try {
            cloudClient = SigninPersonalCloudActivity.loadAccountInfo(context);
        } catch (Exception ex) {
            cloudClient = null;
        }
    }

    /**
     * Runs one pass and chooses the next delay. Order matters: network and subscription checks
     * come first, then the local root is resolved and the remote root fetched, and only then are
     * files downloaded and unlisted local items deleted. After a stop request it reports 107 and
     * returns without scheduling another alarm.
     */
    private void performSync() {
        boolean retVal = true;
        // remoteFilePaths gathers local-form paths of everything seen remotely; fileMap stays
        // empty and serves only the fallback root and the case of no configured local folder.
        ArrayList remoteFilePaths = new ArrayList();
        HashMap<String, FileEntry> fileMap = new HashMap<>();
        FileEntry localPathFile = null;

        DownloadHelper.showToast("BTSDPCFDownloadWorker Started", reportDebug, appContext);
        DownloadHelper.logInfo("BTSDPCFDownloadWorker Started", enableLogging);

        loadCloudClient(appContext);

        logSyncStart();

        if (DownloadHelper.isNetworkUnavailable(appContext, enableMobileData)) {
            DownloadHelper.reportFileStatus(appContext, null,
                    104,
                    enableLogging, reportProgress);
            scheduleNextSync(appContext, 5, subscriptionToValidate);
            return;
        }

        if (!subscriptionValid) {
            DownloadHelper.reportFileStatus(appContext, null,
                    103,
                    enableLogging, reportProgress);
            scheduleNextSync(appContext, 5, subscriptionToValidate);
            return;
        }

        // May be null when neither the URI nor the path gives a writable folder; a fallback under
        // external storage is tried once the remote root is known.
        localPathFile = resolveLocalPath();

        // Without a remote folder there is nothing to sync, so the normal interval is used rather
        // than the short retry.
        if (folderName == null) {
            DownloadHelper.logInfo("Folder ID is null, nothing to do", enableLogging);
            scheduleNextSync(appContext, syncMinutes, subscriptionToValidate);
            return;
        }

        // Sync Root folder and contents
        try {
            remoteFilePaths.clear();            // so we can remove local files not found remotely

            DownloadHelper.logInfo(String.format(Locale.US,"Requesting files for %s", folderName), enableLogging);

            if (DownloadHelper.isNetworkUnavailable(appContext, enableMobileData)) {
                DownloadHelper.reportFileStatus(appContext, null,
                        104,
                        enableLogging, reportProgress);
                scheduleNextSync(appContext, 5, subscriptionToValidate);
                return;
            }

            // A null result is handled like a network failure: status 104 and a 5-minute retry.
            RemoteFile rootFolder = RemoteFolders.getFileInfo(cloudClient, folderName);

            if (rootFolder != null) {
                DownloadHelper.logInfo(String.format(Locale.US,
                                "getRemoteFolder for %s returned %s",
                                folderName, rootFolder.getRemotePath()), enableLogging);
            }
            else {
                DownloadHelper.logInfo(String.format(
                        "getRemoteFolder for %s returned null",
                        folderName), enableLogging);
            }

            // the configured local folder, before a fallback folder may replace it
            FileEntry configuredLocalPath = localPathFile;

            if (rootFolder != null) {
                if (localPathFile == null) {
                    // The fallback root is a folder under external storage named after the remote
                    // root path; fileMap is still empty here, so it always comes from getChild,
                    // and external storage must exist and be writable.
                    FileEntry externalStorage = new FileEntry(Environment.getExternalStorageDirectory());
                    localPathFile = resolveLocalFolder(appContext, externalStorage,
                            File.separator, rootFolder.getRemotePath(), fileMap);
                }
            }
            else {
                DownloadHelper.reportFileStatus(appContext, null,
                        104,
                        enableLogging, reportProgress);
                scheduleNextSync(appContext, 5, subscriptionToValidate);
                return;
            }

            if (localPathFile != null) {
                DownloadHelper.logInfo(String.format("Final local path will be %s", localPathFile.toString()), enableLogging);
            }
            else {
                DownloadHelper.logInfo("Final local path will be null", enableLogging);
            }

            if (localPathFile != null) {
                remoteFilePaths.add(File.separator);     // to not delete the local root folder
            }

            // With a configured folder, the existing local tree is indexed by collectTree so
            // downloadFile can find current copies; with the fallback folder the empty map makes
            // every file download again.
            HashMap<String, FileEntry> localPathFileMap = fileMap;
            if (configuredLocalPath != null) {
                localPathFileMap = configuredLocalPath.collectTree(File.separator);
            }

            // Pre-delete mode removes unlisted local items before downloading, using a separate
            // listing pass; the list is then restored to its snapshot (only the root entry, if
            // any) so the sync pass builds it again.
            if (enablePreDelete) {
                ArrayList pathsBeforeListing = new ArrayList(remoteFilePaths);
                if (localPathFile != null) {
                    if (!shouldStop()) {
                        // A stop during either the listing or the deletion reports 107 and returns
                        // without scheduling another alarm.
                        collectRemoteFolders(remoteFilePaths, folderName, folderName);
                        if (!shouldStop()) {
                            deleteUnlistedLocal(appContext, localPathFile, remoteFilePaths);
                            if (shouldStop()) {
                                DownloadHelper.reportFileStatus(appContext, null,
                                        107,
                                        enableLogging, reportProgress);
                                return;
                            }
                        } else {
                            DownloadHelper.reportFileStatus(appContext, null,
                                    107,
                                    enableLogging, reportProgress);
                            return;
                        }
                    }
                }

                remoteFilePaths.clear();                // get ready to sync the real way
                remoteFilePaths.addAll(pathsBeforeListing);
            }

            // Starts at the remote root with local prefix "/", so top-level entries look like
            // "/name/".
            retVal = syncRemoteFolder(appContext, folderName, localPathFile, File.separator,
                    remoteFilePaths, localPathFileMap);

            if (shouldStop()) {
                DownloadHelper.reportFileStatus(appContext, null,
                        107,
                        enableLogging, reportProgress);

                return;
            }
        }
        catch (Exception ex) {
            // Any exception in the pass reports 999 and retries in 1 minute; the logged retVal is
            // whatever was set before the failure.
            String msg = ex.getMessage();
            if (msg != null) {
                DownloadHelper.logInfo(msg, enableLogging);
            }

            DownloadHelper.logInfo(String.format(Locale.US,
                    "Exception. The value being returned for success = %b", retVal), enableLogging);

            DownloadHelper.reportFileStatus(appContext, null, 999,
                    enableLogging, reportProgress);

            scheduleNextSync(appContext, 1, subscriptionToValidate);
            return;
        }

        // Without pre-delete, deletion runs only after the sync returned true and no stop was
        // requested, so it always sees the full remote listing.
        if (!enablePreDelete) {
            if ((localPathFile != null) && !shouldStop()) {
                if (retVal) {
                    // delete local files not found on remote
                    deleteUnlistedLocal(appContext, localPathFile, remoteFilePaths);
                    if (shouldStop()) {
                        DownloadHelper.reportFileStatus(appContext, null,
                                107,
                                enableLogging, reportProgress);
                        return;
                    }
                }
            }
        }

        DownloadHelper.logInfo(String.format(Locale.US,
                "Finished. The value being returned for success = %b", retVal), enableLogging);

        // Success waits syncMinutes (60 by default); a failed pass retries in 1 minute, unless the
        // network is down, in which case scheduleNextSync uses 5.
        if (retVal) {
            scheduleNextSync(appContext, syncMinutes, subscriptionToValidate);
        }
        else {
            scheduleNextSync(appContext, 1, subscriptionToValidate);
        }
    }

    /**
     * Static accessors let the anonymous billing listener read and replace this worker's list.
     */
    static ArrayList getOwnedSkus(DownloadWorker downloadWorker) {
        return downloadWorker.ownedSkus;
    }

    static void setOwnedSkus(DownloadWorker downloadWorker, ArrayList ownedSkus) {
        downloadWorker.ownedSkus = ownedSkus;
    }

    /**
     * Sets subscriptionValid to false when the owned products lack subscriptionToValidate; it runs
     * after both in-app and subscription products were added, so a product of either kind
     * satisfies it.
     */
    public void checkSubscriptionValid() {
        if (!ownedSkus.contains(subscriptionToValidate)) {
            subscriptionValid = false;
        }
    }

    /**
     * Synchronized on the worker; adds every product id of each in-app purchase, then chains the
     * subscription query, which adds to the same list.
     */
    public synchronized void onInAppPurchasesLoaded(BillingClient billingClient, ArrayList ownedSkus, List list) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            ownedSkus.addAll(((Purchase) it.next()).getProducts());
        }

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
                        onSubscriptionsLoaded(ownedSkus, list);
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List list) {
        // Do nothing
    }

    /**
     * Last step of the chain started by queryPurchases: adds the subscription product ids, then
     * runs the check.
     */
    public synchronized void onSubscriptionsLoaded(ArrayList ownedSkus, List list) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            ownedSkus.addAll(((Purchase) it.next()).getProducts());
        }
        checkSubscriptionValid();
    }

    /**
     * Copies in 1 KB chunks until read returns -1 at end of stream; any IO error returns false,
     * which downloadFile treats as a failed download.
     */
    private boolean copyStream(InputStream in, OutputStream out) {
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void onStopped() {
        // WorkManager calls this when the work is stopped; the counter is clamped so it never
        // drops below zero.
        if (--runningCount < 0) {
            runningCount = 0;
        }
    }

    // Download one file.
    // If the local file exists, is not older than the remote one and has the same size it is kept as it is.
    //
    // Otherwise a hidden file left over from an earlier attempt is deleted,
    // the file is downloaded to a hidden file with a . at the front of the original name
    // and, if its size matches the remote size, renamed to the original name.
    private FileEntry downloadFile(Context context, HashMap<String, FileEntry> fileMap,
                                      FileEntry parent, String folderPath, String localName,
                                      String downloadUrl, DateTime fileModifyTime, long fileSize) {
        // Keys have the form built by syncRemoteFolder: folderPath "/Docs/" and name "a.txt" give
        // "/Docs/a.txt" and the hidden "/Docs/.a.txt".
        String originalEntryName = folderPath + localName;
        String hiddenEntryName = folderPath + "." + localName;

        FileEntry originalEntry = fileMap.containsKey(originalEntryName) ? fileMap.get(originalEntryName) : null;
        FileEntry hiddenEntry = fileMap.containsKey(hiddenEntryName) ? fileMap.get(hiddenEntryName) : null;

        if (originalEntry != null) {
            // For example, a remote size of 500 with a 500-byte local copy modified no earlier
            // than the remote time reports 0 and keeps the copy; any size difference forces a
            // download even when the local copy is newer.
            if ((fileModifyTime.getValue() <= originalEntry.lastModified()) && (fileSize == originalEntry.length())) {
                DownloadHelper.reportFileStatus(context, originalEntry,
                        0, enableLogging, reportProgress);
                return originalEntry;
            }
        }

        if (hiddenEntry != null) {
            try {
                hiddenEntry.delete();
            } catch (Exception ex) {
                DownloadHelper.logInfo(String.format(Locale.US,
                        "Failed to delete previous download attempt %s", hiddenEntry.getPath()), enableLogging);
            }
        }

        // Removed so a later lookup cannot return the deleted entry.
        if (fileMap.containsKey(hiddenEntryName)) {
            fileMap.remove(hiddenEntryName);
        }
        FileEntry partialEntry = new FileEntry(context, parent, hiddenEntryName);

        DownloadHelper.reportFileStatus(context, partialEntry,
                3, enableLogging, reportProgress);

        boolean status = false;
        DownloadHelper.logInfo(String.format(Locale.US,
                "Opening output stream to %s", partialEntry.getPath()), enableLogging);

        // try-with-resources closes the stream before the size check below reads the file length.
        try (OutputStream fo = partialEntry.openOutputStream())
        {
            DownloadHelper.logInfo(String.format(Locale.US,
                    "Starting download to %s", partialEntry.getPath()), enableLogging);
            status = downloadUrl(fo, downloadUrl);
        } catch (Exception e) {
            Log.i("BTSDPCFDownloadWorker", "Exception", e);
        }

        if (!status) {
            if (hiddenEntry != null) {
                DownloadHelper.logInfo(String.format(Locale.US,
                        "Failed to download to the hidden file %s", hiddenEntry.getPath()), enableLogging);
            }

            DownloadHelper.reportFileStatus(context, partialEntry,
                    999, enableLogging, reportProgress);
            return null;
        }

        // A size mismatch, e.g. 500 expected and 480 written, fails the file and leaves the hidden
        // copy in place.
        if (fileSize != partialEntry.length()) {
            DownloadHelper.logInfo(String.format(Locale.US,
                    "Failed to close download file %s", partialEntry.getPath()), enableLogging);

            DownloadHelper.reportFileStatus(context, partialEntry,
                    999, enableLogging, reportProgress);

            return null;
        }

        // The old copy is deleted only after the new one is complete and the right size, so a
        // failed download keeps the previous version.
        if (originalEntry != null) {
            originalEntry.delete();
            fileMap.remove(originalEntryName);
        }

        originalEntry = new FileEntry(context, parent, originalEntryName);
        if (originalEntry.exists()) {
            originalEntry.delete();      // Shouldn't be but just in case it is we will clean up before renameTo()
        }

        DownloadHelper.logInfo(String.format(Locale.US,
                "Renaming from %s to %s", partialEntry.getPath(), originalEntry.getPath()), enableLogging);
        // If the rename fails, the old copy is already gone and the data stays under the hidden
        // name.
        if (!partialEntry.renameTo(originalEntry)) {
            DownloadHelper.reportFileStatus(context, partialEntry,
                    999, enableLogging, reportProgress);
            return null;
        }

        DownloadHelper.reportFileStatus(context, originalEntry,
                2, enableLogging, reportProgress);

        return originalEntry;
    }

    /**
     * Returns a writable folder named remoteFolderPath under intoFolder, preferring an entry in
     * fileMap keyed by localFolderPath + remoteFolderPath; the parent must exist and be writable.
     * A mapped folder is returned even when read-only, with status 0 reported only when writable;
     * a mapped non-folder is deleted. Otherwise getChild supplies the folder, reported as 1, or
     * 999 and null when it is missing or read-only.
     */
    private FileEntry resolveLocalFolder(Context context, FileEntry intoFolder, String
            localFolderPath, String remoteFolderPath, HashMap<String, FileEntry> fileMap) {
        if (!intoFolder.exists()) {
            DownloadHelper.reportFileStatus(context, intoFolder,
                    999, enableLogging, reportProgress);
            return null;
        }

        if (!intoFolder.canWrite()) {
            DownloadHelper.reportFileStatus(context, intoFolder,
                    999, enableLogging, reportProgress);
            return null;
        }

        String fileFullPath = localFolderPath + remoteFolderPath;
        FileEntry localFolder = fileMap.containsKey(fileFullPath) ? fileMap.get(fileFullPath) : null;

        if (localFolder != null) {
            if (localFolder.isDirectory()) {
                if (localFolder.canWrite()) {
                    DownloadHelper.reportFileStatus(context, localFolder,
                            0, enableLogging, reportProgress);
                }

                return localFolder;
            }
            else {
                localFolder.delete();     // If it is not a folder
            }
        }

        localFolder = intoFolder.getChild(localFolderPath, remoteFolderPath);

        if (localFolder.exists() && localFolder.canWrite()) {
            DownloadHelper.reportFileStatus(context, localFolder,
                    1, enableLogging, reportProgress);
            return localFolder;
        }

        DownloadHelper.reportFileStatus(context, localFolder,
                999, enableLogging, reportProgress);
        return null;
    }

    /**
     * Accepts a single path segment only: e.g. "a.txt" passes, while "", ".", "..", "x/y" and any
     * name with the platform separator are rejected.
     */
    private static boolean isSingleLocalName(String name) {
        return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    /**
     * Strips needle as a plain string prefix; when either argument is empty or haystack does not
     * start with needle, haystack comes back unchanged, e.g. ("/Other/b", "/Docs") gives
     * "/Other/b".
     */
    public String relativePath(String haystack, String needle) {
        if (TextUtils.isEmpty(haystack) || TextUtils.isEmpty(needle) || !haystack.startsWith(needle)) {
            return haystack;
        }
        return haystack.substring(needle.length());
    }

    /**
     * Opens the URL and copies it into stream, which the caller owns and closes; a malformed URL
     * or any error gives false.
     */
    private boolean downloadUrl(OutputStream stream, String urlString) {
        boolean status;

        try {
            URL url = new URL(urlString);
            try (InputStream input = url.openStream()) {
                status = copyStream(input, stream);
            }
        }
        catch (Exception e) {
            Log.e("BTSDPCFDownloadWorker", "Exception", e);
            status = false;
        }

        return status;
    }

    /**
     * Picks the local root from the URI when set, otherwise from the plain path, and creates the
     * folder when it is missing. A URI is tried only if it has at least the 3 characters of "x:y";
     * if building from it throws, the plain path is tried instead. Null comes back when nothing
     * could be built, creation fails, or the directory cannot be written.
     */
    private FileEntry resolveLocalPath() {
        FileEntry localPathFile = null;

        try {
            if ((localUri != null) && (localUri.length() >= "x:y".length())) {
                DownloadHelper.logInfo(String.format(Locale.US,"Using local Uri: %s", localUri), enableLogging);
                localPathFile = new FileEntry(appContext, Uri.parse(localUri));
            }
            else {
                if (localPath != null) {
                    DownloadHelper.logInfo(String.format(Locale.US,"Using local path: %s", localPath), enableLogging);
                }
                localPathFile = new FileEntry(localPath);
            }
        }
        catch (Exception ex) {
            // Do nothing
        }

        if (localPathFile == null) {
            try {
                if (localPath != null) {
                    DownloadHelper.logInfo(String.format(Locale.US, "Using local path: %s", localPath), enableLogging);
                }
                localPathFile = new FileEntry(localPath);
            }
            catch (Exception ex) {
                // Do nothing
            }
        }

        if (localPathFile == null) {
            DownloadHelper.logInfo("Local path file wrapper is (null)", enableLogging);
        }
        else if (!localPathFile.exists()) {
            if (!localPathFile.createDirectory()) {
                DownloadHelper.logInfo(String.format(Locale.US,
                        "Local folder does *not* exist and could *not* be created: %s", localPathFile.toString()), enableLogging);
                localPathFile = null;
            }
            else {
                DownloadHelper.logInfo(String.format(Locale.US,
                        "Local folder created: %s", localPathFile.toString()), enableLogging);
            }
        }
        else {
            DownloadHelper.logInfo(String.format(Locale.US,
                        "Local folder exist: %s", localPathFile.toString()), enableLogging);
        }

        if ((localPathFile != null) && localPathFile.isDirectory()) {
            if (!localPathFile.canWrite()) {
                    DownloadHelper.logInfo(String.format(Locale.US,
                            "Local folder is a directory but is *not* writeable: %s", localPathFile.toString()), enableLogging);
                localPathFile = null;
            }
            else {
                DownloadHelper.logInfo(String.format(Locale.US,
                        "Local folder is a directory and is writable: %s", localPathFile.toString()), enableLogging);
            }
        }
        else if (localPathFile == null) {
            DownloadHelper.logInfo("Local folder is (null)", enableLogging);
        }
        else {
            DownloadHelper.logInfo(String.format(Locale.US,
                    "Local folder is *not* a directory : %s", localPathFile.toString()), enableLogging);
        }

        return localPathFile;
    }

    /**
     * Read input parameters from the WorkManager
     */
    private void readInputData(Data data) {
        // Defaults: request code 1234, a fixed alarm action, a 60-minute interval, mobile data and
        // logging on, and debug toasts, progress reports and pre-delete off.
        alarmRequestCode = data.getInt("com.galmelin.btsdrive.kAlarmRequestCode", 0x4D2 /* 1234 */);

        alarmAction = data.getString("com.galmelin.btsdrive.kAlarmAction");
        if (alarmAction == null) {
            alarmAction = "com.galmelin.vkdrive.VKDRIVE_ALARM_ACTION";
        }

        // folderDisplayName and folderName both read kFolderName, and alarmLocalPath and localPath
        // both read kLocalPath, so the alarm values always match the ones used for syncing.
        folderId = data.getString("com.galmelin.btsdrive.kFolderID");
        folderDisplayName = data.getString("com.galmelin.btsdrive.kFolderName");
        alarmLocalPath = data.getString("com.galmelin.btsdrive.kLocalPath");
        accountName = data.getString("com.galmelin.btsdrive.kAccountName");

        folderName = data.getString("com.galmelin.btsdrive.kFolderName");
        syncMinutes = data.getInt("com.galmelin.btsdrive.kSyncMinutes", 60);
        localPath = data.getString("com.galmelin.btsdrive.kLocalPath");
        localUri = data.getString("com.galmelin.btsdrive.kLocalUri");
        subscriptionToValidate = data.getString("com.galmelin.btsdrive.kSubscriptionToValidate");
        enableMobileData = data.getBoolean("com.galmelin.btsdrive.kEnableMobileData", true);
        enableLogging = data.getBoolean("com.galmelin.btsdrive.kEnableLogging", true);
        reportDebug = data.getBoolean("com.galmelin.btsdrive.kReportDebug", false);
        reportProgress = data.getBoolean("com.galmelin.btsdrive.kReportProgress", false);
        enablePreDelete = data.getBoolean("com.galmelin.btsdrive.kEnablePreDelete", false);
    }

    /**
     * First query of the chain; its result and the same list go to onInAppPurchasesLoaded.
     */
    void queryInAppPurchases(BillingClient billingClient, ArrayList ownedSkus) {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
                onInAppPurchasesLoaded(billingClient, ownedSkus, list);
            }
        });
    }

    public static int getRunningCount() {
        return runningCount;
    }

    /**
     * Reports 100 before and 101 after one pass, counting the run in runningCount. The billing
     * query starts before performSync, which runs on this worker thread. An exception escaping
     * performSync schedules a 5-minute retry and still returns success, so WorkManager does not
     * retry on its own; failure is returned only if that recovery itself throws.
     */
    @Override
    public Result doWork() {
        try {
            DownloadHelper.reportFileStatus(appContext, null,
                    100, enableLogging, reportProgress);

            ++runningCount;
            queryPurchases(appContext, subscriptionToValidate);
            performSync();

            DownloadHelper.reportFileStatus(appContext, null,
                    101, enableLogging, reportProgress);

            return Result.success();
        }
        catch (Exception ex) {
            try {
                scheduleNextSync(appContext, 5, subscriptionToValidate);

                DownloadHelper.reportFileStatus(appContext, null,
                        999, enableLogging, reportProgress);

                DownloadHelper.reportFileStatus(appContext, null,
                        101, enableLogging, reportProgress);

                return Result.success();
            }
            catch (Exception ex1) {
                return Result.failure();
            }
        }
    }

}
