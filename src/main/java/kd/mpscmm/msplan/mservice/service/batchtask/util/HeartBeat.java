package kd.mpscmm.msplan.mservice.service.batchtask.util;

/**
 * The master's heartbeat: it times out when nothing refreshed it for longer than the timeout (default 30 minutes).
 */
public class HeartBeat {

    private volatile long lastTime = System.currentTimeMillis();
    private volatile long timeOut = 30 * 60 * 1000L;

    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    public void refresh() {
        lastTime = System.currentTimeMillis();
    }

    public boolean isTimeOut() {
        return System.currentTimeMillis() - lastTime > timeOut;
    }
}
