/*
 * Tests TechnicsTplOp on operation plans: starting, un-releasing and confirming selected operation
 * rows, and auditing a plan onto its order's component list. reset() registers the op for all four
 * operations and records every call to the order-update service in orderUpdates. plan() stores
 * order MO-1 with entry 11 and builds plan PT-1 for it, and runOp() passes the selected row ids as
 * an operate option. Each test reads rows back from the stored plan through opr().
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import static kd.bd.mpdm.opplugin.Jobs.bill;
import static kd.bd.mpdm.opplugin.Jobs.messages;
import static kd.bd.mpdm.opplugin.Jobs.ref;
import static kd.bd.mpdm.opplugin.Jobs.row;
import static kd.bd.mpdm.opplugin.Jobs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;

class TechnicsTplOpTest {
    private static final String PLAN = "sfc_manftech";
    /**
     * Collects the argument array of each om_update_order call, so a test can check what was sent
     * to the order, or that nothing was.
     */
    private final List<Object[]> orderUpdates = new ArrayList<>();

    @BeforeEach
    void reset() {
        Host.reset();
        Host.service("mfttechnicstpl.om_update_order", a -> orderUpdates.add(a));
        for (String op : new String[]{"donothing_start", "donothing_unrelease", "donothing_confirm", "audit"}) {
            Host.register(PLAN, op, TechnicsTplOp.class);
        }
    }

    /** A plan for order entry 11 of MO-1 (bizstatus of that entry given), operation rows {oprno, oprstatus}. */
    private static DynamicObject plan(String orderBizStatus, String... rows) {
        // Each call stores order 1 with the given bizstatus on entry 11, which the op reads for
        // open or closed checks.
        DynamicObject order = bill("pom_mftorder", "id", 1L, "billno", "MO-1");
        row(order, "treeentryentity", "id", 11L, "seq", 1, "bizstatus", orderBizStatus);
        Store.save(order);
        DynamicObject plan = bill(PLAN, "billno", "PT-1", "mftentryseq",
                ref("pom_mftorderentry", "id", 11L, "headbillno", "MO-1", "entryseq", 1));
        // Arguments alternate oprno and status, so "10", "D", "20", "C" gives row 100 at 10 in D
        // and row 101 at 20 in C. Every row has qty 8, operation OP plus oprno and work centre WC
        // plus oprno.
        for (int i = 0; i < rows.length; i += 2) {
            row(plan, "oprentryentity", "id", 100L + i / 2, "oprparent", "1", "oprno", rows[i], "oprstatus", rows[i + 1],
                    "oprinvalid", false, "oprqty", 8, "oproperation", "OP" + rows[i], "oprworkcenter", "WC" + rows[i]);
        }
        return plan;
    }

    private static OperationResult runOp(String op, String selected, DynamicObject plan) {
        OperateOption option = OperateOption.create();
        // The selection, such as "[100]", lists oprentryentity ids and is set under both key
        // spellings.
        option.setVariableValue("operateOption", selected);
        option.setVariableValue("operateoption", selected);
        return run(PLAN, op, option, List.of(), plan);
    }

    private static DynamicObject opr(DynamicObject plan, int i) {
        return Store.stored(PLAN, plan.getPkValue()).getDynamicObjectCollection("oprentryentity").get(i);
    }

    @Test
    void startSetsStatusAndTimeAndSendsTheFirstStartToTheOrder() {
        DynamicObject plan = plan("A", "10", "D", "20", "C");
        OperationResult result = runOp("donothing_start", "[100]", plan);

        assertEquals(List.of(plan.getPkValue()), result.getSuccessPkIds(), messages(result).toString());
        // Only the selected row 100 moves from D to E and gets a start time; row 101 stays C.
        // Order entry 11 is cached as started, and the plan number goes to the order update.
        assertEquals("E", opr(plan, 0).getString("oprstatus"));
        assertNotNull(opr(plan, 0).getDate("oprstarttime"));
        assertEquals("C", opr(plan, 1).getString("oprstatus"));
        assertEquals("11", CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("accountbd-mpdm-technicstplop").get("beginWorkOrderEntryIds"));
        assertEquals(List.of("PT-1"), orderUpdates.get(0)[1]);
    }

    @Test
    void statusChangesFollowTheRowStatusAndTheOrder() {
        // 反操作退回一步；第二行状态不对，被校验拦下
        DynamicObject plan = plan("A", "10", "D", "20", "B");
        // Row 101 is in B, which unrelease does not accept, so selecting both rows rejects the
        // bill.
        assertEquals(List.of("PT-1: 工序计划PT-1第2行工序的状态不允许执行“donothing_unrelease”。"),
                messages(runOp("donothing_unrelease", "[100, 101]", plan)));
        // Answers with no cost objects so that the single-row unrelease can pass.
        Host.service("CostObjectService.getCostObjectBySrcBill", a -> Map.of());
        runOp("donothing_unrelease", "[100]", plan);
        assertEquals("C", opr(plan, 0).getString("oprstatus"));
        // A passing unrelease sends nothing to the order.
        assertEquals(List.of(), orderUpdates);

        // With entry 11's bizstatus C the message calls the order row closed, so confirm fails and
        // row 100 stays B.
        DynamicObject closed = plan("C", "10", "B");
        OperationResult result = runOp("donothing_confirm", "[100]", closed);
        assertFalse(result.isSuccess());
        assertEquals("生产工单MO-1第1行已关闭，工序计划PT-1不能执行此操作。", result.getMessage());
        assertEquals("B", opr(closed, 0).getString("oprstatus"));
    }

    @Test
    void unreleaseIsRefusedWhenTheOrderEntryOrItsByProductHasACostObject() {
        ref("cad_costobject", "id", 9001L, "billno", "CO-1");
        // Cost object 9001 is found for entry 12, whose pid is 11. Entry 11 having none is not
        // enough, and unrelease names row 2 and CO-1.
        Host.service("CostObjectService.getCostObjectBySrcBill", a -> Map.of(12L, List.of(9001L)));
        DynamicObject plan = plan("A", "10", "D");
        DynamicObject order = Store.load("pom_mftorder", 1L);
        row(order, "treeentryentity", "id", 12L, "seq", 2, "pid", 11L);
        Store.save(order);

        assertEquals(List.of("PT-1: 工序计划对应的工单MO-1第2行存在成本对象，不允许反开工（成本对象：CO-1）。"),
                messages(runOp("donothing_unrelease", "[100]", plan)));
    }

    @Test
    void auditPutsThePlanOperationsOnTheComponentList() {
        DynamicObject plan = plan("A", "10", "B", "20", "B");
        DynamicObject stock = bill("pom_mftstock", "orderentryid", Store.stored("pom_mftorderentry", 11L));
        row(stock, "stockentry", "processseq", "1", "oprno", "20");
        row(stock, "stockentry", "processseq", "1", "oprno", "90");
        Store.save(stock);
        run(PLAN, "audit", OperateOption.create(), List.of(), plan);

        // Audit sets row 100's total in-quantity to its oprqty of 8.
        assertEquals(8, opr(plan, 0).getInt("oprtotalinqty"));
        List<DynamicObject> rows = Store.stored("pom_mftstock", stock.getPkValue()).getDynamicObjectCollection("stockentry");
        // The list row at 20 gets OP20. The row at 90, which no plan row has, is moved to
        // operation 10 with work centre WC10.
        assertEquals("OP20", rows.get(0).getString("workprocedureid"));
        assertEquals("10", rows.get(1).getString("oprno"));
        assertEquals("WC10", rows.get(1).getString("oprworkcenter"));
    }
}
