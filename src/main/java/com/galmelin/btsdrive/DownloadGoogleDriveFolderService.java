/*
 * Runs a foreground service that mirrors a remote Drive folder into a local directory on a
 * repeating schedule. A start intent fills the configuration fields from its extras, builds an
 * OAuth credential for the last signed-in account and posts a runnable that launches a
 * DriveSyncTask on the thread pool. When a task completes it reposts that runnable after
 * syncMinutes, which forms the loop. Each task walks the remote tree, downloads newer files
 * through a hidden temporary copy, records every local path the tree maps to, and then deletes
 * local entries outside that record. A stop intent clears the handlers, cancels the running task
 * and leaves the foreground state.
 */
package com.galmelin.btsdrive;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import drive.DriveSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Started only through onStartCommand actions and never bound; all scheduling happens on the
 * main-thread handlers created there.
 */
public class DownloadGoogleDriveFolderService extends Service {

    /**
     * Progress broadcasts carry the extras kPath (absolute path, or empty for whole-run events)
     * and kOp (operation code), and are sent only when reportProgress is set.
     */
    public static String ACTION_PROGRESS = "com.galmelin.btsdrive.PROGRESS";
    /**
     * Sent with no extras every 10 seconds while reportDebug is on, as a heartbeat.
     */
    public static String ACTION_DEBUG = "com.galmelin.btsdrive.DEBUG";

    private static String startedMessage = "DownloadGoogleDriveFolderService Started";
    private static String stoppedMessage = "DownloadGoogleDriveFolderService Stopped";


    /**
     * The full Drive scope is requested, which the credential needs for both listing and
     * downloading.
     */
    private static final String[] DRIVE_SCOPES = {
            DriveScopes.DRIVE
    };

    /**
     * Built once when the loop starts and handed to every DriveSyncTask that syncRunnable creates.
     */
    GoogleAccountCredential credential;
    /**
     * Delay in minutes between the end of one sync and the start of the next; the start intent
     * defaults it to 60.
     */
    private int syncMinutes;
    private String folderId;
    private String localPath;
    private String localUri;
    /**
     * A non-null syncHandler marks the sync loop as running: it blocks a second loop on repeated
     * start intents, and stopping sets it to null so onSyncFinished stops rescheduling.
     */
    private Handler syncHandler;
    private Runnable syncRunnable;
    /**
     * The task currently in flight, or null; the task clears it from onSyncFinished or
     * onCancelled.
     */
    private DriveSyncTask syncTask;
    private boolean enableLogging = false;
    private boolean reportProgress = false;
    private boolean reportDebug = false;

    private NotificationManager notificationManager;

    private Handler debugHandler;
    private Runnable debugRunnable;



 /**
  * On API 26 and later the channel must exist before the builder can use its id "default";
  * startForeground with id 1001 then keeps the service in the foreground while it syncs.
  */
 private void showForegroundNotification() {
     NotificationCompat.Builder builder;
     if (Build.VERSION.SDK_INT >= 26) {
         createNotificationChannel();
         builder = new NotificationCompat.Builder(getApplicationContext(), "default");
     } else {
         builder = new NotificationCompat.Builder(getApplicationContext());
     }
    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
    style.setBigContentTitle(getString(R.string.vkss_notification_title));
    style.bigText(getString(R.string.vkss_notification_message));
    builder.setStyle(style);
    builder.setTicker(getString(R.string.vkss_notification_ticker));
    builder.setWhen(System.currentTimeMillis());
    builder.setSmallIcon(R.drawable.ic_launcher);
    builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
    builder.setPriority(0);

    Notification notification = builder.build();
    startForeground(1001, notification);
 }

 /**
  * Caches the system NotificationManager on first use so channel creation reuses one instance.
  */
 private NotificationManager getNotificationManager() {
     if (notificationManager == null) {
         notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
     }
     return notificationManager;
 }

