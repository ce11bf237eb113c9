/*
 * Tests the component-list operations and the quantity formulas of MPDMMftGenStocksUtils they rest
 * on. StockUpdateOp rebuilds a list's BOM rows from its order's quantity and BOM and fills empty
 * cost centres. StockUpdateQtyOp recomputes used, work-in-progress, unissued and sendable
 * quantities. reset() stores the order and its two BOMs, stock() stores a list for that order with
 * one hand-entered row, and update() runs the rebuild on one list. rows() reads the stored rows
 * back as "standard/demand" per material in seq order.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import static kd.bd.mpdm.opplugin.Jobs.bill;
import static kd.bd.mpdm.opplugin.Jobs.ref;
import static kd.bd.mpdm.opplugin.Jobs.row;
import static kd.bd.mpdm.opplugin.Jobs.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Component lists: rebuilding a list from its order's BOM, and the quantities on its rows. */
class StockListTest {
    private static final String STOCK = "pom_mftstock";
    private DynamicObject trans;
    private DynamicObject order;

    /**
     * Stores a material master numbered M plus its id, and its manufacturing info row at id + 100
     * pointing back to it. Only the master is returned, and list rows read it back as its id, such
     * as "12".
     */
    static DynamicObject material(long id) {
        DynamicObject m = ref("bd_material", "id", id, "number", "M" + id);
        ref("bd_materialmftinfo", "id", id + 100, "masterid", m);
        return m;
    }

    /** Order MO-1 of 10 P; P's BOM: phantom A x2 (B x3, C fixed 5) and D x1/2 with 10% loss + 1. */
    @BeforeEach
    void reset() {
        Host.reset();
        // Transaction type 51 considers loss, so D's demand includes its scrap. Type 52, made in
        // the first test, does not.
        trans = ref("mpdm_transactproduct", "id", 51L, "isconsiderloss", true);
        DynamicObject p = material(11), a = material(12), b = material(13), c = material(14), d = material(15);
        DynamicObject bomA = bill("pdm_mftbom", "id", 62L, "status", "C", "material", a);
        row(bomA, "entry", "entrymaterial", b, "entryqtynumerator", 3, "entryqtydenominator", 1);
        // Quantity type B makes C a fixed 5, however many A are needed.
        row(bomA, "entry", "entrymaterial", c, "entryqtytype", "B", "entryqtynumerator", 5, "entryqtydenominator", 1);
        DynamicObject bomP = bill("pdm_mftbom", "id", 61L, "status", "C", "material", p);
        // The jump-level flag makes A a phantom: the list gets a row for A and rows for A's own
        // components scaled by A's quantity.
        row(bomP, "entry", "entrymaterial", a, "entryqtynumerator", 2, "entryqtydenominator", 1, "entryisjumplevel", true);
        // D needs 1/2 per P, with a 10% scrap rate and 1 fixed scrap.
        row(bomP, "entry", "entrymaterial", d, "entryqtynumerator", 1, "entryqtydenominator", 2, "entryscraprate", 10,
                "entryfixscrap", 1);
        Store.save(bomA);
        Store.save(bomP);
        order = bill("pom_mftorder", "id", 3001L, "billno", "MO-1", "transactiontype", trans);
        row(order, "treeentryentity", "id", 3101L, "bomid", bomP, "baseqty", 10);
        Store.save(order);
    }

    private DynamicObject stock(DynamicObject transaction) {
        // The list starts with one row for material 16, not from the BOM, at fixed quantity 2 with
        // demand 2; the rebuild keeps this row.
        DynamicObject stock = bill(STOCK, "billno", "MO-1-1", "billstatus", "A", "orderid", "3001",
                "orderentryid", bill("pom_mftorder_f7", "id", 3101L), "transactiontypeid", transaction);
        row(stock, "stockentry", "materielmasterid", material(16), "isbomextend", false, "qtytype", "B",
                "qtynumerator", 2, "qtydenominator", 1, "demandqty", 2);
        Store.save(stock);
        return stock;
    }

    private OperationResult update(DynamicObject stock) {
        Host.register(STOCK, "updatestock", StockUpdateOp.class);
        // Runs the rebuild on the list by primary key only, with a null option.
        return OperationServiceHelper.executeOperate("updatestock", STOCK, new Object[]{stock.getPkValue()}, null);
    }

    /** material number -> "standqty/demandqty" of the stored list, in seq order. */
    private Map<String, String> rows(Object stockId) {
        // Rows are sorted by seq before going into a LinkedHashMap, so toString shows list order;
        // two rows of the same material would overwrite one another.
        Map<String, String> rows = new LinkedHashMap<>();
        DynamicObject stock = Store.load(STOCK, stockId);
        stock.getDynamicObjectCollection("stockentry").stream().sorted((x, y) -> x.getInt("seq") - y.getInt("seq"))
                .forEach(r -> rows.put(r.getString("materielmasterid"),
                        r.getBigDecimal("standqty").stripTrailingZeros().toPlainString() + "/"
                                + r.getBigDecimal("demandqty").stripTrailingZeros().toPlainString()));
        return rows;
    }

