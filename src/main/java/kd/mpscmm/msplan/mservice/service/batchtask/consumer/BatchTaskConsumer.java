package kd.mpscmm.msplan.mservice.service.batchtask.consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * kd.mpscmm.msplan.mservice.service.batchtask.consumer.BatchTaskConsumer
 * <p>
 * 接收子任务个数反馈
 */
public class BatchTaskConsumer implements MessageConsumer {

    /**
     * logger
     */
    private static final Log logger = LogFactory.getLog(BatchTaskConsumer.class);

    /**
     * 将消息交给BatchBizConsumer处理
     *
     * @param body      消息内容
     * @param messageId 消息ID
     * @param resend    是否为重发的消息
     * @param acker     应答器
     */
    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        // Passes this class's logger along, so any logging done through it is recorded under
        // BatchTaskConsumer.
        BatchBizConsumer.onMessage(body, messageId, resend, acker, logger);
    }
}
