/*
 * Tests component lists (pom_mftstock) that the order save and submit plug-ins build from an order
 * entry's BOM, and the fixlink operation that links an existing list back to its entry. reset
 * saves an org, a product material, a BOM with two component rows, and a transaction type. order
 * builds a bill with one entry on that BOM. save names the component-list entity in the
 * "manustock" variable. Lists are then found through Store.stored and compared by their demand
 * quantities.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import static kd.bd.mpdm.opplugin.manufacturemodel.OrderSubmitAndAuditTest.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.opplugin.fixdata.FixOrderStockLink;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class OrderSaveStockTest {
    private static final String ORDER = "pom_mftorder";
    private static final String STOCK = "pom_mftstock";

    @BeforeEach
    void reset() {
        Host.reset();
        saved("bos_org", 1L);
        DynamicObject product = saved("bd_material", 11L, "issuemode", "D");
        DynamicObject bom = saved("pdm_mftbom", 501L, "material", product);
        for (long i = 0; i < 2; i++) {
            DynamicObject row = bom.getDynamicObjectCollection("entry").addNew();
            row.set("entrymaterial", saved("bd_material", 12L + i));
            // Component ratios are 2/1 for the first row and 1/1 for the second. An entry of qty
            // 10 then needs 20 and 10, and qty 3 needs 6 and 3.
            row.set("entryqtynumerator", BigDecimal.valueOf(2 - i));
            row.set("entryqtydenominator", BigDecimal.ONE);
        }
        Store.save(bom);
        saved("mpdm_transactproduct", 51L);
    }

    private static DynamicObject order(long id, long qty, String source) {
        DynamicObject order = Store.newObject(ORDER);
        order.set("id", id);
        order.set("billno", "MO-" + id);
        order.set("org", Store.stored("bos_org", 1L));
        order.set("transactiontype", Store.stored("mpdm_transactproduct", 51L));
        DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
        entry.set("seq", 1);
        entry.set("material", Store.stored("bd_material", 11L));
        entry.set("bomid", Store.stored("pdm_mftbom", 501L));
        entry.set("qty", BigDecimal.valueOf(qty));
        entry.set("baseqty", BigDecimal.valueOf(qty));
        entry.set("sourcebillnumber", source);
        return order;
    }

    private static OperationResult save(String opKey, DynamicObject... bills) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("manustock", STOCK);
        return OperationServiceHelper.executeOperate(opKey, ORDER, bills, option);
    }

    /**
     * The values are converted to double so the list comparison does not depend on BigDecimal
     * scale, which equals takes into account.
     */
    private static List<Double> demand(DynamicObject stock) {
        return stock.getDynamicObjectCollection("stockentry").stream().map(r -> r.getBigDecimal("demandqty").doubleValue())
                .collect(Collectors.toList());
    }

    @Test
    void savingAnOrderWithABomMakesItsLinkedComponentListAndMarksDirectSend() {
        Host.register(ORDER, "save", OrderSaveAfterExeOp.class);
        save("save", order(1L, 10, null));

        List<DynamicObject> stocks = Store.stored(STOCK);
        assertEquals(1, stocks.size());
        DynamicObject entry = Store.stored(ORDER, 1L).getDynamicObjectCollection("treeentryentity").get(0);
        // The list points at the stored order entry through orderentryid.
        assertEquals(entry.getPkValue(), stocks.get(0).getDynamicObject("orderentryid").getPkValue());
        assertEquals(List.of(20.0, 10.0), demand(stocks.get(0)));
        assertTrue(entry.getBoolean("directsend"));
        // Exactly one link-up node means the new list is tracked back to its source order.
        assertEquals(1, BFTrackerServiceHelper.loadLinkUpNodes(STOCK, null, new Long[]{stocks.get(0).getLong("id")}, null, null).size());
    }

    @Test
    void submittingAChangedQuantityReexpandsTheListKeepingManualRowsAndDroppingListsOfBomlessEntries() {
        Host.register(ORDER, "save", OrderSaveAfterExeOp.class);
        Host.register(ORDER, "submit", OrderSubmitAfterExeOp.class);
        DynamicObject order = order(1L, 10, null);
        save("save", order);
        DynamicObject stock = Store.stored(STOCK).get(0);
        // A row added by hand with demand 1, before the quantity change. It must survive
        // re-expansion.
        stock.getDynamicObjectCollection("stockentry").addNew().set("demandqty", BigDecimal.ONE);
        Store.save(stock);
        DynamicObject stored = Store.load(ORDER, 1L);
        stored.getDynamicObjectCollection("treeentryentity").get(0).set("qty", BigDecimal.valueOf(3));
        stored.getDynamicObjectCollection("treeentryentity").get(0).set("baseqty", BigDecimal.valueOf(3));
        // Entry 99 has no BOM, and list 900 points at it. The submit is expected to delete that
        // list.
        DynamicObject bomless = stored.getDynamicObjectCollection("treeentryentity").addNew();
        bomless.set("id", 99L);
        saved(STOCK, 900L, "orderid", 1L, "orderentryid", 99L);

        save("submit", stored);

        assertNull(Store.stored(STOCK, 900L));
        DynamicObject updated = Store.stored(STOCK, stock.getPkValue());
        // The manual row stays first, followed by the BOM rows re-expanded for qty 3: 3×2 and 3×1.
        assertEquals(List.of(1.0, 6.0, 3.0), demand(updated));
        assertEquals("B", Store.stored(ORDER, 1L).getString("billstatus"));
    }

    @Test
    void anOrderWhoseSourceOrderWasMergedIsLeftOutAndLargeBatchesGoToTheEvent() {
        Host.register(ORDER, "save", OrderSaveAfterExeOp.class);
        DynamicObject merge = saved("pom_ordermerge", 90L);
        // A merge entry that names MO-7. Order 1, whose source bill is MO-7, must be left out.
        merge.getDynamicObjectCollection("entryentity").addNew().set("srcbillno", "MO-7");
        Store.save(merge);

        OperationResult result = save("save", order(1L, 10, "MO-7"), order(2L, 10, "MO-8"));

        // Order 1 is neither reported successful nor stored, so only order 2 gets a list.
        assertEquals(List.of(2L), result.getSuccessPkIds());
        assertNull(Store.stored(ORDER, 1L));
        assertEquals(1, Store.stored(STOCK).size());

        // With order_genStockByEvent on, order 3 gets no list directly. The count stays 1, and the
        // last recorded call is the event carrying its bill number as JSON.
        Host.appParams("mmcconfig").put("order_genStockByEvent", true);
        save("save", order(3L, 10, null));

        assertEquals(1, Store.stored(STOCK).size());
        Object[] event = Host.calls().get(Host.calls().size() - 1);
        assertEquals("event.mftorder_genstock", event[0]);
        assertEquals("{\"billnos\":[\"MO-3\"]}", ((Object[]) event[1])[0]);
    }

    @Test
    void aBomThatCannotBeExpandedGivesTheOrderAMessageAndNoList() {
        Host.register(ORDER, "save", OrderSaveAfterExeOp.class);
        DynamicObject order = order(1L, 10, null);
        // The bomid points at an object that is not a BOM, so no BOM can be expanded for row 1.
        order.getDynamicObjectCollection("treeentryentity").get(0).set("bomid", saved("bd_other", 999L));

        OperationResult result = save("save", order);

        assertEquals("工单第1行分录没有可展开的BOM。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(0, Store.stored(STOCK).size());
    }

    @Test
    void fixOrderStockLinkLinksAListToItsOrderEntryOnce() {
        Host.register(STOCK, "fixlink", FixOrderStockLink.class);
        DynamicObject stock = saved(STOCK, 700L, "orderid", 1L, "orderentryid", 10L);
        // An existing link row holds only the source bill id. fixlink is expected to fill the
        // source entry id from orderentryid (10) and record one row link.
        stock.getDynamicObjectCollection("billhead_lk").addNew().set("billhead_lk_sbillid", 5L);
        Store.save(stock);

        OperationServiceHelper.executeOperate("fixlink", STOCK, new Object[]{700L}, OperateOption.create());
        // Running fixlink a second time must add neither a second link row nor a second row link.
        OperationServiceHelper.executeOperate("fixlink", STOCK, new Object[]{700L}, OperateOption.create());

        List<DynamicObject> lk = Store.stored(STOCK, 700L).getDynamicObjectCollection("billhead_lk");
        assertEquals(1, lk.size());
        assertEquals(10L, lk.get(0).getLong("billhead_lk_sid"));
        assertEquals(1, Store.stored("botp_bfrowlink").size());
    }
}
