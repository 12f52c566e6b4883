// Stand-in for the platform's thread pool: runs each task with the request context of the thread that handed it over.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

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

    public void close() {
        executor.shutdown();
    }
}
