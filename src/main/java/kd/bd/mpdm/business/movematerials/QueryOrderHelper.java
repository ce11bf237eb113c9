/*
 * Narrows a set of production order entry ids to those whose plan and business status both allow
 * further work, using one database query over the order's tree entry. It keeps no state.
 */
package kd.bd.mpdm.business.movematerials;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 挪料单对应生产工单的查询
 */
public class QueryOrderHelper {

    // 计划状态：下达
    public static final String PLANSTATUS_RELEASE = "C";
    // 业务状态：正常
    public static final String BIZSTATUS_NORMAL = "A";

    private QueryOrderHelper() {
    }

    /**
     * 过滤出计划状态为下达且业务状态为正常的工单分录id
     */
    public static Set<Long> filterOrderEntryIds(Set<Long> orderEntryIds, String orderEntityName) {
        // The input set must not be null, because its size is read before the empty check. The
        // result is always a new set, never the input.
        Set<Long> result = new HashSet<>(orderEntryIds.size());
        // Returns before querying, so an empty set never turns into an empty IN filter.
        if (orderEntryIds.isEmpty()) {
            return result;
        }
        // All three conditions apply to the same tree entry row, so only entries that are in the
        // set, released and normal come back.
        QFilter filter = new QFilter("treeentryentity.id", QCP.in, orderEntryIds);
        filter.and(new QFilter("treeentryentity.planstatus", QCP.equals, PLANSTATUS_RELEASE));
        filter.and(new QFilter("treeentryentity.bizstatus", QCP.equals, BIZSTATUS_NORMAL));
        // The select gives the entry id the alias entryid, and the loop reads it back by that
        // name. The query runs against whatever order entity the caller passes in.
        DynamicObjectCollection rows = QueryServiceHelper.query(orderEntityName, "treeentryentity.id entryid", filter.toArray());
        for (DynamicObject row : rows) {
            result.add(row.getLong("entryid"));
        }
        return result;
    }
}
