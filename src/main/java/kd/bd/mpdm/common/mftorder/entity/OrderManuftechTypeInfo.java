/*
 * Resolves, once in the constructor, which process plan entity belongs to an order entity name,
 * and keeps it for getTarname.
 */
package kd.bd.mpdm.common.mftorder.entity;

/**
 * 工单类型与其工序计划类型
 * <p>
 * An order entity and the process plan entity made for its entries: pom_mftorder gives
 * sfc_manftech, pom_mroorder sfc_mromanuftech, prop_mftorder prop_manftech and om_mftorder
 * om_mfttechnics; any other order entity gives sfc_manftech.
 */
public class OrderManuftechTypeInfo {

    private final String tarname;

    /**
     * srcname itself is not stored; only the resolved target name is kept.
     */
    public OrderManuftechTypeInfo(String srcname) {
        this.tarname = tarnameOf(srcname);
    }

    private static String tarnameOf(String orderEntity) {
        // Checked first because a switch on a null String throws NullPointerException. Null falls
        // back the same way as any unknown name.
        if (orderEntity == null) {
            return "sfc_manftech";
        }
        switch (orderEntity) {
            case "pom_mroorder":
                return "sfc_mromanuftech";
            case "prop_mftorder":
                return "prop_manftech";
            case "om_mftorder":
                return "om_mfttechnics";
            default:
                return "sfc_manftech";
        }
    }

    public String getTarname() {
        return tarname;
    }
}
