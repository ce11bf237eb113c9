/*
 * Tests OrderModTimeOp, which changes close time, transmit time, begin book date and close book
 * date on chosen entries of an audited order. The same class is registered under all four
 * operation keys. reset builds an org whose structure parent is a second org, stubs the close-date
 * service to return a close date for that parent, and saves order 1 with three entries. run sends
 * the entry ids as a JSON string array and the new value in one option variable. entry(i) rereads
 * the stored order, so the checks see persisted values.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class OrderModTimeTest {
    private static final String ORDER = "pom_mftorder";

    @BeforeEach
    void reset() {
        Host.reset();
        for (String key : new String[]{"modclosetimeop", "modtransmittimeop", "modbeginbookdateop", "modclosebookdateop"}) {
            Host.register(ORDER, key, OrderModTimeOp.class);
        }
        DynamicObject org = OrderSubmitAndAuditTest.saved("bos_org", 1L);
        DynamicObject acct = OrderSubmitAndAuditTest.saved("bos_org", 2L);
        // The structure row makes org 2 the parent of org 1. The stubbed close date is keyed by 2,
        // so it applies to this order's entries.
        OrderSubmitAndAuditTest.saved("bos_org_structure", 91L, "view", "10", "org", org, "parent", acct);
        Host.service("CalCloseService.getAcctOrgCloseDate", a -> Map.of(2L, DynamicObject.toDate("2026-12-05")));
        // The transmit-time test depends on transmitbeginwork being true to expect startworktime
        // to be filled.
        DynamicObject type = OrderSubmitAndAuditTest.saved("mpdm_transactproduct", 51L, "transmitbeginwork", true);
        DynamicObject order = Store.newObject(ORDER);
        order.set("id", 1L);
        order.set("billno", "MO-1");
        order.set("billstatus", "C");
        order.set("org", org);
        order.set("transactiontype", type);
        // Entry 13 is a child of entry 11 through pid. Entry 12 has bizstatus A, so it is not
        // closed, while the others are C. All three are released and transmitted well before they
        // close.
        for (long id = 11L; id <= 13L; id++) {
            DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
            entry.set("id", id);
            entry.set("pid", id == 13L ? 11L : 0L);
            entry.set("bizstatus", id == 12L ? "A" : "C");
            entry.set("planstatus", "C");
            entry.set("transmittime", DynamicObject.toDate("2026-12-01 08:00:00"));
            entry.set("closetime", DynamicObject.toDate("2026-12-09 17:00:00"));
            entry.set("closebookdate", DynamicObject.toDate("2026-12-09"));
        }
        Store.save(order);
    }

    private static OperationResult run(String key, String ids, String date) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("toBeModEntrysIds", ids);
        // All four operation keys read the new value from this same variable, whichever field they
        // change.
        option.setVariableValue("modCloseTimeOp", date);
        return OperationServiceHelper.executeOperate(key, ORDER, new Object[]{1L}, option);
    }

    private static DynamicObject entry(int i) {
        return Store.stored(ORDER, 1L).getDynamicObjectCollection("treeentryentity").get(i);
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void closeTimeChangesOnlyTheNamedEntriesAndMovesTheirBookDatePastTheClosedPeriod() {
        // Only entries 11 and 13 are named, so entry 12 must keep its original close time.
        OperationResult result = run("modclosetimeop", "[\"11\",\"13\"]", "2026-12-03 17:00:00");

        assertEquals(List.of(1L), result.getSuccessPkIds(), messages(result).toString());
        assertEquals(DynamicObject.toDate("2026-12-03 17:00:00"), entry(0).getDate("closetime"));
        // The new close time falls on or before the stubbed close date, so the close book date is
        // pushed to the day after the close date. That also holds for child entry 13.
        assertEquals(DynamicObject.toDate("2026-12-06"), entry(0).getDate("closebookdate"));
        assertEquals(DynamicObject.toDate("2026-12-06"), entry(2).getDate("closebookdate"));
        assertEquals(DynamicObject.toDate("2026-12-09 17:00:00"), entry(1).getDate("closetime"));
    }

    @Test
    void transmitTimeAlsoStartsWorkWhenTheTransactionTypeSaysSo() {
        run("modtransmittimeop", "[\"12\"]", "2026-12-02 09:00:00");

        assertEquals(DynamicObject.toDate("2026-12-02 09:00:00"), entry(1).getDate("transmittime"));
        assertEquals(DynamicObject.toDate("2026-12-02 09:00:00"), entry(1).getDate("startworktime"));
        // Entry 11 was not named, so its start work time is never set.
        assertNull(entry(0).getDate("startworktime"));
    }

    @Test
    void timeChecksNeedAnAuditedOrderAClosedOrReleasedEntryAndTimesInOrder() {
        // Messages count rows from 1, so entry 12, at index 1, is reported as row 2. It is refused
        // because it is not closed.
        assertEquals(List.of("第2行分录未关闭，不能修改关闭时间。"), messages(run("modclosetimeop", "[\"12\"]", "2026-12-03 17:00:00")));
        // A close time before the entry's transmit time is refused. The next line checks the
        // mirror case: a transmit time after the close time.
        assertEquals(List.of("第1行分录的关闭时间不能早于下达时间。"), messages(run("modclosetimeop", "[\"11\"]", "2026-11-30 17:00:00")));
        assertEquals(List.of("第1行分录的下达时间不能晚于关闭时间。"), messages(run("modtransmittimeop", "[\"11\"]", "2026-12-10 08:00:00")));
        DynamicObject order = Store.stored(ORDER, 1L);
        // The stored object is changed without saving, and the next run sees the change. With the
        // order unaudited, only the order-level message comes back, not the row one.
        order.set("billstatus", "B");
        order.getDynamicObjectCollection("treeentryentity").get(0).set("planstatus", "B");
        assertEquals(List.of("工单未审核，不能修改关闭时间或下达时间。"), messages(run("modtransmittimeop", "[\"11\"]", "2026-12-02 08:00:00")));
        // Once the order is audited again, the row-level check shows that entry 11 with plan
        // status B is not released.
        order.set("billstatus", "C");
        assertEquals(List.of("第1行分录未下达，不能修改下达时间。"), messages(run("modtransmittimeop", "[\"11\"]", "2026-12-02 08:00:00")));
    }

    @Test
    void beginBookDateMustLieAfterTheClosedPeriodAndReachesTheComponentList() {
        // A component list tied to entry 11. A successful begin book date change must also be
        // copied onto it.
        OrderSubmitAndAuditTest.saved("pom_mftstock", 501L, "orderentryid", 11L);
        // A book date on or before the close date is refused, and the message shows both dates.
        assertEquals(List.of("第1行分录的记账日期（2026-12-04）须晚于关账日期（2026-12-05）。"),
                messages(run("modbeginbookdateop", "[\"11\"]", "2026-12-04 10:00:00")));

        OperationResult result = run("modbeginbookdateop", "[\"11\"]", "2026-12-07 10:00:00");

        assertEquals(List.of(1L), result.getSuccessPkIds(), messages(result).toString());
        // Only the date part of the given date-time is kept.
        assertEquals(DynamicObject.toDate("2026-12-07"), entry(0).getDate("beginbookdate"));
        assertEquals(DynamicObject.toDate("2026-12-07"), Store.stored("pom_mftstock", 501L).getDate("beginbookdate"));
    }

    @Test
    void closeBookDateCannotLeaveAClosedPeriodNorBeSetOnAnOpenEntry() {
        // The old close book date lies inside the closed period, so entry 11 is refused even
        // though the new date is later. Entry 12 is refused because it is still open.
        entry(0).set("closebookdate", DynamicObject.toDate("2026-12-04"));
        assertEquals(List.of("第1行分录原记账日期（2026-12-04）所在期间已关账（关账日期2026-12-05），不能修改。",
                "第2行分录未关闭，不能修改关闭记账日期。"), messages(run("modclosebookdateop", "[\"11\",\"12\"]", "2026-12-08 00:00:00")));

        // Entry 13 still has its later close book date from reset, outside the closed period, so
        // it can be changed.
        run("modclosebookdateop", "[\"13\"]", "2026-12-08 00:00:00");

        assertEquals(DynamicObject.toDate("2026-12-08"), entry(2).getDate("closebookdate"));
    }
}
