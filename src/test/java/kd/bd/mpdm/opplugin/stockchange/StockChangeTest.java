/*
 * Tests the component-list change bill against one stock list, MO-1-1 (pk 3501). Its single row
 * 35011 holds material D with demand 5 and 2 already issued. Each change bill carries one row that
 * either modifies list row 1 or adds a new row, and the tests run audit or submit on such bills
 * with StockChangeAuditTplOp or a validator registered. Audit must write the changes into the
 * list, link the rows and close the change logs. The validators must reject a change when another
 * change is unaudited, the order entry's business status is not normal, or the list or row does
 * not fit.
 */
package kd.bd.mpdm.opplugin.stockchange;

import static kd.bd.mpdm.opplugin.Jobs.bill;
import static kd.bd.mpdm.opplugin.Jobs.messages;
import static kd.bd.mpdm.opplugin.Jobs.ref;
import static kd.bd.mpdm.opplugin.Jobs.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.opplugin.stockchange.validator.StockChangeAuditValidator;
import kd.bd.mpdm.opplugin.stockchange.validator.StockChangeSubmitValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Change bills (pom_xmftstock) of the component list MO-1-1 of order entry 3101. */
class StockChangeTest {
    private static final String CHANGE = "pom_xmftstock";
    /**
     * The organization, materials D (15) and E (17), the order entry and the stock list are shared
     * fixtures, rebuilt before every test.
     */
    private DynamicObject org;
    private DynamicObject orderEntry;
    private DynamicObject stock;
    private DynamicObject matD;
    private DynamicObject matE;

    @BeforeEach
    void reset() {
        Host.reset();
        org = ref("bos_org", "id", 1L);
        matD = ref("bd_material", "id", 15L, "number", "D");
        matE = ref("bd_material", "id", 17L, "number", "E");
        DynamicObject order = bill("pom_mftorder", "id", 3001L, "billno", "MO-1");
        // Order entry 3101 starts with bizstatus A; the submit test later moves it to B.
        orderEntry = row(order, "treeentryentity", "id", 3101L, "bizstatus", "A", "planstatus", "C");
        Store.save(order);
        // The transaction type has isstockchange set to true; the audit validator test turns it
        // off to get an error.
        DynamicObject trans = ref("mpdm_transactproduct", "isstockchange", true);
        stock = bill("pom_mftstock", "id", 3501L, "billno", "MO-1-1", "billstatus", "C", "orderentryid", orderEntry,
                "transactiontypeid", trans);
        // Demand 5 with 2 issued: the modify case raises demand to 8, which leaves 6 unissued.
        row(stock, "stockentry", "id", 35011L, "seq", 1, "materialid", matD,
                "materielmasterid", matD, "demandqty", 5, "extraratioqty", 5, "actissueqty", 2);
        Store.save(stock);
    }

    /** A change bill with one row on the list's row 1 (B) or a new row (A). */
    private DynamicObject change(String billno, String status, String changeType, DynamicObject material, int demand) {
        DynamicObject bill = bill(CHANGE, "billno", billno, "billstatus", status, "org", org);
        // Only a B row points at list row 35011 and seq 1; an A row leaves both empty because its
        // list row does not exist yet.
        row(bill, "stockentry", "seq", 1, "entrychangetype", changeType, "stockno", "MO-1-1",
                "stockid", "3501", "stockentryid", "B".equals(changeType) ? "35011" : null, "stockentryseq", "B".equals(changeType) ? "1" : null,
                "entryorderentryid", orderEntry, "materialid", material, "materielmasterid", material, "demandqty", demand,
                "extraratioqty", demand);
        Store.save(bill);
        return bill;
    }

