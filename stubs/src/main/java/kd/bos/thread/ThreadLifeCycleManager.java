// Stand-in for the platform's thread life-cycle hooks: a timer task that just runs the work.
package kd.bos.thread;

import java.util.TimerTask;

public class ThreadLifeCycleManager {

    public static TimerTask wrapTimerTask(Runnable work) {
        return new TimerTask() {
            @Override
            public void run() {
                work.run();
            }
        };
    }
}
