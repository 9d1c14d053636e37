/*
 * Foreground service that sets up and tears down scheduled downloads of a WebDAV folder. Each
 * intent first cancels the pending alarm and the current work. A start action then reads the
 * folder, account, local target and option extras, enters the foreground with a notification, and
 * passes everything to DownloadHelper.scheduleDownload with DownloadWorker. A stop action leaves
 * the foreground and stops the service. The static flags are shared by all instances, keep their
 * last values between starts, and use the defaults below until a start intent sets them.
 */
package com.galmelin.btswebdav;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import download.AlarmScheduler;
import download.DownloadHelper;

public class DownloadWebdavFolderService extends Service {
    /**
     * Set true after scheduling and false on stop or destroy, so other code can check whether the
     * service is active.
     */
    public static boolean running = false;

    private static String startedMessage = "DownloadWebdavFolderService Started";
    private static String stoppedMessage = "DownloadWebdavFolderService Stopped";
    private static boolean enableMobileData = true;
    private static boolean enablePreDelete = false;
    private static boolean enableLogging = true;
    private static boolean reportDebug = false;
    private static boolean reportProgress = false;
    /**
     * Read from the same extra as enablePreDelete.
     */
    private static boolean preDeleteFlag;

    private int alarmRequestCode;
    private String alarmAction;

    private String folderId;
    private String folderName;
    private String accountName;
    private String displayName;
    private int syncMinutes;
    private String localPath;
    private String subscriptionToValidate;
    private String localUri;

    /**
     * A failure to enter the foreground is only logged, and onStartCommand still goes on to
     * schedule the download.
     */
    private void startForegroundWith(Notification notification) {
        try {
            startForeground(DownloadHelper.getNotificationId(), notification);
        } catch (Exception e) {
            DownloadHelper.logInfo(e.getMessage(), enableLogging);
        }
    }

    @Override
    public void onCreate() {
        DownloadHelper.logInfo("In onCreate for DownloadWebdavFolderService", enableLogging);
        DownloadHelper.showToast("Service Created DownloadWebdavFolderService!", reportDebug, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DownloadHelper.logInfo("In onDestroy for DownloadWebdavFolderService", enableLogging);
        DownloadHelper.showToast("Service Destroyed DownloadWebdavFolderService!", reportDebug, this);
        // Sends a final status with no file through DownloadHelper when the service ends.
        DownloadHelper.reportFileStatus(this, null, 102, enableLogging, reportProgress);
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when a sticky service is restarted by the system; it returns
        // without cancelling or scheduling anything.
        if (intent == null)
            return Service.START_STICKY;

        String action = intent.getAction();
        // Defaults apply when the extras are absent, for example request code 1234.
        alarmRequestCode = intent.getIntExtra("com.galmelin.btsdrive.kAlarmRequestCode", 1234);
        alarmAction = intent.getStringExtra("com.galmelin.btsdrive.kAlarmAction");
        if (alarmAction == null) {
            alarmAction = "com.galmelin.vkdrive.VKDRIVE_ALARM_ACTION";
        }

        // Runs for every non-null intent, including stop and action-less ones, so any earlier
        // schedule is always cleared first.
        AlarmScheduler.cancelAlarm(getApplicationContext(), VKDriveAlarmReceiver.class, alarmRequestCode, alarmAction);
        DownloadHelper.cancelCurrentWork(getApplicationContext());

        // With no action, the cancellation above is all that happens.
        if (action == null) {
            return Service.START_STICKY;
        }

        if (intent.getAction().equals("com.galmelin.foregroundservice.action.startforeground")) {
            folderId = intent.getStringExtra("com.galmelin.btsdrive.kFolderID");
            folderName = intent.getStringExtra("com.galmelin.btsdrive.kFolderName");
            accountName = intent.getStringExtra("com.galmelin.btsdrive.kAccountName");
            // Filled from the same extra as folderName.
            displayName =  intent.getStringExtra("com.galmelin.btsdrive.kFolderName");
            syncMinutes = intent.getIntExtra("com.galmelin.btsdrive.kSyncMinutes", 60);
            localPath = intent.getStringExtra("com.galmelin.btsdrive.kLocalPath");
            localUri = intent.getStringExtra("com.galmelin.btsdrive.kLocalUri");
            subscriptionToValidate = intent.getStringExtra("com.galmelin.btsdrive.kSubscriptionToValidate");

            enablePreDelete = intent.getBooleanExtra("com.galmelin.btsdrive.kEnablePreDelete", false);
            enableMobileData = intent.getBooleanExtra("com.galmelin.btsdrive.kEnableMobileData", true);
            enableLogging = intent.getBooleanExtra("com.galmelin.btsdrive.kEnableLogging", true);
            reportDebug = intent.getBooleanExtra("com.galmelin.btsdrive.kReportDebug", false);
            reportProgress = intent.getBooleanExtra("com.galmelin.btsdrive.kReportProgress", false);

            preDeleteFlag = intent.getBooleanExtra("com.galmelin.btsdrive.kEnablePreDelete", false);

            DownloadHelper.showToast(startedMessage, reportDebug, this);
            DownloadHelper.logInfo(startedMessage, enableLogging);

            startForegroundWith(
                    DownloadHelper.buildNotification(getApplicationContext(), getString(R.string.notification_channel_name), getString(R.string.notification_message), getString(R.string.notification_ticker), R.drawable.notification_icon, R.drawable.notification_icon)
            );

            // Reschedules with the values just read; running becomes true only after this call
            // returns.
            DownloadHelper.scheduleDownload(getApplicationContext(), DownloadWorker.class, alarmRequestCode, alarmAction, subscriptionToValidate, true, "personalcloud", folderId, folderName, localPath, localUri, enableMobileData, enablePreDelete, syncMinutes, accountName);
            running = true;
        }
        else if (intent.getAction().equals("com.galmelin.foregroundservice.action.stopforeground")) {
            DownloadHelper.logInfo(stoppedMessage, enableLogging);
            DownloadHelper.showToast(stoppedMessage, reportDebug, this);
            // Removes the notification while leaving the foreground.
            stopForeground(true);
            stopSelf();
            running = false;
        }
        // START_STICKY asks the system to recreate the service after it is killed, which delivers
        // the null intent handled above.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }
}
