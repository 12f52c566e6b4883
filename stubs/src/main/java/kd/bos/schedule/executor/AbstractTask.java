// Stand-in for the platform's scheduled task base: keeps the progress and custom data the task feeds back and
// answers whether it was asked to stop.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    protected String taskId;
    volatile int progress;
    volatile String progressDesc;
    volatile Map<String, Object> customData;
    private volatile boolean stop;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        this.progress = progress;
        this.progressDesc = desc;
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    public boolean isStop() {
        return stop;
    }

    public void stop() {
        stop = true;
    }
}
