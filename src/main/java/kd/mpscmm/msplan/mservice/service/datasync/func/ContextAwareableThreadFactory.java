/*
 * Creates daemon threads named after a pool with a running number; each thread runs its task under
 * the request context captured when the factory was built, and passes uncaught exceptions to the
 * given handler.
 */
package kd.mpscmm.msplan.mservice.service.datasync.func;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

/**
 * 同步线程工厂：线程按池名编号，带上创建时的请求上下文，未捕获异常交给指定处理器
 */
public class ContextAwareableThreadFactory implements ThreadFactory {

    private final AtomicInteger seq = new AtomicInteger();
    /**
     * Captured once, on the thread that constructs the factory. Every thread this factory makes
     * runs with that context, not the context of whoever submits a task.
     */
    private final RequestContext rc = RequestContext.get();
    private final String poolName;
    private final Thread.UncaughtExceptionHandler handler;

    public ContextAwareableThreadFactory(String poolName, Thread.UncaughtExceptionHandler handler) {
        this.poolName = poolName;
        this.handler = handler;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(() -> {
            // RequestContext is held per thread, so it is set on the new thread itself before the
            // task runs.
            RequestContext.set(rc);
            r.run();
        }, poolName + "-" + seq.incrementAndGet());
        // Daemon threads do not keep the JVM alive.
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler(handler);
        return thread;
    }
}
