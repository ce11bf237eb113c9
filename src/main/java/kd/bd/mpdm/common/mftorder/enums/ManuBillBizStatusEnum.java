/*
 * Holds the order entry business status codes, "A" for normal and "B" for hung up, read through
 * getValue.
 */
package kd.bd.mpdm.common.mftorder.enums;

/**
 * 生产工单分录业务状态
 */
public enum ManuBillBizStatusEnum {
    /** 正常 */
    NORMAL("A"),
    /** 挂起 */
    HANGUP("B");

    private final String value;

    ManuBillBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
