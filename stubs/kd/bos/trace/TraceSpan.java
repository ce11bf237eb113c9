// Stand-in for the host platform: one span of a distributed trace, closed when its work ends.
package kd.bos.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TraceSpan implements AutoCloseable {
    private static final Log logger = LogFactory.getLog(TraceSpan.class);
    private final String name;
    private final long start = System.currentTimeMillis();

    TraceSpan(String name) {
        this.name = name;
    }

    @Override
    public void close() {
        logger.debug("span " + name + " took " + (System.currentTimeMillis() - start) + " ms");
    }
}
