/*
 * Shared BOM helpers. The control-strategy and organisation-filter lookups are cached per thread,
 * so repeated checks within one validation pass skip the database. Callers must call the two
 * remove methods when done, because otherwise a reused thread keeps stale values.
 */
package kd.bd.mpdm.common.bomcache;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * BOM 公共方法，及一次校验内按线程缓存的控制策略、组织过滤条件（用完由调用方移除）。
 */
public class BomUtils {

    /** 控制策略：私有，只用本组织创建的数据 */
    public static final String CTRL_PRIVATE = "5";

    /**
     * ThreadLocal maps keep the caches apart between concurrent requests, and the initial supplier
     * creates an empty map on first use in each thread.
     */
    private static final ThreadLocal<Map<String, String>> CTRL_STRATEGY_CACHE = ThreadLocal.withInitial(HashMap::new);
    private static final ThreadLocal<Map<String, QFilter>> ORG_FILTER_CACHE = ThreadLocal.withInitial(HashMap::new);

    private BomUtils() {
    }

    /**
     * 实体的基础资料控制策略：取基础资料控制（bos_basedatactrl，bizobject 为实体）上配置的 ctrlstrategy，
     * 未配置时为私有。
     */
    public static String getBomCtrlStrategyCache(String entityKey) {
        // The query runs once per entity per thread, and later calls return the cached string.
        return CTRL_STRATEGY_CACHE.get().computeIfAbsent(entityKey, key -> {
            DynamicObject ctrl = QueryServiceHelper.queryOne("bos_basedatactrl", "ctrlstrategy",
                    new QFilter("bizobject", "=", key).toArray());
            String strategy = ctrl == null ? null : ctrl.getString("ctrlstrategy");
            // An unset or blank strategy falls back to private.
            return strategy == null || strategy.trim().isEmpty() ? CTRL_PRIVATE : strategy;
        });
    }

    /**
     * 组织可见的 BOM：私有策略下为本组织创建的，其他策略下为组织可用的基础资料。
     */
    public static QFilter getBomOrgFilterCache(DynamicObject createOrg, String entityKey, String ctrlStrategy) {
        long orgId = createOrg.getLong("id");
        // The key combines entity, org id and strategy, for example "E_100_5" for entity E, org
        // 100 and private, so the same org can hold different filters per strategy.
        return ORG_FILTER_CACHE.get().computeIfAbsent(entityKey + "_" + orgId + "_" + ctrlStrategy,
                key -> CTRL_PRIVATE.equals(ctrlStrategy) ? new QFilter("createorg", "=", orgId)
                        : BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId));
    }

    public static void removeBomCtrlStrategyCeche() {
        CTRL_STRATEGY_CACHE.remove();
    }

    public static void removeBomOrgFilterCeche() {
        ORG_FILTER_CACHE.remove();
    }

    /** 默认失效日期：2999-12-31 */
    public static Date getEndDate() {
        // Gives the last day of December 2999, used as the open-ended expiry date.
        return DateUtils.getLastDayOfMonth(2999, 12);
    }
}
