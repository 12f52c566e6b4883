// Stand-in for the platform's message acknowledgement: the consumer accepts (ack) or drops (discard) a message.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void discard(String messageId);
}
