/*
 * Loads material records through the cache, keyed by material id, for a set of ids.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料（bd_material）查询
 */
public class MaterialQueryHelper {

    public static final String ENTITY = "bd_material";

    private MaterialQueryHelper() {
    }

    /**
     * 按物料id批量取物料（走缓存），键为物料id
     */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> materialIds) {
        return BusinessDataServiceHelper.loadFromCache(materialIds.toArray(), ENTITY);
    }
}
