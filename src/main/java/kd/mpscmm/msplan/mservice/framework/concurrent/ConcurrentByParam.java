package kd.mpscmm.msplan.mservice.framework.concurrent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

/**
 * Limits how many tasks run at once for each key. A map entry exists only while at least one
 * caller of execute holds it, and the wrapper's reference count tracks those callers.
 */
public class ConcurrentByParam {
    /**
     * Entries are removed once their reference count reaches zero, so the map does not grow with
     * keys that are no longer in use.
     */
    private static final Map<String, SemaphoreWrapper> GLOBAL_SEMAPHORE_MAP = new ConcurrentHashMap<>();

    /**
     * Acquires a permit from the semaphore associated with the given key, attempting to complete within
     * a specified timeout, and then executes the provided task.
     *
     * <p>This method ensures that at most {@code concurrentSize} tasks associated with the given key
     * are executed concurrently. It attempts to acquire a permit within the specified timeout duration.
     * If a permit is acquired within the timeout, the task is executed; otherwise, a timeout exception
     * is thrown. The resources used for concurrency control are automatically cleaned up when they are
     * no longer in use.</p>
     *
     * @param key                 The unique identifier for the concurrency control.
     * @param concurrentSize      The maximum number of concurrent tasks allowed for the given key.
     * @param timeoutMilliseconds The maximum time to wait for a permit in milliseconds. If a permit
     *                            is not acquired within this time, a timeout exception is thrown.
     *                            A value of 0 or less waits without a time limit.
     * @param task                The task to be executed once a permit is acquired.
     * @param <T>                 The type of the result returned by the task.
     * @return The result of the task execution.
     * @throws IllegalArgumentException if the {@code concurrentSize} is less than 1.
     * @throws Exception                if the permit is not acquired in time or the task execution fails.
     */
    public static <T> T execute(String key,
                                int concurrentSize,
                                long timeoutMilliseconds,
                                Supplier<T> task) throws Exception {
        if (concurrentSize < 1) {
            throw new IllegalArgumentException("The concurrent number must be greater than or equal to 1");
        }

        // This stays null only if compute itself throws. In that case there is no reference count
        // to undo in finally.
        SemaphoreWrapper wrapper = null;
        boolean acquired = false;
        try {
            // 原子化获取信号量（避免竞态条件）
            wrapper = GLOBAL_SEMAPHORE_MAP.compute(key, (k, existing) -> {
                if (existing != null) {
                    existing.incrementRefCount();
                    return existing;
                }
                return new SemaphoreWrapper(concurrentSize);
            });
            // A timeout of 0 or less waits without limit. If the thread is interrupted while
            // waiting, acquire throws, acquired stays false and only the reference is dropped.
            if (timeoutMilliseconds > 0){
                acquired = wrapper.semaphore.tryAcquire(timeoutMilliseconds, TimeUnit.MILLISECONDS);
            }else {
                wrapper.semaphore.acquire(); // 可能阻塞
                acquired = true;
            }
            // On timeout no permit is held, so finally only decrements the reference count and
            // does not release.
            if (!acquired){
                throw new Exception("Concurrent license acquisition timeout,key: " + key);
            }
            return task.get();
        } finally {
            if (wrapper != null) {
                // Release only when a permit was actually obtained. Releasing an unheld permit
                // would push available permits above maxConcurrent.
                if (acquired) {
                    wrapper.semaphore.release();
                }
                // 清理资源
                cleanupIfUnused(key, wrapper); // 传入已知wrapper
            }
        }
    }

    /**
     * Same as execute with a timeout of 0, so this overload waits for a permit without a time
     * limit.
     */
    public static <T> T execute(String key,
                                int concurrentSize,
                                Supplier<T> task) throws Exception {
        return execute(key, concurrentSize, 0, task);
    }

    /**
     * 安全清理未使用的信号量
     */
    private static void cleanupIfUnused(String key, SemaphoreWrapper wrapper) {
        // 原子化递减并判断
        if (wrapper.decrementRefCount() == 0) {
            // 二次校验并移除
            GLOBAL_SEMAPHORE_MAP.computeIfPresent(key, (k, w) ->
                    (w.getRefCount() == 0) ? null : w
            );
        }
    }

    /**
     * Retrieves the count of currently available concurrent permits associated with the specified key.
     * These are the permits that can be immediately acquired by calling {@link #execute} methods.
     * <p>
     * This method is not a reflection of the systems current state as a whole.
     * If the semaphore associated with the key is not found, it returns 0 to indicate
     * that there are no available permits.
     * </p>
     *
     * @param key The unique identifier for the concurrency control resource.
     * @return The number of available concurrent permits immediately acquirable.
     * A return value of 0 indicates that no permits are currently available,
     * which is also the result for non-existent keys.
     */
    public static int getAvailableConcurrentSize(String key) {
        // The entry is present only while some caller holds the key. An idle key reports 0, not
        // its full limit.
        SemaphoreWrapper wrapper = GLOBAL_SEMAPHORE_MAP.get(key);
        if (wrapper == null) {
            return 0;
        }
        return wrapper.semaphore.availablePermits();
    }

    /**
     * Retrieves the count of the currently issued concurrent permits corresponding to the given key.
     *
     * This method returns the number of permits that have been issued but not yet released.
     * These are the permits currently in use by tasks.
     * If the semaphore associated with the key is not found, it returns 0, indicating
     * that no permits have been issued.
     *
     * @param key The unique identifier for the concurrency control.
     * @return The number of currently issued concurrent permits.
     * A return value of 0 indicates that no permits are currently issued,
     * which is also the result if the key does not correspond to a known semaphore.
     */
    public static int getCurrentConcurrentSize(String key) {
        SemaphoreWrapper wrapper = GLOBAL_SEMAPHORE_MAP.get(key);
        if (wrapper == null) {
            return 0;
        }
        // The permit count and max are read without a lock, so under concurrent use the result can
        // be momentarily stale. For example, max 3 with 1 available gives 2 in use.
        int permits = wrapper.semaphore.availablePermits();
        int max = wrapper.maxConcurrent;
        return max - permits;
    }


    /**
     * 信号量包装类（带引用计数）
     */
    private static class SemaphoreWrapper {
        final Semaphore semaphore;
        final int maxConcurrent;
        /**
         * Guarded by lock. It starts at 1 for the caller that creates the wrapper inside compute.
         */
        private int refCount;
        private final ReentrantLock lock = new ReentrantLock();

        SemaphoreWrapper(int maxConcurrent) {
            this.maxConcurrent = maxConcurrent;
            // The semaphore is non-fair, so waiting callers are not guaranteed permits in arrival
            // order.
            this.semaphore = new Semaphore(maxConcurrent, false);
            this.refCount = 1;
        }

        // 线程安全的引用计数操作
        void incrementRefCount() {
            lock.lock();
            try {
                refCount++;
            } finally {
                lock.unlock();
            }
        }

        int decrementRefCount() {
            lock.lock();
            try {
                return --refCount;
            } finally {
                lock.unlock();
            }
        }

        int getRefCount() {
            lock.lock();
            try {
                return refCount;
            } finally {
                lock.unlock();
            }
        }
    }
}
