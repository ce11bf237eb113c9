/*
 * Helpers for order status operations: they parse the selected rows of an operation, name the
 * fields to load, and write a status change onto orders and save them. setEntityColumn lists the
 * fields that saveData reads and writes. saveData parses operateOption with
 * getBillSelectRowInfoMap and picks each bill's entry ids with findBillEntryIds. It then sets the
 * status, the time and, where the change has one, the book date, and saves the stored orders in
 * one update call. STATUS_CHANGES is only read after class loading and is shared by all calls.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工单状态修改的公共方法
 * <p>
 * The selected rows of an operation come in the option "operateOption" as one "billno,entryId"
 * per row, each followed by "@@@", e.g. "B001,123@@@B001,456@@@". The "status" variable names the
 * status change; a change sets the entry status field to its value (and stamps or clears its time)
 * on the selected rows and their co- and by-product rows (pid):
 * transmit/untransmit planstatus C/B, beginwork/unbeginwork taskstatus B/A,
 * finishwork/unfinishwork taskstatus C/B, shut/unshut bizstatus C/A.
 */
public class AtomServiceUtilsOp {

    /**
     * Rows are split on this marker; because String.split drops trailing empty strings, a final
     * marker adds no empty row.
     */
    private static final String ROW_SPLIT = "@@@";

    /** 状态 -> {状态字段, 状态值, 时间字段, 是否记录时间(1)或清空(0), 记账日期字段} */
    private static final Map<String, String[]> STATUS_CHANGES = new HashMap<>(16);

    static {
        // Index 3 "1" stamps the time field with the current time and "0" clears it; index 4 is
        // non-null only for beginwork and shut, the two changes that also compute a book date.
        STATUS_CHANGES.put("transmit", new String[]{"planstatus", "C", "transmittime", "1", null});
        STATUS_CHANGES.put("untransmit", new String[]{"planstatus", "B", "transmittime", "0", null});
        STATUS_CHANGES.put("beginwork", new String[]{"taskstatus", "B", "startworktime", "1", "beginbookdate"});
        STATUS_CHANGES.put("unbeginwork", new String[]{"taskstatus", "A", "startworktime", "0", null});
        STATUS_CHANGES.put("finishwork", new String[]{"taskstatus", "C", "endworktime", "1", null});
        STATUS_CHANGES.put("unfinishwork", new String[]{"taskstatus", "B", "endworktime", "0", null});
        STATUS_CHANGES.put("shut", new String[]{"bizstatus", "C", "closetime", "1", "closebookdate"});
        STATUS_CHANGES.put("unshut", new String[]{"bizstatus", "A", "closetime", "0", null});
    }

    private AtomServiceUtilsOp() {
    }

    /**
     * 加载状态修改所需字段
     */
    public static void setEntityColumn(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("transactiontype");
        // Entry fields carry the treeentryentity prefix; pid is needed to reach co- and by-product
        // rows, and the book-date fields are needed for beginwork and shut.
        for (String field : new String[]{"id", "pid", "seq", "producttype", "planstatus", "taskstatus", "bizstatus",
                "transmittime", "startworktime", "endworktime", "closetime", "beginbookdate", "closebookdate", "inwarorg"}) {
            fieldKeys.add("treeentryentity." + field);
        }
    }

