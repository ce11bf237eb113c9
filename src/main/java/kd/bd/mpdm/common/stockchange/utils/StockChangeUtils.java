/*
 * Batch loaders that a component list change process calls with one array of change bills and the
 * change bill's entity name. Each method gathers keys from the bills' stockentry rows and runs one
 * query against an entity derived through EntityNameUtils, or by adding "log" or "_f7" to a name.
 * It returns a map keyed so that per-row checks can look up by text id, list number or entry id.
 * getStockNoChangeBillnoMap builds a map that changeExistUnAuditChangeBillno then reads for one
 * row, using the same stockno_material key. No state is kept between calls.
 */
package kd.bd.mpdm.common.stockchange.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组件清单变更的公共处理
 * <p>
 * 变更单（如 pom_xmftstock）分录 stockentry 的每行指向一张组件清单（stockno 清单编号、stockid 清单id）
 * 及其分录（stockentryid、stockentryseq），entrychangetype 为 A 新增、B 修改。每行变更有一条变更过程单
 * （变更单实体标识加 log，如 pom_xmftstocklog：xstockentryid 变更单分录id、entryidf 组件清单分录id、billstatus）。
 */
public class StockChangeUtils {

    private static final String STOCKENTRY = "stockentry";
    /** 新增组件时不从变更单分录带到组件清单分录的字段 */
    private static final Set<String> NOT_COPY_FIELDS = new HashSet<>(Arrays.asList("id", "seq", "pid", "sourcetype",
            "entrychangetype", "stockno", "stockid", "stockentryid", "stockentryseq", "entryidf", "entryorderentryid",
            "stockentry_lk", "productno"));

    private StockChangeUtils() {
    }

    /**
     * 由类别为 fromType 的实体标识取同一业务中类别为 toType 的实体标识（0 工单、1 组件清单、2 制造工艺、3 组件清单变更单）
     */
    public static String getEntityName(int fromType, int toType, String entityName) {
        // Within this class it is always called with fromType 3, starting from the change bill
        // name.
        return EntityNameUtils.getEntityName(fromType, toType, entityName);
    }

