/*
 * Pushes component lists and their change bills through the stock conversion plug-ins and checks
 * the lists that result. One test applies a change bill to a stored list, which updates a row and
 * adds a component from a bill of materials. Two tests convert several lists at once, merged or
 * separate, and check each row's quantity ratio. All tests use the push helper, which sends the
 * merged-order id on every push, and the org stored before each test.
 */
package kd.bd.mpdm.opplugin.botp;

import static kd.bd.mpdm.opplugin.Jobs.bill;
import static kd.bd.mpdm.opplugin.Jobs.ref;
import static kd.bd.mpdm.opplugin.Jobs.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Convert;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/** Conversions that update or merge component lists (pom_mftstock). */
class StockConvertPluginsTest {
    private static final String STOCK = "pom_mftstock";
    private DynamicObject org;

    /**
     * Adds the plug-in to the rule from the source to the stock list, then selects the given
     * primary keys. The custom parameter mergeorderid 3009 is sent every time, though only the
     * merge test stores an order with that id.
     */
    private static ConvertOperationResult push(String source, String plugin, Object... ids) {
        Convert.rule(source, STOCK).plugins.add(plugin);
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(source);
        args.setTargetEntityNumber(STOCK);
        args.getCustomParams().put("mergeorderid", "3009");
        for (Object id : ids) {
            args.getSelectedRows().add(new ListSelectedRow(id));
        }
        return ConvertServiceHelper.push(args);
    }

    @BeforeEach
    void reset() {
        Host.reset();
        org = ref("bos_org", "id", 1L);
    }

    @Test
    void changeBillUpdatesRowsAndAddsBomComponents() {
        DynamicObject matD = ref("bd_material", "id", 15L);
        DynamicObject matE = ref("bd_material", "id", 17L);
        DynamicObject mftD = ref("bd_materialmftinfo", "id", 25L, "masterid", matD);
        DynamicObject mftE = ref("bd_materialmftinfo", "id", 27L, "masterid", matE);
        DynamicObject bom = bill("pdm_mftbom", "id", 61L, "material", ref("bd_material", "id", 11L));
        // Bill-of-materials row 614 gives component 17 a fixed ratio of 1 per 4 and a 20 percent
        // scrap rate.
        row(bom, "entry", "id", 614L, "entrymaterial", matE, "entryqtytype", "A",
                "entryqtynumerator", 1, "entryqtydenominator", 4, "entryscraprate", 20);
        Store.save(bom);
        DynamicObject orderEntry = ref("pom_mftorder_f7", "id", 3101L, "baseqty", 10);
        // The order entry's base quantity of 10 and the transaction type's isconsiderloss flag are
        // the inputs for the new component's expected demand.
        DynamicObject stock = bill(STOCK, "id", 3501L, "billno", "MO-1-1", "org", org, "orderentryid", orderEntry,
                "transactiontypeid", ref("mpdm_transactproduct", "isconsiderloss", true));
        row(stock, "stockentry", "id", 35011L, "materialid", mftD, "materielmasterid", matD, "demandqty", 5, "actissueqty", 2);
        Store.save(stock);
        DynamicObject change = bill("pom_xmftstock", "billno", "XS-1", "org", org, "orderentryid", orderEntry);
        // The type B change row points at stored list row 35011 and asks for a demand of 8 and an
        // issue of 7.
        row(change, "stockentry", "entrychangetype", "B", "stockid", "3501", "stockentryid", 35011L, "materialid", mftD, "materielmasterid", matD,
                "demandqty", 8, "extraratioqty", 8, "actissueqty", 7);
        // The type A change row adds component 17 from bill-of-materials row 614.
        row(change, "stockentry", "entrychangetype", "A", "stockid", "3501", "bomentryid", 614L, "materialid", mftE, "materielmasterid", matE);
        Store.save(change);
        // These mappings carry stockid and stockentryid into srcbillid and srcbillentryid, so the
        // target rows name list 3501 and its row 35011, which is the list the assertions then find
        // updated.
        Convert.rule("pom_xmftstock", STOCK).fields.put("stockentry.srcbillid", "stockentry.stockid");
        Convert.rule("pom_xmftstock", STOCK).fields.put("stockentry.srcbillentryid", "stockentry.stockentryid");

        ConvertOperationResult result = push("pom_xmftstock", MftStockBotpConvertPlugin.class.getName(), change.getPkValue());
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject target = result.getTargetDataEntities().get(0);
        // The push yields the stored list 3501, not a new bill.
        assertEquals(3501L, target.getPkValue());
        // Each row prints as material:demand/sendable/issued. Component 15 takes the new demand of
        // 8 but keeps its issued 2, so its sendable quantity is 8 minus 2, which is 6. Component
        // 17 gets 10 times 1/4, which is 2.5, grossed up by 20 percent to 3, with nothing issued.
        List<String> rows = target.getDynamicObjectCollection("stockentry").stream()
                .map(r -> r.getString("materielmasterid") + ":" + r.getBigDecimal("demandqty").stripTrailingZeros().toPlainString() + "/"
                        + r.getBigDecimal("cansendqty").stripTrailingZeros().toPlainString() + "/" + r.getBigDecimal("actissueqty"))
                .collect(Collectors.toList());
        // the issued quantity stays the list's; the new component: 10 x 1/4 with 20% loss
        assertEquals("[15:8/6/2, 17:3/3/0]", rows.toString());
    }

