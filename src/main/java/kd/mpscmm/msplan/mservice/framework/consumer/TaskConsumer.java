/*
 * Receives task messages from the queue, restores the trace id carried in each message's context,
 * and hands the message to the worker node that NodeManager returns for that context. Any message
 * that cannot be handed over is discarded through the acker.
 */
package kd.mpscmm.msplan.mservice.framework.consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.mpscmm.msplan.business.framework.context.TaskContext;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;
import kd.mpscmm.msplan.mservice.framework.node.NodeManager;
import kd.mpscmm.msplan.mservice.framework.node.TaskWorkerNode;
import kd.mpscmm.msplan.mservice.framework.utils.TaskUtil;

public class TaskConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(TaskConsumer.class);

    @Override
    public void onMessage(Object messageObject, String messageId, boolean resend, MessageAcker acker) {

        // 消息体为taskMessage类型.
        boolean isAck = false;
        if (messageObject instanceof TaskMessage) {
            TaskMessage taskMessage = (TaskMessage) messageObject;
            // get task context
            TaskContext taskContext = taskMessage.getTaskContext();

            if (taskContext != null) {
                // recover traceId
                try {
                    // A failure here is only logged, so a trace id problem does not stop the
                    // message from reaching its node.
                    TaskUtil.restoreTraceId(taskContext);
                } catch (Exception e){
                    logger.error("TaskConsumer-onMessage-restoreTraceId-error，messageId：" + messageId, e);
                }

                // 获取或创建节点.
                TaskWorkerNode node = NodeManager.getWorkerNode(taskContext);
                // A null node means no worker node was obtained for this context; the message then
                // falls through to the discard below.
                if (node != null) {
                    // not null(node create success)
                    node.receiveTaskMessage(taskMessage, messageId, resend, acker);
                    // Setting the flag skips the discard below; the acker has already been passed
                    // to the node together with the message.
                    isAck = true;
                    logger.info("TaskConsumer-onMessage-receiveTaskMessage，messageId：" + messageId);
                }
            }
        }

        // Reached with isAck still false for a body that is not a TaskMessage, a null task context
        // or a null node.
        if (!isAck) {
            acker.discard(messageId);
            logger.error("TaskConsumer-onMessage-discard，messageId：" + messageId);
        }
    }
}
