package kd.mpscmm.msplan.mservice.service.batchtask;

import kd.mpscmm.msplan.mservice.service.batchtask.context.CalcContext;
import kd.mpscmm.msplan.mservice.service.batchtask.util.JedisManager;
import kd.mpscmm.msplan.mservice.service.batchtask.util.MQManager;
import kd.mpscmm.msplan.mservice.service.batchtask.util.MQUtils;

/**
 * Access to the running tasks for the consumers of the control queue.
 */
public class BatchTasks {

  public static BatchTask getBatchTask(String calcId) {
    return BatchTask.batchTaskCache.get(calcId);
  }

  public static boolean fastFail(BatchTask task) {
    return task.isFail();
  }

  public static boolean isInterrupt(BatchTask task) {
    return task.isInterrupt();
  }

  public static void childTaskFinish(BatchTask task, CalcContext ctx) {
    task.childTaskFinish(ctx);
  }

  /**
   * Removes the task's control queue: the MQ binding, or the Redis list.
   */
  public static void clear(String calcName, String calcId) {
    String queueName = MQUtils.buildQueueName(calcName, calcId);
    if ("MQ".equalsIgnoreCase(MQUtils.loadCtrlQueueType())) {
      MQManager.unregistControlQueue(queueName);
    } else {
      try (JedisManager jedisManager = new JedisManager()) {
        jedisManager.get().del(queueName);
      }
    }
  }
}
