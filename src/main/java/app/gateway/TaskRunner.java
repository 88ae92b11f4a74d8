/*
 * Wraps a single-thread executor, so tasks given to submit or execute run one at a time, in the
 * order given, on one worker thread; submit also returns a Future for the task's result.
 */
package app.gateway;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/*
 * Thread-safe policy
 */
public class TaskRunner {

    private ExecutorService executor;

    public TaskRunner() {
        this.executor = Executors.newSingleThreadExecutor();
    }

    public <T extends Object> Future<T> submit(Callable<T> task){
        return this.executor.submit(task);
    }

    public void execute(Runnable task) {
        this.executor.execute(task);
    }
}
