/*
 * Loads production orders by entry id and finds the main product entry that a joint or by-product
 * entry belongs to.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产工单公共服务
 */
public class OrderCommonService {

    private OrderCommonService() {
    }

    /**
     * 查询分录所在的工单：the stored orders of the entity that hold any of the entry ids, with
     * their org and tree entry.
     */
    public static DynamicObject[] queryManuBills(Set<Long> entryIds, String entityName) {
        QFilter filter = new QFilter("treeentryentity.id", "in", entryIds);
        // Only these fields are loaded, so callers that read other order fields from the result
        // will not find them.
        return BusinessDataServiceHelper.load(entityName,
                "id,billno,org,treeentryentity.id,treeentryentity.pid,treeentryentity.producttype", filter.toArray());
    }

    /**
     * 匹配主产品分录：a joint or by-product entry (pid set) gives the main product entry it links
     * to in the same tree entry; a main product entry, or one whose main entry is not there, gives
     * itself.
     */
    public static DynamicObject matchEntryInfo(DynamicObject entry, DynamicObjectCollection entries) {
        long pid = entry.getLong("pid");
        // A pid of 0 marks a main product entry. For example, an entry with id 7 and pid 3 returns
        // the row with id 3, found by a linear scan.
        if (pid == 0L) {
            return entry;
        }
        for (DynamicObject row : entries) {
            if (row.getLong("id") == pid) {
                return row;
            }
        }
        return entry;
    }
}
