package kd.mpscmm.msplan.business.framework.handler;

import kd.mpscmm.msplan.business.framework.task.TaskMessage;

/**
 * 任务消息处理器. Created by class name on the node that handles the message, so it needs a public
 * no-arg constructor. The result goes back to the publisher; a DataAmountResult is merged into the
 * task's result.
 */
public interface TaskMessageHandler {

    Object handle(TaskMessage taskMessage) throws Exception;
}