    /**
     * 保存状态数据：writes the status change named by key onto the selected rows of the stored
     * orders (orderMap, by bill id) and of the operation's bills, and saves the stored orders.
     */
    public static void saveData(Map<Long, DynamicObject> orderMap, DynamicObject[] dataEntities, String key,
            OperateOption option, String entityNum) {
        String[] change = STATUS_CHANGES.get(key);
        // An unknown key changes nothing and saves nothing.
        if (change == null) {
            return;
        }
        Map<String, List<String>> selectRowMap = getBillSelectRowInfoMap(option.getVariableValue("operateOption", ""));
        // One timestamp is taken, so every row changed in this call gets the same time.
        Date now = new Date();
        List<DynamicObject> changed = new ArrayList<>(dataEntities.length);
        Map<String, Map<Long, Date>> orgDates = null;
        for (DynamicObject bill : dataEntities) {
            Set<Long> entryIds = findBillEntryIds(selectRowMap, bill.getString("billno"));
            DynamicObject stored = orderMap.get(bill.getLong("id"));
            // A bill with no selected rows, or with no stored copy in orderMap, is skipped and is
            // not saved.
            if (entryIds.isEmpty() || stored == null) {
                continue;
            }
            // Org book dates are fetched lazily, at most once per call and only for changes with a
            // book-date field; they are built from the first qualifying bill's entry ids together
            // with all bills.
            if (change[4] != null && orgDates == null) {
                orgDates = OrderBookDateService.makeupOrgDates(entryIds, dataEntities);
            }
            // The change is applied to both the operation's bill and the stored order so that the
            // two agree; only the stored one is saved.
            for (DynamicObject order : new DynamicObject[]{bill, stored}) {
                for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                    // A row matches when its own id or its pid is selected, so selecting a main
                    // row also changes the rows whose pid points at it.
                    if (!entryIds.contains(entry.getLong("id")) && !entryIds.contains(entry.getLong("pid"))) {
                        continue;
                    }
                    entry.set(change[0], change[1]);
                    entry.set(change[2], "1".equals(change[3]) ? now : null);
                    if (change[4] != null) {
                        // 记账日期不早于组织已关账期间
                        entry.set(change[4], OrderBookDateService.queryBookDateWithCompare(order, entry,
                                orgDates.get("productOrgAndBookDateMap"), null, DateUtils.getShortDate(now),
                                change[4], true, null, false));
                    }
                }
            }
            // Stored orders are collected and written in one update, and nothing is saved when no
            // bill matched.
            changed.add(stored);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 选中行的分录ID集合（文本）
     */
    public static Set<String> getBillSelectRowInfoSet(String selectRowStr) {
        Set<String> entryIds = new LinkedHashSet<>(16);
        // A LinkedHashSet keeps first-seen order and drops an id that was selected under two bill
        // numbers.
        for (List<String> ids : getBillSelectRowInfoMap(selectRowStr).values()) {
            entryIds.addAll(ids);
        }
        return entryIds;
    }

    /**
     * 单据编号 -> 选中行的分录ID（文本）
     */
    public static Map<String, List<String>> getBillSelectRowInfoMap(String selectRowStr) {
        Map<String, List<String>> selectRowMap = new LinkedHashMap<>(16);
        if (StringUtils.isBlank(selectRowStr)) {
            return selectRowMap;
        }
        for (String row : selectRowStr.split(ROW_SPLIT)) {
            // The row is split at its last comma, so a bill number containing commas stays whole;
            // a row without any comma is skipped.
            int comma = row.lastIndexOf(',');
            if (comma < 0) {
                continue;
            }
            String entryId = row.substring(comma + 1).trim();
            if (!entryId.isEmpty()) {
                // For example, "A1,7@@@A2,8" gives A1 -> [7] and A2 -> [8]; the id is trimmed but
                // the bill number is not, and a blank id is dropped.
                selectRowMap.computeIfAbsent(row.substring(0, comma), k -> new ArrayList<>()).add(entryId);
            }
        }
        return selectRowMap;
    }

    /**
     * 某单据选中行的分录ID
     */
    public static Set<Long> findBillEntryIds(Map<String, List<String>> selectRowMap, String billno) {
        Set<Long> entryIds = new HashSet<>(16);
        List<String> ids = selectRowMap.get(billno);
        if (ids != null) {
            for (String id : ids) {
                // Each id must be a decimal number, or Long.parseLong throws
                // NumberFormatException; a bill number not in the map gives an empty set.
                entryIds.add(Long.parseLong(id));
            }
        }
        return entryIds;
    }
}
