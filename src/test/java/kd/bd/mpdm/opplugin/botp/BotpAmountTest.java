/*
 * Pushes source bills into target bills through conversion plug-ins. It checks the amounts, quoted
 * prices, mapped fields and row links the plug-ins leave behind. setUp resets Host and stores a
 * currency with amount precision 2, to which the expected amounts are rounded. quotedOrder fakes
 * the two QuoteService calls that the quote plug-in makes.
 */
package kd.bd.mpdm.opplugin.botp;

import static kd.bd.mpdm.opplugin.Jobs.bill;
import static kd.bd.mpdm.opplugin.Jobs.ref;
import static kd.bd.mpdm.opplugin.Jobs.row;
import static kd.bd.mpdm.opplugin.botp.Pushes.push;
import static kd.bd.mpdm.opplugin.botp.Pushes.rows;
import static kd.bd.mpdm.opplugin.botp.Pushes.target;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/** Conversion plug-ins that price purchase bills, and those that keep the field mapping as it is. */
class BotpAmountTest {
    private DynamicObject currency;

    @BeforeEach
    void setUp() {
        Host.reset();
        // Precision 2 is why every expected amount carries two decimals.
        currency = ref("bd_currency", "amtprecision", 2);
    }

    private static BigDecimal dec(String v) {
        return new BigDecimal(v);
    }

    @Test
    void purApplyAmountsFollowTheTaxInclusiveOrTheNetPrice() {
        DynamicObject order = bill("pom_mftorder", "istax", true, "currency", currency);
        // Row 1 is priced with tax and row 2 net, so the plug-in must work in both directions.
        row(order, "treeentryentity", "qty", dec("10"), "priceandtax", dec("11.30"), "taxrate", dec("13"));
        row(order, "treeentryentity", "qty", dec("3"), "price", dec("2.50"), "taxrate", dec("13"));

        ConvertOperationResult result = push("pm_purapplybill", MfgBillConvertAmountPlugin.class, "treeentryentity", "billentry", order);

        List<DynamicObject> rows = rows(result, "billentry");
        // Row 1: 10 × 11.30 = 113.00 with tax, net 113.00 / 1.13 = 100.00, tax 13.00. Row 2: 3 ×
        // 2.50 = 7.50 net, tax 0.975 rounds to 0.98, gross 8.475 rounds to 8.48. Header total:
        // 113.00 + 8.48 = 121.48.
        assertEquals(dec("100.00"), rows.get(0).getBigDecimal("amount"));
        assertEquals(dec("13.00"), rows.get(0).getBigDecimal("taxamount"));
        assertEquals(dec("8.48"), rows.get(1).getBigDecimal("amountandtax"));
        assertEquals(dec("121.48"), target(result).getBigDecimal("totalallamount"));
    }

    @Test
    void purApplyTaxOfATaxInclusiveTotalIsRoundedOnlyAtTheEnd() {
        DynamicObject order = bill("pom_mftorder", "istax", true, "currency", currency);
        row(order, "treeentryentity", "qty", dec("1"), "priceandtax", dec("100.00"), "taxrate", dec("13"));

        DynamicObject row = rows(push("pm_purapplybill", MfgBillConvertAmountPlugin.class, "treeentryentity", "billentry", order), "billentry").get(0);

        // 100.00 / 1.13 = 88.4956…, so the unrounded tax 11.5044 becomes 11.50 and the net 88.50.
        // Both still add up to the 100.00 total.
        assertEquals(dec("11.50"), row.getBigDecimal("taxamount"));
        assertEquals(dec("88.50"), row.getBigDecimal("amount"));
    }

    @Test
    void purOrderTotalsLeaveDeletedRowsOutAndSplitThePaymentPlan() {
        DynamicObject order = bill("pm_purapplybill", "istax", true, "settlecurrency", currency, "ispayrate", true, "totalallamount", dec("0"));
        // The computed fields start at zero on every row, so they must be recomputed. Every row
        // gets a discount rate of 10, but only row 2 has a discount type.
        Object[] amounts = {"price", dec("0"), "amount", dec("0"), "taxamount", dec("0"), "amountandtax", dec("0"), "discountrate", dec("10")};
        row(order, "billentry", "qty", dec("10"), "priceandtax", dec("11.30"), "taxrate", dec("13"), "entrychangetype", "A");
        row(order, "billentry", "qty", dec("3"), "priceandtax", dec("2.26"), "taxrate", dec("13"), "discounttype", "A", "entrychangetype", "A");
        // Change type C is the row the total must leave out, although its own amount is still
        // computed.
        row(order, "billentry", "qty", dec("1"), "priceandtax", dec("50"), "taxrate", dec("13"), "entrychangetype", "C");
        order.getDynamicObjectCollection("billentry").forEach(r -> {
            for (int i = 0; i < amounts.length; i += 2) {
                r.set((String) amounts[i], amounts[i + 1]);
            }
        });
        row(order, "payentry", "payrate", dec("30"));
        row(order, "payentry", "payrate", dec("70"));
        // Maps the source payment entry to purbillentry_pay, so the payment plan is carried over
        // and split.
        kd.bos.host.Convert.rule("pm_purapplybill", "pm_purorderbill").entries.put("payentry", "purbillentry_pay");

        ConvertOperationResult result = push("pm_purorderbill", MfgBillConvertAmountPlugin.class, "billentry", "billentry", order);

        // Row 1 stays 10 × 11.30 = 113.00 with no discount. Row 2 is 3 × 2.26 = 6.78, less 10 % =
        // 6.102, rounded to 6.10. Row 3 is 50.00 but left out, so the total is 113.00 + 6.10 =
        // 119.10.
        assertEquals(dec("6.10"), rows(result, "billentry").get(1).getBigDecimal("amountandtax"));
        assertEquals(dec("50.00"), rows(result, "billentry").get(2).getBigDecimal("amountandtax"));
        assertEquals(dec("119.10"), target(result).getBigDecimal("totalallamount"));
        // The plan splits the total by rate: 119.10 × 30 % = 35.73 and 119.10 × 70 % = 83.37.
        assertEquals(dec("35.73"), rows(result, "purbillentry_pay").get(0).getBigDecimal("payamount"));
        assertEquals(dec("83.37"), rows(result, "purbillentry_pay").get(1).getBigDecimal("payamount"));
    }

