/*
 * Maps a report bill entity key to the production order entity key it reports against.
 */
package kd.bd.mpdm.common.mftreport;

/**
 * 汇报单校验工具
 */
public class ReportValidatorUtils {

    private ReportValidatorUtils() {
    }

    /**
     * 根据汇报单标识获取对应生产订单标识：流程生产的汇报单对应 prop_mftorder，委外工序汇报对应
     * om_mftorder，其余对应 pom_mftorder。
     */
    public static String getOrderKeyByReportKey(String reportKey) {
        // A switch on a String throws NullPointerException for null, so reportKey must not be
        // null; unknown keys fall to pom_mftorder.
        switch (reportKey) {
            case "prop_mftorderreport":
            case "prop_processreportbill":
                return "prop_mftorder";
            case "om_processreport":
                return "om_mftorder";
            default:
                return "pom_mftorder";
        }
    }
}
