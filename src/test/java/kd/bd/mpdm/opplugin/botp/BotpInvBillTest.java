/*
 * Pushes production orders and stock bills into inventory bills through conversion plug-ins. It
 * checks owner, keeper, currency, inventory type, units and book date, plus the failure paths.
 * setUp resets Host and stores fiscal company CO and plant PL under it in org structure view "10",
 * the link through which the plant's company is expected. baseCurrency adds the company's base
 * currency only for the tests that need it.
 */
package kd.bd.mpdm.opplugin.botp;

import static kd.bd.mpdm.opplugin.Jobs.bill;
import static kd.bd.mpdm.opplugin.Jobs.ref;
import static kd.bd.mpdm.opplugin.Jobs.row;
import static kd.bd.mpdm.opplugin.botp.Pushes.push;
import static kd.bd.mpdm.opplugin.botp.Pushes.rows;
import static kd.bd.mpdm.opplugin.botp.Pushes.stored;
import static kd.bd.mpdm.opplugin.botp.Pushes.target;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.host.Host;

/** Conversion plug-ins that fill inventory bills: owner, currency, inventory scheme defaults, owner and keeper types. */
class BotpInvBillTest {
    private DynamicObject company;
    private DynamicObject plant;
    private DynamicObject currency;

    @BeforeEach
    void setUp() {
        Host.reset();
        company = ref("bos_org", "number", "CO", "fiscompany", true);
        plant = ref("bos_org", "number", "PL");
        ref("bos_org_structure", "view", "10", "org", plant, "parent", company);
        currency = ref("bd_currency", "number", "CNY");
    }

    private void baseCurrency() {
        ref("bd_accountingsys_base", "baseacctorg", company, "basecurrrency", currency);
    }

    /**
     * Extra pairs are applied after the defaults, so they override them.
     */
    private DynamicObject order(Object... kv) {
        DynamicObject order = bill("pom_mftorder", "billno", "MO-1", "org", plant, "productionorg", plant);
        for (int i = 0; i < kv.length; i += 2) {
            order.set((String) kv[i], kv[i + 1]);
        }
        return order;
    }

    @Test
    void orderToInBillFillsOwnerCurrencySchemeDefaultsAuxQtyAndBookDate() {
        baseCurrency();
        DynamicObject invType = ref("im_invtype", "number", "110");
        DynamicObject scheme = bill("im_invscheme", "number", "S1");
        row(scheme, "invtypeentry", "invtype", ref("im_invtype", "number", "120"), "invtypeisdefault", false);
        // The default row is listed second, so the plug-in must pick it by its flag, not by
        // position.
        row(scheme, "invtypeentry", "invtype", invType, "invtypeisdefault", true);
        // The expected book date is the day after the plant's close date, although the order's
        // business time is earlier.
        ref("im_closerecord", "org", plant, "closedate", DynamicObject.toDate("2026-11-30"));
        DynamicObject pcs = ref("bd_measureunits", "number", "pcs");
        DynamicObject box = ref("bd_measureunits", "number", "box", "precision", 2);
        DynamicObject material = ref("bd_material", "auxptyunit", box, "unitconvertdir", "A");
        // One pcs is a tenth of a box, so 25 pcs gives 2.5 boxes, shown as 2.50 because the box
        // unit has precision 2.
        ref("bd_measureunitconv", "material", material, "srcunit", pcs, "desunit", box, "numerator", 1, "denominator", 10);
        DynamicObject order = order("invscheme", stored(scheme), "biztime", DynamicObject.toDate("2026-11-20"));
        row(order, "treeentryentity", "material", material, "baseunit", pcs, "baseqty", new BigDecimal(25), "ownertype", "bos_org");

        ConvertOperationResult result = push("im_mdc_mftmanuinbill", OrderToInBillInvPlugin.class, "treeentryentity", "billentry", order);

        DynamicObject in = target(result);
        DynamicObject entry = rows(result, "billentry").get(0);
        // Shipper, owner and settle org all resolve to the plant's company through the view "10"
        // structure.
        assertEquals(company.getPkValue(), in.getDynamicObject("shipper").getPkValue());
        assertEquals(currency.getPkValue(), in.getDynamicObject("settlecurrency").getPkValue());
        assertEquals(DynamicObject.toDate("2026-12-01"), in.getDate("bookdate"));
        assertEquals(invType.getPkValue(), entry.getDynamicObject("invtype").getPkValue());
        assertEquals(company.getPkValue(), entry.getDynamicObject("owner").getPkValue());
        assertEquals(new BigDecimal("2.50"), entry.getBigDecimal("qtyunit2nd"));
        assertEquals(company.getPkValue(), entry.getDynamicObject("entrysettleorg").getPkValue());
    }

