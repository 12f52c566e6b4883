// Stand-in for the platform's thread life-cycle hooks: a timer task that just runs the work; a pool used as it is.
package kd.bos.thread;

import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

public class ThreadLifeCycleManager {

    public static TimerTask wrapTimerTask(Runnable work) {
        return new TimerTask() {
            @Override
            public void run() {
                work.run();
            }
        };
    }

    public static ExecutorService wrapExecutorService(ExecutorService executor) {
        return executor;
    }
}
