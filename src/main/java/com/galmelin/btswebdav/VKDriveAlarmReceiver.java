/*
 * Receives scheduled alarm broadcasts and turns their extras into arguments for a foreground
 * folder download. Missing extras fall back to defaults: a request code of 1234, a sync interval
 * of 60 minutes, and mobile data and pre-delete enabled, while the enable flag defaults to false.
 * Only account types containing "webdav" start DownloadWebdavFolderService through DownloadHelper,
 * and any other account type is ignored. The account type extra has no default, so the broadcast
 * must carry it.
 */
package com.galmelin.btswebdav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import download.AlarmScheduler;
import download.DownloadHelper;

public class VKDriveAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        int alarmRqstCode = intent.getIntExtra("com.galmelin.btsdrive.kAlarmRequestCode",1234);
        String alarmAction = intent.getStringExtra("com.galmelin.btsdrive.kAlarmAction");
        String subSku = intent.getStringExtra(AlarmScheduler.subscriptionSkuExtra);
        boolean enabled = intent.getBooleanExtra("kEnableDownload", false);
        String accountType = intent.getStringExtra("com.galmelin.btsdrive.kAccountType");
        String folderId = intent.getStringExtra("com.galmelin.btsdrive.kFolderID");
        String folderName = intent.getStringExtra("com.galmelin.btsdrive.kFolderName");
        String localPath = intent.getStringExtra("com.galmelin.btsdrive.kLocalPath");
        String localUri = intent.getStringExtra("com.galmelin.btsdrive.kLocalUri");
        int syncMinutes = intent.getIntExtra("com.galmelin.btsdrive.kSyncMinutes",60);
        boolean enableMobileData = intent.getBooleanExtra("com.galmelin.btsdrive.kEnableMobileData",true);
        boolean enablePreDelete = intent.getBooleanExtra("com.galmelin.btsdrive.kEnablePreDelete", true);
        String accountName = intent.getStringExtra("com.galmelin.btsdrive.kAccountName");

        if (accountType.contains("webdav")) {
            DownloadHelper.startForegroundDownload(context, DownloadWebdavFolderService.class,alarmRqstCode,alarmAction, enabled, accountType,
                    folderId, folderName, localPath, localUri, syncMinutes,
                    enableMobileData, enablePreDelete, accountName, subSku);
        }
    }
}
