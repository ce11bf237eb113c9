/*
 * Serializable message object carrying everything an offset batch task needs to act on one
 * business bill. It says which bill and operation, when the operation ran, which way to go,
 * whether to run synchronously, and where to write the offset log and on which database route. It
 * is plain getters and setters with no logic or checks.
 */
package kd.bd.mpdm.business.pmroffset;

import java.io.Serializable;

/**
 * 冲减消息：发往冲减批量任务队列的一条消息，说明要冲减（forward）或回滚（backward）哪张业务单据，
 * 以及记录冲减结果的日志实体和表。
 */
public class PMROffSetMsgInfo implements Serializable {

    /**
     * The fixed serialVersionUID keeps messages that are already queued readable after fields are
     * added. Changing a field's type still breaks them.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The boxed Long can be null when unset, unlike operateTime, which defaults to 0.
     */
    private Long billId;
    private String entityName;
    private long operateTime;
    private String operationKey;
    /**
     * The direction is kept as free text, and nothing here checks it against allowed values.
     */
    private String direction;
    private boolean sync;
    /**
     * The three log names give the log entity and its head and entry tables that record the offset
     * result.
     */
    private String logEntityName;
    private String logTableName;
    private String logEntryTable;
    private String dbRouteKey;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public long getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(long operateTime) {
        this.operateTime = operateTime;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public String getLogEntityName() {
        return logEntityName;
    }

    public void setLogEntityName(String logEntityName) {
        this.logEntityName = logEntityName;
    }

    public String getLogTableName() {
        return logTableName;
    }

    public void setLogTableName(String logTableName) {
        this.logTableName = logTableName;
    }

    public String getLogEntryTable() {
        return logEntryTable;
    }

    public void setLogEntryTable(String logEntryTable) {
        this.logEntryTable = logEntryTable;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public void setDbRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }
}
