package kd.mpscmm.msplan.business.framework.mq;

import kd.bos.mq.MessageConsumer;
import kd.mpscmm.msplan.business.framework.exception.MessageQueueException;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;

/**
 * 分布式任务消息队列服务
 */
public interface MessageQueueService {

    void sendMessage(String queueName, TaskMessage msg) throws MessageQueueException;

    /**
     * Binds the consumer that handles the messages of the queue.
     */
    void registerQueue(String queueName, Class<? extends MessageConsumer> messageConsumer) throws MessageQueueException;

    /**
     * Drops the messages of the task still waiting in the queue.
     */
    void removeSendMessageByTaskId(String queueName, String taskId) throws MessageQueueException;
}
