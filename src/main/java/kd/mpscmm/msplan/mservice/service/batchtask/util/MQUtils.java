package kd.mpscmm.msplan.mservice.service.batchtask.util;

/**
 * Settings and names of the control queue.
 */
public class MQUtils {

    /**
     * "MQ" for a control queue on the message queue, anything else for a Redis list; the system property
     * mmc.mrp.BatchTask.ctrlQueueType, default "MQ".
     */
    public static String loadCtrlQueueType() {
        return System.getProperty("mmc.mrp.BatchTask.ctrlQueueType", "MQ");
    }

    public static String buildQueueName(String calcName, String calcId) {
        return "kd.mpscmm.msplan.mservice.service.batchtask.control_" + calcName + "_" + calcId;
    }
}
