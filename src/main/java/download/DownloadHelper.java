/*
 * Static helpers shared by the download components: they enqueue a one-time WorkManager job or
 * start a foreground service with the sync settings, report progress, and keep an activity log. A
 * report goes out as an app broadcast, is added newest-first to an in-memory log capped at 256
 * entries, is saved to shared preferences on selected result codes, and refreshes one notification
 * with the newest three entries. Static state is shared across calls: the cached WorkManager and
 * NotificationManager, the one work request this class tracks, and the log. scheduleDownload
 * cancels the tracked request before it enqueues a new one.
 */
package download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

abstract public class DownloadHelper {
    /**
     * Obtained lazily from the first context passed in, then reused.
     */
    private static WorkManager workManager;
    /**
     * The only request this class tracks; scheduleDownload replaces it and the cancel methods
     * clear it.
     */
    private static OneTimeWorkRequest workRequest;
    private static NotificationManager notificationManager;
    /**
     * Newest-first log of status strings; null until the first report.
     */
    private static Deque activityLog;

    //List of exempt accounts from subscription requirement
    final public static String[] exemptEmails = {"owner@mail.example", "demo@vendor.example/nextcloud", "user1@mail.example", "admin1@vendor.example", "user2@mail.example"};

    /**
     * Runs before each notification on API 26 and above; re-creating a channel with an existing id
     * keeps the settings the user has changed.
     */
    private static void ensureNotificationChannel(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create android channel
            CharSequence name = "DownloadService";
            String id = "default";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = NotificationChannels.createChannel(id, name, importance);

            // Configure the notification channel.
            channel.setLightColor(Color.TRANSPARENT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Input data holds only the non-null strings, and parentFolder and subscriptionActive are not
     * read here.
     */
    public static void scheduleDownload(Context context, Class workerClass, int alarmRequestCode, String alarmAction, String subscription, boolean subscriptionActive, String parentFolder, String folderId, String folderName, String localPath, String localUri, boolean enableMobileData, boolean enablePreDelete, int syncMinutes, String userEmail) {

        //Cancel current work if running
        if (workRequest != null) {
            // Only the request tracked in workRequest is cancelled; requests enqueued elsewhere
            // keep running.
            cancelCurrentWork(context);
        }

        if (workManager == null) {
            workManager = WorkManager.getInstance(context);
        }


        Map<String, Object> inputData = new HashMap<String, Object>();
        inputData.put("com.galmelin.btsdrive.kAlarmRequestCode", alarmRequestCode);

        if (alarmAction != null) {
            inputData.put("com.galmelin.btsdrive.kAlarmAction", alarmAction);
        }

        if (folderId != null) {
            inputData.put("com.galmelin.btsdrive.kFolderID", folderId);
        }
        if (folderName != null) {
            inputData.put("com.galmelin.btsdrive.kFolderName", folderName);
        }
        if (userEmail != null) {
            inputData.put("com.galmelin.btsdrive.kAccountName", userEmail);
        }
        inputData.put("com.galmelin.btsdrive.kSyncMinutes", syncMinutes);
        if (localPath != null) {
            inputData.put("com.galmelin.btsdrive.kLocalPath", localPath);
        }
        if (localUri != null) {
            inputData.put("com.galmelin.btsdrive.kLocalUri", localUri);
        }
        inputData.put("com.galmelin.btsdrive.kEnableMobileData", enableMobileData);
        inputData.put("com.galmelin.btsdrive.kEnablePreDelete", enablePreDelete);
        // Progress reporting and logging are always on and debug is always off, whatever the
        // caller passes.
        inputData.put("com.galmelin.btsdrive.kReportProgress", true);
        inputData.put("com.galmelin.btsdrive.kEnableLogging", true);
        inputData.put("com.galmelin.btsdrive.kReportDebug", false);
        // The subscription key is added only when the email is non-null and not exempt and a
        // subscription is given, so a null email also leaves it out.
        if(userEmail != null && !Arrays.asList(exemptEmails).contains(userEmail)) {
            if (subscription != null) {
                inputData.put("com.galmelin.btsdrive.kSubscriptionToValidate", subscription);
            }
        }
        Data myData = new Data.Builder().putAll(inputData).build();
        // Any connected network satisfies the constraint, metered included; mobile-data use is
        // decided by the worker from the kEnableMobileData flag.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        workRequest = new OneTimeWorkRequest.Builder(workerClass).setConstraints(constraints).setInputData(myData).build();
        workManager.enqueue(workRequest);
    }

    private static NotificationManager getNotificationManager(Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        }
        return (notificationManager);
    }

    /**
     * A fixed id, so each status notification replaces the one before.
     */
    public static int getNotificationId() {
        return (1001);
    }

    /**
     * title becomes the expanded title, status the expanded text and longStatus the ticker. On API
     * 26 and above the channel is created first, because a builder tied to "default" posts nothing
     * without it.
     */
    public static Notification buildNotification(Context context, String title, String status, String longStatus, int smallIcon, int largeIcon) {
        Notification notification;

        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getNotificationManager(context);

            ensureNotificationChannel(notificationManager);
            mBuilder = new NotificationCompat.Builder(context, "default");
        } else {
            mBuilder = new NotificationCompat.Builder(context);
        }
        NotificationCompat.BigTextStyle bigtext = new NotificationCompat.BigTextStyle();
        bigtext.setBigContentTitle(title);
        bigtext.bigText(status);

        mBuilder.setStyle(bigtext);
        mBuilder.setTicker(longStatus);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setSmallIcon(smallIcon);
        // largeIcon is a resource id, decoded into a bitmap on every call.
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        // 0 is NotificationCompat.PRIORITY_DEFAULT.
        mBuilder.setPriority(0);
        notification = mBuilder.build();
        return (notification);
    }
    /**
     * Returns true when the network is unavailable. With disableCheck it always returns false.
     * Only Wi-Fi or Ethernet count, so a device that has only mobile data returns true.
     */
    public static boolean isNetworkUnavailable(Context context, boolean disableCheck) {
        //Return good if disabled
        if (disableCheck) {
            return (false);
        }

        boolean haveConnectedWifi = false;
        boolean haveConnectedEthernet = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo ethernetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        haveConnectedWifi = wifiInfo != null && wifiInfo.isConnected();
        haveConnectedEthernet = ethernetInfo != null && ethernetInfo.isConnected();

        return (!(haveConnectedWifi || haveConnectedEthernet));
    }

