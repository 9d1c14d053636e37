/*
 * Checks AlarmScheduler.scheduleAlarm against Robolectric's AlarmManager shadow. While the
 * kEnableDownload preference is unset, no alarm is set. Once it is set, there is exactly one
 * alarm, whose pending intent names the receiver and action and carries the download settings as
 * extras. A repeated call replaces that alarm, and cancelAlarm removes it.
 */
package download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Empty receiver used only as the target component of the alarm intent; it never runs in this
     * test.
     */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every call uses request code 5, action test.ALARM and a 60000 ms delay, and cancelAlarm
     * below is given the same request code and action.
     */
    private long schedule() {
        return AlarmScheduler.scheduleAlarm(context, Receiver.class, 5, "test.ALARM", 60000, true, "sku", "webdav",
                "fid", "/Remote", "/sdcard/x", "content://tree", 15, true, false, "user@example.org");
    }

    @Test
    public void alarmIsSetOnlyWhileDownloadingIsEnabledAndCanBeCancelled() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Downloading is not yet enabled in the app's default-named shared preferences, so -1
        // comes back and the shadow holds no alarm.
        assertEquals(-1, schedule());
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());

        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("kEnableDownload", true).commit();
        long before = System.currentTimeMillis();
        long wakeUp = schedule();
        // The return value is the trigger time: at least the call time plus 60000 ms, so a call at
        // 1,000,000 gives 1,060,000 or later.
        assertTrue(wakeUp >= before + 60000);
        assertTrue(AlarmScheduler.isAlarmScheduled());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(wakeUp, alarm.getTriggerAtMs());
        // The pending intent's shadow returns the intent it wraps, so its action, component and
        // extras can be read back.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("test.ALARM", intent.getAction());
        assertEquals(Receiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("webdav", intent.getStringExtra("com.galmelin.btsdrive.kAccountType"));
        assertEquals("user@example.org", intent.getStringExtra("com.galmelin.btsdrive.kAccountName"));
        assertEquals("/sdcard/x", intent.getStringExtra("com.galmelin.btsdrive.kLocalPath"));
        assertEquals("content://tree", intent.getStringExtra("com.galmelin.btsdrive.kLocalUri"));
        assertEquals("sku", intent.getStringExtra(AlarmScheduler.subscriptionSkuExtra));
        assertEquals(15, intent.getIntExtra("com.galmelin.btsdrive.kSyncMinutes", 0));

        // Scheduling again replaces the alarm rather than adding one.
        schedule();
        // There is still a single alarm after the second call, so a repeat with the same request
        // code and action updates the alarm rather than adding another.
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());

        AlarmScheduler.cancelAlarm(context, Receiver.class, 5, "test.ALARM");
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
    }
}
