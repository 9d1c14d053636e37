/*
 * Receives an alarm broadcast whose extras describe one folder sync job. When the account type
 * contains "google", it passes every extra on to DownloadHelper.startForegroundDownload along with
 * the Google Drive folder service class. Any other account type starts nothing. A missing extra
 * takes the default given in its getter, or null for a string.
 */
package com.galmelin.btsgoogledrive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import download.AlarmScheduler;
import download.DownloadHelper;

public class VKDriveAlarmReceiver extends BroadcastReceiver
{
//////////////////////////////////////////////////////////////////////////////
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A missing request code defaults to 1234.
        int alarmRequestCode = intent.getIntExtra("com.galmelin.btsdrive.kAlarmRequestCode", 1234);
        String subscriptionSku =  intent.getStringExtra(AlarmScheduler.subscriptionSkuExtra);

        // Downloading defaults to off when the extra is absent; this key, unlike the others here,
        // has no package prefix.
        boolean download = intent.getBooleanExtra("kEnableDownload", false);
        String kAlarmAction = intent.getStringExtra("com.galmelin.btsdrive.kAlarmAction");

        String accountType   = intent.getStringExtra("com.galmelin.btsdrive.kAccountType");
        String folderID      = intent.getStringExtra("com.galmelin.btsdrive.kFolderID");
        String folderName    = intent.getStringExtra("com.galmelin.btsdrive.kFolderName");
        String localPath     = intent.getStringExtra("com.galmelin.btsdrive.kLocalPath");
        String localUriText  = intent.getStringExtra("com.galmelin.btsdrive.kLocalUri");

        // With the extras absent, a sync runs every 60 minutes with both mobile data and
        // pre-release delete on.
        int syncIntervalMinutes = intent.getIntExtra("com.galmelin.btsdrive.kSyncMinutes", 60);
        boolean enableMobileData = intent.getBooleanExtra("com.galmelin.btsdrive.kEnableMobileData", true);
        boolean enablePreReleaseDelete = intent.getBooleanExtra("com.galmelin.btsdrive.kEnablePreDelete", true);
        String accountName = intent.getStringExtra("com.galmelin.btsdrive.kAccountName");

        // Matched by substring, so any account type that contains "google" qualifies.
        if ( accountType.contains("google") ) {
            DownloadHelper.startForegroundDownload(context, DownloadGoogleDriveFolderService.class, alarmRequestCode,
                    kAlarmAction, download, accountType, folderID, folderName, localPath, localUriText,
                    syncIntervalMinutes, enableMobileData, enablePreReleaseDelete, accountName , subscriptionSku);
        }
    }
//////////////////////////////////////////////////////////////////////////////
}
