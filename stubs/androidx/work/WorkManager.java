/*
 * Stand-in for androidx.work's WorkManager: enqueue creates the request's worker and runs its doWork
 * on a background thread at once; cancelling stops the running worker (isStopped, onStopped).
 */
package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WorkManager {
    private static WorkManager instance;

    private final Context appContext;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "WorkManager");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<UUID, ListenableWorker> running = new ConcurrentHashMap<>();

    private WorkManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized WorkManager getInstance(Context context) {
        if (instance == null) {
            instance = new WorkManager(context.getApplicationContext());
        }
        return instance;
    }

    public void enqueue(OneTimeWorkRequest request) {
        final Worker worker;
        try {
            worker = (Worker) request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(appContext, new WorkerParameters(request.getId(), request.inputData));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + request.workerClass, e);
        }
        running.put(request.getId(), worker);
        // The work runs at once, and both the request's constraints and doWork's result are
        // ignored, so retry() never reschedules, unlike WorkManager, which waits for constraints
        // and retries with backoff.
        executor.execute(() -> {
            try {
                if (!worker.isStopped()) {
                    worker.doWork();
                }
            } catch (RuntimeException e) {
                Log.e("WorkManager", "Worker failed", e);
            } finally {
                running.remove(request.getId());
            }
        });
    }

    public void cancelWorkById(UUID id) {
        ListenableWorker worker = running.remove(id);
        if (worker != null) {
            worker.stop();
        }
    }

    public void cancelAllWork() {
        for (UUID id : running.keySet()) {
            cancelWorkById(id);
        }
    }
}