    /**
     * The tracked request is cleared even when cancelling throws, so a later scheduleDownload does
     * not retry a failed cancel.
     */
    static public void cancelCurrentWork(Context context) {

        if (workManager == null) {
            workManager = WorkManager.getInstance(context);
        }
        try {
            if(workRequest != null) {
                workManager.cancelWorkById(workRequest.getId());
                workRequest = null; //immediately set to null
            }
        } catch (Exception e) {
            e.printStackTrace();
            workRequest = null; //make sure we set to null
        }
    }
    /**
     * Cancels every WorkManager job of the app, not only the tracked one, and clears the tracked
     * request in either case.
     */
    static public void cancelAllWork(Context context) {

        if (workManager == null) {
            workManager = WorkManager.getInstance(context);
        }

        try {
            workManager.cancelAllWork();
            workRequest = null;
        } catch(Exception e) {
            workRequest = null;
        }
    }

    /**
     * nextDownloadTime is the preference key, not a time. With syncMinutes 15 the stored value is
     * now + 900000; with 0 or less it is the current time. The 60L makes the product long, as int
     * math overflows above 35791 minutes.
     */
    static public void saveNextDownloadTime(Context context, String nextDownloadTime, int syncMinutes) {
        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        long nextTime = currentTime;

        if (syncMinutes > 0) {
            nextTime = currentTime + syncMinutes * 60L * 1000;
        }

        final SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        //save all the values to the preferences
        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong(nextDownloadTime, nextTime);
        // commit writes synchronously, so a later read sees the value.
        editor.commit();
    }

    static public void showToast(String message, boolean enabled, Context context) {
        if (enabled) {
            Toast.makeText(context, message,
                    Toast.LENGTH_SHORT).show();
        }
    }

