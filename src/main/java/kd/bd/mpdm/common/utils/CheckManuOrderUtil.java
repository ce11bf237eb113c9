/*
 * Two maintenance routines for process plans. changeEntryStatus finds one operation row by id and
 * either sets its cancel flag, moves its status forward, or moves it back one step. Before a
 * forward move it checks that the related order entry is not closed, and it then saves the plan.
 * updateManuStock loads the component lists of the given order entries and aligns each list row
 * with an operation of the order's plan. It then saves, in one call, every list that had a plan.
 */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工序计划与工单的状态、组件清单维护
 * <p>
 * Operation rows go A (new), B (planned), C (confirmed), D (released), E (started), F (finished),
 * G (closed). A forward operation sets its status; a reverse one ("donothing_un...") takes a row
 * in that status back one step. Cancel and uncancel (no status) set the row's oprinvalid flag.
 */
public class CheckManuOrderUtil {

    /**
     * The status letters in sequence, where a letter's index gives its predecessor for reverse
     * steps. For example, D at index 3 goes back to C.
     */
    private static final String STATUS_ORDER = "ABCDEFG";

    private CheckManuOrderUtil() {
    }

    /**
     * 修改工序行状态：the operation row of technicsBill whose id is oprEntryId. A forward status change
     * is refused (KDBizException naming the order) while the order entry the plan is made for is
     * closed (bizstatus "C"). The changed plan is saved.
     */
    public static void changeEntryStatus(String entityName, String status, boolean cancel, String operateKey,
            Object oprEntryId, DynamicObject technicsBill, DynamicObjectCollection entryCol, String orderName) {
        // Operation keys that start with donothing_un mark reverse operations.
        boolean reverse = operateKey.startsWith("donothing_un");
        for (DynamicObject entry : entryCol) {
            // Ids are compared as text so that Long and String keys match, for example 100L and
            // "100".
            if (!String.valueOf(entry.getPkValue()).equals(String.valueOf(oprEntryId))) {
                continue;
            }
            // An empty status means cancel or uncancel: only oprinvalid changes, and the status
            // stays as it is.
            if (StringUtils.isEmpty(status)) {
                entry.set("oprinvalid", cancel);
            } else if (reverse) {
                // A reverse step acts only when the row is exactly in the given status. A (index
                // 0) has no predecessor, and a letter outside the string gives -1, so neither case
                // changes the row.
                if (status.equals(entry.getString("oprstatus")) && STATUS_ORDER.indexOf(status) > 0) {
                    entry.set("oprstatus", String.valueOf(STATUS_ORDER.charAt(STATUS_ORDER.indexOf(status) - 1)));
                }
            } else {
                // The check throws before the status is set, so a closed order leaves the row
                // untouched and nothing is saved.
                checkOrderNotClosed(entityName, technicsBill, orderName);
                entry.set("oprstatus", status);
            }
            // The modify time is stamped on every matched row, even when a reverse step left the
            // status unchanged.
            entry.set("oprmodifytime", new Date());
            // 状态操作不保存单据，改后的工序计划在此保存
            SaveServiceHelper.update(technicsBill);
        }
    }

    private static void checkOrderNotClosed(String entityName, DynamicObject technicsBill, String orderName) {
        // Plans not tied to an order entry skip the check.
        DynamicObject orderEntry = technicsBill.getDynamicObject("mftentryseq");
        if (orderEntry == null) {
            return;
        }
        Object orderEntryId = orderEntry.getPkValue();
        // Queries the order entity (entityName), flattened to entry rows, for that entry id.
        for (DynamicObject row : QueryServiceHelper.query(entityName,
                "billno,treeentryentity.id,treeentryentity.seq,treeentryentity.bizstatus",
                new QFilter[]{new QFilter("treeentryentity.id", "=", orderEntryId)})) {
            // The id is checked again on each returned row before its bizstatus is read, and only
            // status C blocks the operation.
            if (String.valueOf(row.getLong("treeentryentity.id")).equals(String.valueOf(orderEntryId))
                    && "C".equals(row.getString("treeentryentity.bizstatus"))) {
                // The message parts are the order type name, the order billno, the entry seq and
                // the plan billno.
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s%2$s第%3$s行已关闭，工序计划%4$s不能执行此操作。",
                        "CheckManuOrderUtil_0", "bd-mpdm-common", new Object[0]), orderName, row.getString("billno"),
                        row.getInt("treeentryentity.seq"), technicsBill.getString("billno")));
            }
        }
    }

    /**
     * 维护工序计划对应订单的组件清单：each row of the order entries' component lists (stockentry)
     * takes the plan's valid operation with its process sequence (oprparent) and operation number,
     * or else the valid operation with the lowest number, and copies its number, sequence, work
     * center and operation.
     */
    public static void updateManuStock(String stockBillType, Map<Long, DynamicObject> mftechMap, Set<Long> mftSeqIDSet) {
        // An empty set returns before any load.
        if (mftSeqIDSet.isEmpty()) {
            return;
        }
        // Loads only the fields written below, plus the order entry link.
        DynamicObject[] stocks = BusinessDataServiceHelper.load(stockBillType,
                "id,orderentryid,stockentry.processseq,stockentry.oprno,stockentry.oprworkcenter,stockentry.workprocedureid",
                new QFilter[]{new QFilter("orderentryid", "in", mftSeqIDSet)});
        List<DynamicObject> changed = new ArrayList<>(stocks.length);
        for (DynamicObject stock : stocks) {
            DynamicObject orderEntry = stock.getDynamicObject("orderentryid");
            // mftechMap is keyed by order entry id as a Long. Lists whose entry has no plan are
            // skipped and not saved.
            DynamicObject mftech = orderEntry == null ? null : mftechMap.get((Long) orderEntry.getPkValue());
            if (mftech == null) {
                continue;
            }
            List<DynamicObject> oprs = new ArrayList<>();
            // Cancelled operations are left out of both matching passes.
            mftech.getDynamicObjectCollection("oprentryentity").stream().filter(t -> !t.getBoolean("oprinvalid")).forEach(oprs::add);
            for (DynamicObject entry : stock.getDynamicObjectCollection("stockentry")) {
                // First choice is an operation whose oprparent equals the row's processseq and
                // whose oprno equals the row's oprno, compared as text with nulls treated as
                // equal.
                Optional<DynamicObject> opr = oprs.stream()
                        .filter(t -> Objects.equals(entry.getString("processseq"), t.getString("oprparent"))
                                && Objects.equals(entry.getString("oprno"), t.getString("oprno"))).findFirst();
                if (!opr.isPresent()) {
                    // The fallback is the lowest oprno by its getInt value, so 10 wins over 20.
                    // With no valid operations the row is left as it is.
                    opr = oprs.stream().min(Comparator.comparing(t -> t.getInt("oprno")));
                }
                if (opr.isPresent()) {
                    entry.set("oprno", opr.get().get("oprno"));
                    entry.set("processseq", opr.get().get("oprparent"));
                    entry.set("oprworkcenter", opr.get().get("oprworkcenter"));
                    entry.set("workprocedureid", opr.get().get("oproperation"));
                }
            }
            // Once a list has a plan it is saved, even if none of its rows changed.
            changed.add(stock);
        }
        if (!changed.isEmpty()) {
            // All touched lists are saved in one batch.
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
    }
}
