/*
 * Keeps component lists in step with orders across a save operation. beforeExeData runs first and
 * fills three caller-owned collections: lists to insert, lists to update, and ids to delete. It
 * gives unsaved orders ids and expands BOMs with a fresh OrderBaseData. updateStock then copies
 * header data again from the saved orders. handleStock writes the three collections and links new
 * lists to their entries through fixOrderStockBotpLink. The same collections are passed through
 * these steps in that order. isGenStockByEvent and sendEventGenStock offer the event route
 * instead, and updateDirectsend resyncs the direct-send flag.
 */
package kd.bd.mpdm.common.mftorder.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.common.botp.BotpLink;
import kd.bd.mpdm.common.botp.BotpLinkRow;
import kd.bd.mpdm.common.botp.SimpleBotpLinkFixUtils;
import kd.bd.mpdm.common.utils.ManuSysParameterUtil;
import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

/**
 * 生产工单保存/提交时生成、更新组件清单
 * <p>
 * Each entry of an order that has a BOM (and an order that does not skip BOM expansion) has one
 * component list (the stock entity, e.g. pom_mftstock) that names its order (orderid) and entry
 * (orderentryid). Before the transaction the lists are worked out: new ones for entries without a
 * list, re-expanded ones for entries whose material, BOM or quantity changed, and the ids of lists
 * whose entry is gone or no longer has a BOM. The lists are then refreshed from the saved orders
 * and stored in the transaction. For large batches the lists can instead be made by an event.
 */
public class OrderOpUtils {

    /** 工单分录 */
    private static final String ORDER_ENTRY = "treeentryentity";

    /** 组件清单分录 */
    private static final String STOCK_ENTRY = "stockentry";

    /** 组件清单生成事件 */
    private static final String GEN_STOCK_EVENT = "mftorder_genstock";

    /** 发料方式：直接转移 */
    private static final String ISSUEMODE_DIRECT = "D";

    private OrderOpUtils() {
    }

    /**
     * 是否通过事件生成组件清单：the manufacturing parameter order_genStockByEvent is on and the
     * batch has more bills than order_genStockEventCount (0 when not set). No list entity, no event.
     */
    public static boolean isGenStockByEvent(String stockname, int length) {
        // A blank entity name or a switched-off parameter means no event; Boolean.parseBoolean
        // treats any value other than "true", ignoring case, as off.
        if (StringUtils.isBlank(stockname)
                || !Boolean.parseBoolean(ManuSysParameterUtil.getParamCacheVal("mmcconfig", "order_genStockByEvent", "false"))) {
            return false;
        }
        // The comparison is strict: with a threshold of 50, a batch of 50 is done inline and 51
        // goes by event; the default of 0 sends any non-empty batch by event.
        return length > Integer.parseInt(ManuSysParameterUtil.getParamCacheVal("mmcconfig", "order_genStockEventCount", "0"));
    }

    /**
     * 发送生成组件清单事件，变量为工单编号
     */
    public static void sendEventGenStock(Set<String> billNos) {
        Map<String, Object> variables = new HashMap<>(2);
        // Bill numbers are copied into a list, so fastjson writes them as a JSON array under
        // billnos.
        variables.put("billnos", new ArrayList<>(billNos));
        EventServiceHelper.triggerEventSubscribe(GEN_STOCK_EVENT, JSON.toJSONString(variables));
    }

