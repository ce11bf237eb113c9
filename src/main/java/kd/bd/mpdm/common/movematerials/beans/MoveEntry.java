/*
 * Plain holder for one line of a material move bill as it is processed: its identity, the source
 * component entry, the data exchanged with the target bill, and whether pushing and rolling back
 * succeeded. Line type decides the target: "A" goes to a return order, anything else to an issue
 * order. The log builder reads these fields to record rollback failures.
 */
package kd.bd.mpdm.common.movematerials.beans;

import java.util.Map;

/**
 * 挪料单的一行及其处理结果：来源组件清单分录、下推的目标单据和回滚情况
 */
public class MoveEntry {

    // 挪料单id、单据编号
    private Object id;
    /**
     * Bill number of the move bill, copied into the log record next to the id.
     */
    private String billNo;
    // 挪料单分录id、行号
    private Object entryId;
    /**
     * Line number of the entry within its bill; a primitive, so it reads 0 until it is set.
     */
    private int entrySeq;
    // 行类型：A 转出（退料单），其他转入（投料单）
    private String linetype;
    // 来源组件清单id、分录id
    private Object stockId;
    /**
     * Source component list entry the line moves material from or to.
     */
    private Object stockEntryId;
    // 回写到目标单据分录的挪料信息
    private Map<String, Object> moveInfo;
    // 目标单据回写到挪料单分录的信息
    private Map<String, Object> writeBackInfo;
    // 目标单据id
    private Object targetbillId;
    /**
     * Starts true, so a line counts as successful until processing marks it otherwise.
     */
    private boolean success = true;
    /**
     * Starts empty rather than null, so readers can append or show it without a null check.
     */
    private String errorInfo = "";
    /**
     * Starts true; it only turns false when a rollback of the target bill actually fails.
     */
    private boolean rollBackSuccessed = true;
    /**
     * No default, so it stays null while the rollback has not failed.
     */
    private String rollBackFailedMsg;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Object getEntryId() {
        return entryId;
    }

    public void setEntryId(Object entryId) {
        this.entryId = entryId;
    }

    public int getEntrySeq() {
        return entrySeq;
    }

    public void setEntrySeq(int entrySeq) {
        this.entrySeq = entrySeq;
    }

    public String getLinetype() {
        return linetype;
    }

    public void setLinetype(String linetype) {
        this.linetype = linetype;
    }

    public Object getStockId() {
        return stockId;
    }

    public void setStockId(Object stockId) {
        this.stockId = stockId;
    }

    public Object getStockEntryId() {
        return stockEntryId;
    }

    public void setStockEntryId(Object stockEntryId) {
        this.stockEntryId = stockEntryId;
    }

    public Map<String, Object> getMoveInfo() {
        return moveInfo;
    }

    public void setMoveInfo(Map<String, Object> moveInfo) {
        this.moveInfo = moveInfo;
    }

    public Map<String, Object> getWriteBackInfo() {
        return writeBackInfo;
    }

    public void setWriteBackInfo(Map<String, Object> writeBackInfo) {
        this.writeBackInfo = writeBackInfo;
    }

    public Object getTargetbillId() {
        return targetbillId;
    }

    public void setTargetbillId(Object targetbillId) {
        this.targetbillId = targetbillId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public boolean isRollBackSuccessed() {
        return rollBackSuccessed;
    }

    public void setRollBackSuccessed(boolean rollBackSuccessed) {
        this.rollBackSuccessed = rollBackSuccessed;
    }

    public String getRollBackFailedMsg() {
        return rollBackFailedMsg;
    }

    public void setRollBackFailedMsg(String rollBackFailedMsg) {
        this.rollBackFailedMsg = rollBackFailedMsg;
    }
}
