/*
 * Sets up the message queue service that the task framework sends through: the type is read from a
 * system property when the class loads, the matching service is built, and the task queue is
 * registered on it so TaskConsumer receives its messages. An atomic flag keeps the setup from
 * running more than once, and an unexpected error clears the flag so a later call to
 * initializeMessageQueues can retry. Callers then read the chosen service through
 * getActiveMessageQueue.
 */
package kd.mpscmm.msplan.mservice.framework.factory;

import static kd.mpscmm.msplan.mservice.framework.consts.RuntimeConst.MMC_DB_ROUTE;
import static kd.mpscmm.msplan.mservice.framework.consts.RuntimeConst.TASK_QUEUE;
import static kd.mpscmm.msplan.mservice.framework.consts.RuntimeConst.TASK_REGION;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.business.framework.enums.MessageQueueType;
import kd.mpscmm.msplan.business.framework.exception.MessageQueueException;
import kd.mpscmm.msplan.business.framework.mq.MessageQueueService;
import kd.mpscmm.msplan.mservice.framework.consumer.TaskConsumer;
import kd.mpscmm.msplan.mservice.framework.mq.CacheMQService;
import kd.mpscmm.msplan.mservice.framework.mq.DatabaseMQService;
import kd.mpscmm.msplan.mservice.framework.mq.FixedMQService;
import kd.mpscmm.msplan.mservice.framework.mq.ScheduleJobMQService;

public class MessageQueueFactory {

    private static final Log log = LogFactory.getLog(MessageQueueFactory.class);

    /**
     * Filled by registerMessageQueue and scanned in insertion order for the first service that
     * accepts the task queue.
     */
    private static final List<MessageQueueService> allMQs = new ArrayList<>(1);

    /**
     * Volatile so that threads calling getActiveMessageQueue see the service written during setup;
     * it stays null until the registration loop runs.
     */
    private static volatile MessageQueueService currentActiveMQ;

    private static final AtomicBoolean isInit = new AtomicBoolean(false);

    static {
        initializeMessageQueues();
    }

    public static void initializeMessageQueues() {
        // compareAndSet lets only one caller run the setup; concurrent and later callers return at
        // once unless a failure has cleared the flag.
        if (isInit.compareAndSet(false, true)) {
            try {
                MessageQueueService messageQueueService;
                String mqType = System.getProperty("mpscmm.msplan.distributetask.mqtype");
                MessageQueueType messageQueueType;
                // 优先使用系统属性中配置的mq类型, 未配置或无法识别时使用调度作业
                if (StringUtils.isBlank(mqType)) {
                    messageQueueType = MessageQueueType.SCHEDULE_JOB;
                } else {
                    try {
                        // Upper-casing with Locale.ENGLISH makes a value such as cache match the
                        // CACHE constant whatever the default locale is.
                        messageQueueType = MessageQueueType.valueOf(mqType.toUpperCase(Locale.ENGLISH));
                    } catch (Exception e){
                        // An unknown name makes valueOf throw IllegalArgumentException, which
                        // falls back to the schedule-job type instead of failing the setup.
                        messageQueueType = MessageQueueType.SCHEDULE_JOB;
                    }
                }

                // 根据MQ类型创建MQ服务
                switch (messageQueueType) {
                    case MQ:
                        messageQueueService = new FixedMQService();
                        break;
                    case CACHE:
                        messageQueueService = new CacheMQService(TASK_REGION);
                        break;
                    case DATABASE:
                        messageQueueService = new DatabaseMQService(MMC_DB_ROUTE);
                        break;
                    // SCHEDULE_JOB and any other type get the schedule-job service.
                    default:
                        messageQueueService = new ScheduleJobMQService();
                        break;
                }
                registerMessageQueue(messageQueueType.name(), messageQueueService);

                // 遍历所有MQ服务，使用第一个能够注册任务队列的MQ服务
                for (MessageQueueService messageQueue : allMQs) {
                    // The field is assigned before registerQueue is tried, so if no service
                    // accepts the queue it holds the last one tried.
                    currentActiveMQ = messageQueue;
                    try {
                        currentActiveMQ.registerQueue(TASK_QUEUE, TaskConsumer.class);
                        break;
                    } catch (MessageQueueException e) {
                        // A registration failure is logged and the loop moves on to the next
                        // service in the list.
                        log.error(e);
                    }
                }
            } catch (Throwable ex) {
                log.error(ex);
                // Clearing the flag lets the next call to initializeMessageQueues run the whole
                // setup again.
                isInit.set(false);
            }
        }
    }

    private static void registerMessageQueue(String type, MessageQueueService messageQueueService ) {
        allMQs.add(messageQueueService);
    }

    /**
     * 获取当前活跃的消息队列服务。
     * 该方法用于返回当前正在使用的消息队列服务实例，通常用于需要与消息队列进行交互的场景。
     *
     * @return 当前活跃的消息队列服务实例。
     */
    public static MessageQueueService getActiveMessageQueue() {
        return currentActiveMQ;
    }

}
