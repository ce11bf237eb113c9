/*
 * Tests for the order-level operation plugins and validators on pom_mftorder: unshut, unbeginwork,
 * delete, shut, transmit, plus one outsourcing-plan unrelease. Each test stores bills through Jobs
 * helpers, runs the operation, and reads the stored rows back through entry. reset stubs the
 * cost-object service so that only entry 31 has cost object 9001 (billno CO-1). It also records
 * each call's arguments in costCalls; the tests read argument 0 as the entry ids queried and
 * argument 2 as a flag. selected builds the row selection in the "billno,entryId@@@" form that the
 * plugins read from operateOption.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import static kd.bd.mpdm.opplugin.Jobs.bill;
import static kd.bd.mpdm.opplugin.Jobs.messages;
import static kd.bd.mpdm.opplugin.Jobs.ref;
import static kd.bd.mpdm.opplugin.Jobs.row;
import static kd.bd.mpdm.opplugin.Jobs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;

class OrderTemplateJobsTest {
    private static final String ORDER = "pom_mftorder";
    private final List<Object[]> costCalls = new ArrayList<>();

    @BeforeEach
    void reset() {
        Host.reset();
        // CO-1 is the billno that the refusal messages quote for cost object 9001.
        ref("cad_costobject", "id", 9001L, "billno", "CO-1");
        // 成本应用：分录 31 有成本对象
        Host.service("CostObjectService.getCostObjectBySrcBill", a -> {
            costCalls.add(a);
            return Map.of(31L, List.of(9001L));
        });
    }

    /** An order with entries {id, pid, field, value} ... */
    private static DynamicObject order(long id, String billno, Object[]... entries) {
        // Every order is built with status "C" and transaction type 71, whose isforceclose is
        // false.
        DynamicObject order = bill(ORDER, "id", id, "billno", billno, "billstatus", "C",
                "transactiontype", ref("mpdm_transactproduct", "id", 71L, "isforceclose", false));
        for (Object[] e : entries) {
            row(order, "treeentryentity", e);
        }
        return order;
    }

    private static OperateOption selected(String rows) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("operateOption", rows);
        return option;
    }

    /**
     * Reads the stored copy, so the assertions see what the operation saved, not the in-memory
     * bill passed in.
     */
    private static DynamicObject entry(long orderId, int i) {
        return Store.stored(ORDER, orderId).getDynamicObjectCollection("treeentryentity").get(i);
    }

    @Test
    void unshutClearsCloseBookDateOfSelectedRowsAndChildrenAndRefusesSplitOrSettledRows() {
        Object day = DynamicObject.toDate("2026-12-09");
        OperationResult result = run(ORDER, "unshut", selected("MO-1,11@@@MO-2,21@@@MO-3,31@@@"),
                List.of(OrderUnshutTplOp.class),
                order(1L, "MO-1", new Object[]{"id", 11L, "planbaseqty", 10, "closebookdate", day},
                        new Object[]{"id", 12L, "pid", 11L, "closebookdate", day},
                        new Object[]{"id", 13L, "closebookdate", day}),
                order(2L, "MO-2", new Object[]{"id", 21L, "planbaseqty", 5, "totalsplitbaseqty", 5, "closebookdate", day}),
                order(3L, "MO-3", new Object[]{"id", 31L, "planbaseqty", 5, "closebookdate", day}));

        assertEquals(List.of("MO-2: 生产工单MO-2第1行已全部分割改制成功，不允许反关闭。",
                "MO-3: 生产工单MO-3第1行存在成本对象且已财务关闭，不允许反关闭（成本对象：CO-1）。"), messages(result));
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertNull(entry(1L, 0).get("closebookdate"));
        assertNull(entry(1L, 1).get("closebookdate"));
        assertEquals(day, entry(1L, 2).get("closebookdate"));
        assertEquals(day, entry(2L, 0).get("closebookdate"));
        // 只查已结算的成本对象
        assertEquals(List.of(11L, 12L, 31L), costCalls.get(0)[0]);
        assertEquals(true, costCalls.get(0)[2]);
    }

    @Test
    void unbeginworkClearsBeginBookDateOnOrderComponentListAndPlanButNotWithCostObject() {
        Object day = DynamicObject.toDate("2026-12-02");
        DynamicObject orderEntry = ref("pom_mftorderentry", "id", 11L);
        DynamicObject stock = ref("pom_mftstock", "orderentryid", orderEntry, "beginbookdate", day);
        DynamicObject plan = ref("sfc_manftech", "mftentryseq", orderEntry, "beginbookdate", day);
        OperationResult result = run(ORDER, "unbeginwork", selected("MO-1,11@@@MO-3,31@@@"),
                List.of(OrderUnBeginTplOp.class),
                order(1L, "MO-1", new Object[]{"id", 11L, "beginbookdate", day}, new Object[]{"id", 12L, "beginbookdate", day}),
                order(3L, "MO-3", new Object[]{"id", 31L, "beginbookdate", day}));

        assertEquals(List.of("MO-3: 生产工单MO-3第1行存在成本对象，不允许反开工（成本对象：CO-1）。"), messages(result));
        assertNull(entry(1L, 0).get("beginbookdate"));
        assertEquals(day, entry(1L, 1).get("beginbookdate"));
        assertEquals(day, entry(3L, 0).get("beginbookdate"));
        assertNull(Store.stored("pom_mftstock", stock.getPkValue()).get("beginbookdate"));
        assertNull(Store.stored("sfc_manftech", plan.getPkValue()).get("beginbookdate"));
        // Unlike unshut, unbeginwork queries with the flag false.
        assertEquals(false, costCalls.get(0)[2]);
    }

    @Test
    void deleteChecksEveryEntryForCostObjects() {
        OperationResult result = run(ORDER, "delete", OperateOption.create(), List.of(OrderDeleteVerifyCostValidator.class),
                order(1L, "MO-1", new Object[]{"id", 11L}), order(3L, "MO-3", new Object[]{"id", 30L}, new Object[]{"id", 31L}));

        assertEquals(List.of("MO-3: 生产工单MO-3第2行存在成本对象，不允许删除（成本对象：CO-1）。"), messages(result));
        assertEquals(List.of(11L, 30L, 31L), costCalls.get(0)[0]);
        assertNull(Store.stored(ORDER, 1L));
        assertNotNull(Store.stored(ORDER, 3L));
    }

    /** 工序计划 of an order entry with one operation row in the given status. */
    private static void plan(long orderEntryId, String oprstatus) {
        DynamicObject plan = bill("sfc_manftech", "billno", "PT-" + orderEntryId,
                "mftentryseq", ref("pom_mftorderentry", "id", orderEntryId));
        row(plan, "oprentryentity", "oprstatus", oprstatus, "oprinvalid", false);
        Store.save(plan);
    }

    @Test
    void closeCheckRefusesWhenEveryProductRowHasAStartedPlanOperation() {
        plan(11L, "E");
        OperationResult result = run(ORDER, "shut", OperateOption.create(), List.of(OrderCloseTplVal.class),
                order(1L, "MO-1", new Object[]{"id", 11L, "producttype", "C"}, new Object[]{"id", 12L, "producttype", "A"}));

        assertEquals(List.of("MO-1: 第1行工序计划PT-11第1道工序已开工未完工，不允许关闭。"), messages(result));
        assertFalse(result.isSuccess());
    }

    @Test
    void shutClosesSelectedRowsShowsCloseMessagesAndRaisesTheCostEvent() {
        plan(22L, "E");
        OperateOption option = selected("MO-1,11@@@MO-2,21@@@MO-2,22@@@");
        option.setVariableValue("status", "shut");
        option.setVariableValue("forceclose", "21");
        OperationResult result = run(ORDER, "shut", option, List.of(OrderCloseTplVal.class, AtomMftOrderOp.class),
                order(1L, "MO-1", new Object[]{"id", 11L, "producttype", "C", "bizstatus", "A"},
                        new Object[]{"id", 12L, "pid", 11L, "producttype", "B", "bizstatus", "A"}),
                order(2L, "MO-2", new Object[]{"id", 21L, "producttype", "C", "bizstatus", "A"},
                        new Object[]{"id", 22L, "producttype", "C", "bizstatus", "A"}));

        // 部分行不能关闭：校验不拦单据，其提示由关闭操作显示
        assertEquals(List.of("MO-2：第2行工序计划PT-22第1道工序已开工未完工，不允许关闭。"),
                result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).toList());
        assertEquals("C", entry(1L, 0).getString("bizstatus"));
        assertEquals("C", entry(1L, 1).getString("bizstatus"));
        assertNotNull(entry(1L, 0).getDate("closetime"));
        assertNotNull(entry(1L, 0).getDate("closebookdate"));
        // The cost event is found among the recorded host calls; its first argument is a JSON
        // string.
        Object[] event = Host.calls().stream().filter(c -> "event.auditCalMaterial".equals(c[0])).findFirst().get();
        JSONObject param = JSON.parseObject((String) ((Object[]) event[1])[0]);
        // Sorted because the order of ids inside the event is not fixed; entries 11 and 22 are
        // sent.
        assertEquals(List.of("11", "22"), param.getJSONArray("orderentryids").stream().sorted().toList());
        assertEquals("1", param.getString("iscloseorder"));
        assertEquals("1", param.getString("modetype"));
    }

    @Test
    void transmitRegistersTheBeginWorkBranchAndFailsWithItsMessage() {
        List<Object[]> branches = new ArrayList<>();
        Host.service("pom_mftorder.transBeginWork", a -> {
            branches.add(a);
            return Map.of("success", false, "message", "车间未就绪");
        });
        OperateOption option = selected("MO-1,11@@@");
        option.setVariableValue("status", "transmit");
        OperationResult result = run(ORDER, "transmit", option, List.of(AtomMftOrderOp.class),
                order(1L, "MO-1", new Object[]{"id", 11L, "planstatus", "B"}, new Object[]{"id", 12L, "planstatus", "B"}));

        assertFalse(result.isSuccess());
        assertEquals("车间未就绪", result.getMessage());
        assertEquals("C", entry(1L, 0).getString("planstatus"));
        assertNotNull(entry(1L, 0).getDate("transmittime"));
        assertEquals("B", entry(1L, 1).getString("planstatus"));
        assertEquals(List.of("MO-1"), branches.get(0)[1]);
        // The fourth argument ends with the entity name and order id joined by "#".
        assertTrue(((String) branches.get(0)[3]).endsWith(",pom_mftorder#1"));
    }

    @Test
    void shutSkipsAHandledCloseErrorThatHasNoBillNo() {
        OperateOption option = selected("MO-1,11@@@");
        option.setVariableValue("status", "shut");
        // The close error in valclose has an id and a handled message but no billno; the shut must
        // ignore it and still succeed.
        option.setVariableValue("valclose", "[{\"id\": 1, \"dealmsg\": \"已处理\"}]");
        OperationResult result = run(ORDER, "shut", option, List.of(AtomMftOrderOp.class),
                order(1L, "MO-1", new Object[]{"id", 11L, "producttype", "C", "bizstatus", "A"}));

        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(List.of(), messages(result));
    }

    @Test
    void unreleaseOfAnOutsourcingPlanChecksTheByProductsOfItsOwnOrder() {
        // This overrides the reset stub so that entry 12 has the cost object. Entry 12 is the
        // second row of OM-1 and a child of entry 11.
        Host.service("CostObjectService.getCostObjectBySrcBill", a -> Map.of(12L, List.of(9001L)));
        DynamicObject order = bill("om_mftorder", "billno", "OM-1");
        row(order, "treeentryentity", "id", 11L, "seq", 1);
        row(order, "treeentryentity", "id", 12L, "seq", 2, "pid", 11L);
        Store.save(order);
        DynamicObject plan = bill("om_mfttechnics", "billno", "PT-1",
                "mftentryseq", ref("om_mftorderentry", "id", 11L, "headbillno", "OM-1", "entryseq", 1));
        row(plan, "oprentryentity", "id", 100L, "oprstatus", "D");
        OperateOption option = OperateOption.create();
        // "[100]" selects the plan's operation row by its id. The refusal then traces from the
        // plan's order entry 11 to its own order OM-1 and finds the child row 2.
        option.setVariableValue("operateoption", "[100]");

        assertEquals(List.of("PT-1: 工序计划对应的工单OM-1第2行存在成本对象，不允许反开工（成本对象：CO-1）。"), messages(run("om_mfttechnics",
                "donothing_unrelease", option, List.of(ManuftechUnBeginVerifyCostValidator.class), plan)));
    }
}
