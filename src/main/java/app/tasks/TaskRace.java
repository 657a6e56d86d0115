package app.tasks;

import continuation.RaceCallback;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.atomic.AtomicBoolean;

import executor.ContinuationAdapter;

/**
 * Races two tasks: both continue into one shared callback that completes the
 * returned task, whose cancellation token belongs to this race.
 */
public abstract class TaskRace {

    public static final ContinuationAdapter taskExecutor = new ContinuationAdapter(1);

    public static Task race(Task task1, Task task2) {
        CancellationTokenSource source = new CancellationTokenSource();
        // The returned task's token comes from this race's own source, so cancelling it does not
        // touch the two input tasks.
        TaskCompletionSource<Object> completionSource = new TaskCompletionSource<>(source.getToken());
        AtomicBoolean completed = new AtomicBoolean(false);
        // Both tasks continue into this one callback instance, so the shared flag and completion
        // source are the only state that links the two continuations.
        RaceCallback continuation = new RaceCallback(completionSource, completed, source, 3);

        task1.continueWithTask(taskExecutor, continuation);
        task2.continueWithTask(taskExecutor, continuation);
        return completionSource.getTask();
    }
}