    static public void logInfo(String message, boolean enableLogging) {
        if (enableLogging) {
            Log.i("CommonHandlers", message);
        }
    }

    /**
     * Returns entries in stored order, newest first. split drops the trailing newline that
     * saveActivityLog writes, but a stored empty string yields one empty entry.
     */
    static public Deque loadActivityLog(Context context, String activityLogString) {
        Deque logList = new LinkedList();

        final SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        //retrieve activity log
        String logString = preferences.getString(activityLogString, null);

        if (logString != null) {
            String[] lines = logString.split("\\n");
            for (int i=0;i<lines.length;i++) {
                logList.addLast(lines[i]);
            }
        }

        return(logList);
    }

    /**
     * Each entry is followed by a newline, so an entry that contains a newline comes back from
     * loadActivityLog as more than one entry. Any exception is swallowed and the earlier saved log
     * stays.
     */
    static public void saveActivityLog(Context context, String activityLogString, Deque activityLogList) {

        try {
            final SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            //save all the values to the preferences
            SharedPreferences.Editor editor = preferences.edit();

            //convert the log list to a string
            StringBuilder builder = new StringBuilder();
            String[] separator = {"\n"};
            Object[] elemList = activityLogList.toArray();

            for (int index = 0;index < elemList.length;index++) {
                builder.append(elemList[index].toString());
                for (int filler = 0; filler < separator.length; filler++) {
                    builder.append(separator[filler]);
                }
            }

            editor.putString(activityLogString, builder.toString());
            editor.commit();
        }  catch(Exception e) {}
    }

    /**
     * With enableProgress this broadcasts the status, adds it to the activity log and saves the
     * log on selected codes. The notification is refreshed whenever a log exists, even when
     * enableProgress is false. It is synchronized, as a media scan reports from another thread.
     */
    static synchronized public void reportStatus(Context context, FileEntry file, int resultCode, String status, boolean enableProgress) {

        if (enableProgress) {
            //download started
            if (100 == resultCode) {
                // A -1 interval stores the current time under kNextDownloadTime.
                saveNextDownloadTime(context, "kNextDownloadTime", -1);

                //retrieve activity log if it's null
                if (activityLog == null) {
                    // Only a start report loads the saved log; any other first report creates an
                    // empty list below.
                    activityLog = loadActivityLog(context, "kActivityLogString");
                }

            }

            // A null file is sent as an empty path.
            Intent intent = new Intent(DriveNames.progressAction);
            if(file == null) {
                intent.putExtra("kPath", "");
            } else {
                intent.putExtra("kPath", file.getFullPath());
            }
            intent.putExtra("kOp", resultCode);
            intent.putExtra("kMessage", status);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the broadcast is limited to this app's own package.
                intent.setPackage(context.getPackageName());
            }
            context.sendBroadcast(intent);

            //add to the activity log
            if (activityLog == null) {
                activityLog = new LinkedList();
            }

            // Newest first; past 256 entries the oldest is dropped.
            activityLog.addFirst(status);

            if (activityLog.size() > 256) {
                activityLog.removeLast();
            }

            //these results require saving the activity log
            if ((101 == resultCode) ||
                    (103 == resultCode) ||
                    (999 == resultCode) ||
                    (102 == resultCode) ||
                    (107 == resultCode) ) {
                // These codes are finished, subscription not found, error, cancelled and stopped,
                // as LogFormatter labels them.
                Deque tempList = activityLog;
                if (tempList != null) {
                    saveActivityLog(context, "kActivityLogString", tempList);
                }
            }
        }

