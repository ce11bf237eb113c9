// Stand-in for the host platform: a validator's message on one bill.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    private final int dataEntityIndex;
    private final int rowIndex;

    public ValidationErrorInfo() {
        this("", null, -1, -1, null, null, ErrorLevel.Error);
    }

    public ValidationErrorInfo(String errorCode, Object pkValue, int dataEntityIndex, int rowIndex, String title,
                               String message, ErrorLevel level) {
        super(errorCode, level, pkValue);
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        setTitle(title);
        setMessage(message);
    }

    /** With the id of the check that raised it (not kept). */
    public ValidationErrorInfo(String errorCode, Object pkValue, int dataEntityIndex, int rowIndex, String id,
                               String title, String message, ErrorLevel level) {
        this(errorCode, pkValue, dataEntityIndex, rowIndex, title, message, level);
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
