/*
 * Implements the task message queue as rows of one shared table on a configured database route.
 * sendMessage inserts a PENDING row that holds the whole message as JSON. Readers take the oldest
 * PENDING rows of a queue under a distributed lock named after that queue, mark them PROCESSING in
 * one batch update and return the parsed messages. receiveMessage polls for one message until a
 * deadline, and registerQueue starts at most one background thread per instance that pulls batches
 * of up to ten. unregisterQueue stops that thread and deletes the queue's rows;
 * removeSendMessageByTaskId deletes one task's rows.
 */
package kd.mpscmm.msplan.mservice.framework.mq;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msplan.business.framework.enums.MessageQueueType;
import kd.mpscmm.msplan.business.framework.enums.MessageStatus;
import kd.mpscmm.msplan.business.framework.exception.MessageQueueException;
import kd.mpscmm.msplan.business.framework.mq.MessageQueueService;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;
import kd.mpscmm.msplan.mservice.framework.utils.DBUtil;

/**
 * 分布式任务消息队列服务-dbQueue
 */
public class DatabaseMQService implements MessageQueueService {

    protected static final Log logger = LogFactory.getLog(DatabaseMQService.class);

    /**
     * Route name, turned into a DBRoute on each call with DBRoute.of.
     */
    protected final String route;

    /**
     * All queues share this table; fqueue_name separates their rows.
     */
    protected static final String TABLE_NAME = "t_msplan_message_queue";

    /**
     * Single-listener flag: set once by registerQueue, read by the polling loop and cleared by
     * unregisterQueue.
     */
    private AtomicBoolean isStarted = new AtomicBoolean();

    public DatabaseMQService(String route){
        this.route = route;
    }

    @Override
    public void sendMessage(String queueName, TaskMessage msg) throws MessageQueueException {
        try {
            // fid comes from ID.genLongId and fcreated_time from the database's NOW().
            // fcontent_tag holds the full message JSON, while the queue, task id and type columns
            // support filtering and deletion. Every new row starts PENDING, the only status that
            // readers select.
            String sql = "INSERT INTO " + TABLE_NAME +
                " (fid, fqueue_name, ftask_id, fmessage_type, fcontent_tag, fcreated_time, fstatus) " +
                "VALUES (?, ?, ?, ?, ?, NOW(), ?)";
            DBUtil.execute(
                DBRoute.of(this.route),
                sql,
                ID.genLongId(),
                queueName,
                msg.getTaskId(),
                msg.getType().name(),
                JSON.toJSONString(msg),
                MessageStatus.PENDING.name());
            logger.debug("DistributeTask-sendMessage-dbQueue: {}",msg.getTaskId());
        } catch (Exception e) {
            logger.error("DistributeTask-sendMessage-dbQueue-fail",e);
            throw new MessageQueueException("Database send message failed", e);
        }
    }

