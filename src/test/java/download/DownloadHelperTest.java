/*
 * Tests DownloadHelper from scheduling to reporting. Scheduled work must reach a worker with the
 * expected input data and stop on either cancel call or on a new schedule. File and status reports
 * must be broadcast, kept in an activity log that lives across calls, and written to preferences
 * only on certain codes. The network, next-time and foreground-service helpers are checked too.
 * RecordingWorker's latches and lastInput carry results from the background worker to the test
 * thread, so each step waits on a latch with a five-second limit instead of sleeping.
 */
package download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import testsupport.RecordingWorker;
import testsupport.TestStatics;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** Any service class will do: only the started intent is looked at. */
    public static class SomeService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /**
     * Shared test statics are reset and the worker prepared before each test, because
     * RecordingWorker's latches are static fields that a test can reassign.
     */
    @Before
    public void setUp() {
        TestStatics.reset();
        RecordingWorker.prepare();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Every call uses request code 7 and the same folder and paths, with a null local URI and 30
     * minutes; only the email varies.
     */
    private void schedule(String email) {
        DownloadHelper.scheduleDownload(context, RecordingWorker.class, 7, "act", "sku", true, "/p", "fid", "/Remote",
                "/sdcard/x", null, false, true, 30, email);
    }

    @Test
    public void scheduledWorkerRunsWithItsInputAndStopsWhenCancelled() throws Exception {
        schedule("someone@example.org");
        assertTrue(RecordingWorker.started.await(5, TimeUnit.SECONDS));
        // Each schedule argument reaches the worker's input data under its own key: the null local
        // URI stays null, and the sku is present because an email was given.
        assertEquals(7, RecordingWorker.lastInput.getInt("com.galmelin.btsdrive.kAlarmRequestCode", 0));
        assertEquals("fid", RecordingWorker.lastInput.getString("com.galmelin.btsdrive.kFolderID"));
        assertEquals("/Remote", RecordingWorker.lastInput.getString("com.galmelin.btsdrive.kFolderName"));
        assertEquals("/sdcard/x", RecordingWorker.lastInput.getString("com.galmelin.btsdrive.kLocalPath"));
        assertNull(RecordingWorker.lastInput.getString("com.galmelin.btsdrive.kLocalUri"));
        assertEquals(30, RecordingWorker.lastInput.getInt("com.galmelin.btsdrive.kSyncMinutes", 0));
        assertTrue(RecordingWorker.lastInput.getBoolean("com.galmelin.btsdrive.kEnablePreDelete", false));
        assertEquals("sku", RecordingWorker.lastInput.getString("com.galmelin.btsdrive.kSubscriptionToValidate"));

        // The stopped latch opening shows that cancelCurrentWork stopped the running worker.
        DownloadHelper.cancelCurrentWork(context);
        assertTrue(RecordingWorker.stopped.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void cancelAllWorkStopsTheRunningWorker() throws Exception {
        schedule(null);
        assertTrue(RecordingWorker.started.await(5, TimeUnit.SECONDS));
        // A null email leaves the subscription out.
        assertNull(RecordingWorker.lastInput.getString("com.galmelin.btsdrive.kSubscriptionToValidate"));
        // cancelAllWork has the same effect on a single running worker.
        DownloadHelper.cancelAllWork(context);
        assertTrue(RecordingWorker.stopped.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void schedulingAgainStopsThePreviousWorker() throws Exception {
        schedule(null);
        assertTrue(RecordingWorker.started.await(5, TimeUnit.SECONDS));
        // started gets a fresh latch so that the wait below sees the second worker start, not the
        // first latch already at zero.
        RecordingWorker.started = new java.util.concurrent.CountDownLatch(1);
        schedule(null);
        // The second schedule stops the first worker and starts a new one, so new work replaces
        // the old instead of queueing beside it.
        assertTrue(RecordingWorker.stopped.await(5, TimeUnit.SECONDS));
        assertTrue(RecordingWorker.started.await(5, TimeUnit.SECONDS));
        // The second worker is never cancelled, so the release latch is counted down before the
        // test returns.
        RecordingWorker.release.countDown();
    }

    @Test
    public void fileStatusIsBroadcastLoggedAndNotified() {
        FileEntry file = new FileEntry("/sdcard/x/a.txt");
        // There is one report per code. 100 logs a start and stores the next download time, 3 is a
        // per-file operation, and 101 logs the finish and saves the log.
        DownloadHelper.reportFileStatus(context, file, 100, false, true);
        DownloadHelper.reportFileStatus(context, file, 3, false, true);
        DownloadHelper.reportFileStatus(context, file, 101, false, true);

        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if (DriveNames.progressAction.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        // Only progress-action broadcasts are counted, one per report. The second one carries the
        // path, op 3, and a message ending in the path followed by "Downloading".
        assertEquals(3, sent.size());
        assertEquals("/sdcard/x/a.txt", sent.get(1).getStringExtra("kPath"));
        assertEquals(3, sent.get(1).getIntExtra("kOp", 0));
        assertTrue(sent.get(1).getStringExtra("kMessage").endsWith("/sdcard/x/a.txt Downloading"));

        // 101 saves the log, newest first; 100 stored the start as the next download time.
        Deque saved = DownloadHelper.loadActivityLog(context, "kActivityLogString");
        // All three reports are saved, with the 101 finish at the head and the 100 start at the
        // tail.
        assertEquals(3, saved.size());
        assertTrue(saved.getFirst().toString().endsWith("Download Status: Finished"));
        assertTrue(saved.getLast().toString().endsWith("Download Status: Started"));
        assertTrue(prefs().getLong("kNextDownloadTime", 0) > 0);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification shows the newest log entry as its ticker text, on the default channel.
        Notification notification = shadowOf(nm).getNotification(DownloadHelper.getNotificationId());
        assertEquals("default", notification.getChannelId());
        assertEquals(saved.getFirst(), notification.tickerText.toString());
    }

    @Test
    public void activityLogKeepsTheNewest256AndSavesOnlyOnClosingCodes() {
        for (int i = 0; i < 300; i++) {
            DownloadHelper.reportStatus(context, null, 0, "line " + i, true);
        }
        // Code 0 never triggers a save, so after 300 reports the preference is still absent.
        assertNull(prefs().getString("kActivityLogString", null));
        for (int code : new int[] {102, 103, 107, 999}) {
            // Preferences are cleared before each closing code, so the 256 entries loaded must
            // come from the log kept in memory. For example, 300 lines plus the first closing line
            // make 301, trimmed to the newest 256; each later closing line adds one entry and
            // drops the oldest.
            prefs().edit().clear().commit();
            DownloadHelper.reportStatus(context, null, code, "closing " + code, true);
            Deque saved = DownloadHelper.loadActivityLog(context, "kActivityLogString");
            assertEquals(256, saved.size());
            assertEquals("closing " + code, saved.getFirst());
        }
        // Without progress nothing is broadcast or logged.
        int before = shadowOf(context).getBroadcastIntents().size();
        // With the progress flag false, code 101 sends no broadcast.
        DownloadHelper.reportStatus(context, null, 101, "quiet", false);
        assertEquals(before, shadowOf(context).getBroadcastIntents().size());
    }

    @Test
    public void activityLogRoundTripsThroughPreferences() {
        Deque log = new LinkedList(Arrays.asList("newest", "middle", "oldest"));
        DownloadHelper.saveActivityLog(context, "kLog", log);
        // Order is kept across save and load, head first.
        assertEquals(Arrays.asList("newest", "middle", "oldest"), new ArrayList(DownloadHelper.loadActivityLog(context, "kLog")));
        // An unsaved key loads as an empty deque, not null.
        assertTrue(DownloadHelper.loadActivityLog(context, "kMissing").isEmpty());
    }

    @Test
    public void networkIsUnavailableWithoutWifiOrEthernet() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, null);
        // With Wi-Fi disconnected and no Ethernet info, the network counts as unavailable when the
        // flag is false, while passing true makes the same state count as available.
        assertTrue(DownloadHelper.isNetworkUnavailable(context, false));
        assertFalse(DownloadHelper.isNetworkUnavailable(context, true));

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        // A connected Ethernet network is enough without Wi-Fi.
        assertFalse(DownloadHelper.isNetworkUnavailable(context, false));
    }

    @Test
    public void nextDownloadTimeIsNowPlusTheSyncMinutes() {
        long before = System.currentTimeMillis();
        DownloadHelper.saveNextDownloadTime(context, "kNext", 40000);
        long saved = prefs().getLong("kNext", 0);
        // 40000 minutes is 40000 × 60 × 1000 = 2,400,000,000 ms, which is above Integer.MAX_VALUE
        // (2,147,483,647). The bounds are computed in long, and the stored value lying within them
        // shows the helper did not overflow either.
        assertTrue(saved >= before + 40000L * 60 * 1000 && saved <= System.currentTimeMillis() + 40000L * 60 * 1000);
        DownloadHelper.saveNextDownloadTime(context, "kNext", 0);
        // Zero minutes stores a time no later than now.
        assertTrue(prefs().getLong("kNext", 0) <= System.currentTimeMillis());
    }

    @Test
    public void foregroundDownloadStartsTheServiceOnlyWhenEnabled() {
        DownloadHelper.startForegroundDownload(context, SomeService.class, 7, "act", false, "/p", "fid", "/R", "/l", null, 30, true, false, "a@b", "sku");
        DownloadHelper.startForegroundDownload(context, SomeService.class, 7, "act", true, null, "fid", "/R", "/l", null, 30, true, false, "a@b", "sku");
        // Neither the disabled call nor the call with a null path starts a service.
        assertNull(shadowOf(context).getNextStartedService());

        DownloadHelper.startForegroundDownload(context, SomeService.class, 7, "act", true, "/p", "fid", "/R", "/l", "content://x", 30, true, false, "a@b", "sku");
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(SomeService.class.getName(), started.getComponent().getClassName());
        // The enabled call starts the given class with the fixed start-foreground action and
        // copies the folder, URI, minutes and sku as extras.
        assertEquals("com.galmelin.foregroundservice.action.startforeground", started.getAction());
        assertEquals("fid", started.getStringExtra("com.galmelin.btsdrive.kFolderID"));
        assertEquals("content://x", started.getStringExtra("com.galmelin.btsdrive.kLocalUri"));
        assertEquals(30, started.getIntExtra("com.galmelin.btsdrive.kSyncMinutes", 0));
        assertEquals("sku", started.getStringExtra("com.galmelin.btsdrive.kSubscriptionToValidate"));
    }
}
