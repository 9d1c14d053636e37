package testsupport;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.CountDownLatch;

/** A worker for tests: records its input, then waits until it is stopped or released. */
public class RecordingWorker extends Worker {
    public static volatile Data lastInput;
    public static volatile CountDownLatch started = new CountDownLatch(1);
    public static volatile CountDownLatch stopped = new CountDownLatch(1);
    public static volatile CountDownLatch release = new CountDownLatch(1);

    public static void prepare() {
        lastInput = null;
        started = new CountDownLatch(1);
        stopped = new CountDownLatch(1);
        release = new CountDownLatch(1);
    }

    public RecordingWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        lastInput = getInputData();
        started.countDown();
        try {
            while (!isStopped() && !release.await(10, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                // waits for a stop or a release
            }
        } catch (InterruptedException e) {
            return Result.failure();
        }
        return Result.success();
    }

    @Override
    public void onStopped() {
        stopped.countDown();
    }
}