    /**
     * 在timeout毫秒内轮询获取消息,每次间隔100毫秒
     */
    public TaskMessage receiveMessage(String queueName,long timeout) throws MessageQueueException {
        // The deadline is fixed when the call starts. For example, a timeout of 1000 gives roughly
        // ten polls, fewer when the lock and query take time. A timeout of 0 or less skips the
        // loop and returns null without querying. An interrupt during the sleep is swallowed and
        // polling goes on until the deadline.
        long startTime = System.currentTimeMillis();
        long endTime = startTime + timeout;
        while (System.currentTimeMillis() < endTime){
            TaskMessage message = getMessageByQueueName(queueName);
            if(message != null){
                return message;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
        }
        return null;
    }

    private TaskMessage getMessageByQueueName(String queueName) throws MessageQueueException {
        // Takes a batch of one and returns its only element, or null when the batch method returns
        // null.
        List<TaskMessage> messageList = getBatchMessageByQueueName(queueName, 1);

        return messageList != null && !messageList.isEmpty()
            ? messageList.get(0) : null;
    }

    protected List<TaskMessage> getBatchMessageByQueueName(String queueName, int top)
        throws MessageQueueException {
        DLock dLock = null;

        try {
            // The lock name includes the queue name, so readers of one queue are serialized while
            // other queues are not blocked. Selecting and marking inside the lock keeps two
            // readers from taking the same PENDING row.
            dLock = DLock.create(String.format("DatabaseMQService_%s_%s", TABLE_NAME, queueName));
            // 加锁太重,看业务是否要加锁,可以不加.或改成乐观锁?
            dLock.lock();

            // Oldest rows first, so messages of a queue come out in creation order.
            String selectSql = "SELECT fid, ftask_id, fmessage_type, fcontent_tag " +
                "FROM " + TABLE_NAME + " " +
                "WHERE fqueue_name = ? AND fstatus = ? " +
                "ORDER BY fcreated_time ASC ";
            String updateSql = "UPDATE " + TABLE_NAME + " " +
                "SET fstatus = ? " +
                "WHERE fid = ?";
            List<TaskMessage> messageList = new ArrayList<>(top);
            List<Object[]> params = new ArrayList<>();

            // range(0, top) caps the rows read. For example, with top 10 and 25 pending rows, only
            // the 10 earliest are taken and the rest stay PENDING for the next call.
            try (DataSet dataSet = DBUtil.queryDataSet(getClass().getSimpleName(), DBRoute.of(this.route), selectSql,
                new Object[] {queueName, MessageStatus.PENDING.name()}).range(0, top)) {
                while (dataSet.hasNext()) {
                    Row rs = dataSet.next();
                    long id = rs.getLong("fid");
                    String messageTypeStr = rs.getString("fmessage_type");
                    String contentJson = rs.getString("fcontent_tag");
                    String taskId = rs.getString("ftask_id");

                    // 需处理exactlyOnce需求
                    Object[] param = new Object[] {MessageStatus.PROCESSING.name(), id};
                    // The status change is queued for each row read, before its content is parsed.
                    params.add(param);

                    // The returned message is rebuilt only from the fcontent_tag JSON, not from
                    // the other columns. A row whose content cannot be parsed is still marked
                    // PROCESSING below, so it is not read again.
                    TaskMessage msg;
                    try {
                        msg = JSON.parseObject(contentJson, TaskMessage.class);
                    } catch (Exception e) {
                        logger.error("DistributeTask-getMessage-dbQueue-parse-fail: " + id, e);
                        continue;
                    }
                    logger.debug("DistributeTask-getMessage-dbQueue: {}", queueName);
                    messageList.add(msg);
                }
            }
            // The batch update runs after the DataSet is closed, and only when at least one row
            // was read. An empty queue therefore causes no write.
            if (!params.isEmpty()) {
                // 批量更新消息状态
                DBUtil.executeBatch(DBRoute.of(this.route), updateSql, params);
            }
            // Returns null, never an empty list, when no message was read. Callers test for
            // null.
            if (messageList.isEmpty()) {
                return null;
            } else {
                return messageList;
            }
        } catch (Exception e) {
            logger.error("Database get message failed", e);
            throw new MessageQueueException("Database get message failed", e);
        } finally {
            // Unlock and close run even when the select or update throws.
            if (dLock != null) {
                dLock.unlock();
                dLock.close();
            }
        }
    }

    @Override
    public void registerQueue(
        final String queueName,
        Class<? extends MessageConsumer> messageConsumer)
        throws MessageQueueException {
        if(isStarted.compareAndSet(false,true)){
            // 只启动一个监听线程
            final MessageConsumer consumer;
            try {
                consumer = messageConsumer.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            ThreadPools.executeOnceIncludeRequestContext("DISTRIBUTE-TASK-DB-SERVICE", new Runnable() {
                @Override
                public void run() {
                    // There is no sleep between batches, so an empty queue is queried again as
                    // soon as each call returns. Read failures are ignored and polling continues;
                    // a message whose consumer fails is logged and the next one is handed on.
                    while (isStarted.get()){
                        try{
                            List<TaskMessage> messageList = getBatchMessageByQueueName(queueName, 10);
                            if(messageList != null){
                                for(TaskMessage event: messageList){
                                    try {
                                        // Messages get the redelivery flag false and a
                                        // DBMessageAcker whose methods do nothing. Their rows stay
                                        // PROCESSING after consumption; nothing here moves them to
                                        // another status.
                                        consumer.onMessage(event, event.getMessageId(), false, new DBMessageAcker());
                                    } catch (Exception e) {
                                        logger.error("DistributeTask-onMessage-dbQueue-fail", e);
                                    }
                                }
                            }
                        }catch (MessageQueueException ignored){
                        }
                    }
                }
            });
        }

    }

    /**
     * Clearing the flag lets the listener exit after its current batch. The delete then removes
     * every row of the queue in any status, including PROCESSING ones.
     */
    public void unregisterQueue(String queueName) throws MessageQueueException {
        isStarted.set(false);
        try {
            String sql = "DELETE FROM " + TABLE_NAME + " " +
                "WHERE fqueue_name = ?";
            DBUtil.execute(DBRoute.of(this.route), sql, queueName);
            logger.info("DistributeTask-unregisterQueue-dbQueue-success: {}",queueName);
        } catch (Exception e) {
            logger.error("Database unregisterQueue failed",e);
            throw new MessageQueueException("Database unregisterQueue failed", e);
        }
    }

    @Override
    public void removeSendMessageByTaskId(String queueName, String taskId) throws MessageQueueException {
        // Removes the task's rows in this queue whatever their status, so messages already being
        // processed are deleted too.
        try{
            String sql = "DELETE FROM " + TABLE_NAME + " " +
                "WHERE fqueue_name = ? AND ftask_id = ?";
            DBUtil.execute(DBRoute.of(this.route), sql, queueName, taskId);
            logger.info("DistributeTask-removeSendMessageByTaskId-dbQueue-success: {}",queueName);
        } catch (Exception e) {
            logger.error("Database removeSendMessageByTaskId failed", e);
            throw new MessageQueueException("Database removeSendMessageByTaskId failed", e);
        }
    }

    /**
     * 暂不实现消息确认
     */
    static class DBMessageAcker implements MessageAcker {

        /**
         * Acknowledging, denying or discarding leaves the row unchanged.
         */
        @Override
        public void ack(String msgId) {
            // todo 数据库消费消息的ack
        }

        public void deny(String msgId) {
            // do nothing
        }

        @Override
        public void discard(String msgId) {
            // do nothing
        }
    }

    /**
     * Consumers are not tracked; both add and remove are no-ops.
     */
    public void addMessageConsumer(String queueName, MessageConsumer consumer) {
        // save in database
        // todo
    }

    public void removeMessageConsumer(String queueName, MessageConsumer consumer) {
        // save in database
        // todo
    }

    public MessageQueueType getType() {
        return MessageQueueType.DATABASE;
    }
}
