package app.tasks;

import com.applovin.impl.sdk.ad.g_2;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import async.AsyncRunnable;

/**
 * An Executor that runs tasks on another Executor serially: each enqueued
 * task is chained onto the previous one. Two methods are provided for
 * enqueueing tasks: enqueue for a Runnable and enqueueAsync for an
 * AsyncRunnable.
 */
public final class SerialExecutor implements Executor {

    public final Object lock = new Object();
    public final ExecutorService executor;

    /**
     * Starts as an already completed task so the first enqueued task has nothing to wait for.
     */
    public Task tail = Tasks.forResult(null);

    public SerialExecutor(ExecutorService executorService) {
        this.executor = executorService;
    }

    /**
     * Enqueues a task that runs after all previously enqueued tasks.
     *
     * @param runnable the Runnable to run on the executor
     */
    public Task enqueue(Runnable runnable) {
        // Reading and replacing tail must be one atomic step; otherwise two callers could chain
        // onto the same tail and run concurrently.
        synchronized (lock) {
            tail = tail.continueWithTask(executor, new g_2(runnable, 13));
            return tail;
        }
    }

    public Task enqueueAsync(final AsyncRunnable asyncRunnable) {
        synchronized (lock) {
            tail = tail.continueWithTask(executor, new g_2(asyncRunnable, 12));
            return tail;
        }
    }

    /**
     * Runs directly on the executor without joining the chain, so it is not ordered with enqueued
     * tasks.
     */
    @Override
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
