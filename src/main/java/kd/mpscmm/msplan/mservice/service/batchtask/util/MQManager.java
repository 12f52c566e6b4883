/*
 * Builds the control queue name from calcName and calcId and binds a new instance of the given
 * consumer class to it, or unbinds a queue by name.
 */
package kd.mpscmm.msplan.mservice.service.batchtask.util;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageConsumer;

/**
 * Registers and removes the control queue of a batch task at run time.
 */
public class MQManager {

    public static String registControlQueue(String calcName, String calcId, Class<? extends MessageConsumer> clazz) {
        String queueName = MQUtils.buildQueueName(calcName, calcId);
        try {
            // The consumer class needs an accessible no-argument constructor; reflection failures
            // are rethrown unchecked as IllegalStateException.
            MQFactory.get().registerConsumer(queueName, clazz.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return queueName;
    }

    public static void unregistControlQueue(String queueName) {
        MQFactory.get().unregisterConsumer(queueName);
    }
}
