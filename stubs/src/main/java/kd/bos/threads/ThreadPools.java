// Stand-in for the platform's thread pools: java.util.concurrent pools of daemon threads that carry the request context
// of the caller.
package kd.bos.threads;

import java.util.concurrent.Executors;

public class ThreadPools {

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        }));
    }
}
