/*
 * Mirrors one Google Drive folder tree into a local folder as a WorkManager worker, then schedules
 * its next run through an alarm. The constructor reads every setting from the input Data. doWork
 * starts an asynchronous Play Billing purchase check and then runs runSync on the worker thread.
 * runSync signs in silently, builds the Drive client and resolves the local target folder. It can
 * remove stale local items first, then walks the remote tree with syncRemoteFolder, which fetches
 * files through downloadFile and subfolders through ensureSubfolder. The billing callbacks may
 * clear syncEnabled while the sync runs, and shouldAbort then stops the walk; most exits of
 * runSync call scheduleNextSync.
 */
package com.galmelin.btsgoogledrive;

import android.accounts.Account;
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
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import download.AlarmScheduler;
import download.DownloadHelper;
import download.FileEntry;

import drive.DriveSettings;

import resources.StringResources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DownloadWorker extends Worker implements PurchasesUpdatedListener {
    /**
     * Set before readInputData runs and used for every helper call, so status reports and logs go
     * through the context given to the worker.
     */
    private Context appContext;

    /**
     * Shown as a toast only when reportDebug is set, and always passed to the logger.
     */
    private static String startMessage = "BTSDGDFDownloadWorker Started";
    /**
     * Shared by all workers. Incremented when work starts and decremented in onStopped().
     */
    private static int runningCount = 0;

    /**
     * Starts true, so a run proceeds unless verifySubscription finds subscriptionToValidate
     * missing from purchasedSkus. Each worker instance starts again from true.
     */
    private boolean syncEnabled = true;

    /**
     * Product ids gathered from both the in-app and the subscription queries. It is created, or
     * cleared, on each successful billing setup.
     */
    private ArrayList purchasedSkus;

    /**
     * Built in initDriveService only when a signed-in account has an Account. It is used by
     * listFolderItems, by runSync's root lookup and by downloadFile.
     */
    private Drive driveService;

    /**
     * Dropped in scheduleNextSync and onStopped, and rebuilt by initDriveService at the start of
     * each run.
     */
    private GoogleAccountCredential credential;

    private GoogleSignInAccount signedInAccount;

    /**
     * Drive id of the remote root. When null, runSync logs and reschedules at the normal interval
     * without touching any files.
     */
    private String folderId;
    private String folderName;
    /**
     * The product id checked by the billing chain, also forwarded to the alarm so the next run
     * validates the same product.
     */
    private String subscriptionToValidate;
    private String accountName;

    /**
     * Read from the same input key as folderName and used only in log messages.
     */
    private String remoteFolderPath;
    /**
     * Read from the same key as configuredLocalPath. This copy is used to resolve the local
     * folder, and configuredLocalPath is the one forwarded to the alarm.
     */
    private String localPath;
    private String configuredLocalPath;
    /**
     * When it is at least 3 characters long, resolveLocalFolder tries it before localPath.
     */
    private String localUri;

    /**
     * Delay after a successful run, or when folderId is null. Defaults to 60.
     */
    private int syncMinutes;
    /**
     * Identifies the alarm passed to AlarmScheduler. Defaults to 1234.
     */
    private int alarmRequestCode;

    private String alarmAction;

    private boolean enableMobileData;
    private boolean enableLogging;
    private boolean reportDebug;
    private boolean reportProgress;
    /**
     * Chooses when stale local items are removed: before downloading, from a separate full
     * listing, or after a successful walk, from the paths that walk gathered.
     */
    private boolean enablePreDelete;

    /**
     * Scopes for the account credential. Sign-in requests the same scope string separately.
     */
    private static final String[] driveScopes = {"https://www.googleapis.com/auth/drive.file"};

    /**
     * Input is read before the first status report, so enableLogging and reportProgress already
     * hold the configured values when status 108 is sent.
     */
    public DownloadWorker(Context context, WorkerParameters params) {
        super(context, params);

        this.appContext = context;

        this.readInputData(params.getInputData());

        DownloadHelper.reportFileStatus(this.appContext, null, 108, this.enableLogging, this.reportProgress);
    }

    /**
     * True when isStopped() returns true or sync has been disabled by the subscription check.
     */
    private boolean shouldAbort() {

        boolean shouldAbort = this.isStopped();

        if (!this.syncEnabled){
            shouldAbort = true;
        }

        return shouldAbort;
    }

    /**
     * Writes the run's paths and flags to the log once per run. It is called after
     * initDriveService and before any network check.
     */
    private void logSyncStart() {

        String logMessage =
                String.format(Locale.US, "Start SyncFoldersTask: mRemoteFolderPath=%s, mLocalPath=%s, mLocalUriString=%s, mReportProgress=%b, mEnableLogging=%b", this.remoteFolderPath, this.localPath, this.localUri, this.reportProgress, true);

        DownloadHelper.logInfo(logMessage, this.enableLogging);
    }

    /**
     * Mirrors one remote folder into localFolder, recursing into subfolders. Each relative path
     * seen is added to remotePaths. localFiles maps relative local paths to existing entries. Returns
     * false if listing, creating a folder, the network or a download fails. An abort returns true.
     */
    private boolean syncRemoteFolder(Context context, ArrayList remotePaths, HashMap localFiles, String folderId, FileEntry localFolder, String prefix) {
        // Any listing exception ends this folder and, through the callers, the whole walk with
        // false. runSync then reschedules in one minute.
        List<File> items;

        try {
            items = this.listFolderItems(folderId);
        } catch (Exception ex) {
            String exceptionMessage = String.format(Locale.US, "Failed to get folder items from Google Drive, Exception was %s", ex.getLocalizedMessage());
            DownloadHelper.logInfo(exceptionMessage, this.enableLogging);

            exceptionMessage = String.format(Locale.US, "No Files. The value being returned for success = %b", true);
            DownloadHelper.logInfo(exceptionMessage, this.enableLogging);

            return false;
        }

        if (items == null) {
            return false;
        }

        boolean success;
        String logMessage = String.format(Locale.US,"Got %d remote folder items", items.size());

        DownloadHelper.logInfo(logMessage, this.enableLogging);

        Iterator iterator = items.iterator();

        // The abort check runs after each handled item. An empty listing returns true at the first
        // hasNext.
        do {
            if (!iterator.hasNext()) {
                return true;
            }

            File file = (File) iterator.next();

            String contentType = file.getMimeType();
            String name = file.getName();
            String id = file.getId();
            DateTime modifiedTime = file.getModifiedTime();
            long size;

            try {
                // When the size field is absent, for example on folders, unboxing the null Long
                // throws and size becomes -1. downloadFile reads -1 as unknown and skips its size
                // comparisons.
                size = file.getSize();
            } catch (Exception ignored) {
                size = -1;
            }

            // A rejected name is skipped and is not added to remotePaths, so a local item with
            // that name is not protected from stale removal.
            if (!isPlainName(name)) {
                DownloadHelper.logInfo(String.format(Locale.US, "Skipping item with unusable name %s in folder %s", name, prefix), this.enableLogging);

                continue;
            }

            // Paths are relative to the sync root and end with a separator. Prefix "/" and name
            // "a.txt" give "/a.txt/".
            String currentPath = prefix + name + java.io.File.separator;

            remotePaths.add(currentPath);

            // Items are told apart only by the Drive folder MIME type. Everything else, including
            // items with size -1, goes through downloadFile.
            if (contentType.contentEquals("application/vnd.google-apps.folder")) {

                FileEntry entry = this.ensureSubfolder(context, localFiles, localFolder, prefix, name);

                if (entry == null) {
                    return false;
                }

                // An abort after the subfolder is resolved breaks out of the loop, and the method
                // returns true.
                if (this.shouldAbort()) {
                    break;
                }

                String logInfo = String.format(Locale.US, "Looking for items in folder %s/%s", entry, currentPath);

                DownloadHelper.logInfo(logInfo, this.enableLogging);

                // The recursion passes currentPath as the new prefix, so an item inside "/sub/" is
                // recorded as "/sub/inner/".
                success = this.syncRemoteFolder(context, remotePaths, localFiles, id, entry, currentPath);

                if (!success) {
                    return false;
                }
            } else {
                String logInfo = String.format(Locale.US, "CreatingFile for items in folder %s%s", prefix, name);

                DownloadHelper.logInfo(logInfo, enableLogging);

                // Connectivity is checked before each file. Going offline stops the whole walk
                // with status 104 and returns false.
                if (DownloadHelper.isNetworkUnavailable(context, this.enableMobileData)) {
                    DownloadHelper.reportFileStatus(context, null, 104, enableLogging, reportProgress);

                    return false;
                }

                // A null result stands for any failure in downloadFile and ends the walk, so later
                // siblings are not attempted in this run.
                if (downloadFile(this.appContext, localFiles, localFolder, prefix, name, id, modifiedTime, size) == null) {
                    return false;
                }
            }
        } while (!shouldAbort());

        return true;
    }

    /**
     * Fills remotePaths with every remote path under folderId, for pre-delete. Returns false when
     * this or a nested listing fails, as the list then holds only part of the tree.
     */
    private boolean collectFolderPaths(ArrayList remotePaths, String folderId, String rootPath) {

        List<File> items;

        try {
            items = this.listFolderItems(folderId);
        } catch (Exception ex) {
            String exceptionMessage = String.format(Locale.US, "Failed to get folder items from Google Drive, Exception was %s", ex.getLocalizedMessage());
            DownloadHelper.logInfo(exceptionMessage, this.enableLogging);

            exceptionMessage = String.format(Locale.US, "No Files. The value being returned for success = %b", false);
            DownloadHelper.logInfo(exceptionMessage, this.enableLogging);

            return false;
        }

        // Used only to report status 106 for the folder being listed.
        FileEntry entry = new FileEntry(rootPath);

        DownloadHelper.reportFileStatus(this.appContext, entry, 106, this.enableLogging, this.reportProgress);

        String logMessage = String.format(Locale.US, "Got %d remote folder items", items.size());

        DownloadHelper.logInfo(logMessage, this.enableLogging);

        Iterator iterator = items.iterator();

        while (iterator.hasNext()) {
            File file = (File) iterator.next();

            String contentType = file.getMimeType();
            String name = file.getName();
            String id = file.getId();

            // Rejected names are skipped the same way syncRemoteFolder skips them, so both walks
            // produce matching path sets.
            if (!isPlainName(name)) {
                continue;
            }

            String currentPath = rootPath + name + java.io.File.separator;

            remotePaths.add(currentPath);

            boolean isFolder = contentType.contentEquals("application/vnd.google-apps.folder");

            // The recursion only runs for folders, and a nested failure makes the whole collection
            // fail.
            if (isFolder && !this.collectFolderPaths(remotePaths, id, currentPath)) {
                return false;
            }
        }

        return true;
    }

    // Deletes local files and folders whose paths are not in the remote path list
    private void removeStaleFiles(Context context, FileEntry localFolder, ArrayList remotePaths) {

        if (!localFolder.exists()) {
            DownloadHelper.logInfo(String.format("Local Folder %s does *not* exist", localFolder.getPath()), this.enableLogging);

            return;
        }

        FileEntry[] localEntries = localFolder.listFiles();

        int localCount = localEntries.length;

        for (int i = 0; i < localCount; i++) {

            FileEntry current = localEntries[i];

            // Directories recurse first, so a folder's contents are handled before the folder
            // itself is considered at the end.
            if (current.isDirectory()) {
                if (!this.shouldAbort()) {
                    this.removeStaleFiles(context, current, remotePaths);
                }
            } else if (!remotePaths.contains(current.getFullPath())) {
                if (current.delete()) {
                    DownloadHelper.reportFileStatus(context, current, -1, this.enableLogging, this.reportProgress);
                } else {
                    DownloadHelper.reportFileStatus(context, current, 999, this.enableLogging, this.reportProgress);
                }
            }

            // Checked after every entry, so an abort leaves the rest of this folder, and the
            // folder itself, untouched.
            if (this.shouldAbort()) {
                return;
            }
        }

        // The folder is removed after its contents when its own path is absent from remotePaths. A
        // folder that still holds files is reported with 999 if the delete fails.
        if (!this.shouldAbort() && !remotePaths.contains(localFolder.getFullPath())) {
            if (localFolder.delete()) {
                DownloadHelper.reportFileStatus(context, localFolder, -1, this.enableLogging, this.reportProgress);
            } else {
                DownloadHelper.reportFileStatus(context, localFolder, 999, this.enableLogging, this.reportProgress);
            }
        }

    }

    /**
     * Going offline overrides the requested delay with 5 minutes. With delayMinutes 60,
     * delayMillis is 3,600,000, and the product stays within an int only up to 35,791 minutes.
     */
    private void scheduleNextSync(Context context, int delayMinutes, String subscription) {

        if (DownloadHelper.isNetworkUnavailable(context, this.enableMobileData)) {
            delayMinutes = 5;
        }

        DownloadHelper.logInfo(String.format(Locale.US, "Scheduling next sync in %d minutes", delayMinutes), this.enableLogging);

        int delayMillis = 60000 * delayMinutes;

        // Forwards the settings the next run reads, using configuredLocalPath and the literal
        // provider "google".
        AlarmScheduler.scheduleAlarm(context, VKDriveAlarmReceiver.class, this.alarmRequestCode, this.alarmAction, delayMillis, true, subscription, "google", this.folderId, this.folderName, this.configuredLocalPath, this.localUri, this.syncMinutes, this.enableMobileData, this.enablePreDelete, this.accountName);

        // Records the chosen delay under "kNextDownloadTime", after any offline override.
        DownloadHelper.saveNextDownloadTime(context, "kNextDownloadTime", delayMinutes);

        // Sign-in state is dropped after each scheduling, so every run starts from a fresh
        // initDriveService.
        this.signedInAccount = null;
        this.credential = null;
    }

    /**
     * silentSignIn is not awaited, and getLastSignedInAccount reads the cached account. With no
     * account, or one without an Account, driveService keeps its previous value, null on a fresh
     * worker. The Drive call in runSync then throws, and the catch there retries in one minute.
     */
    private void initDriveService(Context context) {
        this.credential = null;
        this.signedInAccount = null;

        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(new Scope("https://www.googleapis.com/auth/drive.file")).requestEmail().build();
        GoogleSignInClient client = GoogleSignIn.getClient(context, options);

        client.silentSignIn();

        this.signedInAccount = GoogleSignIn.getLastSignedInAccount(context);

        if (this.signedInAccount != null) {
            Account account = this.signedInAccount.getAccount();

            if (account != null) {
                // ExponentialBackOff lets the credential retry token requests with growing delays.
                this.credential = GoogleAccountCredential.usingOAuth2(this.getApplicationContext(), Arrays.asList(driveScopes)).setSelectedAccount(account).setBackOff(new ExponentialBackOff());

                HttpTransport transport = AndroidHttp.newCompatibleTransport();
                JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

                // The root URL comes from DriveSettings and the application name from the string
                // resources.
                this.driveService = new Drive.Builder(transport, jsonFactory, this.credential).setApplicationName(context.getString(StringResources.appName)).setRootUrl(DriveSettings.rootUrl(context)).build();
            }
        }
    }

    /**
     * Runs one sync pass: sign in, check connectivity and subscription state, resolve the local
     * target, optionally pre-delete stale items, walk the remote tree, then remove stale items and
     * reschedule.
     */
    private void runSync() {

        ArrayList remotePaths = new ArrayList();
        boolean success = false;
        HashMap localFiles = new HashMap();

        DownloadHelper.showToast(startMessage, this.reportDebug, this.appContext);
        DownloadHelper.logInfo(startMessage, this.enableLogging);

        this.initDriveService(this.appContext);

        this.logSyncStart();

        // Connectivity is checked before the subscription state, so an offline run reports 104
        // even when sync has been disabled.
        if (DownloadHelper.isNetworkUnavailable(this.appContext, this.enableMobileData)) {
            DownloadHelper.reportFileStatus(this.appContext, null, 104, this.enableLogging, this.reportProgress);
            this.scheduleNextSync(this.appContext, 5, this.subscriptionToValidate);

            return;
        }

        // The billing callbacks may not have arrived yet. This only catches a result already
        // delivered, and later results surface through shouldAbort.
        if (!this.syncEnabled) {
            DownloadHelper.reportFileStatus(this.appContext, null, 103, this.enableLogging, this.reportProgress);
            this.scheduleNextSync(this.appContext, 5, this.subscriptionToValidate);

            return;
        }

        // Resolved before the folderId check, so the local folder may be created even when the run
        // then does nothing.
        FileEntry localFolder = resolveLocalFolder();

        if (this.folderId == null) {

            String logInfo = String.format("Folder ID is null, nothing to do");
            DownloadHelper.logInfo(logInfo, this.enableLogging);

            this.scheduleNextSync(this.appContext, this.syncMinutes, this.subscriptionToValidate);

            return;
        }

        FileEntry targetFolder;

        try {
            success = true;
            remotePaths.clear();

            String logMessage = String.format(Locale.US, "Requesting files for %s", this.remoteFolderPath);

            DownloadHelper.logInfo(logMessage, this.enableLogging);

            // Checked again right before the first Drive request. An offline result reschedules in
            // 5 minutes.
            if (DownloadHelper.isNetworkUnavailable(this.appContext, this.enableMobileData)) {
                DownloadHelper.reportFileStatus(this.appContext, null, 104, this.enableLogging, this.reportProgress);
                this.scheduleNextSync(this.appContext, 5, this.subscriptionToValidate);

                return;
            }

            // Fetches the root folder's metadata. An unknown id or an auth failure throws and
            // lands in the catch below.
            File remoteFolder = this.driveService.files().get(this.folderId).execute();

            if (remoteFolder != null) {
                String infoLog = String.format(Locale.US, "getRemoteFolder for %s returned %s", this.remoteFolderPath, remoteFolder.getName());
                DownloadHelper.logInfo(infoLog, this.enableLogging);
            } else {
                String infoLog = String.format("getRemoteFolder for %s returned null", this.remoteFolderPath);
                DownloadHelper.logInfo(infoLog, this.enableLogging);
            }

            if (remoteFolder == null) {
                DownloadHelper.reportFileStatus(this.appContext, null, 104, this.enableLogging, this.reportProgress);

                this.scheduleNextSync(this.appContext, 5, this.subscriptionToValidate);

                return;
            }

            // When no configured folder is usable, the target falls back to a folder named after
            // the remote folder under external storage. localFiles stays empty in that case, so every
            // file is downloaded again.
            if (localFolder == null) {
                FileEntry rootDirectory = new FileEntry(Environment.getExternalStorageDirectory());

                // The remote root's name must pass isPlainName before it is used as a folder name.
                // Otherwise the target stays null and no folder is created.
                if (isPlainName(remoteFolder.getName())) {
                    targetFolder = this.ensureLocalFolder(this.appContext, rootDirectory, java.io.File.separator, remoteFolder.getName(), localFiles);
                } else {
                    targetFolder = null;
                }
            } else {
                targetFolder = localFolder;
            }

            if (targetFolder != null) {
                DownloadHelper.logInfo(String.format("Final local path will be %s", targetFolder.toString()), this.enableLogging);
            } else {
                DownloadHelper.logInfo("Final local path will be null", this.enableLogging);
            }

            if (targetFolder != null) {
                // The root path "/" is added to remotePaths whenever a target exists, so it is
                // part of the snapshot that pre-delete restores.
                remotePaths.add(java.io.File.separator);
            }

            // Only an existing configured folder provides the tree of local files
            if (localFolder != null) {
                // Keys are relative paths without a trailing separator, such as "/a.txt", which is
                // the form downloadFile and ensureSubfolder look up.
                localFiles = localFolder.collectTree(java.io.File.separator);
            }

            if (this.enablePreDelete) {
                // The snapshot holds only the root entry, so after pre-delete the walk starts from
                // the same list and its paths are not duplicated.
                ArrayList pathsBeforeListing = new ArrayList(remotePaths);
                if (targetFolder != null && !this.shouldAbort()) {
                    // Collects the full remote path set before anything is downloaded, so stale
                    // removal does not depend on the walk completing.
                    boolean listed = this.collectFolderPaths(remotePaths, this.folderId, java.io.File.separator);

                    if (this.shouldAbort()) {
                        DownloadHelper.reportFileStatus(this.appContext, null, 107, this.enableLogging, this.reportProgress);

                        return;
                    }

                    // A failed listing holds only part of the tree, so nothing is removed on it.
                    if (listed) {
                        this.removeStaleFiles(this.appContext, targetFolder, remotePaths);
                    }

                    if (this.shouldAbort()) {
                        DownloadHelper.reportFileStatus(this.appContext, null, 107, this.enableLogging, this.reportProgress);

                        return;
                    }
                }

                remotePaths.clear();
                remotePaths.addAll(pathsBeforeListing);
            }

            // The walk's own path collection refills remotePaths for the later stale removal when
            // pre-delete is off.
            success = this.syncRemoteFolder(this.appContext, remotePaths, localFiles, this.folderId, targetFolder, java.io.File.separator);

            // An abort after the walk reports 107 but still falls through to rescheduling, using
            // the walk's success value.
            if (this.shouldAbort()) {
                DownloadHelper.reportFileStatus(this.appContext, null, 107, this.enableLogging, this.reportProgress);
            }

        } catch (Exception ex) {

            String exMessage = ex.getMessage();

            if (exMessage != null) {
                DownloadHelper.logInfo(exMessage, this.enableLogging);
            }

            DownloadHelper.logInfo(String.format(Locale.US,
                    "Exception. The value being returned for success = %b", success), this.enableLogging);

            DownloadHelper.reportFileStatus(this.appContext, null, 999, this.enableLogging, this.reportProgress);

            this.scheduleNextSync(this.appContext, 1, this.subscriptionToValidate);

            return;
        }

        // Stale removal runs after the walk only when the walk succeeded, because a failed walk
        // leaves remotePaths holding only part of the tree.
        if (!this.enablePreDelete && targetFolder != null && !this.shouldAbort() && success) {

            this.removeStaleFiles(this.appContext, targetFolder, remotePaths);

            if (this.shouldAbort()) {
                DownloadHelper.reportFileStatus(this.appContext, null, 107, this.enableLogging, this.reportProgress);

                return;
            }
        }

        DownloadHelper.logInfo(String.format(Locale.US, "Finished. The value being returned for success = %b", success),
                this.enableLogging);

        // Success waits syncMinutes, and failure retries in one minute. Either delay becomes 5
        // when offline.
        if (success) {
            this.scheduleNextSync(this.appContext, this.syncMinutes, this.subscriptionToValidate);
        } else {
            this.scheduleNextSync(this.appContext, 1, this.subscriptionToValidate);
        }
    }

    /**
     * Starts the asynchronous chain setup → in-app query → subscription query →
     * verifySubscription. With a null productId, or if setup does not end with response code 0,
     * sync stays enabled.
     */
    private void queryPurchases(Context context, String productId) {
        if (productId != null) {
            try {
                // The worker itself is the purchase-update listener, and one-time products allow
                // pending purchases.
                final BillingClient client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();

                client.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // Response code 0 is the billing library's OK code. Any other result
                        // leaves purchasedSkus and syncEnabled unchanged.
                        if (billingResult != null && billingResult.getResponseCode() == 0) {
                            if (DownloadWorker.this.purchasedSkus == null) {
                                DownloadWorker.this.purchasedSkus = new ArrayList();
                            } else {
                                DownloadWorker.this.purchasedSkus.clear();
                            }

                            DownloadWorker.this.queryInAppPurchases(client, DownloadWorker.this.purchasedSkus);
                        }
                    }
                });
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List list) {
    }

    /**
     * Decrements the shared counter but never lets it go below zero, even if onStopped runs
     * without a matching increment.
     */
    @Override
    public void onStopped() {
        --runningCount;

        if (runningCount < 0) {
            runningCount = 0;
        }

        // Clearing the credential here means a stopped worker keeps no token source.
        if (this.credential != null) {
            this.credential = null;
        }
    }

    /**
     * Increments runningCount, reports 100, runs the sync, then reports 101. If anything throws,
     * it reschedules in one minute and reports 999 and 101. Result.failure() is returned only when that
     * recovery itself throws.
     */
    @Override
    public ListenableWorker.Result doWork() {
        try {
            // Status 100 is reported before the counter is incremented, and status 101 after
            // runSync returns.
            DownloadHelper.reportFileStatus(this.appContext, null, 100, this.enableLogging, this.reportProgress);

            ++runningCount;

            // Returns right away. The billing chain continues on callbacks while runSync executes,
            // and can disable sync midway.
            this.queryPurchases(this.appContext, this.subscriptionToValidate);

            this.runSync();

            DownloadHelper.reportFileStatus(this.appContext, null, 101, this.enableLogging, this.reportProgress);
        } catch (Exception ex) {

            try {
                // A recovery that completes returns success, so WorkManager does not retry this
                // work. The next run relies on the alarm just scheduled.
                this.scheduleNextSync(this.appContext, 1, this.subscriptionToValidate);

                DownloadHelper.reportFileStatus(this.appContext, null, 999, this.enableLogging, this.reportProgress);
                DownloadHelper.reportFileStatus(this.appContext, null, 101, this.enableLogging, this.reportProgress);

                return ListenableWorker.Result.success();
            } catch (Exception ignored) {
                return ListenableWorker.Result.failure();
            }
        }

        return ListenableWorker.Result.success();
    }

    // Downloads into a hidden "." file first and renames it once the size matches
    private FileEntry downloadFile(Context context, HashMap localFiles, FileEntry localFolder, String rootPath, String fileName, String fileId, DateTime modifiedTime, long size) {
        // For rootPath "/docs/" and fileName "a.pdf", the target key is "/docs/a.pdf" and the
        // temporary key is "/docs/.a.pdf".
        String filePath = rootPath + fileName;
        String tempFilePath = rootPath + "." + fileName;

        boolean entryExists = localFiles.containsKey(filePath);
        FileEntry localEntry = (FileEntry) localFiles.get(filePath);

        boolean tempExists = localFiles.containsKey(tempFilePath);
        FileEntry tempEntry = (FileEntry) localFiles.get(tempFilePath);

        if (entryExists && localEntry != null) {
            long localModified = localEntry.lastModified();
            long localSize = localEntry.length();

            // getValue is in milliseconds. A remote time of 1000 against a local time of 1500 with
            // sizes 20 and 20, or a remote size of -1, keeps the local file and reports status 0.
            if (modifiedTime.getValue() <= localModified && (size == localSize || -1L == size)) {

                DownloadHelper.reportFileStatus(context, localEntry, 0, this.enableLogging, this.reportProgress);

                return localEntry;
            }
        }

        // A temporary file left by an earlier interrupted attempt is deleted before a new one is
        // written.
        if (tempExists && tempEntry != null) {
            try {
                tempEntry.delete();
            } catch (Exception ignored) {
                DownloadHelper.logInfo(String.format(Locale.US, "Failed to delete previous download attempt %s", tempEntry.getPath()), this.enableLogging);
            }
        }

        localFiles.remove(tempFilePath);

        FileEntry downloadEntry = new FileEntry(context, localFolder, tempFilePath);

        // Status 3 marks the start of a download for this temporary entry.
        DownloadHelper.reportFileStatus(context, downloadEntry, 3, this.enableLogging, this.reportProgress);

        OutputStream outputStream;

        try {
            DownloadHelper.logInfo(String.format(Locale.US, "Opening output stream to %s", downloadEntry.getPath()), this.enableLogging);

            outputStream = downloadEntry.openOutputStream();
        } catch (FileNotFoundException fex) {
            if (this.enableLogging && tempEntry != null) {
                DownloadHelper.logInfo(String.format(Locale.US, "Failed to open to the hidden file %s", tempEntry.getPath()), this.enableLogging);
            }

            DownloadHelper.reportFileStatus(context, downloadEntry, 999, this.enableLogging, this.reportProgress);

            return null;
        }

        if (outputStream != null) {
            try {
                DownloadHelper.logInfo(String.format(Locale.US, "Starting download to %s", downloadEntry.getPath()), this.enableLogging);

                // Zero-size files skip the media request. Opening the stream leaves an empty
                // temporary file whose length 0 matches size 0.
                if (0L != size) {
                    // Writes the file's content, not its metadata, into the open stream.
                    this.driveService.files().get(fileId).executeMediaAndDownloadTo(outputStream);
                }
            } catch (IOException iex) {
                DownloadHelper.logInfo(iex.getMessage(), this.enableLogging);

                DownloadHelper.logInfo(String.format(Locale.US, "Exception. Failed to download to the hidden file %s", downloadEntry.getPath()), this.enableLogging);

                DownloadHelper.reportFileStatus(context, downloadEntry, 999, this.enableLogging, this.reportProgress);

                // The stream is closed on failure as well, and the temporary file stays for the
                // next attempt to delete.
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
                return null;
            }
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException iex) {
                DownloadHelper.logInfo(iex.getMessage(), this.enableLogging);

                DownloadHelper.logInfo(String.format(Locale.US, "Exception. Failed to close to the hidden file %s", downloadEntry.getPath()), this.enableLogging);

                DownloadHelper.reportFileStatus(context, downloadEntry, 999, this.enableLogging, this.reportProgress);

                return null;
            }
        }

        // A size mismatch fails the file, for example size 2048 against a written length of 1024.
        // A remote size of -1 skips this check.
        if (size != downloadEntry.length() && -1L != size) {
            DownloadHelper.logInfo(String.format(Locale.US, "Failed to close download file %s", downloadEntry.getPath()), this.enableLogging);

            DownloadHelper.reportFileStatus(context, downloadEntry, 999, this.enableLogging, this.reportProgress);

            return null;
        }

        // The old copy is deleted only after the new content is complete, so a failed download
        // leaves the previous version in place.
        if (entryExists && localEntry != null) {
            localEntry.delete();
            localFiles.remove(filePath);
        }

        // The target is checked by path again because the map may not list it, as with the
        // fallback folder, whose map is empty.
        localEntry = new FileEntry(context, localFolder, filePath);

        if (localEntry.exists()) {
            localEntry.delete();
        }

        DownloadHelper.logInfo(String.format(Locale.US, "Renaming from %s to %s", downloadEntry.getPath(), localEntry.getPath()), this.enableLogging);

        // A failed rename reports 999 and leaves the temporary file behind.
        if (!downloadEntry.renameTo(localEntry)) {
            DownloadHelper.reportFileStatus(context, downloadEntry, 999, this.enableLogging, this.reportProgress);

            return null;
        }

        // Status 2 marks a completed download under the final name.
        DownloadHelper.reportFileStatus(context, localEntry, 2, this.enableLogging, this.reportProgress);

        return localEntry;
    }

    /**
     * Requires the parent to exist and be writable. An existing directory from the map is reused,
     * reporting 0 only if writable. A file with that path is deleted. Otherwise the child must
     * exist and be writable (status 1), or the method reports 999 and returns null.
     */
    private FileEntry ensureLocalFolder(Context context, FileEntry parentFolder, String rootPath, String folderName, HashMap localFiles) {

        if (!parentFolder.exists()) {

            DownloadHelper.reportFileStatus(this.appContext, parentFolder, 999, this.enableLogging, this.reportProgress);

            return null;
        }

        if (!parentFolder.canWrite()) {
            DownloadHelper.reportFileStatus(context, parentFolder, 999, this.enableLogging, this.reportProgress);

            return null;
        }

        String folderPath = rootPath + folderName;
        boolean folderExists = localFiles.containsKey(folderPath);
        FileEntry localEntry = (FileEntry) localFiles.get(folderPath);

        if (folderExists && localEntry != null) {

            if (!localEntry.isDirectory()) {
                localEntry.delete();
            } else {

                if (localEntry.canWrite()) {
                    DownloadHelper.reportFileStatus(context, localEntry, 0, this.enableLogging, this.reportProgress);
                }

                return localEntry;
            }
        }

        localEntry = parentFolder.getChild(rootPath, folderName);

        if (localEntry.exists() && localEntry.canWrite()) {
            DownloadHelper.reportFileStatus(context, localEntry, 1, this.enableLogging, this.reportProgress);

            return localEntry;
        }

        DownloadHelper.reportFileStatus(context, localEntry, 999, this.enableLogging, this.reportProgress);

        return null;
    }

    /**
     * Follows the same rules as ensureLocalFolder, with the map and base folder in a different
     * argument order. A mapped directory is returned even when it is not writable.
     */
    private FileEntry ensureSubfolder(Context context, HashMap localFiles, FileEntry baseFolder, String prefix, String folderName) {

        if (!baseFolder.exists()) {
            DownloadHelper.reportFileStatus(context, baseFolder, 999, this.enableLogging, this.reportProgress);

            return null;
        }

        if (!baseFolder.canWrite()) {
            DownloadHelper.reportFileStatus(context, baseFolder, 999, this.enableLogging, this.reportProgress);

            return null;
        }

        String localPath = prefix + folderName;
        boolean localExists = localFiles.containsKey(localPath);
        FileEntry localEntry = (FileEntry) localFiles.get(localPath);

        if (localExists && localEntry != null) {

            if (!localEntry.isDirectory()) {
                localEntry.delete();
            } else {

                if (localEntry.canWrite()) {
                    DownloadHelper.reportFileStatus(context, localEntry, 0, this.enableLogging, this.reportProgress);
                }

                return localEntry;
            }
        }

        localEntry = baseFolder.getChild(prefix, folderName);

        if (localEntry.exists() && localEntry.canWrite()) {
            DownloadHelper.reportFileStatus(context, localEntry, 1, this.enableLogging, this.reportProgress);

            return localEntry;
        }

        DownloadHelper.reportFileStatus(context, localEntry, 999, this.enableLogging, this.reportProgress);

        return null;
    }

    /**
     * Lists non-trashed children of folderId in pages of 100, requesting only the fields the sync
     * reads. It loops until nextPageToken is null or empty, so 250 items take three requests of
     * 100, 100 and 50.
     */
    private List<File> listFolderItems(String folderId) throws IOException {
        ArrayList<File> items = new ArrayList();
        Drive.Files.List request = this.driveService.files().list().setQ("'" + folderId + "' in parents and trashed = false").setPageSize(100).setFields("nextPageToken, files(id, name, mimeType, modifiedTime, size)");

        do {

            FileList files = request.execute();

            items.addAll(files.getFiles());

            request.setPageToken(files.getNextPageToken());
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);

        return items;
    }

    // A remote name must be a single path component to be used locally
    private static boolean isPlainName(String name) {
        // "a.txt" passes, while "", ".", "..", "a/b" and names containing a NUL character are
        // rejected.
        return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf(java.io.File.separatorChar) < 0 && name.indexOf('\0') < 0;
    }

    /**
     * Prefers localUri when it is at least 3 characters and falls back to localPath if building
     * that wrapper throws. A missing folder is created. The result is null when no wrapper could
     * be built, creation fails, or the folder is a directory that cannot be written.
     */
    private FileEntry resolveLocalFolder() {
        FileEntry localFolder = null;
        boolean validEntry = false;

        if (this.localUri != null && this.localUri.length() >= 3) {

            DownloadHelper.logInfo(String.format(Locale.US, "Using local Uri: %s", this.localUri), this.enableLogging);

            try {
                localFolder = new FileEntry(this.appContext, Uri.parse(this.localUri));

                validEntry = true;
            } catch (Exception ignored) {
            }
        } else {
            if (this.localPath != null) {
                DownloadHelper.logInfo(String.format(Locale.US, "Using local path: %s", this.localPath), this.enableLogging);
            }

            try {
                localFolder = new FileEntry(this.localPath);

                validEntry = true;
            } catch (Exception ignored) {
            }
        }

        // Fall back to the plain local path when the first attempt failed
        if (!validEntry) {

            if (this.localPath != null) {
                DownloadHelper.logInfo(String.format(Locale.US, "Using local path: %s", this.localPath), this.enableLogging);
            }

            try {
                localFolder = new FileEntry(this.localPath);

                validEntry = true;
            } catch (Exception ignored) {
            }
        }

        if (localFolder == null) {
            DownloadHelper.logInfo("Local path file wrapper is (null)", this.enableLogging);
        } else {
            if (!localFolder.exists()) {
                // createDirectory is attempted once. On failure the folder is dropped, and runSync
                // then falls back to a folder under external storage.
                if (!localFolder.createDirectory()) {
                    DownloadHelper.logInfo(String.format(Locale.US, "Local folder does *not* exist and could *not* be created: %s", localFolder.toString()), this.enableLogging);

                    validEntry = false;

                    localFolder = null;
                } else {
                    DownloadHelper.logInfo(String.format(Locale.US, "Local folder created: %s", localFolder.toString()), this.enableLogging);

                    validEntry = true;
                }
            } else {
                DownloadHelper.logInfo(String.format(Locale.US, "Local folder exist: %s", localFolder.toString()), this.enableLogging);

                validEntry = true;
            }
        }

        if (localFolder != null && localFolder.isDirectory()) {
            if (!localFolder.canWrite()) {
                DownloadHelper.logInfo(String.format(Locale.US, "Local folder is a directory but is *not* writeable: %s", localFolder.toString()), this.enableLogging);

                validEntry = false;
            } else {
                DownloadHelper.logInfo(String.format(Locale.US, "Local folder is a directory and is writable: %s", localFolder.toString()), this.enableLogging);
            }
        } else if (localFolder == null) {
            DownloadHelper.logInfo("Local folder is (null)", this.enableLogging);
        } else {
            DownloadHelper.logInfo(String.format(Locale.US, "Local folder is *not* a directory : %s", localFolder.toString()), this.enableLogging);
        }

        if (validEntry) {
            return localFolder;
        }

        return null;
    }

    /**
     * Missing keys take defaults: request code 1234, a fixed alarm action, 60 sync minutes, mobile
     * data and logging on, debug toasts, progress reports and pre-delete off.
     */
    private void readInputData(Data input) {

        this.alarmRequestCode = input.getInt("com.galmelin.btsdrive.kAlarmRequestCode", 1234);
        this.alarmAction = input.getString("com.galmelin.btsdrive.kAlarmAction");

        if (this.alarmAction == null) {
            this.alarmAction = "com.galmelin.vkdrive.VKDRIVE_ALARM_ACTION";
        }

        this.folderId = input.getString("com.galmelin.btsdrive.kFolderID");
        this.folderName = input.getString("com.galmelin.btsdrive.kFolderName");
        this.configuredLocalPath = input.getString("com.galmelin.btsdrive.kLocalPath");

        this.accountName = input.getString("com.galmelin.btsdrive.kAccountName");
        // Reads the same key as folderName, so both fields always hold the same value.
        this.remoteFolderPath = input.getString("com.galmelin.btsdrive.kFolderName");
        this.syncMinutes = input.getInt("com.galmelin.btsdrive.kSyncMinutes", 60);
        this.localPath = input.getString("com.galmelin.btsdrive.kLocalPath");
        this.localUri = input.getString("com.galmelin.btsdrive.kLocalUri");

        this.subscriptionToValidate = input.getString("com.galmelin.btsdrive.kSubscriptionToValidate");

        this.enableMobileData = input.getBoolean("com.galmelin.btsdrive.kEnableMobileData", true);
        this.enableLogging = input.getBoolean("com.galmelin.btsdrive.kEnableLogging", true);
        this.reportDebug = input.getBoolean("com.galmelin.btsdrive.kReportDebug", false);
        this.reportProgress = input.getBoolean("com.galmelin.btsdrive.kReportProgress", false);

        this.enablePreDelete = input.getBoolean("com.galmelin.btsdrive.kEnablePreDelete", false);
    }

    /**
     * Returns the shared counter kept by doWork and onStopped.
     */
    public static int getRunningCount() {
        return runningCount;
    }

    /**
     * Can only turn sync off. A missing product id sets syncEnabled to false, which shouldAbort
     * reports on its next check.
     */
    public void verifySubscription() {
        if (!this.purchasedSkus.contains(this.subscriptionToValidate)) {
            this.syncEnabled = false;
        }

    }

    /**
     * Adds the in-app product ids, then issues the subscription query. It is synchronized on the
     * worker because it runs from billing callbacks.
     */
    public synchronized void collectSubscriptions(final BillingClient client, final ArrayList purchases, List skuPurchases) {
        Iterator iterator = skuPurchases.iterator();

        while (iterator.hasNext()) {
            Purchase p = (Purchase) iterator.next();

            purchases.addAll(p.getProducts());
        }

        // "subs" selects subscription purchases, the second query of the chain.
        QueryPurchasesParams param = QueryPurchasesParams.newBuilder().setProductType("subs").build();

        client.queryPurchasesAsync(param, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
                DownloadWorker.this.addPurchasesAndVerify(purchases, list);
            }
        });
    }

    /**
     * Adds the subscription product ids to the list filled by the in-app step, then decides
     * through verifySubscription using both sets.
     */
    public synchronized void addPurchasesAndVerify(ArrayList purchases, List skuPurchases) {
        Iterator iterator = skuPurchases.iterator();

        while (iterator.hasNext()) {
            Purchase p = (Purchase) iterator.next();

            purchases.addAll(p.getProducts());
        }

        this.verifySubscription();
    }

    /**
     * First query of the chain. "inapp" selects one-time purchases, and its callback hands the
     * results to collectSubscriptions.
     */
    void queryInAppPurchases(final BillingClient client, final ArrayList purchases) {
        QueryPurchasesParams param = QueryPurchasesParams.newBuilder().setProductType("inapp").build();

        client.queryPurchasesAsync(param, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List skuPurchases) {
                DownloadWorker.this.collectSubscriptions(client, purchases, skuPurchases);
            }
        });
    }
}
