/*
 * Pushes orders, stock bills and process cards through conversion plug-ins that fill orgs,
 * departments, operators, currencies and quantities, then checks the results. setUp builds company
 * CO, inventory plant PL under it in view "10", and a department under PL in view "02". It then
 * makes a user whose non-part-time job is in that department and sets that user as current user.
 * operator() and transfer() add operator groups and a transfer stock bill on top of this.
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
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.host.Host;

/** Conversion plug-ins that take orgs, departments and operators from the org structure and the current user. */
class BotpOrgTest {
    /**
     * Rebuilt for every test by setUp.
     */
    private DynamicObject company;
    private DynamicObject plant;
    private DynamicObject dept;
    private DynamicObject user;

    @BeforeEach
    void setUp() {
        Host.reset();
        company = ref("bos_org", "number", "CO", "fiscompany", true);
        plant = ref("bos_org", "number", "PL", "fisinventory", true);
        dept = ref("bos_org", "number", "DEPT");
        ref("bos_org_structure", "view", "10", "org", plant, "parent", company);
        ref("bos_org_structure", "view", "02", "org", dept, "parent", plant);
        user = bill("bos_user", "number", "u");
        // The job row with ispartjob false points to dept, the department later expected on the
        // target bills.
        row(user, "entryentity", "dpt", dept, "ispartjob", false);
        // Makes the stored user the current user, whose operator the carry tests expect to find.
        RequestContext.get().setCurrUserId((Long) stored(user).getPkValue());
    }

    /**
     * Creates an enabled operator group of type KCZ under org and makes the current user an
     * operator in it with invalid "0". Returns the group for the asserts.
     */
    private DynamicObject operator(DynamicObject org) {
        DynamicObject group = ref("bd_operatorgroup", "operatorgrouptype", "KCZ", "enable", "1", "createorg", org);
        ref("bd_operator", "operatorid", user, "operatorgrpid", group, "invalid", "0");
        return group;
    }

    @Test
    void carryOperatorTakesTheUsersOperatorOfTheOrgAndItsDepartment() {
        DynamicObject group = operator(plant);
        // Operator, group and dept start empty, so any value seen afterwards was filled by the
        // plug-in.
        DynamicObject withOrg = bill("pom_mftorder", "org", plant, "operator", null, "operatorgroup", null, "dept", null);
        row(withOrg, "treeentryentity", "qty", BigDecimal.ONE);
        DynamicObject noOrg = bill("pom_mftorder", "operator", null, "operatorgroup", null, "dept", null);
        row(noOrg, "treeentryentity", "qty", BigDecimal.ONE);

        ConvertOperationResult result = push("im_mdc_mftproorder", OrderCarryOperatorBotpPlugin.class, "treeentryentity", "billentry", withOrg, noOrg);

        DynamicObject filled = result.getTargetDataEntities().get(0);
        assertEquals(group.getPkValue(), filled.getDynamicObject("operatorgroup").getPkValue());
        assertEquals(dept.getPkValue(), filled.getDynamicObject("dept").getPkValue());
        assertTrue(filled.getDynamicObject("operator") != null);
        // The bill without an org gets no operator at all.
        assertNull(result.getTargetDataEntities().get(1).get("operator"));
    }

    @Test
    void carryOperatorTakesTheDepartmentOfEachBillsOwnOperator() {
        DynamicObject otherDept = ref("bos_org", "number", "DEPT2");
        DynamicObject other = bill("bos_user", "number", "v");
        row(other, "entryentity", "dpt", otherDept, "ispartjob", false);
        // Both bills already name an operator, so each department comes from that operator's user:
        // dept for the current user on the first, DEPT2 for user v on the second.
        DynamicObject first = bill("pom_mftorder", "org", plant, "operator", ref("bd_operator", "operatorid", user), "operatorgroup", null, "dept", null);
        row(first, "treeentryentity", "qty", BigDecimal.ONE);
        DynamicObject second = bill("pom_mftorder", "org", plant, "operator", ref("bd_operator", "operatorid", stored(other)), "operatorgroup", null,
                "dept", null);
        row(second, "treeentryentity", "qty", BigDecimal.ONE);

        ConvertOperationResult result = push("im_mdc_mftproorder", OrderCarryOperatorBotpPlugin.class, "treeentryentity", "billentry", first, second);

        assertEquals(dept.getPkValue(), result.getTargetDataEntities().get(0).getDynamicObject("dept").getPkValue());
        assertEquals(otherDept.getPkValue(), result.getTargetDataEntities().get(1).getDynamicObject("dept").getPkValue());
    }