    @Test
    void orderToInBillFailsWhenTheCompanyHasNoBaseCurrency() {
        // The base record for the company exists but has no base currency.
        ref("bd_accountingsys_base", "baseacctorg", company);
        DynamicObject order = order();
        row(order, "treeentryentity", "baseqty", BigDecimal.ONE);

        ConvertOperationResult result = push("im_mdc_mftmanuinbill", OrderToInBillInvPlugin.class, "treeentryentity", "billentry", order);

        // The whole push fails and produces no target bill. The message names 本位币 and also appears
        // among the first bill report's fail messages.
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("本位币"), result.getMessage());
        assertTrue(result.getTargetDataEntities().isEmpty());
        assertTrue(result.getBillReports().get(0).getFailMessages().contains(result.getMessage()));
    }

    @Test
    void porBillTakesCurrencyOfTheOrgAndInventoryUnitOfTheMaterial() {
        baseCurrency();
        DynamicObject pcs = ref("bd_measureunits", "number", "pcs");
        DynamicObject kg = ref("bd_measureunits", "number", "kg");
        DynamicObject order = order();
        row(order, "treeentryentity", "material", ref("bd_material", "inventoryunit", kg), "unit", pcs);
        // This material has no inventory unit, so its row keeps the mapped pcs, while the first
        // row switches to kg.
        row(order, "treeentryentity", "material", ref("bd_material", "number", "no unit"), "unit", pcs);

        ConvertOperationResult result = push("sfc_processreport", PorBillCurrencyAndUnitBotpPlugin.class, "treeentryentity", "billentry", order);

        // The settle currency is the base currency of the plant's company.
        assertEquals(currency.getPkValue(), target(result).getDynamicObject("settlecurrency").getPkValue());
        assertEquals(kg.getPkValue(), rows(result, "billentry").get(0).getDynamicObject("unit").getPkValue());
        assertEquals(pcs.getPkValue(), rows(result, "billentry").get(1).getDynamicObject("unit").getPkValue());
    }

    @Test
    void dealInvSchemeTakesTheBillsTheInventoryServiceHandsBack() {
        DynamicObject order = order();
        row(order, "treeentryentity", "qty", BigDecimal.TEN);
        DynamicObject handled = bill("im_mdc_mftmanuinbill", "billno", "IN-1");
        // The fake service hands back a bill of its own, and the push must return that exact
        // object as its target.
        Host.service("InvBillBotpService.imBillsAfterConvert", args -> List.of(handled));

        ConvertOperationResult result = push("im_mdc_mftmanuinbill", DealInvSchemeBotpPlugin.class, "treeentryentity", "billentry", order);

        assertSame(handled, target(result));
        // The first argument of the recorded call starts with the target entity name.
        assertEquals("im_mdc_mftmanuinbill", ((Object[]) Host.calls().get(0)[1])[0]);
    }

    @Test
    void dealInvSchemeFailsTheConversionWithoutTheInventoryService() {
        DynamicObject order = order();
        row(order, "treeentryentity", "qty", BigDecimal.TEN);

        // No fake for the inventory service is registered here, so the whole conversion fails with
        // a message naming the service.
        ConvertOperationResult result = push("im_mdc_mftmanuinbill", DealInvSchemeBotpPlugin.class, "treeentryentity", "billentry", order);

        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("InvBillBotpService"));
    }

    @Test
    void ownerKeeperFollowsTheSchemeAndTheSupplyOfTheStockEntry() {
        DynamicObject acct2 = ref("bos_org", "number", "A2");
        DynamicObject outOrg = ref("bos_org", "number", "OUT");
        // OUT sits under A2 in view "10", so A2 is the company on the out side.
        ref("bos_org_structure", "view", "10", "org", outOrg, "parent", acct2);
        DynamicObject supplier = ref("bd_supplier", "number", "S");
        DynamicObject invType = ref("im_invtype", "number", "110");
        DynamicObject scheme = bill("im_invscheme");
        // The scheme sets bos_org as owner type and keeper type for inventory type 110, on both
        // the in side and the out side.
        row(scheme, "invtypeentry", "invtype", invType, "ownertype1", "bos_org", "keepertype1", "bos_org");
        row(scheme, "outinvtypeentry", "outinvtype", invType, "outownertype1", "bos_org", "outkeepertype1", "bos_org");
        DynamicObject stock = bill("pom_mftstock", "billno", "ST-1", "invscheme", stored(scheme));
        // Both rows share the supplier, supply org PL and out org OUT, and differ only in
        // supplymode.
        row(stock, "stockentry", "invtype", invType, "outinvtype", invType, "supplymode", "bd_supplier", "supplierid", supplier,
                "supplyorgid", plant, "outorgunitid", outOrg);
        row(stock, "stockentry", "invtype", invType, "outinvtype", invType, "supplymode", "bos_org", "supplierid", supplier,
                "supplyorgid", plant, "outorgunitid", outOrg);

        ConvertOperationResult result = push("im_mdc_mftproorder", StockInAndOutOwnerKeeperBotpPlugin.class, "stockentry", "billentry", stock);

        // With supplymode bd_supplier, the owner is the plant's company, the keeper is the supply
        // org PL, and both out owner and out keeper are A2.
        DynamicObject bySupplier = rows(result, "billentry").get(0);
        assertEquals("bos_org", bySupplier.getString("ownertype"));
        assertEquals(company.getPkValue(), bySupplier.get("owner_id"));
        assertEquals(plant.getPkValue(), bySupplier.get("keeper_id"));
        assertEquals(acct2.getPkValue(), bySupplier.get("outowner_id"));
        assertEquals(acct2.getPkValue(), bySupplier.get("outkeeper_id"));
        // With supplymode bos_org, owner and out owner become the supplier, while the out keeper
        // stays A2.
        DynamicObject byOrg = rows(result, "billentry").get(1);
        assertEquals(supplier.getPkValue(), byOrg.get("owner_id"));
        assertEquals(supplier.getPkValue(), byOrg.get("outowner_id"));
        assertEquals(acct2.getPkValue(), byOrg.get("outkeeper_id"));
    }
}
