/*
 * Checks three report validators through the host: the order-row status check, the cross-period
 * book-date check and the operation sequence check on process reports. reset saves org 10 under
 * accounting org 1 through an org structure row and stubs the close-date service so org 1 has a
 * close date. orderRow appends a row to order MO-1 and saves it, so row numbers in the messages
 * follow the order of calls within a test. The sequence tests build a routing with operations
 * numbered 10, 20, 30 and report against one of them.
 */
package kd.bd.mpdm.opplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.opplugin.report.tplop.ReportSequenceControlOp;
import kd.bd.mpdm.opplugin.report.validator.ReportBookDateAuditValidator;
import kd.bd.mpdm.opplugin.report.validator.ReportStatusValidator;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The report validators on a report bill and its order (or routing) rows. */
class ReportValidatorsTest {
    private static final String REPORT = "pom_mftorderreport";
    private static final String PROCESS_REPORT = "sfc_processreportbill";
    private DynamicObject org;
    private DynamicObject order;

    @BeforeEach
    void reset() {
        Host.reset();
        org = Store.newObject("bos_org");
        org.set("id", 10L);
        org.set("name", "Plant 1");
        Store.save(org);
        // The order is not saved here; orderRow saves it after each row is added.
        DynamicObject order = Store.newObject("pom_mftorder");
        order.set("billno", "MO-1");
        order.set("org", org);
        this.order = order;
        DynamicObject acct = Store.newObject("bos_org");
        acct.set("id", 1L);
        Store.save(acct);
        // This structure row, with view "10", places org 10 under org 1, the accounting org whose
        // close date the book-date check asks for.
        DynamicObject view = Store.newObject("bos_org_structure");
        view.set("view", "10");
        view.set("org", org);
        view.set("parent", acct);
        Store.save(view);
        // The stub returns the same map for any argument, and only org 1 has a close date.
        Host.service("CalCloseService.getAcctOrgCloseDate", a -> Collections.singletonMap(1L, DynamicObject.toDate("2026-11-30")));
    }

    /** An order row of the order MO-1 (saved at once). */
    private long orderRow(String bizstatus, String closebookdate, String closetime) {
        DynamicObject row = order.getDynamicObjectCollection("treeentryentity").addNew();
        row.set("bizstatus", bizstatus);
        row.set("closebookdate", DynamicObject.toDate(closebookdate));
        row.set("closetime", DynamicObject.toDate(closetime));
        Store.save(order);
        return row.getLong("id");
    }