    /**
     * 执行前准备组件清单：fills the lists to save (new), to update (re-expanded) and the ids of
     * the lists to delete, for the bills left in the operation. Orders and entries not yet saved
     * get their ids here, so that the lists can name them. An order whose BOM cannot be expanded
     * gets an error in the operation result and no list changes.
     */
    public static void beforeExeData(BeforeOperationArgs e, List<DynamicObject> savedataEntities,
            List<DynamicObject> updatedataEntities, Set<Long> deleteStockIds, Log logger, String stockname,
            OperationResult operationResult) {
        if (StringUtils.isBlank(stockname)) {
            return;
        }
        DynamicObject[] orders = e.getDataEntities();
        Set<Long> orderIds = new HashSet<>(orders.length);
        for (DynamicObject order : orders) {
            // Ids are generated here so that the lookup of existing lists and setStockHead can
            // name orders and entries before they are stored.
            if (!MpdmDyObjUtils.isNotEmptyId(MpdmDyObjUtils.getDyObjId(order.getPkValue()))) {
                order.set("id", ID.genLongId());
            }
            orderIds.add(order.getLong("id"));
            for (DynamicObject entry : order.getDynamicObjectCollection(ORDER_ENTRY)) {
                if (!MpdmDyObjUtils.isNotEmptyId(MpdmDyObjUtils.getDyObjId(entry.getPkValue()))) {
                    entry.set("id", ID.genLongId());
                }
            }
        }
        Map<Long, DynamicObject> stocks = new HashMap<>(16);
        // Existing lists of all involved orders are loaded in one query and keyed by order entry
        // id; if two lists name the same entry, the last one loaded is kept.
        for (DynamicObject stock : BusinessDataServiceHelper.load(stockname,
                "id,billno,billstatus,orderid,orderentryid,material,bomid,qty,stockentry,stockentry.isbomextend",
                new QFilter("orderid", "in", orderIds).toArray())) {
            stocks.put(MpdmDyObjUtils.getDyObjId(stock.get("orderentryid")), stock);
        }
        List<DynamicObject> expandStocks = new ArrayList<>(16);
        Map<DynamicObject, DynamicObject> stockOrders = new LinkedHashMap<>(16);
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection(ORDER_ENTRY)) {
                // Removing leaves in the map only lists whose entry is no longer on any order;
                // these are deleted after the loop.
                DynamicObject stock = stocks.remove(entry.getLong("id"));
                // An entry without a BOM or material, or one on an order flagged noextendbom, gets
                // no list, and an existing one is marked for deletion.
                if (entry.get("bomid") == null || entry.get("material") == null || order.getBoolean("noextendbom")) {
                    if (stock != null) {
                        deleteStockIds.add(stock.getLong("id"));
                    }
                    continue;
                }
                // There are three cases. Without a list, a new one is created in status A. When
                // the entry changed, the existing list loses its BOM rows and is re-expanded. When
                // it did not change, the list is left alone and not expanded.
                if (stock == null) {
                    stock = BusinessDataServiceHelper.newDynamicObject(stockname);
                    stock.set("billstatus", "A");
                    savedataEntities.add(stock);
                } else if (isChanged(stock, entry)) {
                    removeBomRows(stock);
                    updatedataEntities.add(stock);
                } else {
                    continue;
                }
                // The header is set before expansion, so expansion sees the order, entry,
                // material, BOM and quantity.
                setStockHead(stock, order, entry);
                expandStocks.add(stock);
                // Each list is mapped to its order so that expansion errors, which are keyed by
                // order id, can be traced back to the lists.
                stockOrders.put(stock, order);
            }
        }
        for (DynamicObject stock : stocks.values()) {
            deleteStockIds.add(stock.getLong("id"));
        }
        // When no list is new or changed, there is no expansion and no errors to report.
        if (expandStocks.isEmpty()) {
            return;
        }
        OrderBaseData baseData = new OrderBaseData();
        // The base data receives every order of the operation, not only those with lists to
        // expand.
        CreateStockUtils.putOrderMap(Arrays.asList(orders), baseData, stockname);
        logger.info("组件清单按BOM展开：" + expandStocks.size());
        // Expansion reports failures in the base data's error map by order id, which is checked
        // next.
        CreateStockByBomUtils.expandBomStocks(expandStocks, baseData);
        Map<Long, String> errInfo = baseData.getOrderErrInfoMap();
        if (errInfo.isEmpty()) {
            return;
        }
        // All lists of a failed order are dropped from both the save and update lists; deletions
        // already collected for that order stay.
        for (Map.Entry<DynamicObject, DynamicObject> stockOrder : stockOrders.entrySet()) {
            DynamicObject order = stockOrder.getValue();
            String err = errInfo.get(order.getLong("id"));
            if (err != null) {
                savedataEntities.remove(stockOrder.getKey());
                updatedataEntities.remove(stockOrder.getKey());
            }
        }
        for (DynamicObject order : orders) {
            String err = errInfo.get(order.getLong("id"));
            if (err != null) {
                // The error is attached to the order's primary key and bill number, so it is
                // reported against that bill in the operation result.
                OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, order.getPkValue());
                info.setMessage(err);
                info.setBillNo(order.getString("billno"));
                operationResult.addErrorInfo(info);
                logger.warn("组件清单生成失败：" + order.getString("billno") + "，" + err);
            }
        }
    }

    /** 分录的物料、BOM或数量与组件清单不一致 */
    private static boolean isChanged(DynamicObject stock, DynamicObject entry) {
        // Material and BOM are compared by id, so different instances of the same record match;
        // quantity uses compareTo, so 5 and 5.00 are not a change.
        return !Objects.equals(MpdmDyObjUtils.getDyObjId(stock.get("material")), MpdmDyObjUtils.getDyObjId(entry.get("material")))
                || !Objects.equals(MpdmDyObjUtils.getDyObjId(stock.get("bomid")), MpdmDyObjUtils.getDyObjId(entry.get("bomid")))
                || stock.getBigDecimal("qty").compareTo(entry.getBigDecimal("qty")) != 0;
    }

    /** 删除BOM展开的组件行，手工增加的行保留 */
    private static void removeBomRows(DynamicObject stock) {
        DynamicObjectCollection rows = stock.getDynamicObjectCollection(STOCK_ENTRY);
        // Manual rows survive and are renumbered from 1 in their remaining order, e.g. manual rows
        // at seq 2 and 5 become 1 and 2.
        rows.removeIf(row -> row.getBoolean("isbomextend"));
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    /** 组件清单表头取工单和分录的数据 */
    private static void setStockHead(DynamicObject stock, DynamicObject order, DynamicObject entry) {
        // The list number is the order number plus the entry's seq, e.g. MO001 with entry seq 3
        // gives MO001-3.
        stock.set("billno", order.getString("billno") + "-" + entry.getInt("seq"));
        stock.set("org", order.get("org"));
        stock.set("orderid", order.getLong("id"));
        stock.set("orderbillno", order.getString("billno"));
        // A new instance of the entry type carrying only the id is set as the reference, not the
        // live entry.
        DynamicObject entryRef = entry.getDynamicObjectType().createInstance();
        entryRef.set("id", entry.getLong("id"));
        stock.set("orderentryid", entryRef);
        stock.set("transactiontypeid", order.get("transactiontype"));
        stock.set("material", entry.get("material"));
        stock.set("bomid", entry.get("bomid"));
        stock.set("qty", entry.getBigDecimal("qty"));
        stock.set("unit", entry.get("unit"));
        stock.set("baseqty", entry.getBigDecimal("baseqty"));
        stock.set("mftdeptorgid", entry.get("producedept"));
    }

    /**
     * 按保存后的工单刷新组件清单：a list whose order left the operation is neither saved nor
     * updated; the others take the order's number, org and transaction type as saved and name the
     * saved entry.
     */
    public static void updateStock(EndOperationTransactionArgs e, List<DynamicObject> savedataEntities,
            List<DynamicObject> updatedataEntities) {
        Map<Long, DynamicObject> orders = new HashMap<>(16);
        for (DynamicObject order : e.getDataEntities()) {
            orders.put(order.getLong("id"), order);
        }
        // Lists whose order is not among the operation's final entities are removed here, so
        // handleStock neither saves nor updates them.
        refresh(savedataEntities, orders);
        refresh(updatedataEntities, orders);
    }

    private static void refresh(List<DynamicObject> stocks, Map<Long, DynamicObject> orders) {
        Iterator<DynamicObject> it = stocks.iterator();
        while (it.hasNext()) {
            DynamicObject stock = it.next();
            DynamicObject order = orders.get(stock.getLong("orderid"));
            if (order == null) {
                // Iterator.remove is used because the list shrinks while it is being walked.
                it.remove();
                continue;
            }
            long entryId = MpdmDyObjUtils.getDyObjId(stock.get("orderentryid"));
            for (DynamicObject entry : order.getDynamicObjectCollection(ORDER_ENTRY)) {
                // Only the entry with the matching id refreshes the header; if no entry matches,
                // the list keeps the header it got before the transaction.
                if (entry.getLong("id") == entryId) {
                    setStockHead(stock, order, entry);
                }
            }
        }
    }

    /**
     * 保存组件清单：stores the new and updated lists, links the new ones to their order entries,
     * and deletes the lists whose ids were collected.
     */
    public static void handleStock(String stockname, List<DynamicObject> savedataEntities,
            List<DynamicObject> updatedataEntities, Set<Long> deleteStockIds, Log logger) {
        // New lists are inserted first, so they have stored ids before their links to order
        // entries are fixed.
        if (!savedataEntities.isEmpty()) {
            SaveServiceHelper.save(savedataEntities.toArray(new DynamicObject[0]));
            // Passing true stores the lists again together with the header link rows just added.
            fixOrderStockBotpLink(stockname, savedataEntities, true);
        }
        if (!updatedataEntities.isEmpty()) {
            SaveServiceHelper.update(updatedataEntities.toArray(new DynamicObject[0]));
        }
        if (!deleteStockIds.isEmpty()) {
            // Lists are deleted by id in one call, and the number deleted is logged.
            int count = DeleteServiceHelper.delete(stockname, new QFilter("id", "in", deleteStockIds).toArray());
            logger.info("删除组件清单：" + count);
        }
        logger.info("组件清单新增：" + savedataEntities.size() + "，更新：" + updatedataEntities.size());
    }

    /**
     * 更新直接转移发料信息：an order entry is sent directly when its material's issue mode is
     * direct transfer; changed orders are stored again.
     */
    public static void updateDirectsend(EndOperationTransactionArgs e) {
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject order : e.getDataEntities()) {
            boolean orderChanged = false;
            for (DynamicObject entry : order.getDynamicObjectCollection(ORDER_ENTRY)) {
                DynamicObject material = entry.getDynamicObject("material");
                // Direct send follows the material's issue mode being D; a missing material gives
                // false.
                boolean directsend = material != null && ISSUEMODE_DIRECT.equals(material.getString("issuemode"));
                // Only entries whose flag actually changes mark the order, so unchanged orders are
                // not stored again.
                if (entry.getBoolean("directsend") != directsend) {
                    entry.set("directsend", directsend);
                    orderChanged = true;
                }
            }
            if (orderChanged) {
                changed.add(order);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 修复组件清单与工单的关联：each list gets one header link row to its order entry
     * (billhead_lk: source table, bill and row) and one row link as conversions record it; lists
     * already linked to their entry are left as they are. With isSave the lists are stored.
     */
    public static void fixOrderStockBotpLink(String stockName, List<DynamicObject> stocks, boolean isSave) {
        // The order entity name comes from the list's by replacing mftstock with mftorder, e.g.
        // pom_mftstock becomes pom_mftorder, so list entity names have to follow that pattern.
        String orderName = stockName.replace("mftstock", "mftorder");
        String sTable = orderName + "." + ORDER_ENTRY;
        List<BotpLinkRow> linkRows = new ArrayList<>(stocks.size());
        for (DynamicObject stock : stocks) {
            long orderId = stock.getLong("orderid");
            long orderEntryId = MpdmDyObjUtils.getDyObjId(stock.get("orderentryid"));
            // Lists without an order or entry id get neither a header link nor a link row.
            if (orderId == 0L || orderEntryId == 0L) {
                continue;
            }
            DynamicObjectCollection lkRows = stock.getDynamicObjectCollection("billhead_lk");
            // A single header link row that already points at the right order and entry is kept;
            // anything else is cleared and replaced by exactly one row.
            boolean linked = lkRows.size() == 1 && lkRows.get(0).getLong("billhead_lk_sbillid") == orderId
                    && lkRows.get(0).getLong("billhead_lk_sid") == orderEntryId;
            if (!linked) {
                lkRows.clear();
                DynamicObject lk = lkRows.addNew();
                lk.set("seq", 1);
                lk.set("billhead_lk_stableid", sTable);
                lk.set("billhead_lk_sbillid", orderId);
                lk.set("billhead_lk_sid", orderEntryId);
            }
            QFilter linkFilter = new QFilter("tbillentity", "=", stockName).and("tbillid", "=", stock.getLong("id"))
                    .and("sbillentity", "=", orderName).and("sentryid", "=", orderEntryId);
            // Each list costs one query of the link table; a link row is queued only when none
            // exists yet from this entry to this list.
            if (BusinessDataServiceHelper.load(BFTrackerServiceHelper.LINK_ENTITY, "id", linkFilter.toArray()).length == 0) {
                BotpLinkRow row = new BotpLinkRow();
                row.setSbillId(orderId);
                row.setSid(orderEntryId);
                row.setTbillId(stock.getLong("id"));
                row.setTid(0L);
                row.setSeq(1);
                linkRows.add(row);
            }
        }
        // All queued rows go into one link description that is fixed in a single call, even when
        // no rows were queued.
        BotpLink botpLink = new BotpLink(stockName, stockName, orderName, ORDER_ENTRY);
        botpLink.setEntryLinkRows(linkRows);
        SimpleBotpLinkFixUtils.fixBotpLink(Collections.singletonList(botpLink), false);
        // Saving is optional and skipped for an empty list; handleStock asks for it because the
        // lists it inserted have just received header link rows.
        if (isSave && !stocks.isEmpty()) {
            SaveServiceHelper.update(stocks.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 按id加载工单（全部字段），键为工单id
     */
    public static Map<Long, DynamicObject> getMftOrderDataMap(Set<Long> ids, String entityNum) {
        // Orders are loaded with every field of the entity's metadata; ids that are not found are
        // simply absent from the map.
        Map<Long, DynamicObject> orders = new HashMap<>(ids.size());
        for (DynamicObject order : BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType(entityNum))) {
            orders.put(order.getLong("id"), order);
        }
        return orders;
    }
}
