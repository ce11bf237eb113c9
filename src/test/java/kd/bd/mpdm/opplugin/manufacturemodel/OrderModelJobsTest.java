/*
 * Runs single plug-ins and validators from the manufacturing-model package on small bills built
 * with the Jobs helpers. Each check looks at the returned messages, the success ids or the stored
 * values. The customer, main-product and BOM-expansion tests each pair one passing bill with
 * failing ones, so one run covers both outcomes. assertLoads runs a preparing plug-in followed by
 * FieldProbe, which records the fields requested for loading. This confirms that each preparing
 * plug-in asks for the fields later steps read.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import static kd.bd.mpdm.opplugin.Jobs.bill;
import static kd.bd.mpdm.opplugin.Jobs.messages;
import static kd.bd.mpdm.opplugin.Jobs.ref;
import static kd.bd.mpdm.opplugin.Jobs.row;
import static kd.bd.mpdm.opplugin.Jobs.run;
import static kd.bd.mpdm.opplugin.Jobs.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.opplugin.Jobs.FieldProbe;
import kd.bd.mpdm.opplugin.manufacturemodel.validator.OrderEntryMainProVal;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;

class OrderModelJobsTest {
    /** Registered after a job: sees the fields the plug-ins before it asked to have loaded. */
    @BeforeEach
    void reset() {
        Host.reset();
        // FIELDS is static, so it is cleared here to stop fields recorded by an earlier test from
        // satisfying containsAll.
        FieldProbe.FIELDS.clear();
    }

    @Test
    void customerSuppliedRowsMustBeOwnedByTheOrderRowsCustomer() {
        DynamicObject customer = ref("bd_customer");
        DynamicObject order = bill("pom_mftorder");
        // The order row's customer is the owner that component rows with customer supply mode must
        // match.
        DynamicObject orderRow = row(order, "treeentryentity", "customer", customer);
        Store.save(order);
        DynamicObject good = bill("pom_mftstock", "billno", "ST-1", "billstatus", "A", "orderentryid", orderRow);
        row(good, "stockentry", "supplymode", "bd_customer", "supplierid", customer);
        DynamicObject bad = bill("pom_mftstock", "billno", "ST-2", "billstatus", "A", "orderentryid", orderRow);
        // A supplier-mode row is not compared. Only row 2 of ST-2, with customer mode and a
        // different customer, is reported.
        row(bad, "stockentry", "supplymode", "bd_supplier");
        row(bad, "stockentry", "supplymode", "bd_customer", "supplierid", ref("bd_customer"));
        OperationResult result = run("pom_mftstock", "submit", MftStockCustomerSubmitOp.class, good, bad);
        // The passing bill is submitted, moving it from A to B.
        assertEquals("B", stored(good, "billstatus"));
        assertEquals(List.of("ST-2: 第2行分录的货主信息应与工单的客户信息一致。"), messages(result));
    }

    @Test
    void orderRowsNeedAMainProductUnlessMainAndAWbsMatchingTheirBomAndRoute() {
        DynamicObject wbs = ref("bd_wbs");
        DynamicObject route = ref("pdm_route", "wbs", wbs);
        DynamicObject bom = ref("pdm_mftbom", "wbs", ref("bd_wbs"));
        DynamicObject good = bill("pom_mftorder", "billno", "MO-1", "billstatus", "A");
        // MO-1 has a main row (type C) whose WBS matches its route's WBS, and a type A row linked
        // to it through pid 1.
        row(good, "treeentryentity", "seq", 1, "producttype", "C", "processroute", route, "wbs", wbs);
        row(good, "treeentryentity", "seq", 2, "producttype", "A", "pid", 1L);
        DynamicObject bad = bill("pom_mftorder", "billno", "MO-2", "billstatus", "A");
        // MO-2's row 1 is a main row that carries a pid, and its WBS differs from its BOM's WBS.
        // Row 2 is type B and links to no main row.
        row(bad, "treeentryentity", "seq", 1, "producttype", "C", "pid", 5L, "bomid", bom, "wbs", wbs);
        row(bad, "treeentryentity", "seq", 2, "producttype", "B");
        OperationResult result = run("pom_mftorder", "submit", OrderEntryMainProVal.class, good, bad);
        assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());
        assertEquals(List.of("MO-2: 第1行分录“产品类型”不允许为主产品。", "MO-2: 第1行分录“WBS”与“BOM”的属性WBS不匹配。",
                "MO-2: 第2行分录“产品类型”不是主产品，需要关联主产品。"), messages(result));

        // With isInvokeByXorderAudit set to true, the validator passes a type B row that has no
        // main product link.
        OperateOption byXorderAudit = OperateOption.create();
        byXorderAudit.setVariableValue("isInvokeByXorderAudit", "true");
        DynamicObject child = bill("pom_mftorder", "billno", "MO-3", "billstatus", "A");
        row(child, "treeentryentity", "seq", 1, "producttype", "B");
        assertTrue(run("pom_mftorder", "audit", byXorderAudit, List.of(OrderEntryMainProVal.class), child).isSuccess());
    }

    @Test
    void expandingByBomNeedsADefinitionWithBomTypes() {
        // A BOM expansion definition with one BOM type row, saved so the validator can read its
        // rows back.
        DynamicObject typed = ref("mpdm_bomexpandconfig");
        row(typed, "entryentity", "bomtype", ref("pdm_bomtype"));
        Store.save(typed);
        DynamicObject good = bill("mpdm_transactproduct", "number", "TP-1", "status", "A", "stockmaterials", "A", "bomexpandconfig", typed);
        DynamicObject untyped = bill("mpdm_transactproduct", "number", "TP-2", "status", "A", "stockmaterials", "A",
                "bomexpandconfig", ref("mpdm_bomexpandconfig"));
        DynamicObject none = bill("mpdm_transactproduct", "number", "TP-3", "status", "A", "stockmaterials", "A");
        // Stock materials B is not expansion by BOM, so TP-4 needs no definition. TP-2 has a
        // definition with no types, and TP-3 has none.
        DynamicObject notByBom = bill("mpdm_transactproduct", "number", "TP-4", "status", "A", "stockmaterials", "B");
        OperationResult result = run("mpdm_transactproduct", "submit", TranscationProductSubmitValidator.class, good, untyped, none, notByBom);
        assertEquals(List.of(good.getPkValue(), notByBom.getPkValue()), result.getSuccessPkIds());
        assertEquals(List.of("TP-2: “用料清单”为按BOM展开，“BOM展开定义”中的BOM类型必录。",
                "TP-3: “用料清单”为按BOM展开，“BOM展开定义”必录。"), messages(result));
    }

    @Test
    void unsubmittingAndUnauditingOrdersClearTheirRowsProfitCenters() {
        DynamicObject center = ref("bd_profitcenter");
        // Both bills are rebuilt for each operation, because each run stores and changes them.
        for (String op : new String[]{"unsubmit", "unaudit"}) {
            DynamicObject one = bill("pom_mftorder", "billno", "MO-1", "billstatus", "C");
            row(one, "treeentryentity", "profitcenter", center);
            // A child row (pid 1) whose profit center must also be cleared.
            row(one, "treeentryentity", "profitcenter", center, "pid", 1L);
            DynamicObject two = bill("pom_mftorder", "billno", "MO-2", "billstatus", "C");
            row(two, "treeentryentity", "profitcenter", center);
            run("pom_mftorder", op, MtfOrderUnSubmitAndUnAuditToClearProfitcenterOp.class, one, two);
            for (DynamicObject order : List.of(one, two)) {
                // Store.load reads the bills back from the store, so the checks see what was
                // persisted. The failure message names the operation.
                Store.load("pom_mftorder", order.getPkValue()).getDynamicObjectCollection("treeentryentity")
                        .forEach(r -> assertNull(r.get("profitcenter"), op));
            }
        }
    }

    /**
     * Builds a bill in status B and runs the job, then FieldProbe, in that order. Then it checks
     * that the run succeeded, that FieldProbe saw every listed field, and what status was stored.
     * A null status means the bill is no longer stored.
     */
    private static void assertLoads(String entity, String op, Class<?> job, String status, String... fields) {
        FieldProbe.FIELDS.clear();
        DynamicObject order = bill(entity, "billno", "B-1", "billstatus", "B");
        OperationResult result = run(entity, op, OperateOption.create(), List.of(job, FieldProbe.class), order);
        assertTrue(result.isSuccess());
        // containsAll allows extra fields, so preparing plug-ins may load more than the fields
        // listed.
        assertTrue(FieldProbe.FIELDS.containsAll(List.of(fields)), job + " " + FieldProbe.FIELDS);
        assertEquals(status, Store.stored(entity, order.getPkValue()) == null ? null : stored(order, "billstatus"));
    }

    @Test
    void preparingPlugInsHaveTheFieldsLaterStepsReadLoaded() {
        assertLoads("pom_mftorder", "save", OrderSaveOnPrepOp.class, "B", "treeentryentity.sourcebillnumber", "material.issuemode");
        assertLoads("pom_mftorder", "submit", OrderSubmitOnPrepOp.class, "B", "treeentryentity.supplier.id", "billdate");
        // Delete removes the bill, so the expected status is null.
        assertLoads("pom_mftorder", "delete", OrderDeleteOnPrepOp.class, null, "treeentryentity.replaceno", "transactiontype");
        assertLoads("pom_mftorder", "unsubmit", MtfOrderUnSubmitAndUnAuditToClearProfitcenterOp.class, "A", "profitcenter");
        assertLoads("sfc_processreportbill", "unaudit", ProcessReportUnSubmitAndUnAuditOp.class, "B", "profitcenter", "cprofitcenter");
    }
}
