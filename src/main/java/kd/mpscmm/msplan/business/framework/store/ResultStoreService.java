package kd.mpscmm.msplan.business.framework.store;

import java.util.Set;

import kd.mpscmm.msplan.business.framework.exception.ResultException;

/**
 * 任务结果存储服务: workers store each message's result and mark it processed; the master reads them.
 */
public interface ResultStoreService {

    void storeResult(String taskId, String messageId, String resultJson) throws ResultException;

    String getResult(String taskId, String messageId) throws ResultException;

    void markMessageProcessed(String taskId, String messageId) throws ResultException;

    Set<String> getProcessedMessages(String taskId) throws ResultException;

    void removeProcessedMessages(String taskId, Set<String> messageIds) throws ResultException;

    void markTaskCompleted(String taskId) throws ResultException;

    /**
     * Removes results, processed marks and the completed flag of the task.
     */
    void clear(String taskId) throws ResultException;
}
