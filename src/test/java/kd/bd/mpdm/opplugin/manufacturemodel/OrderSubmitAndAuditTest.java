/*
 * Tests the order submit and audit plug-ins registered on pom_mftorder. These fill entry fields
 * derived from the material, refuse bad orders, resolve lots and profit centers, and audit the
 * orders' component lists. reset saves an org, a material with a base unit, that material's
 * inventory info for the org, and a transaction type. order builds one bill with a single entry
 * whose id is ten times the order id. run and option pass option variables in key-value pairs. The
 * checks read results back through Store.stored and messages.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class OrderSubmitAndAuditTest {
    private static final String ORDER = "pom_mftorder";
    /**
     * Both fields are set again in every reset, so each test uses fresh stored references.
     */
    private DynamicObject org;
    private DynamicObject material;

    @BeforeEach
    void reset() {
        Host.reset();
        org = saved("bos_org", 1L);
        DynamicObject unit = saved("bd_measureunits", 31L);
        material = saved("bd_material", 11L, "baseunit", unit);
        saved("bd_materialinventoryinfo", 41L, "masterid", material, "createorg", org);
        saved("mpdm_transactproduct", 51L, "isauditstock", true);
    }

    /**
     * Fields come in key-value pairs: an odd count fails on the missing value, and a key that is
     * not a String fails the cast. The method returns the object as held by the Store, not the new
     * instance it built.
     */
    static DynamicObject saved(String entity, long id, Object... fields) {
        DynamicObject o = Store.newObject(entity);
        o.set("id", id);
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        Store.save(o);
        return Store.stored(entity, id);
    }

    private DynamicObject order(long id, String status, Object... entryFields) {
        DynamicObject order = Store.newObject(ORDER);
        order.set("id", id);
        order.set("billno", "MO-" + id);
        order.set("billstatus", status);
        order.set("org", org);
        order.set("transactiontype", Store.stored("mpdm_transactproduct", 51L));
        DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
        // Order 7's entry gets id 70 and order 8's gets 80. The audit test links its component
        // lists to those ids.
        entry.set("id", id * 10);
        entry.set("material", material);
        entry.set("qty", BigDecimal.TEN);
        // Extra fields are applied after the defaults, so they can override qty or material,
        // including setting them to null.
        for (int i = 0; i < entryFields.length; i += 2) {
            entry.set((String) entryFields[i], entryFields[i + 1]);
        }
        return order;
    }

    private static OperationResult run(String opKey, DynamicObject[] bills, String... vars) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < vars.length; i += 2) {
            option.setVariableValue(vars[i], vars[i + 1]);
        }
        return OperationServiceHelper.executeOperate(opKey, ORDER, bills, option);
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    /**
     * The first entry of the stored order, which is the one order() creates.
     */
    private static DynamicObject storedEntry(long orderId) {
        return Store.stored(ORDER, orderId).getDynamicObjectCollection("treeentryentity").get(0);
    }

    @Test
    void submitChecksTheOrderAndFillsMaterialMasterBaseQtyAndInventoryInfo() {
        Host.register(ORDER, "submit", OrderSubmitOnAddVaOp.class);
        OperationResult result = run("submit", new DynamicObject[]{order(1L, "A")});

        assertTrue(result.isSuccess(), messages(result).toString());
        DynamicObject entry = storedEntry(1L);
        assertEquals("B", Store.stored(ORDER, 1L).getString("billstatus"));
        // Material master, base unit 31, base qty and inventory info 41 are all filled from
        // material 11. Base qty equals the entered qty of 10.
        assertEquals(11L, entry.getDynamicObject("materielmasterid").getPkValue());
        assertEquals(31L, entry.getDynamicObject("baseunit").getPkValue());
        assertEquals(BigDecimal.TEN, entry.getBigDecimal("baseqty"));
        assertEquals(41L, entry.getDynamicObject("materielinv").getPkValue());
    }

    @Test
    void submitCheckRejectsMissingTypeMaterialZeroQtyAndReversedPlanTimes() {
        Host.register(ORDER, "submit", OrderSubmitOnAddVaOp.class);
        // Four faults: no transaction type, no material, qty zero, and plan start after plan end.
        DynamicObject bad = order(2L, "A", "qty", BigDecimal.ZERO, "material", null,
                "planbegintime", "2026-12-09", "planendtime", "2026-12-05");
        bad.set("transactiontype", null);

        OperationResult result = run("submit", new DynamicObject[]{bad});

        // The header message comes first, then one per entry check, and the refused order is never
        // stored.
        assertEquals(List.of("工单未录入事务类型，不能提交。", "第1行分录未录入物料。", "第1行分录的数量须大于0。",
                "第1行分录的计划开工时间晚于计划完工时间。"), messages(result));
        assertNull(Store.stored(ORDER, 2L));
    }

    @Test
    void planScopeMustBeAuditedEnabledAndCoverTheOrg() {
        Host.register(ORDER, "submit", OrderSubmitOnAddVaOp.class);
        // Scope 61 is disabled, scope 62 only covers org 2, and scope 63 covers this order's org
        // 1. Only order 5, which uses 63, may pass.
        DynamicObject disabled = saved("mrp_planscope", 61L, "status", "C", "enable", false);
        DynamicObject otherOrg = saved("mrp_planscope", 62L, "status", "C", "enable", true);
        otherOrg.getDynamicObjectCollection("entryentity").addNew().set("org", saved("bos_org", 2L));
        Store.save(otherOrg);
        DynamicObject covering = saved("mrp_planscope", 63L, "status", "C", "enable", true);
        covering.getDynamicObjectCollection("entryentity").addNew().set("org", org);
        Store.save(covering);
        DynamicObject[] bills = {order(3L, "A"), order(4L, "A"), order(5L, "A")};
        bills[0].set("planscope", disabled);
        bills[1].set("planscope", Store.stored("mrp_planscope", 62L));
        bills[2].set("planscope", Store.stored("mrp_planscope", 63L));

        OperationResult result = run("submit", bills);

        assertEquals(List.of("工单的计划口径未审核或已禁用，不能提交。", "工单的生产组织不在计划口径的适用组织范围内。"), messages(result));
        assertEquals(List.of(5L), result.getSuccessPkIds());
    }

    @Test
    void mftOrderSubmitMatchesTheLotAndGivesChildRowsTheMainRowsProfitCenter() {
        Host.register(ORDER, "submit", MftOrderSubmitOp.class);
        // With lot_useLotMainFile on, batch number L1 is expected to be matched to enabled lot 71
        // of the same material.
        Host.appParams("mmcconfig").put("lot_useLotMainFile", true);
        // The stub answers true for key 1, and the test expects the child row to get profit center
        // 81.
        Host.service("ProfitCenterService.batchEnableProfitCenter", a -> Map.of(1L, true));
        saved("bd_lot", 71L, "number", "L1", "material", material, "enable", true);
        DynamicObject center = saved("bd_profitcenter", 81L);
        DynamicObject bill = order(6L, "A", "batchno", "L1", "profitcenter", center);
        DynamicObject child = bill.getDynamicObjectCollection("treeentryentity").addNew();
        child.set("id", 61L);
        // pid 60 is the main row's id (6×10), so this child is expected to take the main row's
        // profit center.
        child.set("pid", 60L);

        run("submit", new DynamicObject[]{bill});

        DynamicObject stored = Store.stored(ORDER, 6L);
        assertEquals(71L, stored.getDynamicObjectCollection("treeentryentity").get(0).getDynamicObject("lot").getPkValue());
        assertEquals(81L, stored.getDynamicObjectCollection("treeentryentity").get(1).getDynamicObject("profitcenter").getPkValue());
    }

    /** Fails every component list it is given, as a list check on audit would. */
    public static class RejectAll extends AbstractValidator {
        @Override
        public void validate() {
            // dataEntities holds the batch of entities being audited, and every one of them gets
            // an error.
            for (kd.bos.entity.ExtendedDataEntity e : dataEntities) {
                addErrorMessage(e, "清单未通过");
            }
        }
    }

    @Test
    void auditConfirmsThePlanAndAuditsTheListsButLeavesOutAnOrderWhoseListFails() {
        Host.register(ORDER, "audit", OrderAuditAfterExeOp.class);
        Host.service("pom_mftorder.auditTransmit", a -> null);
        // An enabled cost account for the org. The plan confirm date asserted later is the day
        // after this open date.
        saved("cal_bd_costaccount", 95L, "calorg", org, "opendate", "2026-11-30", "enable", true);
        DynamicObject init = order(7L, "B");
        init.set("isinitbill", true);
        // List 701 belongs to order 7's entry 70 and is in status A. List 801 belongs to order 8's
        // entry 80 and is in status B.
        saved("pom_mftstock", 701L, "billstatus", "A", "orderentryid", 70L);
        saved("pom_mftstock", 801L, "billstatus", "B", "orderentryid", 80L);
        // With RejectAll on list audit, every automatic list audit fails.
        Host.register("pom_mftstock", "audit", RejectAll.class);
        Store.save(init);
        Store.save(order(8L, "B"));
        OperationResult result = OperationServiceHelper.executeOperate("audit", ORDER, new Object[]{7L, 8L},
                option("manustock", "pom_mftstock"));

        assertTrue(messages(result).contains("工单（编号：MO-7）的第1行分录，组件清单自动审核失败：清单未通过"), messages(result).toString());
        // In this run neither order is reported successful, and list 701 is expected to end at B.
        assertEquals(List.of(), result.getSuccessPkIds());
        assertEquals("B", Store.stored("pom_mftstock", 701L).getString("billstatus"));

        // Services and registrations are dropped but stored data stays, so lists 701 and 801 are
        // still there for the second audit.
        Host.resetServices();
        Host.register(ORDER, "audit", OrderAuditAfterExeOp.class);
        Host.service("pom_mftorder.auditTransmit", a -> null);
        result = OperationServiceHelper.executeOperate("audit", ORDER, new Object[]{7L, 8L}, option("manustock", "pom_mftstock"));

        // The ids are compared as sets because their order is not asserted.
        assertEquals(java.util.Set.of(7L, 8L), new java.util.HashSet<>(result.getSuccessPkIds()));
        assertEquals("C", Store.stored("pom_mftstock", 801L).getString("billstatus"));
        assertEquals("B", storedEntry(7L).getString("planstatus"));
        assertEquals(DynamicObject.toDate("2026-12-01"), storedEntry(7L).getDate("plansuretime"));
        // The transmit service is expected to be the last call recorded.
        assertEquals("pom_mftorder.auditTransmit", Host.calls().get(Host.calls().size() - 1)[0]);
    }

    /**
     * Same pairing rule as run: an odd number of strings fails on the missing value.
     */
    private static OperateOption option(String... vars) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < vars.length; i += 2) {
            option.setVariableValue(vars[i], vars[i + 1]);
        }
        return option;
    }
}
