/*
 * Collects an entity, a number and an id count for a business metric, plus a start time, and
 * supplies them to the metrics logger as a label map and start millis.
 */
package kd.bd.mpdm.common.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 智能执行业务指标的一条记录：实体、操作编号、单据数和开始时间
 */
public class IntellExceBizMetricsRecord {

    private String entity;
    private String number;
    private String idcount;
    private long startTime;

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setIdcount(String idcount) {
        this.idcount = idcount;
    }

    /**
     * Until this is called, getStartTime returns 0.
     */
    public void recordStartTime() {
        this.startTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }

    /** 指标标签：entity、number、idcount */
    public Map<String, String> getLabels() {
        // Builds a new map on each call, in entity, number, idcount order. Fields that were never
        // set appear with null values.
        Map<String, String> labels = new LinkedHashMap<>(4);
        labels.put("entity", entity);
        labels.put("number", number);
        labels.put("idcount", idcount);
        return labels;
    }
}
