package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import download.DriveNames;

/** Collects the progress broadcasts (kOp, kPath) that the sync chain sends, as the main screen does. */
public class ProgressLog extends BroadcastReceiver {
    public final List<Intent> received = new ArrayList<>();

    public static ProgressLog register(Context context) {
        ProgressLog log = new ProgressLog();
        context.registerReceiver(log, new IntentFilter(DriveNames.progressAction), Context.RECEIVER_NOT_EXPORTED);
        return log;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Runs the main looper until the condition holds, for at most 30 seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a broadcast with this code, then returns and forgets everything received so far. */
    public List<Intent> awaitOp(int op) {
        waitUntil(() -> !paths(received, op).isEmpty());
        List<Intent> run = new ArrayList<>(received);
        received.clear();
        return run;
    }

    /** The kPath of each broadcast in run with this code. */
    public static List<String> paths(List<Intent> run, int op) {
        List<String> paths = new ArrayList<>();
        for (Intent intent : run) {
            if (intent.getIntExtra("kOp", 0) == op) {
                paths.add(intent.getStringExtra("kPath"));
            }
        }
        return paths;
    }
}