    @Test
    void updateExpandsTwoLevelBomWithAndWithoutLoss() {
        DynamicObject stock = stock(trans);
        assertTrue(update(stock).isSuccess());
        // A = 10 x 2 = 20, and B = 20 x 3 = 60 through the phantom. C stays at its fixed 5. D = 10
        // x 1/2 = 5 standard and 5 + 10% + 1 = 6.5 demand. Row 16 keeps demand 2 and reads
        // standard 0.
        assertEquals("{12=20/20, 13=60/60, 14=5/5, 15=5/6.5, 16=0/2}", rows(stock.getPkValue()).toString());
        DynamicObject child = Store.load(STOCK, stock.getPkValue()).getDynamicObjectCollection("stockentry").stream()
                .filter(r -> "13".equals(r.getString("materielmasterid"))).findFirst().get();
        DynamicObject phantom = Store.load(STOCK, stock.getPkValue()).getDynamicObjectCollection("stockentry").stream()
                .filter(r -> "12".equals(r.getString("materielmasterid"))).findFirst().get();
        // B's row points at the phantom A's row as its parent entry.
        assertEquals(phantom.getPkValue(), child.get("pstockentryid"));
        assertEquals("C", phantom.getString("issuemode"));

        DynamicObject noLoss = stock(ref("mpdm_transactproduct", "id", 52L, "isconsiderloss", false));
        assertTrue(update(noLoss).isSuccess());
        // Under transaction 52 loss is ignored, so D's demand equals its standard of 5.
        assertEquals("5/5", rows(noLoss.getPkValue()).get("15"));
    }

    @Test
    void updateAfterOrderQuantityChangeRecomputes() {
        DynamicObject stock = stock(trans);
        update(stock);
        // Changes the stored order in place, with no save, so the next rebuild reads quantity 4.
        Store.stored("pom_mftorder", 3001L).getDynamicObjectCollection("treeentryentity").get(0).set("baseqty", new BigDecimal(4));
        assertTrue(update(stock).isSuccess());
        // With 4: A 8, B 24, C still 5, and D 2 standard with 2 + 10% + 1 = 3.2 demand.
        assertEquals("{12=8/8, 13=24/24, 14=5/5, 15=2/3.2, 16=0/2}", rows(stock.getPkValue()).toString());
    }

    /** The cost-centre service: the supply org maps the first bill sent to cost centre 900. */
    private static void costCenterService() {
        // The field mapping says each row's ecostcenter comes from its supplyorgid. The
        // cost-centre answer carries a single list holding the pair 900 / CC-900.
        Host.service("CostCenterService.getMappingFieldByEntity",
                a -> Map.of("stockentry.ecostcenter", List.of(Pair.of("stockentry.supplyorgid", "bos_org"))));
        Host.service("CostCenterService.getCostCenterByMappingParam",
                a -> Map.of("success", true, "data", List.of(List.of(Pair.of(900L, "CC-900")))));
    }

    @Test
    void updateFillsEmptyCostCentersFromTheCostCenterService() {
        costCenterService();
        DynamicObject stock = stock(trans);
        assertTrue(update(stock).isSuccess());
        // Every row, the hand-entered row 16 included, ends with cost centre 900.
        assertTrue(Store.load(STOCK, stock.getPkValue()).getDynamicObjectCollection("stockentry").stream()
                .allMatch(r -> "900".equals(r.getString("ecostcenter"))));
    }

    @Test
    void updateFillsCostCentersOfABillAfterOneWithNoRows() {
        costCenterService();
        DynamicObject emptyOrder = bill("pom_mftorder", "id", 3002L, "billno", "MO-2", "transactiontype", trans);
        row(emptyOrder, "treeentryentity", "id", 3102L, "bomid", ref("pdm_mftbom", "id", 63L, "status", "C"), "baseqty", 1);
        Store.save(emptyOrder);
        // MO-2-1 has no rows and its BOM 63 has none either. Passing it first shows that the next
        // bill's rows still receive 900.
        DynamicObject noRows = ref(STOCK, "billno", "MO-2-1", "billstatus", "A", "orderid", "3002",
                "orderentryid", bill("pom_mftorder_f7", "id", 3102L), "transactiontypeid", trans);
        DynamicObject stock = stock(trans);
        Host.register(STOCK, "updatestock", StockUpdateOp.class);
        assertTrue(OperationServiceHelper.executeOperate("updatestock", STOCK, new Object[]{noRows.getPkValue(), stock.getPkValue()}, null).isSuccess());
        assertTrue(Store.load(STOCK, stock.getPkValue()).getDynamicObjectCollection("stockentry").stream()
                .allMatch(r -> "900".equals(r.getString("ecostcenter"))));
    }

