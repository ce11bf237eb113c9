// Stand-in for the host platform: message queues kept in memory; what is published can be read back per queue.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private final Map<String, List<Object>> queues = new LinkedHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    /**
     * The region argument is ignored in this stub, so queues of the same name in different regions
     * share one list. Messages are only stored, never delivered to any consumer.
     */
    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            private boolean closed;

            @Override
            public void publish(Object message) {
                if (closed) {
                    throw new IllegalStateException("publisher of " + queue + " is closed");
                }
                synchronized (queues) {
                    queues.computeIfAbsent(queue, k -> new ArrayList<>()).add(message);
                }
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    /** The messages published to a queue so far. */
    public List<Object> messages(String queue) {
        synchronized (queues) {
            return new ArrayList<>(queues.getOrDefault(queue, new ArrayList<>()));
        }
    }

    /** Every queue with its messages. */
    public Map<String, List<Object>> queues() {
        synchronized (queues) {
            return new LinkedHashMap<>(queues);
        }
    }

    public void clear() {
        synchronized (queues) {
            queues.clear();
        }
    }
}