    @SuppressWarnings("unchecked")
    private DynamicObject quotedOrder(DynamicObject org) {
        // Gives the target type app id pm and main org field org; the fake replies are filed under
        // the org's key.
        Store.type("pm_purorderbill").setAppId("pm");
        Store.type("pm_purorderbill").setMainOrg("org");
        // The first fake answers for the org with the layout: prices on billentry, header key id,
        // entry keys billentry.id and billentry.seq, and result billentry.price.
        Host.service("QuoteService.queryMapKeyIgnoreExp", a -> Map.of(org.getPkValue(), Map.of("success", true, "priceposition",
                "billentry", "header", List.of("id"), "entry", List.of("billentry.id", "billentry.seq"), "result", List.of("billentry.price"))));
        Host.service("QuoteService.quoteByMapIgnoreExpWithParam", a -> {
            Map<String, Object> prices = new HashMap<>();
            for (Map<String, Object> r : ((Map<Object, List<Map<String, Object>>>) a[0]).get(org.getPkValue())) {
                // Every requested row is priced 5.5. Its key joins header id, entry id, row seq
                // and field name with $$.
                prices.put(r.get("id") + "$$" + r.get("billentry.id") + "$$" + r.get("billentry.seq") + "$$price", dec("5.5"));
            }
            return Map.of(org.getPkValue(), Map.of("success", true, "billentry", prices));
        });
        DynamicObject order = bill("pom_mftorder", "org", org);
        row(order, "treeentryentity", "material", ref("bd_material"), "price", dec("0"));
        // Row 2 already has price 9 and row 1 has 0, so only row 1 should take the quote.
        row(order, "treeentryentity", "material", ref("bd_material"), "price", dec("9"));
        return order;
    }

    @Test
    void quoteFillsThePriceOfRowsWithoutOne() {
        DynamicObject org = ref("bos_org");
        DynamicObject order = quotedOrder(org);

        ConvertOperationResult result = push("pm_purorderbill", MfgBillConvertQuotePlugin.class, "treeentryentity", "billentry", order);

        assertEquals(dec("5.5"), rows(result, "billentry").get(0).getBigDecimal("price"));
        assertEquals(dec("9"), rows(result, "billentry").get(1).getBigDecimal("price"));
    }

    @Test
    void quoteSkipsAFactorPositionThatTheOrgsKeysDoNotDefine() {
        DynamicObject org = ref("bos_org");
        DynamicObject order = quotedOrder(org);
        // A factor for the target names position subentryentity, which the org's layout does not
        // list. It is skipped, and billentry is still quoted.
        ref("plat_quotefactor", "quotebill", "pm_purorderbill", "status", "C", "enable", "1", "priceposition", "subentryentity");

        ConvertOperationResult result = push("pm_purorderbill", MfgBillConvertQuotePlugin.class, "treeentryentity", "billentry", order);

        assertEquals(dec("5.5"), rows(result, "billentry").get(0).getBigDecimal("price"));
    }

    @Test
    void quoteIsSkippedWhenTheOrgTurnedAutoQuoteOff() {
        DynamicObject org = ref("bos_org");
        DynamicObject order = quotedOrder(org);
        // Sets isautoquote to false among the app parameters kept under this key for the org.
        Host.appParams("/JJVO8XV9MVB@" + org.getPkValue()).put("isautoquote", false);

        ConvertOperationResult result = push("pm_purorderbill", MfgBillConvertQuotePlugin.class, "treeentryentity", "billentry", order);

        assertEquals(dec("0"), rows(result, "billentry").get(0).getBigDecimal("price"));
        // No quoteBy call was recorded, so the plug-in stops before asking for prices rather than
        // discarding them.
        assertTrue(Host.calls().stream().noneMatch(c -> c[0].toString().startsWith("QuoteService.quoteBy")));
    }

    @Test
    void profitCenterAndDedicatedOrderKeepTheMappingAndTheLinkToTheSourceRow() {
        DynamicObject stock = bill("pom_mftstock", "billno", "ST-1", "profitcenter", ref("bos_org"));
        DynamicObject entry = row(stock, "stockentry", "qty", dec("4"));
        // The dedicated-order plug-in is registered on the same conversion, so both plug-ins run
        // in one push.
        Host.registerConvert("pom_mftstock", "im_mdc_mftproorder", StockDedicatedOrderConvertPlugin.class);

        ConvertOperationResult result = push("im_mdc_mftproorder", StockProfitCenterBotpPlugin.class, "stockentry", "billentry", stock);

        DynamicObject target = target(result);
        DynamicObject row = rows(result, "billentry").get(0);
        assertEquals(stock.get("profitcenter"), target.get("profitcenter"));
        assertEquals(dec("4"), row.getBigDecimal("qty"));
        // Reads the upstream links of the target row; its source node must be the stock entry row.
        List<BFRowLinkUpNode> up = BFTrackerServiceHelper.loadLinkUpNodes("im_mdc_mftproorder", "billentry",
                new Long[]{(Long) target.getPkValue()}, new Long[]{(Long) row.getPkValue()}, null);
        assertEquals(entry.getPkValue(), up.get(0).getSNodes().keySet().iterator().next().getEntryId());
    }
}
