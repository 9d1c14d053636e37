/*
 * On device boot, reads the saved folder-download settings from the preferences file named after
 * the package and restarts the download through DownloadHelper.startForegroundDownload. The stored
 * account type chooses which download service class is started. Any broadcast other than
 * boot-completed returns at once. Missing values fall back to defaults: download off, sync every
 * 60 minutes, mobile data on and pre-delete on.
 */
package com.galmelin.drivedownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galmelin.btsgoogledrive.DownloadGoogleDriveFolderService;
import com.galmelin.btsnextcloud.DownloadNextCloudFolderService;

import download.DownloadHelper;
import download.AlarmScheduler;

public class BootAtStartupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The null check comes first, so an intent with no action returns instead of throwing.
        if (action == null || !action.equals("android.intent.action.BOOT_COMPLETED")) {
            return;
        }
        // This is the package-named preferences file.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String subscriptionSku = sharedPreferences.getString(AlarmScheduler.subscriptionSkuExtra, null);
        boolean enableDownload = sharedPreferences.getBoolean("kEnableDownload", false);
        String accountType = sharedPreferences.getString("com.galmelin.btsdrive.kAccountType", null);
        String folderId = sharedPreferences.getString("com.galmelin.btsdrive.kFolderID", null);
        String folderName = sharedPreferences.getString("com.galmelin.btsdrive.kFolderName", null);
        String localPath = sharedPreferences.getString("com.galmelin.btsdrive.kLocalPath", null);
        String localUri = sharedPreferences.getString("com.galmelin.btsdrive.kLocalUri", null);
        // The interval is stored as text, so it is parsed below rather than read as an int.
        String syncMinutesText = sharedPreferences.getString("com.galmelin.btsdrive.kSyncMinutes", "60");
        boolean enableMobileData = sharedPreferences.getBoolean("com.galmelin.btsdrive.kEnableMobileData", true);
        boolean enablePreDelete = sharedPreferences.getBoolean("com.galmelin.btsdrive.kEnablePreDelete", true);
        String accountName = sharedPreferences.getString("com.galmelin.btsdrive.kAccountName", null);
        // 60 survives a failed parse: stored "15" gives 15, while "abc" leaves 60.
        int syncMinutes = 60;
        try {
            syncMinutes = Integer.parseInt(syncMinutesText);
        } catch (Exception ignored) {
        }
        // With no stored account type, no service starts; otherwise the type picks the service.
        if (accountType != null) {
            // The checks run in order: google, then personalcloud, then webdav, and anything else
            // falls to NextCloud. A type containing both "google" and "webdav" therefore starts
            // the Google Drive service. The call is made whether enableDownload is true or false,
            // since the flag is only passed along.
            DownloadHelper.startForegroundDownload(context, accountType.contains("google") ? DownloadGoogleDriveFolderService.class
                    : accountType.contains("personalcloud") ? com.galmelin.btspersonalcloud.DownloadPersonalCloudFolderService.class
                    : accountType.contains("webdav") ? com.galmelin.btswebdav.DownloadWebdavFolderService.class
                    : DownloadNextCloudFolderService.class, MainActivity.ALARM_REQUEST_CODE, MainActivity.ALARM_ACTION, enableDownload, accountType, folderId, folderName, localPath, localUri, syncMinutes, enableMobileData, enablePreDelete, accountName, subscriptionSku);
        }
    }
}
