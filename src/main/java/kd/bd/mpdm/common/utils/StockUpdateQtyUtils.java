/*
 * Recomputes the quantity fields on the stock-entry rows of component lists by calling the
 * MPDMMftGenStocksUtils helpers, either in memory only or by reloading and saving the stored lists
 * that share the same order entries. calUseQtyByOrderEntryId groups order-entry ids by list
 * entity, loads the stored non-init lists for them, runs calStockUseQty over them and saves.
 * calStockUseQty walks each list's entries and hands each one to calEntryQty, together with the
 * list's order entry id, transaction type and order entity name.
 */
package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 组件清单的使用数量、在制数量、应发与可发数量的更新
 */
public class StockUpdateQtyUtils {

    private StockUpdateQtyUtils() {
    }

    /**
     * 重算清单全部分录的累计使用数量、在制数量、应发数量、可发数量（只改数据包，不保存）
     */
    public static void calStockUseQty(DynamicObject[] stocks) {
        calStockUseQty(stocks, null);
    }

    /**
     * 同上；entryIds 不为空时只重算这些分录
     */
    public static void calStockUseQty(DynamicObject[] stocks, List<Long> entryIds) {
        for (DynamicObject stock : stocks) {
            DynamicObject orderEntry = stock.getDynamicObject("orderentryid");
            // The order entity name is derived from each list's own entity name, so lists of
            // different entity types in one array each get their matching order entity.
            String orderName = EntityNameUtils.getEntityName(EntityNameUtils.STOCK, EntityNameUtils.ORDER, stock.getDataEntityType().getName());
            for (DynamicObject entry : stock.getDynamicObjectCollection("stockentry")) {
                // A null or empty id list means every entry is recomputed; ids are matched as Long
                // values read from each entry.
                if (entryIds != null && !entryIds.isEmpty() && !entryIds.contains(entry.getLong("id"))) {
                    continue;
                }
                calEntryQty(entry, orderEntry == null ? null : orderEntry.getPkValue(), stock.getDynamicObject("transactiontypeid"), orderName);
            }
        }
    }

    /**
     * 按工单分录更新用量：取这些清单的工单分录下已保存的全部组件清单（非初始化单据），
     * 按工单分录的完工数量重算各分录的使用数量等并保存
     */
    public static void calUseQtyByOrderEntryId(DynamicObject[] stocks) {
        Map<String, Set<Object>> orderEntryIds = new HashMap<>(4);
        for (DynamicObject stock : stocks) {
            DynamicObject orderEntry = stock.getDynamicObject("orderentryid");
            if (orderEntry != null) {
                // Ids are grouped by list entity name because each group needs its own load, and a
                // set drops duplicates when several lists share an order entry; lists without an
                // order entry are left out.
                orderEntryIds.computeIfAbsent(stock.getDataEntityType().getName(), k -> new HashSet<>()).add(orderEntry.getPkValue());
            }
        }
        for (Map.Entry<String, Set<Object>> ids : orderEntryIds.entrySet()) {
            DynamicObject[] saved = BusinessDataServiceHelper.load(ids.getKey(), "id,orderentryid,transactiontypeid,stockentry",
                    new QFilter[]{new QFilter("orderentryid", "in", ids.getValue()), new QFilter("isinitbill", "!=", Boolean.TRUE)});
            // The lists passed in are not changed here; only the freshly loaded copies are
            // recomputed and saved, and an empty load skips the save call.
            calStockUseQty(saved);
            if (saved.length > 0) {
                SaveServiceHelper.save(saved);
            }
        }
    }

    private static void calEntryQty(DynamicObject entry, Object orderEntryId, DynamicObject transactionType, String orderName) {
        // The four fields are set in this order, so any helper called later sees the fields
        // already set above it on the same entry.
        entry.set("useqty", MPDMMftGenStocksUtils.aculUseQty(entry, orderEntryId, transactionType, orderName));
        entry.set("wipqty", MPDMMftGenStocksUtils.aculWIPQty(entry));
        entry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(entry));
        entry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(entry));
    }
}
