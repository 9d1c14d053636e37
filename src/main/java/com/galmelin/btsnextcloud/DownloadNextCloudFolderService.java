/*
 * Runs the NextCloud folder sync as a foreground service that is controlled by intent actions.
 * Every start command with a non-null intent first cancels the pending alarm and the current work.
 * After that, the start action copies the intent extras into fields and static flags, shows a
 * notification, goes to the foreground and schedules a download with DownloadWorker. The stop
 * action leaves the foreground and stops the service. The public static isRunning flag shows
 * whether a sync was started and has not yet been stopped or destroyed.
 */
package com.galmelin.btsnextcloud;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import download.AlarmScheduler;
import download.DownloadHelper;

import resources.IntegerIds;
import resources.StringIds;

public class DownloadNextCloudFolderService extends Service {


    static private String startMessage = "DownloadNextCloudFolderService Started";
    static private String stopMessage  = "DownloadNextCloudFolderService Stopped";


    /**
     * These flags are static, so they outlive a single service instance. They keep their defaults
     * until a start intent overwrites them, and onDestroy also reads them.
     */
    static private boolean           enablePreDelete    = false;
    static private boolean           enableMobileData   = true;
    static private boolean           enableLogging      = true;
    static private boolean           reportDebug        = false;
    static private boolean           reportProgress     = false;

    /**
     * Read from the same extra key as enablePreDelete, so the two flags always hold the same value
     * after a start command.
     */
    static private boolean           preDeleteRequested = false;

    /**
     * Set to true only after scheduleDownload has run, and set to false by the stop action and by
     * onDestroy.
     */
    static public boolean            isRunning = false;

    private String folderId;
    private String folderName;
    private String localPath;
    private String localUri;
    private String folderTitle;
    private String accountName;

    private String subscriptionToValidate;

    private int syncMinutes;
    private int alarmRequestCode;
    private String alarmAction;

    /**
     * Any exception from startForeground is logged rather than thrown, so onStartCommand still
     * goes on to schedule the download and set isRunning.
     */
    private void startForegroundSafely (Notification notification) {

        try {
            startForeground(DownloadHelper.getNotificationId(), notification);
        }
        catch (Exception e) {
            DownloadHelper.logInfo(e.getMessage(), enableLogging);
        }
    }

    @Override
    public void onCreate() {

        DownloadHelper.logInfo("In onCreate for DownloadNextCloudFolderService", enableLogging);
        DownloadHelper.showToast("Service Created DownloadNextCloudFolderService!", reportDebug, this);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        DownloadHelper.logInfo("In onDestroy for DownloadNextCloudFolderService", enableLogging);
        DownloadHelper.showToast("Service Destroyed DownloadNextCloudFolderService!", reportDebug, this);

        // This runs before isRunning is cleared, and it passes no file with status code 102.
        DownloadHelper.reportFileStatus(this, null, 102, enableLogging, reportProgress);

        isRunning = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action;

        // A START_STICKY service that the system restarts can receive a null intent. In that case
        // nothing is cancelled or rescheduled.
        if (intent == null) {

            return Service.START_STICKY;
        }

        action = intent.getAction();

        // These defaults, 1234 and the fallback action string, must match the values used when the
        // alarm was registered, or cancelAlarm will target a different alarm.
        alarmRequestCode = intent.getIntExtra("com.galmelin.btsdrive.kAlarmRequestCode", 1234);
        alarmAction = intent.getStringExtra("com.galmelin.btsdrive.kAlarmAction");

        if (alarmAction == null) {
            alarmAction = "com.galmelin.vkdrive.VKDRIVE_ALARM_ACTION";
        }

        // This cancellation runs before the action is checked, so a stop action or an unknown
        // action also clears the pending alarm and work. The start branch schedules them again
        // afterwards.
        AlarmScheduler.cancelAlarm(getApplicationContext(), VKDriveAlarmReceiver.class, alarmRequestCode, alarmAction);

        DownloadHelper.cancelCurrentWork(getApplicationContext());

        if (action == null) {
            return Service.START_STICKY;
        }

        else if (intent.getAction().equals("com.galmelin.foregroundservice.action.startforeground")) {

            folderId    = intent.getStringExtra("com.galmelin.btsdrive.kFolderID");
            folderName  = intent.getStringExtra("com.galmelin.btsdrive.kFolderName");
            accountName = intent.getStringExtra("com.galmelin.btsdrive.kAccountName");
            // The title comes from the same key as folderName.
            folderTitle = intent.getStringExtra("com.galmelin.btsdrive.kFolderName");
            // If the extra is missing, the sync interval defaults to 60 minutes.
            syncMinutes = intent.getIntExtra("com.galmelin.btsdrive.kSyncMinutes", 60);
            localPath = intent.getStringExtra("com.galmelin.btsdrive.kLocalPath");
            localUri  = intent.getStringExtra("com.galmelin.btsdrive.kLocalUri");

            subscriptionToValidate = intent.getStringExtra("com.galmelin.btsdrive.kSubscriptionToValidate");

            enablePreDelete   = intent.getBooleanExtra("com.galmelin.btsdrive.kEnablePreDelete", false);
            enableMobileData  = intent.getBooleanExtra("com.galmelin.btsdrive.kEnableMobileData", true);
            enableLogging     = intent.getBooleanExtra("com.galmelin.btsdrive.kEnableLogging", true);
            reportDebug       = intent.getBooleanExtra("com.galmelin.btsdrive.kReportDebug", false);
            reportProgress    = intent.getBooleanExtra("com.galmelin.btsdrive.kReportProgress", false);
            preDeleteRequested= intent.getBooleanExtra("com.galmelin.btsdrive.kEnablePreDelete", false);

            DownloadHelper.showToast(startMessage, reportDebug, this);
            DownloadHelper.logInfo(startMessage, enableLogging);

            // The same icon is used for both icon arguments
            Notification notification = DownloadHelper.buildNotification(getApplicationContext(),
                    getString(StringIds.notification_title),
                    getString(StringIds.notification_message),
                    getString(StringIds.notification_category),
                    IntegerIds.checked_icon, IntegerIds.checked_icon);

            startForegroundSafely(notification);

            // The account type string "nextcloud" is fixed here, and every other value comes from
            // the extras read above.
            DownloadHelper.scheduleDownload(getApplicationContext(), DownloadWorker.class, alarmRequestCode, alarmAction, subscriptionToValidate, true, "nextcloud",
                    folderId, folderName, localPath, localUri, enableMobileData, enablePreDelete, syncMinutes, accountName);

            isRunning = true;
        }
        else if (intent.getAction().equals("com.galmelin.foregroundservice.action.stopforeground")) {

            DownloadHelper.logInfo(stopMessage, enableLogging);
            DownloadHelper.showToast(stopMessage, reportDebug, this);

            // stopForeground(true) also removes the notification. stopSelf will lead to onDestroy,
            // which clears isRunning again.
            stopForeground(true);
            stopSelf();

            isRunning = false;
        }

        // Every path returns START_STICKY, so the system may restart the service with a null
        // intent.
        return Service.START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }
}
