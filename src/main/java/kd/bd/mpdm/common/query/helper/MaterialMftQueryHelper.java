/*
 * Reads material production info records through the cache, either by their own ids or by
 * material, preferring the record created by a given organisation.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料生产信息（bd_materialmftinfo）查询
 */
public class MaterialMftQueryHelper {

    public static final String ENTITY = "bd_materialmftinfo";

    private MaterialMftQueryHelper() {
    }

    /**
     * 按生产信息id批量取（走缓存），键为生产信息id
     */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> mftIds) {
        // The returned map is keyed by production info id, as the loader builds it.
        return BusinessDataServiceHelper.loadFromCache(mftIds.toArray(), ENTITY);
    }

    /**
     * 物料在组织下的生产信息：优先取该组织创建的，没有时取任一组织的；都没有返回 null
     */
    public static DynamicObject getDataCacheByMaterial(Object masterId, Object orgId) {
        // Only the listed fields are loaded, so other fields of the returned object cannot be
        // relied on.
        Map<Object, DynamicObject> infos = BusinessDataServiceHelper.loadFromCache(ENTITY, "id,masterid,createorg,mftunit,isquotacontrol,issinhighlimit,issinlowlimit,supplyorgunitid,warehouse,location,issuemode,isbackflush",
                new QFilter[]{new QFilter("masterid", "=", masterId)});
        DynamicObject any = null;
        for (DynamicObject info : infos.values()) {
            // Matches the string form of orgId against createorg read as a string, e.g. orgId 100L
            // matches "100"; with a null orgId the first record found is returned.
            if (orgId != null && String.valueOf(orgId).equals(info.getString("createorg"))) {
                return info;
            }
            // Remembers the first record seen as the fallback, so which record is picked follows
            // the map's iteration order.
            if (any == null) {
                any = info;
            }
        }
        return any;
    }
}
