/*
 * Static lookups of production transaction types through the platform's cached loaders. One method
 * loads a batch keyed by id, and the other loads a single record but returns at once on a null id.
 * The class holds no state and cannot be instantiated.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产事务类型（mpdm_transactproduct）查询
 */
public class TransactionTypeQueryHelper {

    public static final String ENTITY = "mpdm_transactproduct";

    private TransactionTypeQueryHelper() {
    }

    /**
     * 按事务类型id批量取事务类型（走缓存），键为事务类型id
     */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> transactionTypeIds) {
        // The id set is passed to the cache loader as an array, so a null set throws here before
        // any load happens.
        return BusinessDataServiceHelper.loadFromCache(transactionTypeIds.toArray(), ENTITY);
    }

    /**
     * 按事务类型id取事务类型（走缓存）；取不到时为 null
     */
    public static DynamicObject getDataCacheByID(Object transactionTypeId) {
        // A null id returns null without touching the cache.
        return transactionTypeId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(transactionTypeId, ENTITY);
    }
}
