/*
 * Tests the move-materials operations on pom_movematerials: save, submit, audit, movematerials and
 * unmovematerials. Each test works against a stored order 500 and two pick lists set up in reset.
 * A move bill takes a quantity out of order entry 3001's pick-list row 2001 and gives it to
 * another entry's row 2002. movematerials pushes and audits a return bill from the out row and a
 * pick bill from the in row. unmovematerials deletes them again. Refuse is registered on a target
 * bill's operation to force a failure, so that the rollback can be checked.
 */
package kd.bd.mpdm.opplugin.metschwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.opplugin.Jobs;
import kd.bd.mpdm.opplugin.Jobs.FieldProbe;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class MoveMaterialsTest {
    private static final String MOVE = "pom_movematerials";
    private static final String RETURN = "im_mdc_mftreturnorder";
    private static final String PRO = "im_mdc_mftproorder";

    @BeforeEach
    void reset() {
        // Clears stored bills and registrations, so every test rebuilds the order, the pick lists
        // and the conversion rules.
        Host.reset();
        DynamicObject order = Store.newObject("pom_mftorder");
        order.set("id", 500L);
        DynamicObjectCollection entries = order.getDynamicObjectCollection("treeentryentity");
        for (long id = 3001; id <= 3003; id++) {
            DynamicObject entry = entries.addNew();
            entry.set("id", id);
            // Entry 3003 alone has planstatus "B"; the audit test moves into it to trigger the
            // release refusal.
            entry.set("planstatus", id == 3003 ? "B" : "C");
            entry.set("bizstatus", "A");
        }
        Store.save(order);
        // Pick list 1001 has demand 10 with 10 issued; pick list 1002 has demand 8 with none
        // issued.
        stock(1001L, 2001L, 3001L, 10, 10);
        stock(1002L, 2002L, 3002L, 8, 0);
        // These rules let the move op push return and pick bills from pick-list rows into their
        // billentry rows.
        Host.convertEntry("pom_mftstock", RETURN, "stockentry", "billentry");
        Host.convertEntry("pom_mftstock", PRO, "stockentry", "billentry");
    }

    /** The inventory application refusing an operation on its bills. */
    public static class Refuse extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity bill : getDataEntities()) {
                // Every bill gets an error, so the target operation it is registered on always
                // fails.
                addErrorMessage(bill, "period closed");
            }
        }
    }

    private static void stock(long id, long entryId, long orderEntryId, int demand, int issued) {
        DynamicObject stock = Store.newObject("pom_mftstock");
        stock.set("id", id);
        stock.set("billno", "PL-" + id);
        stock.set("orderentryid", orderEntryId);
        DynamicObject entry = stock.getDynamicObjectCollection("stockentry").addNew();
        entry.set("id", entryId);
        entry.set("materialid", 80L);
        entry.set("demandqty", new BigDecimal(demand));
        entry.set("actissueqty", new BigDecimal(issued));
        Store.save(stock);
    }

    /** A move bill taking qtyOut from order entry 3001's pick list and giving qtyIn to orderEntryIn's (3002's pick list). */
    private static DynamicObject move(long id, String status, int qtyOut, int qtyIn, long orderEntryIn) {
        DynamicObject bill = Store.newObject(MOVE);
        bill.set("id", id);
        bill.set("billno", "MM-" + id);
        bill.set("billstatus", status);
        bill.set("productiondomain", "A");
        bill.set("movematerialstype", "A");
        bill.set("transferouttype", "A");
        bill.set("transferintype", "A");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("moveentryentity");
        // Row ids are id*10+1 and id*10+2, e.g. 21 and 22 for bill 2. The in row's srcstockentryid
        // 2001 ties it to the out row's pick-list row.
        row(rows, id * 10 + 1, "A", 1001L, 2001L, 0L, 3001L, qtyOut);
        row(rows, id * 10 + 2, "B", 1002L, 2002L, 2001L, orderEntryIn, qtyIn);
        Store.save(bill);
        return bill;
    }

    private static void row(DynamicObjectCollection rows, long id, String type, long stockId, long stockEntryId, long src, long orderEntryId, int qty) {
        DynamicObject row = rows.addNew();
        row.set("id", id);
        row.set("linetype", type);
        row.set("stockid", stockId);
        row.set("stockentryid", stockEntryId);
        row.set("srcstockentryid", src);
        row.set("orderentryid", orderEntryId);
        row.set("moveqty", new BigDecimal(qty));
        // Every row starts with a movable quantity of 10, which submit later refreshes.
        row.set("canmoveqty", BigDecimal.TEN);
    }

    private static OperationResult run(String opKey, Class<?> plugin, Object... ids) {
        // The plugin stays registered after the call, and some tests run the same operation again
        // directly.
        Host.register(MOVE, opKey, plugin);
        return OperationServiceHelper.executeOperate(opKey, MOVE, ids, OperateOption.create());
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    private static DynamicObject stored(String entity, Object id) {
        return Store.load(entity, id);
    }

    @Test
    void saveChecksThatTheRowsPointingAtAMovedRowAddUpToItAndDropsBlankRows() {
        DynamicObject ok = move(1L, "A", 5, 5, 3002L);
        ok.getDynamicObjectCollection("moveentryentity").addNew().set("moveqty", BigDecimal.ONE);
        Store.save(ok);
        move(2L, "A", 5, 4, 3002L);

        OperationResult result = run("save", MoveMaterialsSaveOp.class, 1L, 2L);

        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertEquals(List.of("第1行的挪料数量合计与第2行的挪料数量合计不相等，不允许保存。"), messages(result));
        assertEquals(2, stored(MOVE, 1L).getDynamicObjectCollection("moveentryentity").size());
    }

    @Test
    void submitRefreshesTheMovableQuantityAndRejectsAMoveLargerThanIt() {
        move(1L, "A", 5, 5, 3002L);
        move(2L, "A", 12, 12, 3002L);

        assertTrue(run("submit", MoveMaterialsSubmitOp.class, 1L).isSuccess());
        // This reuses the submit op that the previous run call registered.
        OperationResult result = OperationServiceHelper.executeOperate("submit", MOVE, new Object[]{2L}, OperateOption.create());

        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals(List.of("第1行挪料数量大于可挪料数量，不允许提交。", "第2行挪料数量大于可挪料数量，不允许提交。"), messages(result));
        DynamicObjectCollection rows = stored(MOVE, 1L).getDynamicObjectCollection("moveentryentity");
        assertEquals("B", stored(MOVE, 1L).getString("billstatus"));
        assertEquals(0, rows.get(0).getBigDecimal("canmoveqty").compareTo(BigDecimal.TEN));
        assertEquals(0, rows.get(1).getBigDecimal("canmoveqty").compareTo(new BigDecimal(8)));
    }

    @Test
    void submitCanDropZeroRowsAndWantsTheAuxPropertiesThatAffectPlanning() {
        DynamicObject aux = Store.newObject("bd_auxproperty");
        aux.set("flexfield", "f1");
        aux.set("name", "colour");
        Store.save(aux);
        DynamicObject material = Store.newObject("bd_material");
        material.set("isuseauxpty", true);
        DynamicObject auxRow = material.getDynamicObjectCollection("auxptyentry").addNew();
        auxRow.set("isaffectplan", true);
        auxRow.set("auxpty", aux);
        Store.save(material);
        DynamicObject mftInfo = Store.newObject("bd_materialmftinfo");
        mftInfo.set("masterid", material);
        mftInfo.set("isbompauxattmust", true);
        Store.save(mftInfo);
        DynamicObject bill = move(1L, "A", 5, 5, 3002L);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("moveentryentity");
        row(rows, 13L, "B", 1002L, 2002L, 2001L, 3002L, 0);
        rows.get(1).set("materialid", mftInfo);
        Store.save(bill);
        Host.register(MOVE, "submit", MoveMaterialsSubmitOp.class);
        OperateOption option = OperateOption.create();
        option.setVariableValue("deletemoveqtyiszero", "true");

        OperationResult result = OperationServiceHelper.executeOperate("submit", MOVE, new Object[]{1L}, option);

        assertEquals(List.of("分录第2行辅助属性（colour）必录，请录入辅助属性。"), messages(result));
        assertEquals(2, stored(MOVE, 1L).getDynamicObjectCollection("moveentryentity").size());
    }

    @Test
    void submitAsksForTheRowNumbersThatTheSharedValidatorReads() {
        move(1L, "A", 5, 5, 3002L);
        Host.register(MOVE, "submit", MoveMaterialsSubmitOp.class);
        // FIELDS is static, so it is cleared to keep fields from earlier tests out of the check.
        FieldProbe.FIELDS.clear();

        // Registers FieldProbe on submit next to the submit op; the probe records the fields
        // loaded for validation.
        run("submit", FieldProbe.class, 1L);

        assertTrue(FieldProbe.FIELDS.contains("seq"));
    }

    @Test
    void newBillsSubmittedTogetherKeepTheRowsTheirOwnRowsTakeFrom() {
        DynamicObject first = move(1L, "A", 5, 5, 3002L);
        DynamicObject second = move(2L, "A", 4, 4, 3002L);
        second.getDynamicObjectCollection("moveentryentity").get(0).set("stockentryid", 2002L);
        second.getDynamicObjectCollection("moveentryentity").get(1).set("srcstockentryid", 2002L);
        first.set("id", null);
        second.set("id", null);
        Host.register(MOVE, "submit", MoveMaterialsSubmitOp.class);
        OperateOption option = OperateOption.create();
        option.setVariableValue("deletenomatchrel", "true");

        OperationServiceHelper.executeOperate("submit", MOVE, new DynamicObject[]{first, second}, option);

        assertEquals(2, first.getDynamicObjectCollection("moveentryentity").size());
        assertEquals(2, second.getDynamicObjectCollection("moveentryentity").size());
    }

    @Test
    void auditRejectsQuantityTakenByAnotherOpenBillAndOrdersNotReleased() {
        move(1L, "B", 6, 6, 3002L);
        move(2L, "A", 1, 1, 3003L);
        move(3L, "A", 3, 1, 3002L);
        move(4L, "A", 5, 1, 3002L);
        Host.register(MOVE, "audit", MoveMaterialsAuditOp.class);

        OperationResult first = OperationServiceHelper.executeOperate("audit", MOVE, new Object[]{1L}, OperateOption.create());
        OperationResult second = OperationServiceHelper.executeOperate("audit", MOVE, new Object[]{2L, 3L}, OperateOption.create());
        OperationResult third = OperationServiceHelper.executeOperate("audit", MOVE, new Object[]{4L}, OperateOption.create());

        assertTrue(first.isSuccess());
        assertEquals(List.of(3L), second.getSuccessPkIds());
        assertEquals(List.of("第2行分录组件清单对应的生产工单分录的计划状态不为下达或业务状态不为正常，不允许审核。"), messages(second));
        assertEquals(List.of("挪料单MM-4第1行挪料数量大于可挪料数量，不允许审核。"), messages(third));
    }

    @Test
    void billsAuditedTogetherCountEachOtherAsWhenAuditedOneAfterTheOther() {
        DynamicObject first = move(1L, "B", 6, 1, 3002L);
        DynamicObject second = move(2L, "B", 6, 1, 3002L);

        OperationResult alone = Jobs.run(MOVE, "audit", MoveMaterialsAuditOp.class, first);
        OperationResult together = Jobs.run(MOVE, "audit", OperateOption.create(), List.of(), first, second);

        assertEquals(List.of("MM-1: 挪料单MM-1第1行挪料数量大于可挪料数量，不允许审核。"), Jobs.messages(alone));
        assertEquals(List.of("MM-1: 挪料单MM-1第1行挪料数量大于可挪料数量，不允许审核。",
                "MM-2: 挪料单MM-2第1行挪料数量大于可挪料数量，不允许审核。"), Jobs.messages(together));
    }

    @Test
    void moveTakesTheQuantityFromOnePickListToTheOtherAndUnmovePutsItBack() {
        move(1L, "C", 5, 5, 3002L);
        DynamicObject leftover = Store.newObject(RETURN);
        leftover.set("billentity", RETURN);
        leftover.set("billstatus", "C");
        DynamicObject leftoverRow = leftover.getDynamicObjectCollection("billentry").addNew();
        leftoverRow.set("bizsourcebilltypee_id", MOVE);
        leftoverRow.set("bizsourcebillid", 1L);
        Object leftoverId = Store.save(leftover);

        OperationResult moved = run("movematerials", MoveMaterialsOp.class, 1L);

        assertTrue(moved.isSuccess());
        assertNull(stored(RETURN, leftoverId));
        DynamicObject bill = stored(MOVE, 1L);
        // After a successful move, hasmovematerials is "1" and indeal is reset to "0".
        assertEquals("1", bill.getString("hasmovematerials"));
        assertEquals("0", bill.getString("indeal"));
        DynamicObject out = bill.getDynamicObjectCollection("moveentryentity").get(0);
        DynamicObject in = bill.getDynamicObjectCollection("moveentryentity").get(1);
        DynamicObject returned = stored(RETURN, out.get("returnorderid")).getDynamicObjectCollection("billentry").get(0);
        DynamicObject picked = stored(PRO, in.get("proorderid")).getDynamicObjectCollection("billentry").get(0);
        assertEquals("C", stored(RETURN, out.get("returnorderid")).getString("billstatus"));
        assertEquals("C", stored(PRO, in.get("proorderid")).getString("billstatus"));
        // The return bill comes from the out row's pick-list row 2001, and the pick bill from the
        // in row's row 2002; both carry the moved 5.
        assertEquals(List.of(2001L, 5), List.of(returned.get("srcbillentryid"), returned.getInt("qty")));
        assertEquals(List.of(2002L, 5), List.of(picked.get("srcbillentryid"), picked.getInt("qty")));
        assertEquals(out.getPkValue(), returned.get("bizsourceentryid"));
        // The pick bill's tracker must link back to two source nodes.
        assertEquals(2, kd.bos.servicehelper.botp.BFTrackerServiceHelper.loadLinkUpNodes(PRO, "billentry",
                new Long[]{in.getLong("proorderid")}, null, null).get(0).getSNodes().size());

        OperationResult unmoved = run("unmovematerials", UnMoveMaterialsOp.class, 1L);

        assertTrue(unmoved.isSuccess());
        assertNull(stored(RETURN, out.get("returnorderid")));
        assertNull(stored(PRO, in.get("proorderid")));
        bill = stored(MOVE, 1L);
        assertEquals("0", bill.getString("hasmovematerials"));
        assertNull(bill.getDynamicObjectCollection("moveentryentity").get(1).get("proorderid"));
        // A second unmove on a bill that is no longer moved is refused.
        assertEquals(List.of("没有执行挪料的挪料单不允许取消挪料。"), messages(run("unmovematerials", UnMoveMaterialsOp.class, 1L)));
    }

    @Test
    void billsMovingFromTheSamePickListRowEachGetTheirOwnTargetRows() {
        move(1L, "C", 5, 5, 3002L);
        move(2L, "C", 3, 3, 3002L);

        assertTrue(run("movematerials", MoveMaterialsOp.class, 1L, 2L).isSuccess());

        for (long id = 1L; id <= 2L; id++) {
            DynamicObject out = stored(MOVE, id).getDynamicObjectCollection("moveentryentity").get(0);
            DynamicObject returned = stored(RETURN, out.get("returnorderid")).getDynamicObjectCollection("billentry").get(0);
            assertEquals(List.of(id, out.getInt("moveqty")), List.of(returned.get("bizsourcebillid"), returned.getInt("qty")));
        }
        assertTrue(run("unmovematerials", UnMoveMaterialsOp.class, 1L, 2L).isSuccess());
        assertTrue(Store.stored(RETURN).isEmpty());
        assertTrue(Store.stored(PRO).isEmpty());
    }

    @Test
    void billsOfBothProductionDomainsArePushedFromTheirOwnPickLists() {
        for (long id = 1101L; id <= 1102L; id++) {
            DynamicObject stock = Store.newObject("prop_mftstock");
            stock.set("id", id);
            stock.getDynamicObjectCollection("stockentry").addNew().set("id", id + 1000);
            Store.save(stock);
        }
        Host.convertEntry("prop_mftstock", RETURN, "stockentry", "billentry");
        Host.convertEntry("prop_mftstock", PRO, "stockentry", "billentry");
        move(1L, "C", 5, 5, 3002L);
        DynamicObject process = move(2L, "C", 2, 2, 3002L);
        process.set("productiondomain", "B");
        for (DynamicObject row : process.getDynamicObjectCollection("moveentryentity")) {
            row.set("stockid", row.getLong("stockid") + 100);
            row.set("stockentryid", row.getLong("stockentryid") + 100);
        }
        Store.save(process);

        assertTrue(run("movematerials", MoveMaterialsOp.class, 2L, 1L).isSuccess());

        DynamicObject in = stored(MOVE, 2L).getDynamicObjectCollection("moveentryentity").get(1);
        assertEquals(2102L, stored(PRO, in.get("proorderid")).getDynamicObjectCollection("billentry").get(0).get("srcbillentryid"));
    }

    @Test
    void aTargetBillThatCannotBeAuditedRollsTheWholeMoveBack() {
        move(1L, "C", 5, 5, 3002L);
        Host.register(PRO, "audit", Refuse.class);

        OperationResult result = run("movematerials", MoveMaterialsOp.class, 1L);

        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("period closed"));
        assertTrue(Store.stored(RETURN).isEmpty());
        assertTrue(Store.stored(PRO).isEmpty());
        DynamicObject bill = stored(MOVE, 1L);
        assertFalse(bill.getBoolean("hasmovematerials"));
        assertEquals("0", bill.getString("indeal"));
        assertNull(bill.getDynamicObjectCollection("moveentryentity").get(0).get("returnorderid"));
    }

    @Test
    void unmoveWhoseTargetCannotBeDeletedRestoresTheTargetsAndKeepsTheBillMoved() {
        move(1L, "C", 5, 5, 3002L);
        run("movematerials", MoveMaterialsOp.class, 1L);
        Object proId = stored(MOVE, 1L).getDynamicObjectCollection("moveentryentity").get(1).get("proorderid");
        Host.register(PRO, "delete", Refuse.class);

        OperationResult result = run("unmovematerials", UnMoveMaterialsOp.class, 1L);

        assertEquals("period closed", result.getMessage());
        assertEquals("C", stored(PRO, proId).getString("billstatus"));
        assertEquals(1, Store.stored(RETURN).size());
        assertEquals("C", Store.stored(RETURN).get(0).getString("billstatus"));
        assertEquals("1", stored(MOVE, 1L).getString("hasmovematerials"));
        assertEquals(List.of("已挪料的挪料单不允许再次挪料。"), messages(run("movematerials", MoveMaterialsOp.class, 1L)));
    }
}
