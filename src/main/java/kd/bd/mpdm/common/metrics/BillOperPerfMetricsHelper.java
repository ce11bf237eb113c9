/*
 * Measures bill operation time per thread. begin stores the start nanoTime, with entity and
 * operation, under a key in a thread-local map; end removes that entry, logs the cost and returns
 * it. Both calls must therefore run on the same thread.
 */
package kd.bd.mpdm.common.metrics;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 单据操作性能指标：begin 记下开始时间，end 按同一个键算出耗时并输出到日志
 */
public class BillOperPerfMetricsHelper {

    private static final Log logger = LogFactory.getLog(BillOperPerfMetricsHelper.class);

    // 当前线程已开始的指标：键 -> {开始时间(纳秒), 实体, 操作}
    private static final ThreadLocal<Map<String, Object[]>> STARTED = ThreadLocal.withInitial(HashMap::new);

    private BillOperPerfMetricsHelper() {
    }

    public static void begin(String metricKey, String entityName, String operationKey) {
        if (metricKey == null) {
            return;
        }
        // A second begin with the same key replaces the first start time.
        STARTED.get().put(metricKey, new Object[]{System.nanoTime(), entityName, operationKey});
    }

    /**
     * @param count 处理的单据数
     * @param success 操作是否成功
     * @return 耗时（毫秒），未调用 begin 时为 -1
     */
    public static long end(String metricKey, int count, boolean success) {
        // Because the entry is removed here, a second end with the same key returns -1.
        Object[] started = metricKey == null ? null : STARTED.get().remove(metricKey);
        if (started == null) {
            return -1L;
        }
        // Nanoseconds are truncated to milliseconds; for example, 2,500,000 ns gives 2.
        long cost = (System.nanoTime() - (Long) started[0]) / 1000000L;
        logger.info(String.format("perf metric %s: entity=%s, operation=%s, count=%s, success=%s, cost=%sms",
                metricKey, started[1], started[2], count, success, cost));
        return cost;
    }
}