    /**
     * 变更单分录所指的组件清单（全部字段），键为清单编号
     */
    public static Map<String, DynamicObject> getStockNoDymMap(DynamicObject[] stockChangeBills, String stockChangeName) {
        Set<String> stockNos = new HashSet<>(16);
        for (DynamicObject bill : stockChangeBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(STOCKENTRY)) {
                // Rows without a list number are skipped, and the set removes duplicate numbers so
                // each list loads once.
                if (entry.getString("stockno") != null) {
                    stockNos.add(entry.getString("stockno"));
                }
            }
        }
        Map<String, DynamicObject> stockNoDymMap = new HashMap<>(16);
        // With no numbers the load is skipped and an empty map is returned.
        if (!stockNos.isEmpty()) {
            // Loads from the component list entity of the same business line (category 1). The
            // transaction type flags and the order entry statuses are selected so they come back
            // with each list.
            for (DynamicObject stock : BusinessDataServiceHelper.load(getEntityName(3, 1, stockChangeName), "id,billno,billstatus,isinitbill,transactiontypeid.isstockchange,transactiontypeid.isconsiderloss,orderentryid.bizstatus,orderentryid.planstatus,stockentry",
                    new QFilter[]{new QFilter("billno", "in", stockNos)})) {
                // The map is keyed by billno, so if two lists shared a number, the one loaded
                // later would replace the earlier.
                stockNoDymMap.put(stock.getString("billno"), stock);
            }
        }
        return stockNoDymMap;
    }

    /** 清除当前线程记下的组件清单：组件清单只交给调用方，不在线程中保留，无需清除 */
    public static void removeStockThreadLocal() {
        // nothing is kept per thread
    }

    /**
     * 变更单分录所属工单分录的制造工艺，键为工单分录id文本
     */
    public static Map<String, DynamicObject> getManftechMap(DynamicObject[] stockChangeBills, String stockChangeName) {
        Set<Object> orderEntryIds = new HashSet<>(16);
        for (DynamicObject bill : stockChangeBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(STOCKENTRY)) {
                // Rows reach the order entry through entryorderentryid, and rows without it add
                // nothing.
                DynamicObject orderEntry = entry.getDynamicObject("entryorderentryid");
                if (orderEntry != null) {
                    orderEntryIds.add(orderEntry.getPkValue());
                }
            }
        }
        Map<String, DynamicObject> manftechMap = new HashMap<>(16);
        if (!orderEntryIds.isEmpty()) {
            // Loads the process plans (category 2) whose mftentryseq is one of the collected order
            // entries, using the field list from manftechSelectProperties.
            for (DynamicObject manftech : BusinessDataServiceHelper.load(getEntityName(3, 2, stockChangeName),
                    MPDMMftGenStocksUtils.manftechSelectProperties().toString(),
                    new QFilter[]{new QFilter("mftentryseq", "in", orderEntryIds)})) {
                // The map is keyed by order entry id as text, and a second plan for the same entry
                // replaces the first.
                manftechMap.put(manftech.getDynamicObject("mftentryseq").getPkValue().toString(), manftech);
            }
        }
        return manftechMap;
    }

    /**
     * 变更单分录的变更过程单，键为变更单分录id文本
     */
    public static Map<String, DynamicObject> getStockChangeLogMap(DynamicObject[] stockChangeBills, String stockChangeName) {
        Set<Object> entryIds = new HashSet<>(16);
        for (DynamicObject bill : stockChangeBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(STOCKENTRY)) {
                // Every row is collected here, including rows without a list number.
                entryIds.add(entry.getPkValue());
            }
        }
        Map<String, DynamicObject> logMap = new HashMap<>(16);
        // The query runs even when no rows were collected.
        for (DynamicObject log : BusinessDataServiceHelper.load(stockChangeName + "log",
                "id,xstockentryid,entryidf,billstatus", new QFilter[]{new QFilter("xstockentryid", "in", entryIds)})) {
            // The map is keyed by xstockentryid as text, so a change row with several logs keeps
            // only the last one returned.
            logMap.put(log.getString("xstockentryid"), log);
        }
        return logMap;
    }

    /**
     * 本批变更单中已提交（已存为提交或审核状态）的变更单，键为变更单id文本；
     * 它们提交时已校验过未审核变更单，不再重复提示
     */
    public static Map<String, DynamicObject> getStockChangeMap(DynamicObject[] stockChangeBills, String stockChangeName) {
        Set<Object> ids = new HashSet<>(16);
        for (DynamicObject bill : stockChangeBills) {
            ids.add(bill.getPkValue());
        }
        Map<String, DynamicObject> changeMap = new HashMap<>(16);
        // The statuses are read from stored data, not from the in-memory bills passed in. Only B
        // and C match, so a bill still in draft (A) is absent. Keys are ids as text, so for
        // example 1001L becomes "1001".
        for (DynamicObject bill : QueryServiceHelper.query(stockChangeName, "id,billno,billstatus",
                new QFilter[]{new QFilter("id", "in", ids), new QFilter("billstatus", "in", Arrays.asList("B", "C"))})) {
            changeMap.put(bill.getString("id"), bill);
        }
        return changeMap;
    }

    /**
     * 同一组件清单同一物料上其他未审核（暂存、已提交）的变更单编号，键为 清单编号_物料id；
     * 本批变更单自身不计，多张时编号以逗号相连
     */
    public static Map<String, String> getStockNoChangeBillnoMap(DynamicObject[] stockChangeBills, String stockChangeName) {
        Set<Object> ids = new HashSet<>(16);
        Set<String> stockNos = new HashSet<>(16);
        for (DynamicObject bill : stockChangeBills) {
            ids.add(bill.getPkValue());
            for (DynamicObject entry : bill.getDynamicObjectCollection(STOCKENTRY)) {
                if (entry.getString("stockno") != null) {
                    stockNos.add(entry.getString("stockno"));
                }
            }
        }
        Map<String, Set<String>> billnos = new HashMap<>(16);
        if (!stockNos.isEmpty()) {
            // Matches other change bills in status A or B that touch any of the same list numbers.
            // Excluding the batch's own ids keeps a bill from reporting itself.
            QFilter filter = new QFilter("stockentry.stockno", "in", stockNos);
            filter.and(new QFilter("billstatus", "in", Arrays.asList("A", "B")));
            filter.and(new QFilter("id", "not in", ids));
            // Each result row is one entry of a matching bill. The aliases give plain column names
            // for stockno and materielmasterid.
            for (DynamicObject row : QueryServiceHelper.query(stockChangeName,
                    "billno,stockentry.stockno stockno,stockentry.materielmasterid materielmasterid", new QFilter[]{filter})) {
                // The key joins list number and material id, for example "SL001_123". The
                // LinkedHashSet drops a bill listed twice under the same key and keeps first-seen
                // order.
                billnos.computeIfAbsent(row.getString("stockno") + "_" + row.getString("materielmasterid"),
                        k -> new LinkedHashSet<>()).add(row.getString("billno"));
            }
        }
        Map<String, String> result = new HashMap<>(billnos.size());
        // Two bills on one key become "X1,X2", and an empty result means no other open change
        // bills.
        billnos.forEach((k, v) -> result.put(k, String.join(",", v)));
        return result;
    }

    /**
     * 变更单分录（清单编号、物料）上其他未审核变更单的编号；没有时为 null
     */
    public static String changeExistUnAuditChangeBillno(DynamicObject stockChangeEntry, Map<String, String> stockNoChangeMap) {
        // Builds the same stockno_material key as getStockNoChangeBillnoMap, so the map must come
        // from that method. A null stockno gives a key that begins with "null_".
        return stockNoChangeMap.get(stockChangeEntry.getString("stockno") + "_" + stockChangeEntry.getString("materielmasterid"));
    }

    /**
     * 新增组件时从变更单分录带到组件清单分录的字段：两者分录共有的字段，标识、行号、关联及变更单自身的字段除外
     */
    public static Set<String> getAllStockEentryFields(String stockChangeName) {
        Set<String> stockFields = new HashSet<>(64);
        // Field names of the component list's stockentry are read from the metadata of a new,
        // empty object, not from stored data.
        for (IDataEntityProperty property : entryType(getEntityName(3, 1, stockChangeName)).getProperties()) {
            stockFields.add(property.getName());
        }
        Set<String> fields = new LinkedHashSet<>(64);
        for (IDataEntityProperty property : entryType(stockChangeName).getProperties()) {
            String name = property.getName();
            // Keeps the change entry fields that the list entry also has, except the excluded set
            // and any name that starts with stockentry_lk. The LinkedHashSet keeps the change
            // entry's property order.
            if (stockFields.contains(name) && !NOT_COPY_FIELDS.contains(name) && !name.startsWith("stockentry_lk")) {
                fields.add(name);
            }
        }
        return fields;
    }

    private static kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType entryType(String entityName) {
        // Creates an unsaved object only to reach the type of its entry collection, so both
        // entities must have an entry named stockentry.
        return BusinessDataServiceHelper.newDynamicObject(entityName).getDynamicObjectCollection(STOCKENTRY).getDynamicObjectType();
    }

    /**
     * 变更单分录所指组件清单分录的选择对象（组件清单分录F7：清单编号、行号、物料），键为组件清单分录id
     */
    public static Map<Object, DynamicObject> getStockF7Map(DynamicObject[] stockChangeBills, String stockName) {
        Set<Long> entryIds = new HashSet<>(16);
        // Here stockName is the component list entity itself, not the change bill name.
        for (DynamicObject bill : stockChangeBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(STOCKENTRY)) {
                // An id of 0 is treated as pointing at no list entry and is skipped.
                if (entry.getLong("stockentryid") != 0L) {
                    entryIds.add(entry.getLong("stockentryid"));
                }
            }
        }
        Map<Object, DynamicObject> f7Map = new HashMap<>(16);
        if (entryIds.isEmpty()) {
            return f7Map;
        }
        // The aliases rename the flattened columns so that id is the entry id and stockid is the
        // list id, matching the F7 object's field names.
        for (DynamicObject row : QueryServiceHelper.query(stockName, "id stockid,billno,stockentry.id id,stockentry.seq seq,"
                + "stockentry.materialid materialid", new QFilter[]{new QFilter("stockentry.id", "in", entryIds)})) {
            // Each result row is copied into a new object of the list's "_f7" entity, field by
            // field under the same names.
            DynamicObject f7 = BusinessDataServiceHelper.newDynamicObject(stockName + "_f7");
            for (String field : new String[]{"id", "stockid", "billno", "seq", "materialid"}) {
                f7.set(field, row.get(field));
            }
            // The map is keyed by the entry id as a Long, so lookups need a Long, not its text.
            f7Map.put(row.getLong("id"), f7);
        }
        return f7Map;
    }
}
