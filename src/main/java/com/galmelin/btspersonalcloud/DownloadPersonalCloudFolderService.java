/*
 * Runs the personal-cloud folder sync as a foreground service. A start action copies folder,
 * account, path and option extras into fields, goes foreground with a notification and hands the
 * work to DownloadHelper.scheduleDownload with DownloadWorker. A stop action leaves the foreground
 * and stops the service. Each non-null start command first cancels the pending alarm and the
 * current work, so a new start replaces earlier scheduling instead of adding to it.
 */
package com.galmelin.btspersonalcloud;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import download.AlarmScheduler;
import download.DownloadHelper;

import com.galmelin.btspersonalcloud.NotificationIcons;
import com.galmelin.btspersonalcloud.StringIds;

public class DownloadPersonalCloudFolderService extends Service {
    /**
     * Set true after a start action is scheduled and false on stop or destroy. Being static, it
     * can be read without binding.
     */
    public static boolean running = false;
    private static String startedMessage = "DownloadPersonalCloudFolderService Started";
    private static String stoppedMessage = "DownloadPersonalCloudFolderService Stopped";
    /**
     * These option flags are static, so values from the last start intent stay in place across
     * service instances in the process. Before any start intent arrives, the defaults shown apply
     * to logging and toasts.
     */
    private static boolean mobileDataEnabled = true;
    private static boolean preDeleteEnabled = false;
    private static boolean loggingEnabled = true;
    private static boolean debugReportEnabled = false;
    private static boolean progressReportEnabled = false;
    private static boolean preDeleteFlag = false;
    private String folderId;
    private String folderName;
    private String accountName;
    private String displayName;
    private String localPath;
    private String localUri;
    private String subscriptionToValidate;
    private int syncMinutes;
    private int alarmRequestCode;
    private String alarmAction;

    /**
     * A failure to enter the foreground is only logged, so scheduling still goes ahead.
     */
    private void startForegroundWith(Notification notification) {
        try {
            startForeground(DownloadHelper.getNotificationId(), notification);
        } catch (Exception ex) {
            DownloadHelper.logInfo(ex.getMessage(), loggingEnabled);
        }
    }

    @Override
    public void onCreate() {
        DownloadHelper.logInfo("In onCreate for DownloadPersonalCloudFolderService", loggingEnabled);
        DownloadHelper.showToast("Service Created DownloadPersonalCloudFolderService!", debugReportEnabled, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DownloadHelper.logInfo("In onDestroy for DownloadPersonalCloudFolderService", loggingEnabled);
        DownloadHelper.showToast("Service Destroyed DownloadPersonalCloudFolderService!", debugReportEnabled, this);
        // Reports a final status with no file before running is cleared.
        DownloadHelper.reportFileStatus(this, null, 102, loggingEnabled, progressReportEnabled);
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as after a sticky restart, does nothing at all.
        if (intent != null) {
            String action = intent.getAction();
            // When the extras are missing the fixed default code and action are used. They must
            // match the ones the alarm was set with for the cancel below to find it.
            alarmRequestCode = intent.getIntExtra("com.galmelin.btsdrive.kAlarmRequestCode", 1234);
            alarmAction = intent.getStringExtra("com.galmelin.btsdrive.kAlarmAction");
            if (alarmAction == null) {
                alarmAction = "com.galmelin.vkdrive.VKDRIVE_ALARM_ACTION";
            }
            // Cancelling happens before the action is checked, so even an unknown action stops the
            // alarm and the work in progress.
            AlarmScheduler.cancelAlarm(getApplicationContext(), VKDriveAlarmReceiver.class, alarmRequestCode, alarmAction);
            DownloadHelper.cancelCurrentWork(getApplicationContext());
            if (action != null) {
                if (intent.getAction().equals("com.galmelin.foregroundservice.action.startforeground")) {
                    folderId = intent.getStringExtra("com.galmelin.btsdrive.kFolderID");
                    folderName = intent.getStringExtra("com.galmelin.btsdrive.kFolderName");
                    accountName = intent.getStringExtra("com.galmelin.btsdrive.kAccountName");
                    displayName = intent.getStringExtra("com.galmelin.btsdrive.kFolderName");
                    // The sync period defaults to 60 minutes when the extra is absent.
                    syncMinutes = intent.getIntExtra("com.galmelin.btsdrive.kSyncMinutes", 60);
                    localPath = intent.getStringExtra("com.galmelin.btsdrive.kLocalPath");
                    localUri = intent.getStringExtra("com.galmelin.btsdrive.kLocalUri");
                    subscriptionToValidate = intent.getStringExtra("com.galmelin.btsdrive.kSubscriptionToValidate");
                    preDeleteEnabled = intent.getBooleanExtra("com.galmelin.btsdrive.kEnablePreDelete", false);
                    mobileDataEnabled = intent.getBooleanExtra("com.galmelin.btsdrive.kEnableMobileData", true);
                    loggingEnabled = intent.getBooleanExtra("com.galmelin.btsdrive.kEnableLogging", true);
                    debugReportEnabled = intent.getBooleanExtra("com.galmelin.btsdrive.kReportDebug", false);
                    progressReportEnabled = intent.getBooleanExtra("com.galmelin.btsdrive.kReportProgress", false);
                    preDeleteFlag = intent.getBooleanExtra("com.galmelin.btsdrive.kEnablePreDelete", false);
                    DownloadHelper.showToast(startedMessage, debugReportEnabled, this);
                    DownloadHelper.logInfo(startedMessage, loggingEnabled);
                    Notification notification = DownloadHelper.buildNotification(
                            getApplicationContext(),
                            getString(StringIds.notificationTitle),
                            getString(StringIds.notificationText),
                            getString(StringIds.notificationChannelName),
                            NotificationIcons.icon, NotificationIcons.icon);
                    // The service goes foreground before the download is scheduled.
                    startForegroundWith(notification);
                    DownloadHelper.scheduleDownload(
                            getApplicationContext(),
                            DownloadWorker.class,
                            alarmRequestCode, alarmAction, subscriptionToValidate, true,
                            "personalcloud", folderId, folderName,
                            localPath, localUri,
                            mobileDataEnabled, preDeleteEnabled, syncMinutes, accountName);
                    running = true;
                } else if (intent.getAction().equals("com.galmelin.foregroundservice.action.stopforeground")) {
                    DownloadHelper.logInfo(stoppedMessage, loggingEnabled);
                    DownloadHelper.showToast(stoppedMessage, debugReportEnabled, this);
                    // Removes the notification and stops the service; onDestroy then runs and
                    // clears running again.
                    stopForeground(true);
                    stopSelf();
                    running = false;
                }
            }
        }
        // Asks Android to restart the service after it is killed; a restart arrives with a null
        // intent and does nothing.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