    @Test
    void mergedListsGetOneNumberRatiosAndTheMergedOrder() {
        DynamicObject order = bill("pom_mftorder", "id", 3009L, "billno", "MO-MERGE");
        row(order, "treeentryentity", "id", 3901L, "qty", 30);
        Store.save(order);
        // A code rule for the stock list with prefix MS- and length 4 numbers the merged bill
        // MS-0001.
        ref("bos_coderule", "bizobject", STOCK, "prefix", "MS-", "length", 4L);
        DynamicObject first = bill(STOCK, "billno", "MO-1-1", "org", org, "orderid", "3001");
        row(first, "stockentry", "demandqty", 5, "sourcetype", "A");
        DynamicObject second = bill(STOCK, "billno", "MO-2-1", "org", org, "orderid", "3002");
        row(second, "stockentry", "demandqty", 10, "sourcetype", "B");
        Store.save(first);
        Store.save(second);
        // Merging is switched on for this rule, so both selected lists end up in one target bill.
        Convert.rule(STOCK, STOCK).merge = true;

        ConvertOperationResult result = push(STOCK, MergeOrderStockConvertPlugin.class.getName(), first.getPkValue(), second.getPkValue());
        DynamicObject target = result.getTargetDataEntities().get(0);
        // The merged bill takes orderid from the mergeorderid parameter and orderentryid from row
        // 3901, the only row of order 3009.
        assertEquals("MS-0001|3009|3901", target.getString("billno") + "|" + target.getString("orderid") + "|"
                + target.getString("orderentryid"));
        List<String> rows = target.getDynamicObjectCollection("stockentry").stream()
                .map(r -> r.getString("sourcetype") + r.getBigDecimal("qtynumerator") + "/" + r.getBigDecimal("qtydenominator"))
                .collect(Collectors.toList());
        // Each row's ratio is its own demand over the merged order row's qty of 30, giving 5/30
        // and 10/30. Each row keeps its own sourcetype.
        assertEquals("[A5/30, B10/30]", rows.toString());
        // A row link record pointing at order row 3901 must also be stored.
        assertTrue(Store.stored("botp_bfrowlink").stream().anyMatch(l -> "3901".equals(l.getString("sentryid"))));
    }

    @Test
    void listsOfSeveralTargetsTakeTheQtyOfTheirOwnListAsDenominator() {
        DynamicObject first = bill(STOCK, "billno", "MO-1-1", "org", org, "qty", 10);
        row(first, "stockentry", "demandqty", 5, "sourcetype", "B");
        DynamicObject second = bill(STOCK, "billno", "MO-2-1", "org", org, "qty", 20);
        row(second, "stockentry", "demandqty", 10, "sourcetype", "B");
        Store.save(first);
        Store.save(second);

        // No merge flag is set in this test, and each list comes back as its own target, in
        // selection order.
        ConvertOperationResult result = push(STOCK, MergeOrderStockConvertPlugin.class.getName(), first.getPkValue(), second.getPkValue());
        List<String> ratios = result.getTargetDataEntities().stream().map(t -> t.getDynamicObjectCollection("stockentry").get(0))
                .map(r -> r.getBigDecimal("qtynumerator") + "/" + r.getBigDecimal("qtydenominator")).collect(Collectors.toList());
        // Each list's first row takes that list's own qty as its denominator: 5 over 10 and 10
        // over 20, not a shared total.
        assertEquals("[5/10, 10/20]", ratios.toString());
    }
}
