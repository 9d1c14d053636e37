/*
 * Schedules and cancels one-shot broadcast alarms that carry sync settings as intent extras. Both
 * methods build the PendingIntent from the same receiver class, action and request code, so
 * cancelAlarm matches an alarm set by scheduleAlarm with those three values. scheduleAlarm checks
 * a stored preference first, and sets nothing when it is off.
 */
package download;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

abstract public class AlarmScheduler {
    /**
     * Becomes true after any successful scheduleAlarm call; it is private and no code in this
     * class resets it, so it stays true for the life of the process.
     */
    private static boolean alarmScheduled = false;
    static public String subscriptionSkuExtra = "kSubscriptionSKU";

    static public boolean isAlarmScheduled() {
        return(alarmScheduled);
    }

    /**
     * PendingIntent matching ignores extras, so this intent needs no extras to find the alarm that
     * scheduleAlarm set with the same receiver, action and request code.
     */
    static public void cancelAlarm(Context context, Class receiverClass, int alarmRequestCode, String alarmAction) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, receiverClass);
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        intent.setAction(alarmAction);

        PendingIntent alarmIntent;
        // FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, pendingIntentFlags);
        } else {
            alarmIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        alarmManager.cancel(alarmIntent);
    }

    /**
     * Returns the wake time in epoch milliseconds, or -1 when downloading is disabled in
     * preferences. Null string arguments are left out of the extras, so the receiver sees them as
     * absent rather than as null.
     */
    static public long scheduleAlarm(Context context, Class receiverClass, int alarmRequestCode, String alarmAction, long delayInMillis, boolean enableDownload, String sku, String accountType, String folderId, String folderName, String parentFolder, String localUri, int syncMinutes, boolean enableMobileData, boolean enablePreDelete, String userEmail) {

        // The stored "kEnableDownload" preference is the gate, not the enableDownload argument;
        // when the key is missing it defaults to false and nothing is scheduled.
        boolean good = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean("kEnableDownload", false);
        if(!good) {
            return(-1);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, receiverClass);
        intent.setAction(alarmAction);
        intent.putExtra("com.galmelin.btsdrive.kAlarmRequestCode", alarmRequestCode);
        intent.putExtra("com.galmelin.btsdrive.kAlarmAction", alarmAction);
        if (accountType != null) {
            intent.putExtra("com.galmelin.btsdrive.kAccountType", accountType);
        }
        if (userEmail != null) {
            intent.putExtra("com.galmelin.btsdrive.kAccountName", userEmail);
        }
        if (folderId != null) {
            intent.putExtra("com.galmelin.btsdrive.kFolderID", folderId);
        }
        if (folderName != null) {
            intent.putExtra("com.galmelin.btsdrive.kFolderName", folderName);
        }
        if (parentFolder != null) {
            // parentFolder is stored under the local-path key.
            intent.putExtra("com.galmelin.btsdrive.kLocalPath", parentFolder);
        }
        if (localUri != null) {
            intent.putExtra("com.galmelin.btsdrive.kLocalUri", localUri);
        }
        intent.putExtra("com.galmelin.btsdrive.kSyncMinutes", syncMinutes);
        if (sku != null) {
            intent.putExtra(subscriptionSkuExtra, sku);
        }
        intent.putExtra("kEnableDownload", (boolean) enableDownload);
        intent.putExtra("com.galmelin.btsdrive.kEnableMobileData", enableMobileData);
        intent.putExtra("com.galmelin.btsdrive.kEnablePreDelete", enablePreDelete);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with this
        // intent's extras.
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent alarmIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, pendingIntentFlags);
        } else {
            alarmIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        //cancel previous intent just in case
        alarmManager.cancel(alarmIntent);

        // RTC_WAKEUP uses wall-clock time: a delay of 900000 fires 15 minutes after now, and
        // changing the device clock moves the firing time.
        long wakeUpTime = System.currentTimeMillis() + delayInMillis;

        //using setAndAllowWhileIdle to make sure it fires while phone is in Doze mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wakeUpTime, alarmIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, wakeUpTime, alarmIntent);
        }

        alarmScheduled = true;

        return(wakeUpTime);
    }
}
