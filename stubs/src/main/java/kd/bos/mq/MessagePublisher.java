// Stand-in for the platform's queue publisher: hands each message to the consumer bound to the queue (see MQFactory).
package kd.bos.mq;

import java.util.concurrent.CompletableFuture;

public interface MessagePublisher {

    /** Returns what the consumer answered: "ack", "discard", or null when it answered nothing. */
    CompletableFuture<String> publish(Object message);

    /** The in-JVM queue has one partition: the app id changes nothing. */
    default CompletableFuture<String> publish(Object message, String appId) {
        return publish(message);
    }

    void close();
}
