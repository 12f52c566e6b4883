// Stand-in for the platform's thread pool: runs each task with the request context of the thread that handed it over.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        RequestContext ctx = RequestContext.get().copy();
        executor.execute(() -> {
            RequestContext.set(ctx);
            task.run();
        });
    }

    public <V> Future<V> submit(Callable<V> task) {
        RequestContext ctx = RequestContext.get().copy();
        return executor.submit(() -> {
            RequestContext.set(ctx);
            return task.call();
        });
    }

    public void close() {
        executor.shutdown();
    }
}