        if (activityLog != null) {
            StringBuilder builder = new StringBuilder();
            String[] separator = {"\n"};
            int index = 0;
            Iterator iter = activityLog.iterator();
            boolean moreItems;

            while(iter.hasNext()) {
                builder.append(iter.next());
                for (int filler=0;filler < separator.length;filler++) {
                    builder.append(separator[filler]);
                }
                index++;
                // Stops after three entries, so the text holds the newest three, each followed by
                // a newline: for a log c, b, a, d the text is "c\nb\na\n".
                moreItems = (3 == index) ? false : true;
                if (!moreItems) {
                    break;
                }
            }

            // The title is fixed; the newest status is also the ticker.
            Notification notification = buildNotification(context, "Lastest log", builder.toString(), status, NotificationResources.iconResId, NotificationResources.iconResId);
            NotificationManager notificationManager = getNotificationManager(context);
            notificationManager.notify(getNotificationId(), notification);
        }
    }

    /**
     * A null context returns without reporting. For code 2 (Downloaded) the file must be non-null,
     * as its path is scanned into the media store.
     */
    static public void reportFileStatus(Context context, FileEntry file, int resultCode, boolean enableLogging, boolean enableProgress) {
        if(context == null) {
            return;
        }

        String logMessage = LogFormatter.formatLogEntry(resultCode, ((file != null) ? file.getFullPath() : ""));

        reportStatus(context, file, resultCode, logMessage, enableProgress);
        logInfo(logMessage, enableLogging);
        if (2 == resultCode) {
            //scan media store

            MediaScannerConnection.scanFile(context, new String[] {file.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    //completion of media scan will report the scanned status
                    reportFileStatus(context, file, 109, enableLogging, enableProgress);
                }
            });

        }
    }

    /**
     * Does nothing unless parentFolder is non-null and subscriptionActive is true. Unlike
     * scheduleDownload, null strings are put as extras as they are, and the subscription is added
     * for a non-exempt email even when it is null. On API 26 and above the started service has to
     * call startForeground shortly after it starts.
     */
    static private void startDownloadService(Context context, Class serviceClass, int alarmRequestCode, String alarmAction, String subscription, boolean subscriptionActive, String parentFolder, String folderId, String folderName, String localPath, String localUri, boolean enableMobileData, boolean enablePreDelete, int syncMinutes, String userEmail) {
        if ((parentFolder != null) && (subscriptionActive)) {
            Intent intent = new Intent(context, serviceClass);
            intent.setAction("com.galmelin.foregroundservice.action.startforeground");
            intent.putExtra("com.galmelin.btsdrive.kAlarmRequestCode", alarmRequestCode);
            intent.putExtra("com.galmelin.btsdrive.kAlarmAction", alarmAction);
            intent.putExtra("com.galmelin.btsdrive.kFolderID", folderId);
            intent.putExtra("com.galmelin.btsdrive.kFolderName", folderName);
            intent.putExtra("com.galmelin.btsdrive.kSyncMinutes", syncMinutes);
            intent.putExtra("com.galmelin.btsdrive.kLocalPath", localPath);
            intent.putExtra("com.galmelin.btsdrive.kLocalUri", localUri);
            intent.putExtra("com.galmelin.btsdrive.kAccountName", userEmail);
            if(userEmail != null && !Arrays.asList(exemptEmails).contains(userEmail)) {
                intent.putExtra("com.galmelin.btsdrive.kSubscriptionToValidate", subscription);
            }
            intent.putExtra("com.galmelin.btsdrive.kEnableMobileData", enableMobileData);
            intent.putExtra("com.galmelin.btsdrive.kEnablePreDelete", enablePreDelete);
            intent.putExtra("com.galmelin.btsdrive.kReportProgress", true);
            intent.putExtra("com.galmelin.btsdrive.kEnableLogging", true);
            intent.putExtra("com.galmelin.btsdrive.kReportDebug", false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }
    static public void startForegroundDownload(Context context, Class serviceClass, int alarmRequestCode, String alarmAction, boolean subscriptionActive, String parentFolder, String folderId, String folderName, String localPath, String localUri, int syncMinutes, boolean enableMobileData, boolean enablePreDelete, String userEmail, String subscription) {
        // The arguments are passed in the private method's order: subscription moves from last to
        // fifth.
        startDownloadService(context, serviceClass, alarmRequestCode, alarmAction, subscription, subscriptionActive, parentFolder, folderId, folderName, localPath, localUri, enableMobileData, enablePreDelete, syncMinutes, userEmail);
    }
}
