/*
 * Holds the order entry plan status code for plan confirmed, "B", read through getValue. No other
 * status has a constant here.
 */
package kd.bd.mpdm.common.mftorder.enums;

/**
 * 生产工单分录计划状态
 * <p>
 * The plan status of an order entry goes from planned to plan confirmed (on audit) to released
 * ("C", which the component list and direct delivery checks require).
 */
public enum ManuBillPlanStatusEnum {
    /** 计划确认 */
    PLANSURE("B");

    private final String value;

    ManuBillPlanStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
