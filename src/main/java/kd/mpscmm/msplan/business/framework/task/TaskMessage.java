/*
 * Carries one message of a task between nodes: a TASK message holds the content to publish plus a
 * local response callback, while RESULT and ERROR messages name the node that produced them and
 * carry a result object or an error JSON string. Each factory call gets a new message id from
 * ID.genLongId. The callback is kept out of the JSON form, so a message read back from JSON has no
 * callback. The task context is filled in separately through its setter.
 */
package kd.mpscmm.msplan.business.framework.task;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.id.ID;
import kd.mpscmm.msplan.business.framework.context.TaskContext;
import kd.mpscmm.msplan.business.framework.enums.MessageType;

/**
 * 任务消息: a message of a task with its content and context; a result message carries the
 * handler's result (or the error as JSON) back. Sent as JSON; the response callback stays on the
 * publishing node.
 */
public class TaskMessage {

    /**
     * Decimal string form of the long id generated in the private constructor; the setter lets a
     * JSON reader restore it.
     */
    private String messageId;
    private String taskId;
    private String nodeId;
    private MessageType type;
    private Object content;
    private TaskContext taskContext;
    private TaskMessageResponse taskMessageResponse;

    public TaskMessage() {
    }

    private TaskMessage(String nodeId, String taskId, MessageType type, Object content) {
        this.messageId = String.valueOf(ID.genLongId());
        this.nodeId = nodeId;
        this.taskId = taskId;
        this.type = type;
        this.content = content;
    }

    /**
     * A message to publish on the task; the response is called back with its result.
     */
    public static TaskMessage createTaskMessage(String taskId, Object content, TaskMessageResponse response) {
        // No node id is set here: only result and error messages record the node they come from.
        TaskMessage msg = new TaskMessage(null, taskId, MessageType.TASK, content);
        msg.taskMessageResponse = response;
        return msg;
    }

    public static TaskMessage createResultMessage(String nodeId, String taskId, Object content) {
        return new TaskMessage(nodeId, taskId, MessageType.RESULT, content);
    }

    public static TaskMessage createErrorMessage(String nodeId, String taskId, String errorJson) {
        return new TaskMessage(nodeId, taskId, MessageType.ERROR, errorJson);
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public TaskContext getTaskContext() {
        return taskContext;
    }

    public void setTaskContext(TaskContext taskContext) {
        this.taskContext = taskContext;
    }

    /**
     * Excluded from JSON in both directions and given no setter, so only the instance built by
     * createTaskMessage holds the callback.
     */
    @JSONField(serialize = false, deserialize = false)
    public TaskMessageResponse getTaskMessageResponse() {
        return taskMessageResponse;
    }
}
