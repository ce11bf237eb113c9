/*
 * Tests that saving process reports fills each row's counterpart profit centre from the linked
 * manufacturing order row. It also fills a missing profit centre on a report whose processing org
 * differs from its org, using the profit-centre mapping service. The setup stores one order whose
 * row 501 carries profit centre 72 and stubs that service. Each test builds reports with report()
 * and saves them together in one call. A row left without either centre fails the whole call and
 * stores nothing.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import static kd.bd.mpdm.opplugin.Jobs.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Profit centres of process report rows on save. */
class ProcessReportTplSaveAndSubmitOpTest {
    private static final String REPORT = "sfc_processreportbill";

    @BeforeEach
    void reset() {
        Host.reset();
        Store.type(REPORT).setMainOrg("org");
        Host.register(REPORT, "save", ProcessReportTplSaveAndSubmitOp.class);
        DynamicObject order = Store.newObject("pom_mftorder");
        order.set("org", bill("bos_org", "id", 10L));
        DynamicObject row = order.getDynamicObjectCollection("treeentryentity").addNew();
        row.set("id", 501L);
        row.set("profitcenter", bill("bd_profitcenter", "id", 72L));
        Store.save(order);
        // the profit-centre mapping: cost centre 5 gives profit centre 75, others none
        Host.service("ProfitCenterService.getPrefitCenterByMappingParam", a -> {
            // The stub answers per request row: each key of paramValues is a row key, and its
            // value maps field names to ids.
            Map<String, Object[]> byRow = new HashMap<>();
            @SuppressWarnings("unchecked")
            Map<String, Map<String, Long>> values = (Map<String, Map<String, Long>>) ((Map<?, ?>) a[0]).get("paramValues");
            // Cost centre 5 maps to 75, and any other, such as 1, maps to 0. The second test shows
            // that rows given 0 end up with no profit centre.
            values.forEach((uuid, v) -> byRow.put(uuid, new Object[]{Long.valueOf(5L).equals(v.get("sumentry.ecostcenter")) ? 75L : 0L}));
            Map<String, Object> answer = new HashMap<>();
            // Every call answers with code "1" and puts the results under the target field
            // sumentry.profitcenter.
            answer.put("code", "1");
            answer.put("data", Map.of("sumentry.profitcenter", byRow));
            return answer;
        });
    }

    /**
     * Builds an unsaved report under org 10 with one row linked to order row 501. A processOrg of
     * 10 makes an own-org report and any other value a cross-org one; a null profitcenter leaves
     * the row's centre empty.
     */
    private static DynamicObject report(String billno, long processOrg, Long profitcenter, long costcenter) {
        DynamicObject bill = Store.newObject(REPORT);
        bill.set("billno", billno);
        bill.set("org", bill("bos_org", "id", 10L));
        bill.set("processorg", bill("bos_org", "id", processOrg));
        DynamicObject row = bill.getDynamicObjectCollection("sumentry").addNew();
        row.set("manufactureentryid", bill("pom_mftorder_entry", "id", 501L));
        row.set("profitcenter", profitcenter == null ? null : bill("bd_profitcenter", "id", profitcenter));
        row.set("ecostcenter", bill("bos_costcenter", "id", costcenter));
        return bill;
    }

    @Test
    void saveFillsTheCounterpartFromTheOrderAndCrossOrgRowsFromTheMapping() {
        DynamicObject own = report("PR-1", 10L, 71L, 1L);
        DynamicObject crossOrg = report("PR-2", 20L, null, 5L);

        OperationResult result = OperationServiceHelper.executeOperate("save", REPORT, new DynamicObject[]{own, crossOrg}, OperateOption.create());

        // PR-1 keeps its entered 71 and takes 72 from order row 501. PR-2 has no centre but cost
        // centre 5, so the mapping gives it 75, and it also takes 72 from the order.
        assertEquals(2, result.getSuccessPkIds().size());
        DynamicObject ownRow = Store.load(REPORT, own.getPkValue()).getDynamicObjectCollection("sumentry").get(0);
        assertEquals(71L, ownRow.getLong("profitcenter_id"));
        assertEquals(72L, ownRow.getLong("cprofitcenter_id"));
        DynamicObject crossRow = Store.load(REPORT, crossOrg.getPkValue()).getDynamicObjectCollection("sumentry").get(0);
        assertEquals(75L, crossRow.getLong("profitcenter_id"));
        assertEquals(72L, crossRow.getLong("cprofitcenter_id"));
    }

    @Test
    void rowsLeftWithoutAProfitCentreStopTheSave() {
        DynamicObject own = report("PR-1", 10L, null, 1L);
        DynamicObject crossOrg = report("PR-2", 20L, null, 1L);
        // Pointing PR-2 at order row 999, which is never stored, leaves it without a counterpart
        // too, while its cost centre 1 maps to 0.
        crossOrg.getDynamicObjectCollection("sumentry").get(0).set("manufactureentryid", bill("pom_mftorder_entry", "id", 999L));

        OperationResult result = OperationServiceHelper.executeOperate("save", REPORT, new DynamicObject[]{own, crossOrg}, OperateOption.create());

        assertFalse(result.isSuccess());
        // Each failing bill gets one line with its number, its row and the missing fields, in the
        // order the bills were passed.
        assertEquals("PR-1：第1行物料，利润中心不允许为空。\nPR-2：第1行物料，利润中心、对方利润中心不允许为空。\n", result.getMessage());
        // PR-1 lacks only its own centre, yet neither report is stored, so one failing bill stops
        // the whole call.
        assertEquals(0, Store.stored(REPORT).size());
    }
}
