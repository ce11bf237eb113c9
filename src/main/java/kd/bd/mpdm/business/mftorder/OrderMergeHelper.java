/*
 * Finds which production order numbers a merge has already used as sources, without changing
 * anything.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工单合并
 * <p>
 * A merge (pom_ordermerge) records the order it made (mergeorderid) and, in its entry, the numbers
 * of the source orders it merged (entryentity.srcbillno).
 */
public class OrderMergeHelper {

    private static final String ORDER_MERGE = "pom_ordermerge";

    private OrderMergeHelper() {
    }

    /**
     * 查询已合并的来源工单：the given order numbers that a merge has already taken as a source.
     */
    public static Set<String> queryMergeOrder(Set<String> orderNos) {
        Set<String> merged = new HashSet<>(16);
        if (orderNos == null || orderNos.isEmpty()) {
            // A null or empty set returns an empty set without a query.
            return merged;
        }
        QFilter filter = new QFilter("entryentity.srcbillno", "in", orderNos);
        for (DynamicObject row : QueryServiceHelper.query(ORDER_MERGE, "entryentity.srcbillno", filter.toArray())) {
            String no = row.getString("entryentity.srcbillno");
            // Rows may carry source numbers that were not asked for, so each one is checked
            // against orderNos before it counts; the set keeps each number once.
            if (orderNos.contains(no)) {
                merged.add(no);
            }
        }
        return merged;
    }
}
