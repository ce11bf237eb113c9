/*
 * Loads production BOM data in two ways: a cached lookup of single BOM entry rows by entry id, and
 * a direct load of a material's audited BOMs ordered by version. The entry lookup fetches every
 * BOM whose entry collection contains a requested id. It then walks those entries and keeps only
 * the requested ones, each of which still links back to its BOM as parent.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产BOM（pdm_mftbom，分录 entry）查询
 */
public class MsBomQueryHelper {

    public static final String ENTITY = "pdm_mftbom";
    public static final String ENTRY = "entry";

    private MsBomQueryHelper() {
    }

    /**
     * 按BOM分录id取分录（分录的父对象为所属BOM），键为分录id
     */
    public static Map<Long, DynamicObject> getBomEntryFromCache(Set<Long> bomEntryIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        // A null or empty set returns an empty map before any load.
        if (bomEntryIds == null || bomEntryIds.isEmpty()) {
            return result;
        }
        // The filter matches BOMs that hold at least one wanted entry, but each BOM comes back
        // with all of its entries, so they are filtered again below.
        Map<Object, DynamicObject> boms = BusinessDataServiceHelper.loadFromCache(ENTITY, "id,material,entry",
                new QFilter[]{new QFilter(ENTRY + ".id", "in", bomEntryIds)});
        for (DynamicObject bom : boms.values()) {
            for (DynamicObject entry : bom.getDynamicObjectCollection(ENTRY)) {
                // Only requested ids are kept, so other rows of the same BOM are dropped, and an
                // id found in no BOM is absent from the map.
                if (bomEntryIds.contains(entry.getLong("id"))) {
                    result.put(entry.getLong("id"), entry);
                }
            }
        }
        return result;
    }

    /**
     * 物料的已审核BOM（按版本号取最新的一个）；没有时返回 null
     */
    public static DynamicObject getBomByMaterial(Object materialId) {
        DynamicObject[] boms = BusinessDataServiceHelper.load(ENTITY, "id,material,version,entry",
                new QFilter[]{new QFilter("material", "=", materialId), new QFilter("status", "=", "C")}, "version desc");
        // The load sorts by version descending, so element 0 is the highest version and the others
        // are ignored.
        return boms.length == 0 ? null : boms[0];
    }
}
