/*
 * Logs the milliseconds elapsed since a wall-clock start time, with an entity name and labels, and
 * returns that cost.
 */
package kd.bd.mpdm.common.metrics;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 智能执行业务指标：按开始时间算出耗时，连同标签输出到日志
 */
public class IntellExceBizMetricsHelper {

    private static final Log logger = LogFactory.getLog(IntellExceBizMetricsHelper.class);

    private IntellExceBizMetricsHelper() {
    }

    /**
     * @return 耗时（毫秒）
     */
    public static long bizMetrics(long startTime, String entityName, Map<String, String> labels) {
        // startTime must come from System.currentTimeMillis, as
        // IntellExceBizMetricsRecord.recordStartTime provides. A start of 0 yields the whole epoch
        // time as the cost.
        long cost = System.currentTimeMillis() - startTime;
        logger.info(String.format("biz metric %s: labels=%s, cost=%sms", entityName, labels, cost));
        return cost;
    }
}