    @Test
    void updateStopsOnMissingBomOrPickedRows() {
        // With the order's BOM cleared there is nothing to expand: the update fails and the list
        // keeps its single hand-entered row.
        order.getDynamicObjectCollection("treeentryentity").get(0).set("bomid", null);
        Store.save(order);
        DynamicObject stock = stock(trans);
        OperationResult result = update(stock);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("没有可展开的BOM"), result.getMessage());
        assertEquals(1, Store.load(STOCK, stock.getPkValue()).getDynamicObjectCollection("stockentry").size());

        // Adds a BOM row with 3 already issued. With the BOM still missing, the first reported
        // message is about this picked row.
        row(stock, "stockentry", "isbomextend", true, "actissueqty", 3);
        Store.save(stock);
        result = update(stock);
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().contains("已领料"));
    }

    @Test
    void updateQtyRecomputesUseAndWipButNotInitialBills() {
        // Sets finished quantity 4 on the stored order in place.
        Store.stored("pom_mftorder", 3001L).getDynamicObjectCollection("treeentryentity").get(0).set("stockinqty", new BigDecimal(4));
        DynamicObject stock = stock(trans);
        set(stock.getDynamicObjectCollection("stockentry").get(0), "actissueqty", 6, "rejectedqty", 1, "scrapqty", 0.5,
                "extraratioqty", 2);
        // Issued 6 less 1 rejected gives 5 picked against demand 2 and extraratioqty 2.
        Store.save(stock);
        // A second list flagged isinitbill, sent in the same call, is left untouched.
        DynamicObject init = stock(trans);
        Store.save(set(init, "isinitbill", true));
        Host.register(STOCK, "updateqty", StockUpdateQtyOp.class);
        OperationServiceHelper.executeOperate("updateqty", STOCK, new Object[]{stock.getPkValue(), init.getPkValue()}, null);
        // Unissued is demand 2 - picked 5 = -3. Can-send is extraratioqty 2 - picked 5 = -3, held
        // at 0.
        DynamicObject row = Store.load(STOCK, stock.getPkValue()).getDynamicObjectCollection("stockentry").get(0);
        // fixed 2 per order once anything is finished; picked 5 - used 2 - scrapped 0.5
        assertEquals("2|2.5|-3|0", row.getBigDecimal("useqty").toPlainString() + "|" + row.getBigDecimal("wipqty").toPlainString() + "|"
                + row.getBigDecimal("unissueqty").toPlainString() + "|" + row.getBigDecimal("cansendqty").toPlainString());
        // The initial list's useqty stays unset.
        assertEquals(null, Store.load(STOCK, init.getPkValue()).getDynamicObjectCollection("stockentry").get(0).get("useqty"));
    }

    @Test
    void quantityRules() {
        BigDecimal ten = BigDecimal.TEN;
        // variable: 10 x 1/3 x 60%, fixed: 1/4 whatever the product quantity
        assertEquals("2", MPDMMftGenStocksUtils.calStandQty("A", BigDecimal.ONE, new BigDecimal(3), ten, new BigDecimal(60)).toPlainString());
        // A zero denominator gives zero rather than a division error.
        assertEquals("0.25", MPDMMftGenStocksUtils.calStandQty("B", BigDecimal.ONE, new BigDecimal(4), ten, null).toPlainString());
        assertEquals(0, MPDMMftGenStocksUtils.calStandQty("A", BigDecimal.ONE, BigDecimal.ZERO, ten, null).signum());
        // loss 20% and 1 fixed: B adds the rate, A divides by the yield, none or no loss keeps the standard
        BigDecimal rate = new BigDecimal(20);
        // B gives 10 x 1.2 + 1 = 13, and A gives 10 / 0.8 + 1 = 13.5.
        assertEquals("13", MPDMMftGenStocksUtils.calDemandQty(ten, rate, BigDecimal.ONE, true, "B").toPlainString());
        assertEquals("13.5", MPDMMftGenStocksUtils.calDemandQty(ten, rate, BigDecimal.ONE, true, "A").toPlainString());
        assertEquals("10", MPDMMftGenStocksUtils.calDemandQty(ten, rate, BigDecimal.ONE, false, "B").toPlainString());
        assertEquals("10", MPDMMftGenStocksUtils.calDemandQty(ten, rate, BigDecimal.ONE, true, "").toPlainString());
        // picked 12 - 2 + 1 = 11 of demand 10 (limit 12): unissued -1, can send 1; wip never below 0
        DynamicObject row = bill("row", "demandqty", 10, "extraratioqty", 12, "actissueqty", 12, "rejectedqty", 2, "feedingqty", 1,
                "useqty", 20);
        // Unissued is 10 - 11 = -1 and can-send is 12 - 11 = 1. WIP is 11 - used 20 = -9, held at
        // 0.
        assertEquals("-1|1|0", MPDMMftGenStocksUtils.aculUnSendQty(row) + "|" + MPDMMftGenStocksUtils.aculCanSendQty(row) + "|"
                + MPDMMftGenStocksUtils.aculWIPQty(row));
        set(row, "extraratioqty", 10);
        // Lowering extraratioqty to 10 gives 10 - 11 = -1, which can-send holds at 0.
        assertEquals(0, MPDMMftGenStocksUtils.aculCanSendQty(row).signum());
    }
}
