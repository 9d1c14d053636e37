/*
 * Handles the scheduled alarm broadcast by reading the sync settings from the intent extras. For
 * any account type containing "nextcloud", it passes them to
 * DownloadHelper.startForegroundDownload, which targets DownloadNextCloudFolderService. Broadcasts
 * for other account types are ignored.
 */
package com.galmelin.btsnextcloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import download.AlarmScheduler;
import download.DownloadHelper;

public class VKDriveAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // These defaults match the ones DownloadNextCloudFolderService uses, so both sides agree
        // on the alarm identity when the extras are missing.
        int alarmRequestCode = intent.getIntExtra("com.galmelin.btsdrive.kAlarmRequestCode", 1234);
        String alarmAction = intent.getStringExtra("com.galmelin.btsdrive.kAlarmAction");

        String subscriptionsToValidate = intent.getStringExtra(AlarmScheduler.subscriptionSkuExtra);

        boolean enableDownload = intent.getBooleanExtra("kEnableDownload", false);
        String accountType = intent.getStringExtra("com.galmelin.btsdrive.kAccountType");
        String folderID = intent.getStringExtra("com.galmelin.btsdrive.kFolderID");
        String folderName = intent.getStringExtra("com.galmelin.btsdrive.kFolderName");
        String localPath = intent.getStringExtra("com.galmelin.btsdrive.kLocalPath");
        String localUri = intent.getStringExtra("com.galmelin.btsdrive.kLocalUri");
        int syncMinutes = intent.getIntExtra("com.galmelin.btsdrive.kSyncMinutes", 60);
        boolean enableMobileData = intent.getBooleanExtra("com.galmelin.btsdrive.kEnableMobileData", true);
        // Pre-delete defaults to true here, while the service defaults the same key to false.
        boolean enablePredelete = intent.getBooleanExtra("com.galmelin.btsdrive.kEnablePreDelete", true);
        String accountName = intent.getStringExtra("com.galmelin.btsdrive.kAccountName");

        // This is a substring test, so any account type string containing "nextcloud" qualifies.
        if (accountType.contains("nextcloud") == true) {

            DownloadHelper.startForegroundDownload(context, DownloadNextCloudFolderService.class, alarmRequestCode, alarmAction, enableDownload, accountType, folderID, folderName,
                    localPath, localUri, syncMinutes, enableMobileData, enablePredelete, accountName, subscriptionsToValidate);
        }
    }
}
