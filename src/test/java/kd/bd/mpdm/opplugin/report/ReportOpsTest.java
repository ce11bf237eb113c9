/*
 * Checks two report-bill plug-ins: the unbackflush operation and the audit that sends the
 * begin-book-date branch. reset saves report R-1, audited, with two backflushed sum rows that
 * point at order rows 501 and 502. It also registers unbackflush and stubs the two services that
 * operation calls. proOrder saves an audited PRO_ORDER bill raised from one report row.
 * unbackflush passes the chosen row keys as a JSON array in the option, together with the list
 * page id.
 */
package kd.bd.mpdm.opplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.opplugin.report.tplop.MftorderRptUnBackFlushOp;
import kd.bd.mpdm.opplugin.report.tplop.UpdateMftorderBeginBookDateOp;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Undoing a backflush and the begin-book-date branch, on report bills. */
class ReportOpsTest {
    private static final String REPORT = "pom_mftorderreport";
    private static final String PRO_ORDER = "im_mdc_mftproorder";
    /**
     * The service stub and the helpers read row keys from this field; reset gives each test a
     * fresh report.
     */
    private DynamicObject report;

    @BeforeEach
    void reset() {
        Host.reset();
        report = Store.newObject(REPORT);
        report.set("billno", "R-1");
        report.set("billstatus", "C");
        for (String orderRow : new String[]{"501", "502"}) {
            DynamicObject row = report.getDynamicObjectCollection("sumentry").addNew();
            row.set("mftentryid", orderRow);
            row.set("backflushstatus", "BACKFLUSHED");
        }
        Store.save(report);
        Host.register(REPORT, "unbackflush", MftorderRptUnBackFlushOp.class);
        // the inventory application: sets the rows' backflush status
        Host.service("MdcBackFlushUpdateBFStatusService.updateBFStatusByEntryId", a -> {
            // The stub loads the report afresh and clears the status only on rows whose key is in
            // the list passed as its first argument.
            DynamicObject bill = Store.load(REPORT, report.getPkValue());
            bill.getDynamicObjectCollection("sumentry").stream().filter(r -> ((List<?>) a[0]).contains(r.getPkValue()))
                    .forEach(r -> r.set("backflushstatus", null));
            Store.save(bill);
            return null;
        });
        // The backflush close is recorded but does nothing; tests read its arguments from the call
        // log.
        Host.service("MdcCheckMftorderService.batchBackFlushClose", a -> null);
    }

    /**
     * The bill's one billentry row links back to the report and to the given report row. This link
     * is what marks a row as having a bill raised from it.
     */
    private Object proOrder(String billno, int reportRow) {
        DynamicObject bill = Store.newObject(PRO_ORDER);
        bill.set("billno", billno);
        bill.set("billstatus", "C");
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("srcbillid", report.getPkValue());
        row.set("srcbillentryid", report.getDynamicObjectCollection("sumentry").get(reportRow).getPkValue());
        return Store.save(bill);
    }

    private OperationResult unbackflush(Object... rows) {
        OperateOption option = OperateOption.create();
        // The keys are serialized as a JSON array string, duplicates and unknown keys included.
        option.setVariableValue("unBackFlushEntryPks", com.alibaba.fastjson.JSON.toJSONString(rows));
        // The test registers a view under this page id to receive the refresh.
        option.setVariableValue("pageid", "list-1");
        return OperationServiceHelper.executeOperate("unbackflush", REPORT, new Object[]{report.getPkValue()}, option);
    }

    private Object row(int i) {
        return report.getDynamicObjectCollection("sumentry").get(i).getPkValue();
    }

