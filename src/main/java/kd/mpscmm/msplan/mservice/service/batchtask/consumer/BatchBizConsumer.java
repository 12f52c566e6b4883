/*
 * A worker takes one child task's CalcContext from the message queue and checks the shared cache
 * that the master is still waiting. It then instantiates the event class by name and runs it, and
 * records the child's log row. Finally it pushes the same context onto the control queue named
 * from calcName and calcId, as an MQ message or as JSON on a Redis list depending on the
 * configured control queue type.
 */
package kd.mpscmm.msplan.mservice.service.batchtask.consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessagePublisher;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTaskEvent;
import kd.mpscmm.msplan.mservice.service.batchtask.context.CalcContext;
import kd.mpscmm.msplan.mservice.service.batchtask.log.BatchTaskEventRecorder;
import kd.mpscmm.msplan.mservice.service.batchtask.util.CacheManager;
import kd.mpscmm.msplan.mservice.service.batchtask.util.JedisManager;
import kd.mpscmm.msplan.mservice.service.batchtask.util.MQUtils;

/**
 * Worker side of a batch task: runs the child task's event and reports it to the master's control queue. A failure
 * is not reported there: it sets the task's fail flag (and message) in the shared cache, which the master reads.
 */
public class BatchBizConsumer {

    public static void onMessage(Object body, String messageId, boolean resend, MessageAcker acker, Log logger) {
        // A body of any other type cannot be tied to a task, so it is discarded without running
        // anything.
        if (!(body instanceof CalcContext)) {
            acker.discard(messageId);
            return;
        }
        CalcContext ctx = (CalcContext) body;
        CacheManager cacheManager = new CacheManager(ctx.getCalcId());
        // A master that is gone, failed or stopped waits for no child: the message is dropped.
        if (cacheManager.get("master_keep_live") == null || "1".equals(cacheManager.get("fail_tag_key"))
                || "1".equals(cacheManager.get("interrupt_msg_key"))) {
            logger.info(String.format("BatchTask，CalcName:'%s'，CalcId:'%s',ChildId:'%s'，主节点已结束，子任务丢弃",
                    ctx.getCalcName(), ctx.getCalcId(), ctx.getChildId()));
            acker.discard(messageId);
            return;
        }
        // The start time is taken before the event class is even loaded, so the logged start
        // covers instantiation as well as execution.
        BatchTaskEventRecorder recorder =
                new BatchTaskEventRecorder(ctx.getLogId(), ctx.getChildId(), System.currentTimeMillis());
        try {
            // The named class needs an accessible no-argument constructor and must implement
            // BatchTaskEvent; otherwise the reflective call or the cast throws, and the child
            // takes the failure path below.
            BatchTaskEvent event =
                    (BatchTaskEvent) Class.forName(ctx.getBizClazzName()).getDeclaredConstructor().newInstance();
            event.execute(ctx.getParams());
        } catch (Throwable e) {
            // Some throwables carry no message, so toString keeps at least the type name for the
            // cache and the log row.
            String errMsg = e.getMessage() == null ? e.toString() : e.getMessage();
            logger.error(String.format("BatchTask，CalcName:'%s'，CalcId:'%s',ChildId:'%s'，子任务失败",
                    ctx.getCalcName(), ctx.getCalcId(), ctx.getChildId()), e);
            // The message is stored before the flag is raised, so a reader that sees the flag can
            // then read the message.
            cacheManager.put("fail_msg_key", errMsg);
            cacheManager.put("fail_tag_key", "1");
            recorder.errLog(errMsg);
            // A failed child is acked rather than discarded and is never pushed to the control
            // queue; the return skips the success path.
            acker.ack(messageId);
            return;
        }
        // Only a successful child gets here, and its log row is marked finished before the master
        // is told.
        recorder.endLog();
        String queueName = MQUtils.buildQueueName(ctx.getCalcName(), ctx.getCalcId());
        // This must agree with the queue type the master uses; BatchTasks.clear makes the same
        // check when it removes the queue.
        if ("MQ".equalsIgnoreCase(MQUtils.loadCtrlQueueType())) {
            MessagePublisher pub = MQFactory.get().createSimplePublisher("mmc", queueName);
            try {
                pub.publish(ctx);
            } finally {
                // The publisher is closed even if publish throws, and the message then stays
                // unacked because the exception leaves before the ack.
                pub.close();
            }
        } else {
            try (JedisManager jedisManager = new JedisManager()) {
                // On the Redis path the context travels as fastjson text, while the MQ path
                // publishes the object itself.
                jedisManager.get().lpush(queueName, JSON.toJSONString(ctx));
            }
        }
        // The ack comes only after the report was pushed, so a failure while reporting leaves the
        // message unacknowledged.
        acker.ack(messageId);
    }
}
