/*
 * Static lookup from a change bill entity and a change type to the entry fields that type may
 * modify. The table is filled once in the static block, keyed as "entity#type" with the type in
 * lower case, and every lookup returns a copy.
 */
package kd.bd.mpdm.common.stockchange.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 变更配置：各类变更允许改动的分录字段
 */
public class ChangeConfigUtils {

    /** 组件清单变更修改（b）时由变更单分录改到组件清单分录的字段 */
    private static final String[] STOCK_CHANGE_FIELDS = {"qtytype", "qtynumerator", "qtydenominator", "useratio", "fixscrap",
            "scraprate", "wastagerateformula", "standqty", "demandqty", "extraratioqty", "lackraitioqty", "overissuecontrl",
            "issinhighlimit", "issinlowlimit", "iscannegative", "supplyorgid", "warehouseid", "location", "outorgunitid",
            "outwarehouseid", "outlocation", "isstockallot", "issuemode", "isbackflush", "backflushtime", "supplymode",
            "supplierid", "childauxpropertyid", "batchno", "demanddate", "oprno", "processseq", "iskeypart", "childremarks"};

    private static final Map<String, String[]> CONFIG = new HashMap<>(8);

    static {
        // All four change bill entities share the same field list under type b, and no other type
        // is configured. For example, "pom_xmftstock" with "A" yields an empty array.
        for (String changeName : new String[]{"pom_xmftstock", "om_xmftstock", "prop_xmftstock", "pom_xmrostock"}) {
            CONFIG.put(changeName + "#b", STOCK_CHANGE_FIELDS);
        }
    }

    private ChangeConfigUtils() {
    }

    /**
     * 变更单实体某变更类型（忽略大小写）可改动的分录字段；未配置时为空
     */
    public static String[] getEntryFields(String changeEntityName, String changeType) {
        // Only the type is lower-cased, so "B" and "b" both hit "pom_xmftstock#b", but the entity
        // name must match exactly. A null type throws.
        String[] fields = CONFIG.get(changeEntityName + "#" + changeType.toLowerCase());
        // A clone is returned so that callers cannot change the shared static array.
        return fields == null ? new String[0] : fields.clone();
    }
}
