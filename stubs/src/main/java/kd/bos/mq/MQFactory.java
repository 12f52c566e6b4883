// Stand-in for the platform's queues, in-JVM: a publisher hands each message to the consumer bound to its queue, on a
// new thread with an acker. A module's preset queues are bound in its class-path resource mq-queues.properties
// (queue name = consumer class); a queue registered at run time is bound to the consumer given.
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.partition.PartitionStrategy;

public class MQFactory {

    private static final Log log = LogFactory.getLog(MQFactory.class);
    private static final MQFactory INSTANCE = new MQFactory();

    private final Properties bindings = new Properties();
    private final Map<String, MessageConsumer> consumers = new ConcurrentHashMap<>();

    private MQFactory() {
        try {
            Enumeration<URL> files = MQFactory.class.getClassLoader().getResources("mq-queues.properties");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    bindings.load(in);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    /**
     * In this stub the region is ignored and no broker is involved: each message runs in this JVM
     * on a daemon thread of its own, whereas the platform sends it through its message queue
     * server.
     */
    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public CompletableFuture<String> publish(Object message) {
                MessageConsumer consumer = consumer(queue);
                String id = ID.genStringId();
                CompletableFuture<String> answer = new CompletableFuture<>();
                MessageAcker acker = new MessageAcker() {
                    @Override
                    public void ack(String messageId) {
                        answer.complete("ack");
                    }

                    @Override
                    public void discard(String messageId) {
                        answer.complete("discard");
                    }
                };
                Thread worker = new Thread(() -> {
                    try {
                        consumer.onMessage(message, id, false, acker);
                        answer.complete(null);
                    } catch (Throwable e) {
                        log.error("consumer of queue " + queue + " failed", e);
                        answer.completeExceptionally(e);
                    }
                }, "mq-" + queue);
                worker.setDaemon(true);
                worker.start();
                return answer;
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * The partition strategy is ignored here, unlike the platform, where it chooses the partition
     * a message goes to.
     */
    public MessagePublisher createPartitionPublisher(String region, String queue, PartitionStrategy strategy) {
        return createSimplePublisher(region, queue);
    }

    public void registerConsumer(String queue, MessageConsumer consumer) {
        consumers.put(queue, consumer);
    }

    public void unregisterConsumer(String queue) {
        consumers.remove(queue);
    }

    private MessageConsumer consumer(String queue) {
        return consumers.computeIfAbsent(queue, q -> {
            String className = bindings.getProperty(q);
            if (className == null) {
                throw new IllegalStateException("no consumer bound to queue " + q);
            }
            try {
                return (MessageConsumer) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
