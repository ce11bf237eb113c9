/*
 * Maps an entity name in one document category to the matching entity of the same business line.
 * It scans a fixed table whose rows are business lines and whose columns are categories.
 */
package kd.bd.mpdm.common.stockchange.utils;

/**
 * 工单相关单据的实体标识：同一业务（生产、委外、流程、维修）的工单、组件清单、制造工艺、组件清单变更单
 */
public class EntityNameUtils {

    /** 单据类别：工单 */
    public static final int ORDER = 0;
    /** 单据类别：组件清单 */
    public static final int STOCK = 1;

    /** 各业务的工单（0）、组件清单（1）、制造工艺（2）、组件清单变更单（3） */
    private static final String[][] ENTITYS = {
            {"pom_mftorder", "pom_mftstock", "sfc_manftech", "pom_xmftstock"},
            {"om_mftorder", "om_mftstock", "om_mfttechnics", "om_xmftstock"},
            {"prop_mftorder", "prop_mftstock", "sfc_manftech", "prop_xmftstock"},
            {"pom_mroorder", "pom_mrostock", "sfc_manftech", "pom_xmrostock"}};

    private EntityNameUtils() {
    }

    /**
     * 由类别为 fromType 的实体标识取同一业务中类别为 toType 的实体标识；未知实体按生产业务处理
     */
    public static String getEntityName(int fromType, int toType, String entityName) {
        for (String[] names : ENTITYS) {
            // The first row whose fromType column equals the name wins. For example, fromType 3
            // with "om_xmftstock" and toType 1 returns "om_mftstock". Several rows share
            // "sfc_manftech", so fromType 2 with that name always resolves to row 0.
            if (names[fromType].equals(entityName)) {
                return names[toType];
            }
        }
        // With no match the first row is used, and a type outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        return ENTITYS[0][toType];
    }
}
