package com.galmelin.drivedownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galmelin.btsgoogledrive.DownloadGoogleDriveFolderService;
import com.galmelin.btsnextcloud.DownloadNextCloudFolderService;

import download.DownloadHelper;
import download.AlarmScheduler;

/**
 * Same preference read and service start as the boot receiver, but no action is checked, so any
 * broadcast delivered here can start a download.
 */
public class ExternalAppAvailableReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), 0);
        String string = sharedPreferences.getString(AlarmScheduler.subscriptionSkuExtra, null);
        boolean z = sharedPreferences.getBoolean("kEnableDownload", false);
        String string2 = sharedPreferences.getString("com.galmelin.btsdrive.kAccountType", null);
        String string3 = sharedPreferences.getString("com.galmelin.btsdrive.kFolderID", null);
        String string4 = sharedPreferences.getString("com.galmelin.btsdrive.kFolderName", null);
        String string5 = sharedPreferences.getString("com.galmelin.btsdrive.kLocalPath", null);
        String string6 = sharedPreferences.getString("com.galmelin.btsdrive.kLocalUri", null);
        // The interval is stored as text; if it does not parse, 60 is kept.
        String string7 = sharedPreferences.getString("com.galmelin.btsdrive.kSyncMinutes", "60");
        boolean z2 = sharedPreferences.getBoolean("com.galmelin.btsdrive.kEnableMobileData", true);
        boolean z3 = sharedPreferences.getBoolean("com.galmelin.btsdrive.kEnablePreDelete", true);
        String string8 = sharedPreferences.getString("com.galmelin.btsdrive.kAccountName", null);
        int i = 60;
        try {
            i = Integer.parseInt(string7);
        } catch (Exception unused) {
        }
        // With no stored account type, nothing starts; otherwise the type picks the service.
        if (string2 != null) {
            DownloadHelper.startForegroundDownload(context, string2.contains("google") ? DownloadGoogleDriveFolderService.class
                    : string2.contains("personalcloud") ? com.galmelin.btspersonalcloud.DownloadPersonalCloudFolderService.class
                    : string2.contains("webdav") ? com.galmelin.btswebdav.DownloadWebdavFolderService.class
                    : DownloadNextCloudFolderService.class, MainActivity.ALARM_REQUEST_CODE, MainActivity.ALARM_ACTION, z, string2, string3, string4, string5, string6, i, z2, z3, string8, string);
        }
    }
}
