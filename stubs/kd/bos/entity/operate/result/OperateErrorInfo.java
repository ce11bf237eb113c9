// Stand-in for the host platform: an error of an operation.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
    private ErrorLevel level = ErrorLevel.Error;
    private Object pkValue;
    private String title;
    private String message;
    private String billNo;

    public OperateErrorInfo() {
    }

    /**
     * The errorCode argument is dropped in this stub, unlike the platform's OperateErrorInfo,
     * which keeps it for getErrorCode.
     */
    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this.level = level;
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    @Override
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    @Override
    public String toString() {
        return (billNo == null ? "" : billNo + ": ") + message;
    }
}
