package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Supplier;

/** The sync chain as the app runs it (alarm receiver, service, worker) and the checks every cloud part shares. */
public final class SyncScenario {
    private SyncScenario() {
    }

    public static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Writes the remote tree every sync test uses: a.txt, SUB/b.txt, SUB/deep/c.txt. */
    public static void writeTree(File folder, String sub) throws Exception {
        write(new File(folder, "a.txt"), "alpha");
        write(new File(folder, sub + "/b.txt"), "bravo");
        write(new File(folder, sub + "/deep/c.txt"), "charlie");
    }

    /** The alarm's intent as AlarmScheduler.scheduleAlarm builds it. */
    public static Intent alarm(Context context, Class<? extends BroadcastReceiver> receiver, String accountType, String accountName,
                               String folderId, String folderName, String localPath, String localUri, boolean preDelete, boolean mobileData) {
        return new Intent(context, receiver)
                .putExtra("com.galmelin.btsdrive.kAlarmRequestCode", 77)
                .putExtra("com.galmelin.btsdrive.kAlarmAction", "test.ALARM")
                .putExtra("com.galmelin.btsdrive.kAccountType", accountType)
                .putExtra("com.galmelin.btsdrive.kAccountName", accountName)
                .putExtra("com.galmelin.btsdrive.kFolderID", folderId)
                .putExtra("com.galmelin.btsdrive.kFolderName", folderName)
                .putExtra("com.galmelin.btsdrive.kLocalPath", localPath)
                .putExtra("com.galmelin.btsdrive.kLocalUri", localUri)
                .putExtra("com.galmelin.btsdrive.kSyncMinutes", 30)
                .putExtra("com.galmelin.btsdrive.kEnableMobileData", mobileData)
                .putExtra("com.galmelin.btsdrive.kEnablePreDelete", preDelete)
                .putExtra("kEnableDownload", true);
    }

    /** The receiver gets the alarm and starts the service, whose worker runs until the code untilOp. */
    public static List<Intent> runChain(Application context, BroadcastReceiver receiver, Intent alarm,
                                        Class<? extends Service> service, ProgressLog progress, int untilOp) {
        receiver.onReceive(context, alarm);
        Intent start = shadowOf(context).getNextStartedService();
        assertEquals(service.getName(), start.getComponent().getClassName());
        Robolectric.buildService(service, start).create().startCommand(0, 1);
        return progress.awaitOp(untilOp);
    }

    /** Download, then nothing new, then a changed file, then a file removed on the server. */
    public static void syncFourTimes(File remote, File local, String sub, Supplier<List<Intent>> run) throws Exception {
        List<Intent> report = run.get();
        assertEquals(new TreeSet<>(Arrays.asList("/a.txt", "/" + sub + "/b.txt", "/" + sub + "/deep/c.txt")), new TreeSet<>(ProgressLog.paths(report, 2)));
        assertEquals("alpha", read(new File(local, "a.txt")));
        assertEquals("charlie", read(new File(local, sub + "/deep/c.txt")));

        report = run.get();
        assertTrue(ProgressLog.paths(report, 2).isEmpty());
        assertEquals(3, ProgressLog.paths(report, 0).stream().filter(p -> p.endsWith(".txt")).count());

        File changed = new File(remote, sub + "/b.txt");
        write(changed, "bravo two");
        changed.setLastModified(System.currentTimeMillis() + 60000);
        report = run.get();
        assertEquals(Arrays.asList("/" + sub + "/b.txt"), ProgressLog.paths(report, 2));
        assertEquals("bravo two", read(new File(local, sub + "/b.txt")));

        assertTrue(new File(remote, "a.txt").delete());
        report = run.get();
        assertFalse(new File(local, "a.txt").exists());
        assertEquals(1, ProgressLog.paths(report, -1).size());
        assertTrue(new File(local, sub + "/deep/c.txt").exists());
    }

    /** The next alarm the worker set: for this receiver and account, about syncMinutes (30) away. */
    public static void assertNextAlarm(Context context, Class<? extends BroadcastReceiver> receiver, String accountName) {
        ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Intent intent = shadowOf(next.operation).getSavedIntent();
        assertEquals(receiver.getName(), intent.getComponent().getClassName());
        assertEquals(accountName, intent.getStringExtra("com.galmelin.btsdrive.kAccountName"));
        assertTrue(next.getTriggerAtMs() > System.currentTimeMillis() + 29 * 60000);
    }
}
