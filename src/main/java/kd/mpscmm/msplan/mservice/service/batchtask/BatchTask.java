package kd.mpscmm.msplan.mservice.service.batchtask;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.mpscmm.msplan.mservice.service.batchtask.context.CalcContext;
import kd.mpscmm.msplan.mservice.service.batchtask.util.HeartBeat;

/**
 * A batch task: its events are run as child tasks by the workers of the queue, while startTask waits for them.
 */
public abstract class BatchTask {

  /**
   * The running tasks of this node by calcId; the control-queue consumers find their master here.
   */
  static final Map<String, BatchTask> batchTaskCache = new ConcurrentHashMap<>();

  private HeartBeat heartBeat;

  public static BatchTask create(String calcName) {
    BatchTask task = new BatchTaskImpl();
    CalcContext ctx = new CalcContext();
    ctx.setCalcName(calcName);
    ctx.setCalcId(UUID.randomUUID().toString().replace("-", ""));
    task.setHeartCtx(ctx);
    task.heartBeat = new HeartBeat();
    task.setHeartBeat(task.heartBeat);
    return task;
  }

  public String getCalcId() {
    return getContext().getCalcId();
  }

  /**
   * The longest wait, in milliseconds, for the next child to report.
   */
  public void setTimeOut(long timeOut) {
    heartBeat.setTimeOut(timeOut);
  }

  public abstract CalcContext getContext();

  public abstract void setHeartBeat(HeartBeat heartBeat);

  public abstract void setHeartCtx(CalcContext ctx);

  public abstract void setRegion(String region);

  public abstract void setAppId(String appId);

  public abstract void registBizClass(Class<? extends BatchTaskEvent> clazz);

  public abstract void addEvent(Map params);

  public abstract void setQueueName(String queueName);

  public abstract String getQueueName();

  public abstract void startTask() throws Exception;

  public abstract void terminate();

  abstract boolean isFail();

  abstract void taskFail();

  abstract boolean isInterrupt();

  abstract void taskInterrupt();

  abstract void childTaskFinish(CalcContext ctx);
}
