/*
 * Resolves the default supply organisation, warehouse and location for components and applies them
 * to component entries. getBatchDefSupplierInfoConsiderInterAssist builds a key-to-info map from
 * groups of five objects, picking each value from the first source that has one. The caller stores
 * that map on OrderBaseData, and setStockEntryWarehouseByPlanScopeSer later rebuilds the same key
 * from an order entry to look up and apply the stored values. The key built there must match the
 * keys of the map the caller supplied.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计划范围：组件的默认供货信息（供货组织、仓库、仓位）
 */
public class PlanScopeHelper {

    /**
     * Keys of each inner info map; the setter reads them back under the same names.
     */
    public static final String SUPPLY_ORG = "supplyorg";
    public static final String WAREHOUSE = "warehouse";
    public static final String LOCATION = "location";

    private PlanScopeHelper() {
    }

    /**
     * 批量取默认供货信息。参数每个键（物料+组织+生产版本）对应若干组值，每组依次为：
     * BOM分录、物料生产信息、组织、内协类型、生产版本。供货组织取生产版本的供货组织，
     * 其次物料生产信息的供货组织，其次BOM分录的供货组织，都没有时为组织本身；仓库、仓位同样依次取。
     */
    public static Map<String, Map<String, Long>> getBatchDefSupplierInfoConsiderInterAssist(Map<String, LinkedList<Object>> params) {
        Map<String, Map<String, Long>> result = new HashMap<>(params.size());
        for (Map.Entry<String, LinkedList<Object>> param : params.entrySet()) {
            LinkedList<Object> values = param.getValue();
            // Steps through whole groups of five only, so a trailing partial group is ignored;
            // several groups under one key each overwrite the earlier result, so the last group
            // wins.
            for (int i = 0; i + 4 < values.size(); i += 5) {
                DynamicObject bomEntry = (DynamicObject) values.get(i);
                DynamicObject mftInfo = (DynamicObject) values.get(i + 1);
                DynamicObject org = (DynamicObject) values.get(i + 2);
                DynamicObject manuVersion = (DynamicObject) values.get(i + 4);
                Map<String, Long> info = new HashMap<>(4);
                // The organisation is passed as the fallback, so SUPPLY_ORG is only null when the
                // organisation itself is null; e.g. no production version and a production info
                // whose supplyorgunitid has id 100 gives 100.
                info.put(SUPPLY_ORG, firstId(org, refOf(manuVersion, "supplyorg"), refOf(mftInfo, "supplyorgunitid"),
                        refOf(bomEntry, "entrysupplyorg")));
                // Warehouse and location have no fallback, so they stay null when none of the
                // three sources has a reference.
                info.put(WAREHOUSE, firstId(null, refOf(manuVersion, "warehouse"), refOf(mftInfo, "warehouse"),
                        refOf(bomEntry, "entrywarehouse")));
                info.put(LOCATION, firstId(null, refOf(manuVersion, "location"), refOf(mftInfo, "location"),
                        refOf(bomEntry, "entrylocation")));
                result.put(param.getKey(), info);
            }
        }
        return result;
    }

    /**
     * 按计划范围的默认供货信息设置组件的供货组织、仓库、仓位（只设置取到的）
     */
    public static void setStockEntryWarehouseByPlanScopeSer(OrderBaseData baseData, DynamicObject stockEntry,
                                                            DynamicObject orderEntry, DynamicObject org,
                                                            DynamicObject materialMftInfo, DynamicObject bomEntry) {
        // No supply infos on baseData means nothing was prepared, so the entry is left as it is.
        Map<String, Map<String, Long>> supplyInfos = baseData.getSupplyInfos();
        if (supplyInfos == null) {
            return;
        }
        DynamicObject manuVersion = orderEntry.getDynamicObject("manuversion");
        // The key concatenates digits with no separator: production info id 12, organisation pk 3
        // and no production version give "1230"; a missing production info or version counts as 0.
        String key = String.valueOf(materialMftInfo == null ? 0L : materialMftInfo.getLong("id")) + org.getPkValue()
                + (manuVersion == null ? 0L : manuVersion.getLong("id"));
        Map<String, Long> info = supplyInfos.get(key);
        if (info == null) {
            return;
        }
        // Only non-null values are written, so a stored null never clears a value already on the
        // component entry.
        if (info.get(SUPPLY_ORG) != null) {
            CreateStockUtils.setRef(stockEntry, "supplyorgid", "bos_org", info.get(SUPPLY_ORG));
        }
        if (info.get(WAREHOUSE) != null) {
            CreateStockUtils.setRef(stockEntry, "warehouseid", "bd_warehouse", info.get(WAREHOUSE));
        }
        if (info.get(LOCATION) != null) {
            CreateStockUtils.setRef(stockEntry, "location", "bd_location", info.get(LOCATION));
        }
    }

    private static DynamicObject refOf(DynamicObject obj, String field) {
        return obj == null ? null : obj.getDynamicObject(field);
    }

    /**
     * Returns the id of the first non-null reference in argument order, and the id of last only
     * when all of them are null.
     */
    private static Long firstId(DynamicObject last, DynamicObject... refs) {
        for (DynamicObject ref : refs) {
            if (ref != null) {
                return ref.getLong("id");
            }
        }
        return last == null ? null : last.getLong("id");
    }
}
