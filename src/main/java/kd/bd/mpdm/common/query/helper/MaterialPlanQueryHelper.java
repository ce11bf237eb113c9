/*
 * Reads material plan records created by one organisation for a set of materials and keys them by
 * material master id.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料计划信息（mpdm_materialplan）查询
 */
public class MaterialPlanQueryHelper {

    public static final String ENTITY = "mpdm_materialplan";

    private MaterialPlanQueryHelper() {
    }

    /**
     * 组织下物料的计划信息，键为物料（主档）id
     */
    public static Map<Object, DynamicObject> getDataCacheByMaterialSet(Set<Long> materialIds, Long orgId) {
        Map<Object, DynamicObject> result = new HashMap<>(16);
        // A null or empty id set returns an empty map and no query is run.
        if (materialIds == null || materialIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("masterid", "in", materialIds);
        filter.and(new QFilter("createorg", "=", orgId));
        for (DynamicObject plan : BusinessDataServiceHelper.loadFromCache(ENTITY, "id,masterid,createorg,wastagerateformula",
                new QFilter[]{filter}).values()) {
            // If several plans share a material, the later one replaces the earlier in the map.
            result.put(plan.getDynamicObject("masterid").getPkValue(), plan);
        }
        return result;
    }
}