    private DynamicObject transfer(DynamicObject outOrg) {
        DynamicObject pcs = ref("bd_measureunits", "number", "pcs");
        DynamicObject box = ref("bd_measureunits", "number", "box");
        // The minimum pack of 10 makes base quantities round up to multiples of 10.
        DynamicObject material = ref("bd_material", "minpackqty", BigDecimal.TEN);
        material.set("masterid", material);
        stored(material);
        // One pcs is a tenth of a box.
        ref("bd_measureunitconv", "material", material, "srcunit", pcs, "desunit", box, "numerator", 1, "denominator", 10);
        DynamicObject stock = bill("om_mftstock", "org", plant, "outorg", outOrg, "invscheme", ref("im_invscheme", "number", "T"));
        // The out org comes from the caller, so the same bill serves the same-org case and the
        // other-org case.
        row(stock, "stockentry", "material", material, "baseunit", pcs, "unit", box, "baseqty", new BigDecimal(25));
        return stock;
    }

    @Test
    void stockSupplierSetsTransferTypeOperatorsDeptAndRoundsToMinimumPacks() {
        ref("bd_accountingsys_base", "baseacctorg", company, "basecurrrency", ref("bd_currency", "number", "CNY"));
        DynamicObject group = operator(plant);

        ConvertOperationResult result = push("im_transdirbill", StockSupplierBotpPlugin.class, "stockentry", "billentry", transfer(plant));

        DynamicObject trans = target(result);
        // The out org equals the org, so the transfer type is A.
        assertEquals("A", trans.getString("transtype"));
        assertEquals(group.getPkValue(), trans.getDynamicObject("outoperatorgroup").getPkValue());
        // Out operator and operator are the same object, taken from the current user's operator in
        // the plant's group.
        assertTrue(trans.get("outoperator") == trans.get("operator") && trans.get("operator") != null);
        assertEquals(dept.getPkValue(), trans.getDynamicObject("outdept").getPkValue());
        assertTrue(trans.getDynamicObject("settlescurrency") != null);
        DynamicObject entry = rows(result, "billentry").get(0);
        // 25 pcs rounds up to the pack multiple 30, which is 30 / 10 = 3 boxes.
        assertEquals(0, new BigDecimal(30).compareTo(entry.getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal(3).compareTo(entry.getBigDecimal("qty")));
    }

    @Test
    void stockSupplierRoundsTheQuantitiesOfAConversionThatDoesNotDivideEvenly() {
        DynamicObject stock = transfer(plant);
        DynamicObject row = stock.getDynamicObjectCollection("stockentry").get(0);
        DynamicObject third = ref("bd_measureunits", "number", "third");
        // One pcs is a third of the unit named third.
        ref("bd_measureunitconv", "material", row.get("material"), "srcunit", row.get("baseunit"), "desunit", third, "numerator", 1, "denominator", 3);
        row.set("baseqty", new BigDecimal(35));
        row.set("unit", third);
        row.set("unit2nd", third);

        DynamicObject entry = rows(push("im_transdirbill", StockSupplierBotpPlugin.class, "stockentry", "billentry", stock), "billentry").get(0);

        // 35 pcs rounds up to 40, and 40 / 3 = 13.333… is kept to ten decimals in both the unit
        // quantity and the second-unit quantity.
        assertEquals(new BigDecimal("13.3333333333"), entry.getBigDecimal("qty"));
        assertEquals(new BigDecimal("13.3333333333"), entry.getBigDecimal("qtyunit2nd"));
    }

    @Test
    void stockSupplierOfAnotherOutOrgWithoutOperatorGroupsIsTypeB() {
        // The out org differs from PL, and no operator group or base currency is set up.
        DynamicObject other = ref("bos_org", "number", "OTHER", "fisinventory", true);

        ConvertOperationResult result = push("im_transdirbill", StockSupplierBotpPlugin.class, "stockentry", "billentry", transfer(other));

        // Another out org gives type B, and nothing fills the operator or the currency.
        assertEquals("B", target(result).getString("transtype"));
        assertNull(target(result).get("operator"));
        assertNull(target(result).get("settlescurrency"));
    }

    @Test
    void invTransOemTakesTheInventoryOrgOfAnInternalSupplier() {
        // View "15" is stored as a schema object here rather than given as a plain code.
        DynamicObject view = ref("bos_org_viewschema", "number", "15");
        DynamicObject oemInv = ref("bos_org", "fisinventory", true);
        DynamicObject oemAcct = ref("bos_org", "fisaccounting", true);
        DynamicObject oemSub = ref("bos_org");
        DynamicObject warehouse = ref("bos_org");
        ref("bos_org_structure", "view", view, "org", oemInv);
        ref("bos_org_structure", "view", view, "org", oemAcct);
        // oemSub has no org type flag of its own and sits under oemAcct in view "15".
        ref("bos_org_structure", "view", view, "org", oemSub, "parent", oemAcct);
        // warehouse sits under oemAcct in view "10" and also appears in view "05".
        ref("bos_org_structure", "view", "10", "org", warehouse, "parent", oemAcct);
        ref("bos_org_structure", "view", "05", "org", warehouse);
        DynamicObject stock = bill("om_mftstock", "org", plant);
        // Each pair says whether the keeper supplier is an internal company and which org that
        // company is. Every row maps oemorg from PL first.
        for (Object[] keeper : new Object[][]{{true, oemInv}, {true, oemAcct}, {true, oemSub}, {false, oemInv}}) {
            row(stock, "stockentry", "keepertype", "bd_supplier", "oemorg", plant,
                    "keeper", ref("bd_supplier", "chkisinternalcompany", keeper[0], "internal_company", keeper[1]));
        }

        ConvertOperationResult result = push("im_transdirbill", StockInvTransOemBotpPlugin.class, "stockentry", "billentry", stock);

        // An internal inventory org is taken as it is.
        assertEquals(oemInv.getPkValue(), rows(result, "billentry").get(0).getDynamicObject("oemorg").getPkValue());
        // An internal accounting org, or an org under one in view "15", leads to warehouse: the
        // org under it in view "10" that is also in view "05".
        assertEquals(warehouse.getPkValue(), rows(result, "billentry").get(1).get("oemorg_id"));
        assertEquals(warehouse.getPkValue(), rows(result, "billentry").get(2).get("oemorg_id"));
        // A supplier that is not internal leaves oemorg empty, although the source row carried PL.
        assertNull(rows(result, "billentry").get(3).get("oemorg"));
    }

    @Test
    void orgCurrencySetsAccountOrgCurrencyUnpickedQtyAndInspection() {
        ref("bd_accountingsys_base", "baseacctorg", company, "basecurrrency", ref("bd_currency", "number", "CNY"));
        DynamicObject material = ref("bd_material");
        // An enabled inspection setting for the material, with status C and one inspection type
        // not marked no-check.
        DynamicObject cfg = bill("bd_inspect_cfg", "masterid", material, "status", "C", "enable", "1");
        row(cfg, "entryentity", "inspecttype", ref("qcbd_inspecttype", "number", "qcpp-005_S"), "nocheckflag", false);
        stored(cfg);
        DynamicObject qc = ref("bos_org", "number", "QC");
        // QC sits under PL in view "06" and is expected as the row's quality org.
        ref("bos_org_structure", "view", "06", "org", qc, "parent", plant);
        DynamicObject stock = bill("pom_mftstock", "org", plant, "invorg", plant);
        // Supply mode bos_org with no supplier; the row is expected to get the org's company as
        // supplier.
        row(stock, "stockentry", "materielmasterid", material, "auditqty", BigDecimal.TEN, "useoutqty", new BigDecimal(4),
                "supplymode", "bos_org", "supplierid", null);

        ConvertOperationResult result = push("im_mdc_mftreturnapplybill", StockOrgCurrencyBotpPlugin.class, "stockentry", "billentry", stock);

        DynamicObject apply = target(result);
        DynamicObject entry = rows(result, "billentry").get(0);
        assertEquals(company.getPkValue(), apply.getDynamicObject("accountorg").getPkValue());
        assertTrue(apply.getDynamicObject("settlecurrency") != null);
        // The unpicked quantity is audited minus used: 10 − 4 = 6.
        assertEquals(0, new BigDecimal(6).compareTo(entry.getBigDecimal("unpickqty")));
        assertEquals(company.getPkValue(), entry.getDynamicObject("supplierid").getPkValue());
        assertEquals(qc.getPkValue(), entry.get("qcorg"));
        // The inspection setting of the material is expected to set checkback on the row.
        assertTrue(entry.getBoolean("checkback"));
    }

    @Test
    void orgCurrencyOfAnOrgWithoutCompanyKeepsTheMappedCurrency() {
        // LONE is in no org structure, so no company or base currency can be found for it.
        DynamicObject stock = bill("pom_mftstock", "org", ref("bos_org", "number", "LONE"), "invorg", plant);
        row(stock, "stockentry", "auditqty", BigDecimal.TEN, "useoutqty", new BigDecimal(4));

        ConvertOperationResult result = push("im_mdc_mftreturnapplybill", StockOrgCurrencyBotpPlugin.class, "stockentry", "billentry", stock);

        // Without a company the account org stays empty, yet the unpicked quantity is still 10 − 4
        // = 6.
        assertNull(target(result).get("accountorg"));
        assertEquals(0, new BigDecimal(6).compareTo(rows(result, "billentry").get(0).getBigDecimal("unpickqty")));
    }

    @Test
    void manftechRepOrgUsesTheOutsourcedOperationsOrgOrTheEntrustDept() {
        DynamicObject entrust = ref("bos_org", "number", "ENTRUST");
        // sameAcct is placed under the plant's company CO in view "10"; otherAcct is under no
        // company.
        DynamicObject sameAcct = ref("bos_org");
        DynamicObject otherAcct = ref("bos_org");
        ref("bos_org_structure", "view", "10", "org", sameAcct, "parent", company);
        DynamicObject order = ref("pom_mftorder", "billtype", ref("bos_billtype", "number", "pom_mftorder_BT_S01"), "org", plant,
                "entrustdept", entrust);
        // Maps the target's manufactureid to the card's mftorder, so each report row carries the
        // order with its entrust dept.
        kd.bos.host.Convert.rule("sfc_manftech", "sfc_processreport").fields.put("sumentry.manufactureid", "mftorder_id");
        DynamicObject same = bill("sfc_manftech", "mftorder", order);
        // Both cards have the same row with machining type 1003 and differ only in the operation
        // org.
        row(same, "oprentryentity", "processseq", "10", "oprparent", "10", "oprno", "0020", "oprorg", sameAcct, "machiningtype", "1003");
        DynamicObject other = bill("sfc_manftech", "mftorder", order);
        row(other, "oprentryentity", "processseq", "10", "oprparent", "10", "oprno", "0020", "oprorg", otherAcct, "machiningtype", "1003");

        ConvertOperationResult result = push("sfc_processreport", ManftechRepOrgBotp.class, "oprentryentity", "sumentry", same, other);

        // An operation org under the same company as PL is kept as the process org.
        assertEquals(sameAcct.getPkValue(), result.getTargetDataEntities().get(0).get("processorg_id"));
        // An operation org outside that company gives way to the order's entrust dept ENTRUST.
        assertEquals(entrust.getPkValue(), result.getTargetDataEntities().get(1).getDynamicObject("processorg").getPkValue());
    }
}
