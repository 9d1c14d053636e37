/*
 * Runs a Google Drive folder sync as an Android started service in the foreground. Every non-null
 * start intent first cancels the pending alarm and any current work. A start-foreground action
 * then copies the sync settings from the intent extras into fields, posts the foreground
 * notification and passes those settings to DownloadHelper.scheduleDownload with DownloadWorker. A
 * stop-foreground action removes the notification and stops the service. The static isRunning flag
 * is set by a handled start and cleared by a stop or by onDestroy.
 */
package com.galmelin.btsgoogledrive;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import download.AlarmScheduler;
import download.DownloadHelper;

import resources.NotificationDefaults;
import resources.StringResources;

public class DownloadGoogleDriveFolderService extends Service {
    private static String startedMessage = "DownloadGoogleDriveFolderService Started";
    private static String stoppedMessage = "DownloadGoogleDriveFolderService Stopped";
    private String subscriptionToValidate;
    private String accountName;
    private String folderName;
    private String folderId;
    private int syncMinutes;
    private String localPath;
    /**
     * These defaults hold on a fresh instance until a start-foreground intent overwrites them, so
     * onCreate always logs (enableLogging is true) and never shows its toast (reportDebug is
     * false).
     */
    private boolean enablePreDelete = false;
    private String localUri;
    private boolean enableMobileData = true;
    private boolean enableLogging = true;
    private boolean reportDebug = false;
    private boolean reportProgress = false;
    private String alarmAction;
    private int alarmRequestCode;

    /**
     * Static, so it is shared by all instances and can be read without binding to the service.
     */
    public static boolean isRunning = false;

    public DownloadGoogleDriveFolderService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    private void startForegroundNotification(Notification notification) {
        // A failure of startForeground is logged and swallowed, so the caller still goes on to
        // schedule the download.
        try {
            startForeground(DownloadHelper.getNotificationId(), notification);
        } catch (Exception e) {
            if (enableLogging) {
                Log.i("BTSDGDFService", e.getMessage());
            }
        }
    }

    @Override
    public void onCreate() {
        if (enableLogging) {
            Log.i("BTSDGDFService", "In onCreate for DownloadGoogleDriveFolderService");
        }

        if (reportDebug) {
            Toast.makeText(this, "Service Created DownloadGoogleDriveFolderService!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (enableLogging) {
            Log.i("BTSDGDFService", "In onDestroy for DownloadGoogleDriveFolderService");
        }

        if (reportDebug) {
            Toast.makeText(this, "Service Destroyed DownloadGoogleDriveFolderService!", Toast.LENGTH_SHORT).show();
        }

        // This runs on every destroy, with a null file and the flags from the last start intent,
        // or the defaults if none arrived.
        DownloadHelper.reportFileStatus(this, null, 102, enableLogging, reportProgress);

        isRunning = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (enableLogging) {
            Log.i("BTSDGDFService", "In onStartCommand for DownloadGoogleDriveFolderService");
        }
        if (intent != null) {
            String action = intent.getAction();
            // Without the extras, request code 1234 and the fallback action below are used, so
            // cancelling and scheduling must agree on the same pair.
            alarmRequestCode = intent.getIntExtra("com.galmelin.btsdrive.kAlarmRequestCode", 1234);
            alarmAction = intent.getStringExtra("com.galmelin.btsdrive.kAlarmAction");
            if (alarmAction == null) {
                alarmAction = "com.galmelin.vkdrive.VKDRIVE_ALARM_ACTION";
            }
            // Cancelling happens for any non-null intent, so an intent with no action or an
            // unrecognised action still cancels the alarm and current work and schedules nothing
            // new.
            AlarmScheduler.cancelAlarm(getApplicationContext(), VKDriveAlarmReceiver.class, alarmRequestCode, alarmAction);

            DownloadHelper.cancelCurrentWork(this.getApplicationContext());

            if (action != null) {
                if (enableLogging) {
                    Log.i("BTSDGDFService", "action = " + action);
                }
                if (intent.getAction().equals("com.galmelin.foregroundservice.action.startforeground")) {
                    accountName = intent.getStringExtra("com.galmelin.btsdrive.kAccountName");
                    folderName = intent.getStringExtra("com.galmelin.btsdrive.kFolderName");
                    folderId = intent.getStringExtra("com.galmelin.btsdrive.kFolderID");
                    // If the extra is missing, syncMinutes defaults to 60.
                    syncMinutes = intent.getIntExtra("com.galmelin.btsdrive.kSyncMinutes", 60);
                    localPath = intent.getStringExtra("com.galmelin.btsdrive.kLocalPath");
                    localUri = intent.getStringExtra("com.galmelin.btsdrive.kLocalUri");
                    subscriptionToValidate = intent.getStringExtra("com.galmelin.btsdrive.kSubscriptionToValidate");
                    enablePreDelete = intent.getBooleanExtra("com.galmelin.btsdrive.kEnablePreDelete", false);
                    enableMobileData = intent.getBooleanExtra("com.galmelin.btsdrive.kEnableMobileData", true);
                    // Logging and debug flags change only here, so an earlier start's values stay
                    // in effect for the stop path and onDestroy.
                    enableLogging = intent.getBooleanExtra("com.galmelin.btsdrive.kEnableLogging", true);
                    reportDebug = intent.getBooleanExtra("com.galmelin.btsdrive.kReportDebug", false);
                    reportProgress = intent.getBooleanExtra("com.galmelin.btsdrive.kReportProgress",false);
                    if (reportDebug) {
                        Toast.makeText(this, startedMessage, Toast.LENGTH_SHORT).show();
                    }
                    if (enableLogging) {
                        Log.i("BTSDGDFService", startedMessage);
                    }

                    Notification notification = DownloadHelper.buildNotification(getApplicationContext(),
                            getString(StringResources.notificationTitle),
                            getString(StringResources.notificationText),
                                    getString(StringResources.notificationChannel),
                            NotificationDefaults.notificationIcon, NotificationDefaults.notificationIcon);
                    // The notification is posted before scheduling so that the service is already
                    // in the foreground while the download is set up.
                    startForegroundNotification(notification);
                    DownloadHelper.scheduleDownload(getApplicationContext(),DownloadWorker.class, alarmRequestCode, alarmAction,subscriptionToValidate,true,"google",folderId, folderName, localPath, localUri,enableMobileData, enablePreDelete, syncMinutes,
                            accountName);
                    isRunning = true;
                } else if (intent.getAction().equals("com.galmelin.foregroundservice.action.stopforeground")) {
                    DownloadHelper.logInfo(stoppedMessage, enableLogging);
                    DownloadHelper.showToast(stoppedMessage, reportDebug, this);
                    // Passing true also removes the notification.
                    stopForeground(true);
                    stopSelf();
                    isRunning = false;
                }
            }
        }
        // START_STICKY lets the system recreate the service after killing it, possibly with a null
        // intent, which the null check above skips entirely.
        return START_STICKY;
    }
}
