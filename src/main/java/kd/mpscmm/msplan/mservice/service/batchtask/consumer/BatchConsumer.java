/*
 * Receives CalcContext messages that report a finished child task and records them through
 * BatchTasks.childTaskFinish. Messages arrive either from the message queue through onMessage,
 * which acknowledges or discards each one, or through onMessageByRedis, which has no
 * acknowledgement. Both paths run the same checks in the same order before recording: body type,
 * task lookup by calc id, fastFail, then isInterrupt.
 */
package kd.mpscmm.msplan.mservice.service.batchtask.consumer;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTasks;
import kd.mpscmm.msplan.mservice.service.batchtask.context.CalcContext;

/**
 * kd.mpscmm.msplan.mservice.service.batchtask.consumer.BatchConsumer
 * <p>
 * 接收子任务个数反馈
 */
public class BatchConsumer implements MessageConsumer {

    /**
     * Malformed bodies are discarded, while messages for tasks that fastFail or isInterrupt
     * rejects are acknowledged without recording anything.
     */
    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {

        CalcContext ctx = null;
        if (body instanceof CalcContext) {
            ctx = (CalcContext) body;
        }
        // A null body also fails the instanceof test, so it is discarded here as well.
        if (ctx == null) {
            acker.discard(messageId);//丢弃错误数据
            return;
        }


        BatchTask task = BatchTasks.getBatchTask(ctx.getCalcId());
        // A message for a task whose information is cleared is discarded, so it is not delivered again.
        if (task == null) {
            //任务信息被清空，来晚了
            acker.discard(messageId);
            return;
        }

        // Checked before childTaskFinish, so when fastFail returns true the child result is not
        // counted.
        if (BatchTasks.fastFail(task)) {
            //出错就立即失败
            acker.ack(messageId);
            return;
        }

        if (BatchTasks.isInterrupt(task)) {
            //任务被中断
            acker.ack(messageId);
            return;
        }

        //子任务完成
        BatchTasks.childTaskFinish(task, ctx);

        //应答已处理
        acker.ack(messageId);
    }

    /**
     * 通过Redis消息来处理
     *
     * @param body 消息内容
     */
    public void onMessageByRedis(Object body) {

        // Same checks as onMessage, but with no acker a rejected message is simply dropped by
        // returning.
        CalcContext ctx = null;
        if (body instanceof CalcContext) {
            ctx = (CalcContext) body;
        }
        if (ctx == null) {
            //丢弃错误数据
            return;
        }

        BatchTask task = BatchTasks.getBatchTask(ctx.getCalcId());
        if (task == null) {
            //任务信息被清空，来晚了
            return;
        }

        if (BatchTasks.fastFail(task)) {
            //出错就立即失败
            return;
        }

        if (BatchTasks.isInterrupt(task)) {
            //任务被中断
            return;
        }

        //子任务完成
        BatchTasks.childTaskFinish(task, ctx);
    }

}
