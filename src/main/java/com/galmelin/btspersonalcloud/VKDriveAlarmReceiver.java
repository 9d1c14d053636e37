/*
 * Alarm receiver that unpacks a scheduled sync's settings from the intent extras. For personal
 * cloud accounts it starts the folder download as a foreground service through DownloadHelper.
 */
package com.galmelin.btspersonalcloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import download.AlarmScheduler;
import download.DownloadHelper;

public class VKDriveAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults apply when an extra is missing: request code 1234, a 60-minute interval,
        // download off, and mobile data and pre-delete on.
        int requestCode = intent.getIntExtra("com.galmelin.btsdrive.kAlarmRequestCode", 1234);
        String action = intent.getStringExtra("com.galmelin.btsdrive.kAlarmAction");
        String subscriptionSku = intent.getStringExtra(AlarmScheduler.subscriptionSkuExtra);
        boolean enableDownload = intent.getBooleanExtra("kEnableDownload", false);
        String accountType = intent.getStringExtra("com.galmelin.btsdrive.kAccountType");
        String folderID = intent.getStringExtra("com.galmelin.btsdrive.kFolderID");
        String folderName = intent.getStringExtra("com.galmelin.btsdrive.kFolderName");
        String localPath = intent.getStringExtra("com.galmelin.btsdrive.kLocalPath");
        String documentUri = intent.getStringExtra("com.galmelin.btsdrive.kLocalUri");
        int minutes = intent.getIntExtra("com.galmelin.btsdrive.kSyncMinutes", 60);
        boolean enableMobileData = intent.getBooleanExtra("com.galmelin.btsdrive.kEnableMobileData", true);
        boolean enablePreDelete = intent.getBooleanExtra("com.galmelin.btsdrive.kEnablePreDelete", true);
        String accountName = intent.getStringExtra("com.galmelin.btsdrive.kAccountName");

        // This matches by substring the personalcloud type that loadAccountInfo sets. Alarms for
        // any other account type do nothing here.
        if (accountType.contains("personalcloud")) {
            DownloadHelper.startForegroundDownload(context, DownloadPersonalCloudFolderService.class, requestCode, action, enableDownload, accountType, folderID, folderName, localPath, documentUri, minutes, enableMobileData, enablePreDelete, accountName, subscriptionSku);
        }
    }
}