    /**
     * Row 0 is chosen twice and 999 matches no row, yet only PO-1 is unaudited and deleted, and
     * PO-2 stays audited. Only row 0's status is cleared. The last recorded service call maps row
     * 0's key to its order row id 501 as a long, with B as its second argument.
     */
    @Test
    void unbackflushUnauditsAndDeletesTheChosenRowsBillsAndUpdatesTheirStatus() {
        Object chosen = proOrder("PO-1", 0);
        Object other = proOrder("PO-2", 1);
        List<String> refreshed = new ArrayList<>();
        // The fake view records what the operation does to the page. First comes a refresh. Then
        // comes a pushed action built from the view's action result, here reload, sent to a user
        // list that prints as [1].
        SessionManager.getCurrent().addView("list-1", new IFormView() {
            public Object invokeOperation(String key) {
                return refreshed.add(key);
            }

            public List<Object> getActionResult() {
                return Collections.singletonList("reload");
            }

            public void sendWebSocketAction(String method, Map<String, Object> args, List<String> users) {
                refreshed.add(method + args.get("actions") + users);
            }
        });

        OperationResult result = unbackflush(row(0), row(0), 999L);

        assertTrue(result.isSuccess());
        assertNull(Store.load(PRO_ORDER, chosen));
        assertEquals("C", Store.load(PRO_ORDER, other).getString("billstatus"));
        DynamicObject after = Store.load(REPORT, report.getPkValue());
        assertNull(after.getDynamicObjectCollection("sumentry").get(0).get("backflushstatus"));
        assertEquals("BACKFLUSHED", after.getDynamicObjectCollection("sumentry").get(1).get("backflushstatus"));
        Object[] close = (Object[]) Host.calls().get(Host.calls().size() - 1)[1];
        assertEquals(Collections.singletonMap(row(0), 501L), close[0]);
        assertEquals("B", close[1]);
        assertEquals(List.of("refresh", "sendDynamicFormAction[reload][1]"), refreshed);
    }

    /**
     * Row 1 has no bill raised from it, so nothing can be undone and the operation fails with a
     * single overall message.
     */
    @Test
    void rowsWithNoBillRaisedFromThemCannotBeUndone() {
        OperationResult result = unbackflush(row(1));

        assertFalse(result.isSuccess());
        assertEquals("当前所选数据行都未倒冲，不支持反倒冲。", result.getMessage());
    }

    /** The inventory application refuses to unaudit its bill. */
    public static class RefuseUnaudit extends AbstractValidator {
        @Override
        public void validate() {
            // Only the first entity in the batch gets the error, which covers these tests because
            // each one unaudits a single bill.
            addErrorMessage(dataEntities[0], "已被下游单据引用");
        }
    }

    /**
     * The failure text gives the bill number and the row, then the downstream validator's message,
     * and ends with a newline. The PRO_ORDER bill stays audited and no Mdc service is called, so
     * the row's backflush status is untouched and no close is sent.
     */
    @Test
    void aBillThatWillNotUnauditKeepsItsRowAndNamesIt() {
        Host.register(PRO_ORDER, "unaudit", RefuseUnaudit.class);
        Object chosen = proOrder("PO-1", 0);

        OperationResult result = unbackflush(row(0));

        assertFalse(result.isSuccess());
        assertEquals("R-1:第1行分录反倒冲失败：反审核倒冲领料单失败，已被下游单据引用\n", result.getMessage());
        assertEquals("C", Store.load(PRO_ORDER, chosen).getString("billstatus"));
        assertTrue(Host.calls().stream().noneMatch(c -> c[0].toString().startsWith("Mdc")));
    }

    /**
     * The branch call gets the bill numbers at index 1, a map with the bill keys under ids at
     * index 2, and the entity and key joined by # at index 3. When the branch answers success
     * false, its message becomes the result message and the stored bill stays in B, so the audit
     * is undone.
     */
    @Test
    void auditSendsTheBeginBookDateBranchWithTheBillIdsAndAFailedBranchUndoesTheAudit() {
        Host.register(REPORT, "audit", UpdateMftorderBeginBookDateOp.class);
        report.set("billstatus", "B");
        Store.save(report);
        Host.service("mpdm_processreporttpl.audit_updateOrder_beginbookdate", a -> Collections.singletonMap("success", true));

        OperationResult ok = OperationServiceHelper.executeOperate("audit", REPORT, new Object[]{report.getPkValue()}, OperateOption.create());

        assertTrue(ok.isSuccess());
        Object[] args = (Object[]) Host.calls().get(0)[1];
        assertEquals(List.of("R-1"), args[1]);
        assertEquals(List.of(report.getPkValue()), ((Map<?, ?>) args[2]).get("ids"));
        assertEquals(REPORT + "#" + report.getPkValue(), args[3]);

        // The in-memory copy still holds status B, so saving it sets the stored bill back to B and
        // lets it be audited again.
        Store.save(report);
        Host.service("mpdm_processreporttpl.audit_updateOrder_beginbookdate", a -> Map.of("success", false, "message", "order locked"));
        OperationResult failed = OperationServiceHelper.executeOperate("audit", REPORT, new Object[]{report.getPkValue()}, OperateOption.create());

        assertEquals("order locked", failed.getMessage());
        assertEquals("B", Store.load(REPORT, report.getPkValue()).getString("billstatus"));
    }
}
