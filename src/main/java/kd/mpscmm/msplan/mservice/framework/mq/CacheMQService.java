/*
 * Implements the task message queue on a cache list, one list per queue name, reached through a
 * CacheService for the configured region. sendMessage turns a TaskMessage into JSON and adds it to
 * the list. receiveMessage and the background listener both pop from the head of the list with a
 * blocking timeout, and getMessage parses the result back. registerQueue starts at most one
 * listener thread per instance, guarded by isStarted; unregisterQueue clears that flag and then
 * deletes the list key. Acknowledgement is a no-op because a popped message is already gone from
 * the list.
 */
package kd.mpscmm.msplan.mservice.framework.mq;

import com.alibaba.fastjson.JSON;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msplan.business.framework.cache.CacheService;
import kd.mpscmm.msplan.business.framework.enums.MessageQueueType;
import kd.mpscmm.msplan.business.framework.exception.MessageQueueException;
import kd.mpscmm.msplan.business.framework.mq.MessageQueueService;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;
import kd.mpscmm.msplan.mservice.framework.factory.CacheServiceFactory;

/**
 * 分布式任务消息队列服务-cacheQueue
 */
public class CacheMQService implements MessageQueueService {

    protected static final Log logger = LogFactory.getLog(CacheMQService.class);

    protected String region;

    /**
     * Shared by every queue name of this instance: registerQueue flips it from false to true once,
     * the listener loops while it is true, and unregisterQueue clears it. While it is set, a
     * registerQueue call for a second queue starts nothing.
     */
    private AtomicBoolean isStarted = new AtomicBoolean();

    public CacheMQService(String region){
        this.region = region;
    }

    @Override
    public void sendMessage(String queueName, TaskMessage msg) throws MessageQueueException {
        // Each call opens its own CacheService and closes it through try-with-resources. Any
        // failure, including one during close, is logged and rethrown as MessageQueueException.
        try (CacheService cacheService = CacheServiceFactory.getCacheService(region)) {
            String messageJson = JSON.toJSONString(msg);
            cacheService.addList(queueName, messageJson);
            logger.debug("DistributeTask-sendMessage-cacheQueue: {}", queueName);
        }
        catch (Exception e){
            logger.error("DistributeTask-sendMessage-cacheQueue-fail",e);
            throw new MessageQueueException("cache send message failed",e);
        }
    }

    /**
     * Waits up to timeout on the head of the list and returns null if nothing arrived in that
     * time.
     */
    public TaskMessage receiveMessage(String queueName,long timeout) throws MessageQueueException {
        try (CacheService cacheService = CacheServiceFactory.getCacheService(region)){
            TaskMessage msg = getMessage(cacheService, queueName, timeout);
            logger.debug("DistributeTask-receiveMessage-cacheQueue: {}", queueName);
            return msg;
        }
        catch (Exception e){
            logger.error("DistributeTask-receiveMessage-cacheQueue-failed",e);
            throw new MessageQueueException("cache get message failed", e);
        }
    }

    /**
     * Shared by receiveMessage and the listener thread. A null from the pop means the wait timed
     * out, so null is returned without parsing.
     */
    protected TaskMessage getMessage(CacheService cacheService, String queueKey, long timeout) {
        String messageJson = cacheService.bPopList4Head(timeout, queueKey);
        if(messageJson == null){
            return null;
        }
        return JSON.parseObject(messageJson, TaskMessage.class);
    }

    @Override
    public void registerQueue(
        final String queueName,
        Class<? extends MessageConsumer> messageConsumer)
        throws MessageQueueException {
        // Only the caller that wins the compare-and-set creates a consumer and starts a thread.
        // After unregisterQueue resets the flag, a new call starts a fresh thread.
        if(isStarted.compareAndSet(false,true)){
            // 只启动一个监听线程
            final MessageConsumer consumer;
            try {
                // The consumer class needs an accessible no-arg constructor. A failure here
                // surfaces as an unchecked RuntimeException, not as MessageQueueException.
                consumer = messageConsumer.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            ThreadPools.executeOnceIncludeRequestContext("DISTRIBUTE-TASK-CACHE-SERVICE", new Runnable() {
                @Override
                public void run() {
                    // 需要保持和当前线程监听同队列用同一个连接(Jedis)
                    try(CacheService cacheService = CacheServiceFactory.getCacheService(region)){
                        // The flag is re-checked only after each pop returns, with a timeout of 10
                        // passed to bPopList4Head. Stopping therefore waits for the current pop to
                        // finish. A failure to read, parse or consume one message is logged and
                        // listening goes on.
                        while (isStarted.get()){
                            // 一直监听队列
                            try {
                                TaskMessage taskMessage = getMessage(cacheService, queueName, 10L);
                                if(taskMessage != null){
                                    // Each message is handed over with the redelivery flag false
                                    // and a CacheMessageAcker whose methods do nothing. If the
                                    // consumer throws, the message has already been popped.
                                    consumer.onMessage(taskMessage,taskMessage.getMessageId(),false,new CacheMessageAcker());
                                }
                            } catch (Exception e) {
                                logger.error("DistributeTask-onMessage-cacheQueue-failed", e);
                            }
                        }
                    }
                }
            });
        }

    }

    /**
     * The flag is cleared first so the listener leaves its loop after its current pop. The list
     * key is then removed, which drops every unread message of that queue.
     */
    public void unregisterQueue(String queueName) throws MessageQueueException {
        isStarted.set(false);
        try (CacheService cacheService = CacheServiceFactory.getCacheService(region)){
            cacheService.remove(queueName);
            logger.info("DistributeTask-unregisterQueue-cacheQueue: {}",queueName);
        }
        catch (Exception e){
            logger.error("DistributeTask-unregisterQueue-cacheQueue-failed",e);
            throw new MessageQueueException("cache unregisterQueue failed",e);
        }
    }

    /**
     * Does nothing, so messages already added for the task stay in the list.
     */
    @Override
    public void removeSendMessageByTaskId(String queueName, String taskId) throws MessageQueueException {
        // cacheQueue 使用redis,如何删除指定任务消息没有实现

    }

    /**
     * 暂不实现消息确认
     */
    static class CacheMessageAcker implements MessageAcker {

        /**
         * Accepting, denying or discarding a message has no effect on the list.
         */
        @Override
        public void ack(String msgId) {
            // 由于CacheMQ是自行实现的事件消息基础架构，无法实现ack，消息推送消费后从队列里数据就删除了
            // TODO 如若业务层有ack处理，需要将消息放回到redis等待下一次拉取。（和极限并发下，可能导致消息排列顺序不一致，业务层需要考虑顺序问题）
        }

        public void deny(String msgId) {
            // 失败回复视为重试，不做处理
        }

        @Override
        public void discard(String msgId) {
            // 放弃当前消息，不做处理
        }
    }

    /**
     * Consumers are not tracked; both add and remove are no-ops.
     */
    public void addMessageConsumer(String queueName, MessageConsumer consumer) {
        // save in redis
        // todo
    }

    public void removeMessageConsumer(String queueName, MessageConsumer consumer) {
        // save in redis
        // todo
    }

    public MessageQueueType getType() {
        return MessageQueueType.CACHE;
    }
}
