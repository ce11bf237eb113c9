/*
 * Holds the application ids of the manufacturing apps as string constants; the private constructor
 * keeps the class from being instantiated.
 */
package kd.bd.mpdm.common.consts;

/**
 * 制造云应用标识：应用参数按这些应用读取。
 */
public class MmcAppIdConst {

    /** 生产工单 */
    public static final String APP_POM = "pom";

    /** 工序管理 */
    public static final String APP_SFC = "sfc";

    /** 流程生产 */
    public static final String APP_PROP = "prop";

    private MmcAppIdConst() {
    }
}
