/*
 * Sends task messages through platform MQ publishers for queues that already exist, in region
 * "mmc" unless setRegion changes it. One publisher per queue name is created on first use and
 * cached. unregisterQueue closes that publisher and drops it from the cache. Receiving,
 * registration and consumer management do nothing here, since consumption runs on the preset
 * queues.
 */
package kd.mpscmm.msplan.mservice.framework.mq;

import java.util.HashMap;
import java.util.Map;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;
import kd.mpscmm.msplan.business.framework.exception.MessageQueueException;
import kd.mpscmm.msplan.business.framework.mq.MessageQueueService;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;

/**
 * 使用预设的固定队列的MQ服务实现。
 */
public class FixedMQService implements MessageQueueService {

  protected String region = "mmc";

  /**
   * Keyed by queue name; filled by getMessagePublisher and emptied entry by entry in
   * unregisterQueue.
   */
  protected Map<String, MessagePublisher> publishers = new HashMap<>(2);

  public String getRegion() {
    return region;
  }

  /**
   * Affects only publishers created afterwards; cached publishers keep the region they were
   * created with.
   */
  public void setRegion(String region) {
    this.region = region;
  }

  /**
   * On a cache miss it creates a simple publisher for the current region and stores it, so later
   * sends to the same queue reuse it.
   */
  private MessagePublisher getMessagePublisher(String queueName) {
    MessagePublisher publisher = publishers.get(queueName);
    if (publisher == null) {
      publisher = MQFactory.get().createSimplePublisher(this.region, queueName);
      publishers.put(queueName, publisher);
    }
    return publisher;
  }

  @Override
  public void sendMessage(String queueName, TaskMessage msg) throws MessageQueueException {
    try {
      MessagePublisher publisher = getMessagePublisher(queueName);
      publisher.publish(msg);
    } catch (Exception e) {
      // Any failure, including creating the publisher, is rethrown with the cause's message.
      throw new MessageQueueException(e.getMessage(), e);
    }
  }

  /**
   * Always returns null.
   */
  public TaskMessage receiveMessage(String queueName,long timeout) throws MessageQueueException {
    // 预设MQ不使用receiveMessage接口消费事件
    return null;
  }

  @Override
  public void registerQueue(
      String queueName,
      Class<? extends MessageConsumer> messageConsumer)
      throws MessageQueueException {
    // 由于已是预设队列，所以不需要单独注册
  }

  @Override
  public void removeSendMessageByTaskId(String queueName, String taskId) throws MessageQueueException {

  }

  public void unregisterQueue(String queueName) throws MessageQueueException {
    try {
      // The publisher is removed before it is closed, so the next send to this queue creates a new
      // one.
      MessagePublisher publisher = publishers.remove(queueName);
      if (publisher != null) {
        publisher.close();
      }
    } catch (Exception e) {
      throw new MessageQueueException(e.getMessage(), e);
    }
  }

  public void addMessageConsumer(String queueName, MessageConsumer consumer) {
    // 由于已是预设队列，所以不需要动态添加处理
  }

  public void removeMessageConsumer(String queueName, MessageConsumer consumer) {
    // 由于已是预设队列，所以不需要动态添加处理
  }
}