 /**
  * Low importance and secret lock-screen visibility keep the ongoing notification unobtrusive; the
  * inner version check guards direct callers on older APIs.
  */
 @TargetApi(26)
 public void createNotificationChannel() {
     if (Build.VERSION.SDK_INT >= 26) {
         NotificationChannel notificationChannel = new NotificationChannel("default", getString(R.string.sync_service), NotificationManager.IMPORTANCE_LOW);
         notificationChannel.setLightColor(Color.TRANSPARENT);
         notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         getNotificationManager().createNotificationChannel(notificationChannel);
     }
 }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }


    /**
     * Handles two actions: the start action configures and, once, launches the sync loop; the stop
     * action tears it down. Intents without an action, and the null intent a sticky restart
     * delivers, change nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if ((intent != null) && (intent.getAction() != null)){

            if (intent.getAction().equals("com.galmelin.foregroundservice.action.startforeground")) {

                // Extras are copied on every start, including repeats; syncRunnable reads these
                // fields each time it runs, so a repeated start changes the next scheduled sync
                // without restarting the loop.
                this.folderId = intent.getStringExtra("com.galmelin.btsdrive.kFolderID");
                this.syncMinutes = intent.getIntExtra("com.galmelin.btsdrive.kSyncMinutes", 60);
                this.localPath = intent.getStringExtra("com.galmelin.btsdrive.kLocalPath");
                this.localUri = intent.getStringExtra("com.galmelin.btsdrive.kLocalUri");
                this.enableLogging =  intent.getBooleanExtra("com.galmelin.btsdrive.kEnableLogging", true);
                this.reportDebug = intent.getBooleanExtra("com.galmelin.btsdrive.kReportDebug", false);
                this.reportProgress = intent.getBooleanExtra("com.galmelin.btsdrive.kReportProgress", false);

                if (reportDebug)
                    Toast.makeText(this, startedMessage, Toast.LENGTH_SHORT).show();

                if (enableLogging)
                    Log.i("BTSDGDFService", startedMessage);

                // Only the first start after creation or a stop builds the notification,
                // credential and loop.
                if (syncHandler == null) {

                    showForegroundNotification();

                    Account selectedAccount = null;
                    // When nobody has signed in, selectedAccount stays null and the credential is
                    // built with no account.
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
                    if (account != null){
                        selectedAccount = account.getAccount();
                    }

                    credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(DRIVE_SCOPES))
                            .setSelectedAccount(selectedAccount)
                            .setBackOff(new ExponentialBackOff());

                    syncHandler = new Handler();
                    // The task gets only a weak reference, so a pending or running task does not
                    // keep a destroyed service reachable.
                    final WeakReference<DownloadGoogleDriveFolderService> weakThis = new WeakReference<>(this);
                    // Each run cancels any task still in flight before starting a fresh one, so at
                    // most one task per service is referenced here; the thread-pool executor runs
                    // it in parallel with other AsyncTasks instead of queueing it on the serial
                    // default.
                    syncRunnable = () -> {
                        if (syncTask != null) {
                            syncTask.cancel(true);
                            syncTask = null;
                        }
                        syncTask = new DriveSyncTask(weakThis, credential, folderId, localPath, localUri, reportProgress, enableLogging);
                        syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    };
                    // Posted without delay, so the first sync starts on the next main-loop pass;
                    // later runs are scheduled by onSyncFinished.
                    syncHandler.post(syncRunnable);
                    if (enableLogging)
                        Log.i("BTSDGDFService", "New SyncHandler and new SyncRunnable created.");
                } else {
                    if (enableLogging)
                        Log.i("BTSDGDFService", "SyncHandler already exists, nothing to do.");
                }

                // The heartbeat reposts itself every 10000 ms; the null check inside ends the
                // chain once stop has removed and nulled debugHandler.
                if (reportDebug) {
                    if (debugHandler == null) {
                        debugHandler = new Handler();
                        debugRunnable = () -> {
                            sendBroadcast(new Intent(ACTION_DEBUG));
                            if (debugHandler != null)
                                debugHandler.postDelayed(debugRunnable, 10000L);
                        };
                        debugHandler.postDelayed(debugRunnable, 10000L);
                    }
                }

            } else if (intent.getAction().equals("com.galmelin.foregroundservice.action.stopforeground")) {

                if (enableLogging)
                    Log.i("BTSDGDFService", stoppedMessage);

                if (reportDebug)
                    Toast.makeText(this, stoppedMessage, Toast.LENGTH_SHORT).show();

                // Removing queued callbacks first keeps a pending syncRunnable from firing, and
                // nulling the handler keeps a task that still finishes from rescheduling.
                if (syncHandler != null) {
                    syncHandler.removeCallbacksAndMessages(null);
                    syncHandler = null;
                }

                if (syncTask != null) {
                    syncTask.cancel(true);
                    syncTask = null;
                }

                if (debugHandler != null) {
                    debugHandler.removeCallbacksAndMessages(null);
                    debugHandler = null;
                }

                // Passing true also removes the foreground notification before the service stops
                // itself.
                stopForeground(true);
                stopSelf();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, redelivering a
        // null intent that the first check ignores.
        return START_STICKY;
    }


    /**
     * Static so it holds no implicit service reference; doInBackground forwards to
     * syncInBackground and onPostExecute to onSyncFinished, both working through serviceRef.
     */
    private static class DriveSyncTask extends AsyncTask {

        private WeakReference<DownloadGoogleDriveFolderService> serviceRef;

        /**
         * Absolute local paths that the remote tree maps to during this run; deleteStale keeps
         * exactly these and removes everything else under the local root.
         */
        private ArrayList<String> syncedPaths = new ArrayList<>();
        /**
         * Set when any folder listing fails, which makes the run skip pruning, because a failed
         * listing would look like an empty folder.
         */
        private boolean listingFailed;

        private String folderId;
        private boolean reportProgress;
        private boolean enableLogging;

        private String localPath;
        private String localUri;
        private Drive drive;


        /**
         * Runs on the main thread while the service is alive, so serviceRef.get() here is non-null
         * for DriveSettings.rootUrl; the client is created per task from the shared credential.
         */
        DriveSyncTask(WeakReference<DownloadGoogleDriveFolderService> serviceRef, GoogleAccountCredential credential, String folderId, String localPath, String localUri, boolean reportProgress, boolean enableLogging) {

            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            drive = new Drive.Builder(transport, jsonFactory, credential)
                    .setApplicationName("Video Kiosk")
                    .setRootUrl(DriveSettings.rootUrl(serviceRef.get()))
                    .build();

            this.folderId = folderId;
            this.localPath = localPath;
            this.localUri = localUri;
            this.reportProgress = reportProgress;
            this.enableLogging = enableLogging;

            if (this.enableLogging)
                Log.i("BTSDGDFService", String.format("Start SyncFoldersTask: mFolderID=%s, mLocalPath=%s, mLocalUriString=%s, mReportProgress=%b, mEnableLogging=%b", this.folderId, this.localPath, this.localUri, this.reportProgress, true));

            this.serviceRef = serviceRef;

        };

        /**
         * Always returns dest, even when nothing was written. A file is fetched only if it is
         * missing locally or the remote modified time is later: with a local lastModified of 2000
         * ms and a remote value of 1000 ms it reports 0 and returns, while a remote 3000 ms
         * downloads it. Data goes to ".name" first and is renamed over dest only after a complete
         * download and close.
         */
        private File downloadFile(File parent, String name, String fileID, DateTime mtime, boolean enableLogging) {

            OutputStream stream = null;
            File dest = new File(parent, name);

            // Rejects names that resolve outside parent, such as "../x", reporting 999 without
            // touching the disk.
            if (!isInside(parent, dest)) {
                reportOperation(dest, 999);
                return dest;
            }

            boolean localFileExists = dest.exists();
            long localFileMtime = localFileExists ? dest.lastModified() : 0;
            long remoteFileMtime = localFileExists ? mtime.getValue() : 0;

            if (localFileExists && (remoteFileMtime <= localFileMtime)) {
                // File already exists and is current, do nothing
                reportOperation(dest, 0);
                return dest;
            }

            // Ignore invisible files such as the partial file used by this algorithm
            if (name.startsWith(".")) {
                reportOperation(dest, 0);
                return dest;
            }

            // The temporary copy lives in the same directory so the final rename stays on one
            // filesystem.
            File tmp = new File(parent, "."+name);

            if (!isInside(parent, tmp)) {
                reportOperation(tmp, 999);
                return dest;
            }

            // Clears a leftover partial file from an interrupted run; if it still exists
            // afterwards, this file is skipped for the run with code 0.
            try {
                tmp.delete();
            } catch (Exception ignored){}

            if (tmp.exists()) {
                reportOperation(tmp, 0);
                return dest;
            }

            // First open the partial file
            try {
                stream = new FileOutputStream(tmp);
            } catch (FileNotFoundException e) {
                if (enableLogging)
                    e.printStackTrace();
            }

            // Then write to it
            if (stream != null) {
                // A failed download closes and nulls the stream so no rename happens; the partial
                // temporary file stays until the next attempt deletes it.
                try {
                    drive.files().get(fileID).executeMediaAndDownloadTo(stream);
                } catch (IOException e) {
                    if (enableLogging)
                        e.printStackTrace();
                    try {
                        stream.close();
                    } catch (IOException ignored) {}
                    stream = null;
                }
            }

            // Then close it, report any errors.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    stream = null;
                    if (enableLogging)
                        e.printStackTrace();
                }
            }

            // If we're successful, rename the temp file to the destination file
            if (stream != null) {
                dest.delete();
                if (tmp.renameTo(dest))
                    reportOperation(dest, 2);
                else
                    reportOperation(tmp, 999);
            }
            return dest;
        }

        /**
         * Returns the writable directory parent/fileName, or null. parent itself is created with a
         * single mkdir if missing, and a missing or unwritable parent yields null without a
         * report. The child reports 0 when already usable, 1 after a successful mkdir, and 999
         * when it still cannot be written.
         */
        private File ensureDirectory(File parent, String fileName, boolean enableLogging) {
            if (parent == null)
                return null;
            if (!parent.exists())
                parent.mkdir();
            if (!parent.exists())
                return null;
            if (!parent.canWrite())
                return null;

            File folder = new File(parent, fileName);
            if (!isInside(parent, folder)) {
                reportOperation(folder, 999);
                return null;
            }
            int operation = 0;
            if (!folder.exists() || !folder.canWrite()) {
                operation = 1;
                folder.mkdir();
                if (!folder.exists() || !folder.canWrite()) {
                    operation = 999;
                    reportOperation(folder,operation);
                    return null;
                }
            }
            reportOperation(folder, operation);
            return folder;
        }

        /**
         * Canonical paths resolve ".." and symbolic links before comparing. The appended separator
         * keeps "/a/b" from accepting "/a/bc", and a child equal to parent, such as the name ".",
         * is rejected because its path lacks the trailing separator.
         */
        private static boolean isInside(File parent, File child) {
            try {
                String base = parent.getCanonicalPath();
                if (!base.endsWith(File.separator))
                    base = base + File.separator;
                return child.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Lists the non-trashed direct children of folderID in pages of 100, fetching only id,
         * name, mimeType and modifiedTime. The loop ends when the next page token is null or
         * empty; any page error throws and discards the pages already gathered.
         */
        private List<com.google.api.services.drive.model.File> listFolderFiles(String folderID) throws IOException {

            List<com.google.api.services.drive.model.File> result = new ArrayList<>();
            Drive.Files files = drive.files();
            Drive.Files.List request = files.list()
                    .setQ("'"+folderID+"' in parents and trashed = false")
                    .setPageSize(100)
                    .setFields("nextPageToken, files(id, name, mimeType, modifiedTime)");
            do {
                FileList page = request.execute();
                result.addAll(page.getFiles());
                request.setPageToken(page.getNextPageToken());
            } while ((request.getPageToken() != null) && (request.getPageToken().length() > 0));
            return result;
        }

        /**
         * Does nothing once the service has been collected, so neither broadcast nor log is
         * produced. Codes: 0 exists, 1 created, 2 downloaded, -1 deleted, 100/101/102 run started,
         * finished and cancelled (always with a null file), 999 error.
         */
        private void reportOperation(File file, int operation) {

            DownloadGoogleDriveFolderService service = serviceRef.get();
            if (service == null)
                return;

            if (reportProgress) {
                Intent broadcast = new Intent(ACTION_PROGRESS);
                broadcast.putExtra("kPath", file == null ? "" : file.getAbsolutePath());
                broadcast.putExtra("kOp", operation);
                service.sendBroadcast(broadcast);
            }

            if (enableLogging) {
                String type = "Unknown";
                // Shown as the path when no file is given
                String details = "";

                switch (operation) {
                    case 2:
                        type = "Downloaded";
                        break;
                    case 0:
                        type = "Exists";
                        break;
                    case 1:
                        type = "Created";
                        break;
                    case -1:
                        type = "Deleted";
                        break;
                    case 100:
                        type = "Started";
                        details = String.format("%s (mFolderID=%s, mReportProgress=%b)", localPath, folderId, reportProgress);
                        break;
                    case 101:
                        type = "Finished";
                        details = String.format("%s (mFolderID=%s, mReportProgress=%b)", localPath, folderId, reportProgress);
                        break;
                    case 102:
                        type = "Cancelled";
                        details = String.format("%s (mFolderID=%s, mReportProgress=%b)", localPath, folderId, reportProgress);
                        break;
                    case 999:
                        type = "Error";
                        break;
                }
                Log.i("BTSDGDFService", String.format("Operation: %s, Path: %s", type, (file == null) ? details : file.getPath()));
            }
        }

        /**
         * Depth first: entries of dir are handled before dir itself, so a directory absent from
         * validPaths is emptied before its own delete. The local root and every remote folder are
         * in validPaths, so they survive; a local-only directory is removed once its files are
         * gone. Cancellation stops the scan and also skips deleting dir.
         */
        private void deleteStale(File dir, ArrayList<String> validPaths, boolean enableLogging) {

            if (dir.exists()) {
                File[] children = dir.listFiles();
                for (File file : children) {
                    if (file.isDirectory()) {
                        if (!isCancelled()) {
                            deleteStale(file, validPaths, enableLogging);
                        }
                    } else {
                        if (!validPaths.contains(file.getAbsolutePath())) {
                            if (file.delete())
                                reportOperation(file, -1);
                            else
                                reportOperation(file, 999);
                        }
                    }
                    if (isCancelled())
                        break;
                }
                if (!isCancelled()) {
                    if (!validPaths.contains(dir.getAbsolutePath())) {
                        if (dir.delete())
                            reportOperation(dir, -1);
                        else
                            reportOperation(dir, 999);
                    }
                }
            } else {
                if (enableLogging)
                    Log.i("BTSDGDFService", String.format("Local Folder %s does *not* exist", dir.getAbsolutePath()));
            }
        }

        /**
         * A listing failure sets listingFailed, so that the prune, which would take the folder for
         * empty, is skipped. Recursion and the loop both stop as soon as the task is cancelled.
         */
        private void syncFolder(String parentID, File localFolder, boolean enableLogging) {
            // Any exception during listing, not only IOException, leaves children null and takes
            // the listingFailed branch.
            List<com.google.api.services.drive.model.File> children = null;
            try {
                children = listFolderFiles(parentID);
            } catch (Exception ignored) {}
            if (children != null) {
                for (com.google.api.services.drive.model.File child : children) {

                    String mimeType = child.getMimeType();
                    String name = child.getName();
                    String id = child.getId();
                    DateTime mtime = child.getModifiedTime();

                    File localFile = new File(localFolder, name);
                    // The path is recorded before the download or folder creation, so a child
                    // whose download fails keeps any existing local copy out of the prune.
                    this.syncedPaths.add(localFile.getAbsolutePath());

                    // Folders are recognised by the Drive folder MIME type; all other types go to
                    // downloadFile.
                    if (mimeType.contentEquals("application/vnd.google-apps.folder")) {
                        File subFolder = ensureDirectory(localFolder, name, enableLogging);
                        // A folder that cannot be created or written is left out of the recursion,
                        // but its path is already recorded above.
                        if (subFolder != null) {
                            if (!isCancelled()) {
                                syncFolder(id, subFolder, enableLogging);
                            }
                        }
                    } else {
                        downloadFile(localFolder, name, id, mtime, enableLogging);
                    }
                    // Checked after each child so a cancel stops the walk within one file or
                    // subtree.
                    if (isCancelled()) {
                        return;
                    }
                }
            } else {
                this.listingFailed = true;
                if (enableLogging)
                    Log.i("BTSDGDFService", "Get items for folder returned null");
            }
        }

        /**
         * Always returns null. The configured local path is validated first; if it is rejected, a
         * directory named after the remote folder under external storage is used. The remote tree
         * is then synced and, only after a complete run, stale local entries are pruned.
         */
        protected List<com.google.api.services.drive.model.File> syncInBackground(Void... params) {

            File path = null;

            // Values of three characters or fewer are treated as no path and fall through to the
            // fallback directory.
            if ((this.localPath != null) && (this.localPath.length() > 3)) {
                path = new File(this.localPath);
                if (this.enableLogging)
                    Log.i("BTSDGDFService", String.format("Local path is valid: %s", this.localPath));
            } else {
                if (this.enableLogging)
                    Log.i("BTSDGDFService", String.format("Local path is *not* valid: %s", this.localPath));
            }

            if (path != null) {
                if (path.exists()) {
                    if (this.enableLogging)
                        Log.i("BTSDGDFService", "Local path exist: " + path.getAbsolutePath());
                } else {
                    // A single-level mkdir: when the parent directories do not exist, creation
                    // fails and the fallback is used instead.
                    if (!path.mkdir()) {
                        if (this.enableLogging)
                            Log.i("BTSDGDFService", "Local path does *not* exist and could *not* be created: " + path.getAbsolutePath());
                        path = null;
                    } else {
                        if (this.enableLogging)
                            Log.i("BTSDGDFService", "Local path created: " + path.getAbsolutePath());
                    }
                }
                // An unwritable directory is dropped here, which also sends the run to the
                // fallback below.
                if ((path != null) && path.isDirectory()) {
                    if (!path.canWrite()) {
                        if (this.enableLogging)
                            Log.i("BTSDGDFService", "Local path is a directory but is *not* writeable: " + path.getAbsolutePath());
                        path = null;
                    } else {
                        if (this.enableLogging)
                            Log.i("BTSDGDFService", "Local path is a directory and is writable: " + path.getAbsolutePath());
                    }
                } else {
                    if (this.enableLogging) {
                        String msg = (path == null) ? "Local path is (null)" : "Local path is *not* a directory : " + path.getAbsolutePath();
                        Log.i("BTSDGDFService", msg);
                    }
                }
            } else {
                if (this.enableLogging)
                    Log.i("BTSDGDFService", "Local path is (null)");
            }

            // Reported with a null file, so the log line shows localPath, folderId and
            // reportProgress as its details.
            reportOperation(null, 100);

            boolean remoteFolderFetched = false;
            try {
                // Reset before the walk so the prune sees only paths gathered in this run.
                this.syncedPaths.clear();
                this.listingFailed = false;
                String id = this.folderId;
                // Fetches the root folder's metadata; its name is needed for the fallback
                // directory, and a failure here leaves remoteFolderFetched false.
                com.google.api.services.drive.model.File parent = drive.files().get(id).execute();
                if (enableLogging) {
                    if (parent != null) {
                        Log.i("BTSDGDFService", String.format("mGoogleAPIService.files().get(%s) returned %s", id, parent.getName()));
                    } else if (id != null) {
                        Log.i("BTSDGDFService", String.format("mGoogleAPIService.files().get(%s) returned null", id));
                    }
                }

                if (path == null)
                    path = ensureDirectory(Environment.getExternalStorageDirectory(), parent.getName(), enableLogging);

                // From here on, a later exception keeps path, so the prune condition below decides
                // alone.
                remoteFolderFetched = true;

                if (this.enableLogging)
                    Log.i("BTSDGDFService", String.format("Final local path will be %s", path.getAbsolutePath()));

                // Recording the root keeps deleteStale from removing the sync directory itself.
                this.syncedPaths.add(path.getAbsolutePath());

                syncFolder(id, path, enableLogging);

            } catch (Exception e) {
                // Without the remote folder the local files must not be pruned
                if (!remoteFolderFetched)
                    path = null;
                if (enableLogging)
                    Log.i("BTSDGDFService", e.getMessage());
                e.printStackTrace();
            }

            // Pruning needs a resolved root, no cancellation and every listing in the tree to have
            // succeeded.
            if ((path != null) && !isCancelled() && !this.listingFailed) {
                deleteStale(path, this.syncedPaths, enableLogging);
            }

            return null;
        }

        /**
         * Runs on the main thread after a normal finish: it clears the task reference and, unless
         * the service was stopped, schedules the next run syncMinutes later; 60 minutes gives
         * 60*60*1000 = 3,600,000 ms.
         */
        protected void onSyncFinished(List<com.google.api.services.drive.model.File> files) {
            DownloadGoogleDriveFolderService service = serviceRef.get();
            if (service == null)
                return;

            reportOperation(null, 101);
            service.syncTask = null;

            if (service.syncHandler != null)
                service.syncHandler.postDelayed(service.syncRunnable, service.syncMinutes*60*1000);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return syncInBackground((Void[])params);
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel, so no next run is scheduled
         * from a cancelled task; the loop continues only through the runnable that did the
         * cancelling.
         */
        @Override
        protected void onCancelled() {
            DownloadGoogleDriveFolderService service = serviceRef.get();
            if (service == null)
                return;

            service.syncTask = null;
            reportOperation(null, 102);
        }

        @Override
        protected void onPostExecute(Object o) {
            onSyncFinished((List<com.google.api.services.drive.model.File>)o);
        }

        @Override
        protected void onPreExecute() {
            Context context = serviceRef.get();
            if (context == null)
                return;
        }
    }
}
