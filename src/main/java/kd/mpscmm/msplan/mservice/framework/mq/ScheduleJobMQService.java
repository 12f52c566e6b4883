/*
 * Delivers each task message as a realtime job dispatched to the platform scheduler instead of
 * putting it on a queue. sendMessage builds a JobInfo that runs under the current request's org,
 * user and language and names DistributeMessageTask as the class to run. It passes the message
 * JSON and its id as job parameters, then dispatches the job. The queue name is not used, and
 * receiving, registration and removal do nothing, so all handling happens in the dispatched job.
 */
package kd.mpscmm.msplan.mservice.framework.mq;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.mq.MessageConsumer;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.executor.JobClient;
import kd.mpscmm.msplan.business.framework.enums.MessageQueueType;
import kd.mpscmm.msplan.business.framework.exception.MessageQueueException;
import kd.mpscmm.msplan.business.framework.mq.MessageQueueService;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;
import kd.mpscmm.msplan.mservice.framework.job.DistributeMessageTask;

/**
 * 定时任务调度服务MQ
 */
public class ScheduleJobMQService implements MessageQueueService {

  // 调度任务其实是实时任务
  @Override
  public void sendMessage(String queueName, TaskMessage msg) throws
      MessageQueueException {
    try {
      JobInfo jobInfo = new JobInfo();
      // The job id is the message id. The name joins task id and message id, so task "T1" with
      // message "M9" gives "DTask_T1_M9".
      jobInfo.setId(msg.getMessageId());
      jobInfo.setName(String.format("DTask_%s_%s",msg.getTaskId(), msg.getMessageId()));
      jobInfo.setJobType(JobType.REALTIME);
      // Org, user and language are read from the calling thread's request context, so this must
      // run where that context is set.
      jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
      jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
      jobInfo.setRunByLang(Lang.get());
      jobInfo.setAppId("msplan");
      // Concurrent runs are allowed, and the route mode is sharding broadcast.
      jobInfo.setRunConcurrently(true);
      // todo 分发,广播
      jobInfo.setRouteMode(RouteMode.SHARDINGBROADCAST);
      jobInfo.setTaskClassname(DistributeMessageTask.class.getName());
      // The job receives the message only through these two parameters: the full JSON and the
      // message id.
      Map<String, Object> params = new HashMap<>(2);
      String messageJson = JSON.toJSONString(msg);
      params.put("messageJson",messageJson);
      params.put("id",msg.getMessageId());
      jobInfo.setParams(params);
      JobClient.dispatch(jobInfo);
    } catch (Exception e) {
      // Building or dispatching the job can fail; the failure is rethrown with the cause's
      // message.
      throw new MessageQueueException(e.getMessage(), e);
    }
  }

  /**
   * Always returns null, because messages are delivered to the job and never read back here.
   */
  public TaskMessage receiveMessage(String queueName,long timeout) throws
      MessageQueueException {
    return null;
  }

  @Override
  public void registerQueue(
      String queueName,
      Class<? extends MessageConsumer> messageConsumer)
      throws MessageQueueException {
  }

  public void unregisterQueue(String queueName) throws MessageQueueException {
  }

  @Override
  public void removeSendMessageByTaskId(String queueName, String taskId) throws MessageQueueException {
    // 暂不实现
  }


  public void addMessageConsumer(String queueName, MessageConsumer consumer) {
  }

  public void removeMessageConsumer(String queueName, MessageConsumer consumer) {
  }

  /**
   * 获取JobMQ服务类型
   */
  public MessageQueueType getType() {
    // Identifies this service as the schedule-job queue type.
    return MessageQueueType.SCHEDULE_JOB;
  }
}