    @Test
    void auditAppliesChangedAndNewRowsAndLinksThem() {
        DynamicObject modify = change("XS-1", "B", "B", matD, 8);
        DynamicObject add = change("XS-2", "B", "A", matE, 3);
        for (DynamicObject bill : new DynamicObject[]{modify, add}) {
            // One change log with status A for each change row; audit should set every log to C.
            ref("pom_xmftstocklog", "xstockentryid", bill.getDynamicObjectCollection("stockentry").get(0).getPkValue(),
                    "billstatus", "A");
        }
        Host.register(CHANGE, "audit", StockChangeAuditTplOp.class);
        OperationResult result = OperationServiceHelper.executeOperate("audit", CHANGE,
                new Object[]{modify.getPkValue(), add.getPkValue()}, null);
        assertTrue(result.isSuccess(), messages(result).toString());

        List<DynamicObject> rows = Store.load("pom_mftstock", 3501L).getDynamicObjectCollection("stockentry");
        assertEquals(2, rows.size());
        // Demand 8 minus the 2 issued gives 6 for both unissueqty and cansendqty.
        assertEquals("8|6|6", rows.get(0).getBigDecimal("demandqty") + "|" + rows.get(0).getBigDecimal("unissueqty") + "|"
                + rows.get(0).getBigDecimal("cansendqty"));
        // The new row takes material E's master id 17, demand 3 and seq 2, after the existing row.
        assertEquals("17|3|2", rows.get(1).getString("materielmasterid") + "|" + rows.get(1).getBigDecimal("demandqty") + "|"
                + rows.get(1).get("seq"));
        DynamicObject addRow = Store.load(CHANGE, add.getPkValue()).getDynamicObjectCollection("stockentry").get(0);
        // Audit writes the new list row's pk back onto the add bill's row.
        assertEquals(rows.get(1).getPkValue(), addRow.get("stockentryid"));
        assertTrue(Store.stored("pom_xmftstocklog").stream().allMatch(l -> "C".equals(l.getString("billstatus"))));
        List<String> links = Store.stored("botp_bfrowlink").stream()
                .map(l -> l.getString("sentryid") + ">" + l.getString("tentryid")).collect(Collectors.toList());
        // Row links run from list row to change row: 35011 to the modify row, and the new list row
        // to the add row.
        assertTrue(links.contains("35011>" + modify.getDynamicObjectCollection("stockentry").get(0).getPkValue()), links.toString());
        assertTrue(links.contains(rows.get(1).getPkValue() + ">" + addRow.getPkValue()), links.toString());
        // The first call Host records is event.auditCalMaterial.
        assertEquals("event.auditCalMaterial", Host.calls().get(0)[0]);
    }

    @Test
    void submitIsStoppedByAnUnauditedChangeOrAnOrderNotNormal() {
        change("XS-1", "B", "B", matD, 8);
        // XS-1, with status B, touches the same list row and material as XS-2, so it blocks
        // submitting XS-2.
        DynamicObject second = change("XS-2", "A", "B", matD, 9);
        Host.register(CHANGE, "submit", StockChangeSubmitValidator.class);
        OperationResult result = OperationServiceHelper.executeOperate("submit", CHANGE, new Object[]{second.getPkValue()}, null);
        assertFalse(result.isSuccess());
        assertEquals("[XS-2: 第“1”行对应的组件清单分录物料D存在未审核的组件清单变更单“XS-1”。]", messages(result).toString());

        // With the pom parameter ismftstockctrlbusexe off and the order entry at bizstatus B, the
        // order-status message is the only one reported.
        Host.appParams("pom").put("ismftstockctrlbusexe", Boolean.FALSE);
        orderEntry.set("bizstatus", "B");
        // The changed row is saved through its parent order bill.
        Store.save((DynamicObject) orderEntry.getParent());
        result = OperationServiceHelper.executeOperate("submit", CHANGE, new Object[]{second.getPkValue()}, null);
        assertEquals(1, messages(result).size());
        assertTrue(messages(result).get(0).contains("业务状态为“正常”"));
    }

    @Test
    void auditValidatorChecksListStateAndModifiedRow() {
        // List status B and a transaction type without stock change each give one error.
        stock.set("billstatus", "B");
        stock.getDynamicObject("transactiontypeid").set("isstockchange", false);
        Store.save(stock);
        // Material E on list row 1, which holds D, gives the third error: no matching component
        // and row.
        DynamicObject bill = change("XS-1", "B", "B", matE, 8);
        Host.register(CHANGE, "audit", StockChangeAuditValidator.class);
        List<String> msgs = messages(OperationServiceHelper.executeOperate("audit", CHANGE, new Object[]{bill.getPkValue()}, null));
        assertEquals(3, msgs.size(), msgs.toString());
        // The three messages come in order: list not audited, stock change not enabled, and no
        // matching component code and row number.
        assertTrue(msgs.get(0).contains("未审核") && msgs.get(1).contains("未启用组件清单变更") && msgs.get(2).contains("不存在对应的组件编码和行号"));
    }
}