    /**
     * The report's single sum row refers to the order row by its id written as a string.
     */
    private Object report(String billno, long orderRowId) {
        DynamicObject bill = Store.newObject(REPORT);
        bill.set("billno", billno);
        bill.set("billstatus", "B");
        bill.set("org", org);
        bill.getDynamicObjectCollection("sumentry").addNew().set("mftentryid", String.valueOf(orderRowId));
        return Store.save(bill);
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    /**
     * R-1 points at a row in status A and is audited to C. R-2 points at a closed row, so it stays
     * B and yields one message naming the order and its row 2.
     */
    @Test
    void statusValidatorAuditsReportsOfNormalOrderRowsOnly() {
        Host.register(REPORT, "audit", ReportStatusValidator.class);
        Object normal = report("R-1", orderRow("A", null, null));
        Object closed = report("R-2", orderRow("C", null, null));

        OperationResult result = OperationServiceHelper.executeOperate("audit", REPORT, new Object[]{normal, closed}, OperateOption.create());

        assertEquals(Collections.singletonList(normal), result.getSuccessPkIds());
        assertEquals("C", Store.load(REPORT, normal).getString("billstatus"));
        assertEquals("B", Store.load(REPORT, closed).getString("billstatus"));
        assertEquals(Collections.singletonList(REPORT + "“R-2”第1行对应的工单“MO-1”第2行业务状态需要为“正常”，审核失败。"), messages(result));
    }

    /**
     * Only closed rows are checked. before has a book date later on the close day itself and still
     * fails, so the comparison is by day. after has no book date, so its close time, one day past
     * the close date, is used and it passes. open passes on its status alone, although its book
     * date is earlier. noDate has neither date and fails with its own message. The first service
     * call asks for the close dates of accounting org 1 only.
     */
    @Test
    void bookDateValidatorRejectsRowsClosedOnOrBeforeTheAccountingOrgCloseDate() {
        Host.register(REPORT, "unaudit", ReportBookDateAuditValidator.class);
        Object before = report("R-1", orderRow("C", "2026-11-30 08:00:00", null));
        Object after = report("R-2", orderRow("C", null, "2026-12-01 00:00:00"));
        Object open = report("R-3", orderRow("A", "2026-11-01 00:00:00", null));
        Object noDate = report("R-4", orderRow("C", null, null));

        OperationResult result = OperationServiceHelper.executeOperate("unaudit", REPORT, new Object[]{before, after, open, noDate}, OperateOption.create());

        assertEquals(List.of(after, open), result.getSuccessPkIds());
        assertEquals(List.of(REPORT + "“R-1”第1行对应的工单“MO-1”第1行已关闭，且工单关闭记账日期（2026-11-30）小于等于核算组织关账日期（2026-11-30），反审核失败。",
                REPORT + "“R-4”第1行对应的工单“MO-1”第4行“工单关闭记账日期”及“关闭日期”均为空，跨期校验失败。"), messages(result));
        assertEquals(Collections.singleton(1L), ((Object[]) Host.calls().get(0)[1])[0]);
    }

    /**
     * One closed row booked before the close date would fail both checks. With notallowrep false
     * only the book-date message remains; with true only the status message remains. So the
     * parameter decides which of the two checks runs.
     */
    @Test
    void theOrgsNotallowrepParameterTurnsOneOfTheTwoChecksOff() {
        Host.register(REPORT, "audit", ReportStatusValidator.class);
        Host.register(REPORT, "audit", ReportBookDateAuditValidator.class);
        Object closed = report("R-1", orderRow("C", "2026-11-01 00:00:00", null));

        Host.appParams("pom").put("notallowrep", false);
        OperationResult statusOff = OperationServiceHelper.executeOperate("audit", REPORT, new Object[]{closed}, OperateOption.create());
        Host.appParams("pom").put("notallowrep", true);
        OperationResult bookDateOff = OperationServiceHelper.executeOperate("audit", REPORT, new Object[]{closed}, OperateOption.create());

        assertEquals(1, messages(statusOff).size());
        assertTrue(messages(statusOff).get(0).endsWith("小于等于核算组织关账日期（2026-11-30），审核失败。"));
        assertEquals(1, messages(bookDateOff).size());
        assertTrue(messages(bookDateOff).get(0).endsWith("业务状态需要为“正常”，审核失败。"));
    }

    /**
     * Builds one operation per quantity, numbered 10, 20, 30 and so on under sequence 1. Each has
     * nothing transferred out and the given quantity already reported.
     */
    private DynamicObject routing(BigDecimal... reported) {
        DynamicObject routing = Store.newObject("sfc_manftech");
        for (int i = 0; i < reported.length; i++) {
            DynamicObject opr = routing.getDynamicObjectCollection("oprentryentity").addNew();
            opr.set("oprno", String.valueOf((i + 1) * 10));
            opr.set("oprparent", "1");
            opr.set("oprtotaloutqty", BigDecimal.ZERO);
            opr.set("oprtotalreportqty", reported[i]);
        }
        Store.save(routing);
        return routing;
    }

    private Object processReport(String billno, DynamicObject opr, String ctrl, int qty) {
        DynamicObject bill = Store.newObject(PROCESS_REPORT);
        bill.set("billno", billno);
        bill.set("org", org);
        DynamicObject row = bill.getDynamicObjectCollection("sumentry").addNew();
        // The operation row is referenced through a new object that carries only its key.
        DynamicObject ref = Store.newObject("sfc_manftech_oprentry");
        ref.set("id", opr.getPkValue());
        row.set("oprentry", ref);
        // Under 1005 a broken rule blocks the bill; under 1006 the bill passes with a message, as
        // the first submit below shows.
        row.set("seqreportctrl", ctrl);
        row.set("completqty", BigDecimal.valueOf(qty));
        row.set("processseq", "1");
        row.set("oprno", opr.getString("oprno"));
        return Store.save(bill);
    }

    /**
     * Operation 10 has reported 40, and operations 20 and 30 have reported nothing. First batch:
     * P-1 reports 30 on operation 20, within 40, and passes; P-2 on operation 30 under 1006 passes
     * with a message that 20 has not reported. Second batch: P-1 and P-3 together report 60 on 20,
     * above 40, so each gets the quantity message. P-4 on operation 30 under 1005 fails because 20
     * is unreported, so nothing passes.
     */
    @Test
    void sequenceControlChecksTheBatchAgainstThePreviousOperation() {
        Host.register(PROCESS_REPORT, "submit", ReportSequenceControlOp.class);
        List<DynamicObject> oprs = routing(BigDecimal.valueOf(40), BigDecimal.ZERO, BigDecimal.ZERO).getDynamicObjectCollection("oprentryentity");
        Object covered = processReport("P-1", oprs.get(1), "1005", 30);
        Object weak = processReport("P-2", oprs.get(2), "1006", 5);
        OperationResult one = OperationServiceHelper.executeOperate("submit", PROCESS_REPORT, new Object[]{covered, weak}, OperateOption.create());

        assertEquals(List.of(covered, weak), one.getSuccessPkIds());
        assertEquals(List.of("工序（工序序列：1，工序号：20）未进行工序汇报。"), messages(one));

        Object second = processReport("P-3", oprs.get(1), "1005", 30);
        Object unreported = processReport("P-4", oprs.get(2), "1005", 5);
        OperationResult two = OperationServiceHelper.executeOperate("submit", PROCESS_REPORT, new Object[]{covered, second, unreported}, OperateOption.create());

        assertTrue(two.getSuccessPkIds().isEmpty());
        assertEquals(List.of("本工序（工序序列：1，工序号：20）汇报数量应小于等于工序（工序序列：1，工序号：10）的已普通汇报数量。",
                "本工序（工序序列：1，工序号：20）汇报数量应小于等于工序（工序序列：1，工序号：10）的已普通汇报数量。",
                "工序（工序序列：1，工序号：20）未进行工序汇报，本工序（工序序列：1，工序号：30）审核失败。"), messages(two));
    }

    /**
     * Operation 20 has reported 1, so unauditing a report on operation 10 is refused. Once the sfc
     * parameter sequencecontrol is off, the same unaudit passes.
     */
    @Test
    void sequenceControlBlocksUnauditOnceTheNextOperationIsReportedUnlessTheOrgTurnedItOff() {
        Host.register(PROCESS_REPORT, "unaudit", ReportSequenceControlOp.class);
        List<DynamicObject> oprs = routing(BigDecimal.TEN, BigDecimal.ONE).getDynamicObjectCollection("oprentryentity");
        Object first = processReport("P-1", oprs.get(0), "1005", 10);

        OperationResult blocked = OperationServiceHelper.executeOperate("unaudit", PROCESS_REPORT, new Object[]{first}, OperateOption.create());
        Host.appParams("sfc").put("sequencecontrol", false);
        OperationResult off = OperationServiceHelper.executeOperate("unaudit", PROCESS_REPORT, new Object[]{first}, OperateOption.create());

        assertEquals(List.of("工序（工序序列：1，工序号：20）已汇报，本工序（工序序列：1，工序号：10）反审核失败。"), messages(blocked));
        assertEquals(List.of(first), off.getSuccessPkIds());
    }

    /**
     * Operation 10 has reported 20 but transferred out 100. A report of 50 on operation 20 exceeds
     * the first but not the second, and it passes with no message.
     */
    @Test
    void sequenceControlPassesAReportThatThePreviousTransferCovers() {
        Host.register(PROCESS_REPORT, "submit", ReportSequenceControlOp.class);
        DynamicObject routing = routing(BigDecimal.valueOf(20), BigDecimal.ZERO);
        List<DynamicObject> oprs = routing.getDynamicObjectCollection("oprentryentity");
        // The quantity is set after routing has saved the rows, so the routing is saved again.
        oprs.get(0).set("oprtotaloutqty", BigDecimal.valueOf(100));
        Store.save(routing);
        Object report = processReport("P-1", oprs.get(1), "1005", 50);
        OperationResult result = OperationServiceHelper.executeOperate("submit", PROCESS_REPORT, new Object[]{report}, OperateOption.create());

        assertEquals(List.of(), messages(result));
        assertEquals(List.of(report), result.getSuccessPkIds());
    }
}
