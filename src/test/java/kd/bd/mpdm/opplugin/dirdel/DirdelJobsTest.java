/*
 * Runs submit and audit on direct-delivery handover bills, and submit on match schemes, through
 * Jobs.run. It then checks which bills changed status and which messages the failures produced.
 * The dirdel helper builds an unsaved bill whose source row and target row point, by id, at a
 * purchase order row and a component list row that the test stored. Each submit check reads the
 * state of those rows.
 */
package kd.bd.mpdm.opplugin.dirdel;

import static kd.bd.mpdm.opplugin.Jobs.bill;
import static kd.bd.mpdm.opplugin.Jobs.messages;
import static kd.bd.mpdm.opplugin.Jobs.ref;
import static kd.bd.mpdm.opplugin.Jobs.row;
import static kd.bd.mpdm.opplugin.Jobs.run;
import static kd.bd.mpdm.opplugin.Jobs.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.opplugin.directdelmatch.DirectDevMatchSubmitValidator;
import kd.bd.mpdm.opplugin.dirdel.validator.DirDelBillAuditValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;

class DirdelJobsTest {
    private static final String DIRDEL = "mpdm_dirdelbill";

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static DynamicObject dirdel(String billno, long souEntryId, long tarEntryId, int dirQty, int alloQty) {
        DynamicObject bill = bill(DIRDEL, "billno", billno, "billstatus", "A",
                "sourcebill", ref("bos_entityobject", "id", "pm_purorderbill"));
        // The source row carries a material without auxiliary properties and a lot-managed
        // inventory with batch L1. Its direct and allocated quantities are the two values the
        // equal-quantity check compares.
        row(bill, "sou_entry", "sou_entryid", souEntryId, "sou_mainmaterial", ref("bd_material", "isuseauxpty", false),
                "sou_dirdelbaseqty", dirQty, "sou_allobaseqty", alloQty,
                "sou_materialinv", ref("bd_materialinventoryinfo", "enablelot", true), "sou_batchno", "L1");
        row(bill, "tar_entry", "tar_entryid", tarEntryId, "tar_usebaseqty", 10, "tar_confirmbaseqty", 10);
        row(bill, "allo_entry");
        return bill;
    }

    @Test
    void submitChecksTheSourceOrderRowsAndTheComponentRowsOfTheTargetOrder() {
        DynamicObject po = bill("pm_purorderbill", "billstatus", "C", "closestatus", "A");
        row(po, "billentry", "rowclosestatus", "A", "rowterminatestatus", "A");
        // The second purchase order row is closed, with rowclosestatus B, which the source-row
        // check rejects.
        row(po, "billentry", "rowclosestatus", "B", "rowterminatestatus", "A");
        Store.save(po);
        DynamicObject order = bill("pom_mftorder");
        // Only the released row, with planstatus C, passes the target check. The row with
        // planstatus A is still planned.
        DynamicObject released = row(order, "treeentryentity", "bizstatus", "A", "planstatus", "C");
        DynamicObject planned = row(order, "treeentryentity", "bizstatus", "A", "planstatus", "A");
        Store.save(order);
        DynamicObject goodStock = bill("pom_mftstock", "billstatus", "C", "orderentryid", released);
        row(goodStock, "stockentry");
        DynamicObject plannedStock = bill("pom_mftstock", "billstatus", "C", "orderentryid", planned);
        row(plannedStock, "stockentry");
        Store.save(goodStock);
        Store.save(plannedStock);
        // Row ids are read from the saved bills and passed into the dirdel rows as sou_entryid and
        // tar_entryid.
        long poRow = po.getDynamicObjectCollection("billentry").get(0).getLong("id");
        long closedPoRow = po.getDynamicObjectCollection("billentry").get(1).getLong("id");
        long goodStockRow = goodStock.getDynamicObjectCollection("stockentry").get(0).getLong("id");
        long plannedStockRow = plannedStock.getDynamicObjectCollection("stockentry").get(0).getLong("id");

        DynamicObject good = dirdel("DD-1", poRow, goodStockRow, 10, 10);
        DynamicObject bad = dirdel("DD-2", closedPoRow, plannedStockRow, 10, 10);
        // DD-3 uses the same rows as DD-1, but allocates 8 against 10 sent directly, so only the
        // quantity check fails.
        DynamicObject unequal = dirdel("DD-3", poRow, goodStockRow, 10, 8);
        OperationResult result = run(DIRDEL, "submit", DirdelBillSubmitOp.class, good, bad, unequal);

        // Only DD-1 passes and moves from A to B. DD-2 fails both row checks and stays A, and DD-3
        // fails only on quantity.
        assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());
        assertEquals("B", stored(good, "billstatus"));
        assertEquals("A", stored(bad, "billstatus"));
        assertEquals(List.of(
                "DD-2: 送货方单据第1行不符合条件（单据状态=已审核、关闭状态=正常、行关闭状态=正常、行终止状态=正常），提交失败。",
                "DD-2: 收货方单据第1行不符合条件（单据状态=已审核、工单单据状态=已审核、业务状态=正常、计划状态=下达），提交失败。",
                "DD-3: 送货方单据第1行本次直送基本数量需等于分配基本数量，提交失败。"), messages(result));
    }

    @Test
    void auditRejectsACompletedBill() {
        DynamicObject open = bill(DIRDEL, "billno", "DD-1", "billstatus", "B", "complete", false);
        DynamicObject done = bill(DIRDEL, "billno", "DD-2", "billstatus", "B", "complete", true);
        // Only the validator is registered for audit. The open bill moves from B to C, while the
        // completed bill keeps B and gets the already-completed message.
        OperationResult result = run(DIRDEL, "audit", DirDelBillAuditValidator.class, open, done);
        assertEquals("C", stored(open, "billstatus"));
        assertEquals("B", stored(done, "billstatus"));
        assertEquals(List.of("DD-2: 已直送完成的直送交接单不允许再次直送。"), messages(result));
    }

    @Test
    void matchSchemeSubmitNeedsAFieldMapping() {
        DynamicObject mapped = bill("mpdm_directdelmatch", "number", "DM-1", "billstatus", "A");
        row(mapped, "colsmap", "srcfield", "material");
        DynamicObject empty = bill("mpdm_directdelmatch", "number", "DM-2", "billstatus", "A");
        // Only the scheme with a colsmap row submits. The scheme without a field mapping gets a
        // required-field message and keeps status A.
        OperationResult result = run("mpdm_directdelmatch", "submit", DirectDevMatchSubmitValidator.class, mapped, empty);
        assertEquals("B", stored(mapped, "billstatus"));
        assertEquals(List.of("DM-2: 请填写必录信息“字段映射”。"), messages(result));
    }
}
