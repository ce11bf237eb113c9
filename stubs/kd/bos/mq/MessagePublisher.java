// Stand-in for the host platform: publishes messages to a queue.
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    void close();
}
