/*
 * Tests the process route plug-ins by registering each one on a pdm_route operation key, running
 * that key through OperationServiceHelper on routes saved in Store, and reloading the routes to
 * read what the plug-in wrote. Save rejects a missing material version or repeated operation
 * numbers, copies the version number into routeversion, orders the operations and fills their
 * dates. Audit stamps the auditor and points each operation's srcopentryid at itself. Refreshattr
 * and a model save derive the route attribute. Every test starts from Host.reset(), so
 * registrations and stored objects never carry over between tests.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import static kd.bd.mpdm.opplugin.Jobs.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class ProcessRouteOpsTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        // Host.reset() clears earlier registrations and data; the user saved here with id 1 is the
        // one the audit test expects as auditor.
        DynamicObject user = Store.newObject("bos_user");
        user.set("id", 1L);
        Store.save(user);
    }

    /**
     * Saves a route with one processentry row per operation number, in the order given, so a test
     * can hand the save plug-in unsorted or repeated numbers.
     */
    private static DynamicObject route(DynamicObject material, DynamicObject version, String... operationNos) {
        DynamicObject route = Store.newObject("pdm_route");
        route.set("material", material);
        route.set("version", version);
        for (String no : operationNos) {
            route.getDynamicObjectCollection("processentry").addNew().set("operationno", no);
        }
        Store.save(route);
        return route;
    }

    /**
     * Saves a base-data object with a number; a non-null flag names a boolean field to set true,
     * such as enabling material versions.
     */
    private static DynamicObject base(String entity, String number, String flag) {
        DynamicObject o = Store.newObject(entity);
        o.set("number", number);
        if (flag != null) {
            o.set(flag, true);
        }
        Store.save(o);
        return o;
    }

    @Test
    void savingARouteSetsItsVersionValueSortsItsOperationsAndFillsTheirDates() {
        Host.register("pdm_route", "save", ProcessRouteOp.class);
        DynamicObject material = base("bd_material", "M", "isenablematerialversion");
        // good is valid but lists its operations as 20 then 10; noVersion's material has versions
        // enabled but no version is given; repeated has no material, so only its two 10 rows can
        // fail it.
        DynamicObject good = route(material, base("bd_materialversion", "V1", null), "20", "10");
        DynamicObject noVersion = route(material, null, "10");
        DynamicObject repeated = route(null, null, "10", "10");

        OperationResult result = OperationServiceHelper.executeOperate("save", "pdm_route",
                new Object[]{good.getPkValue(), noVersion.getPkValue(), repeated.getPkValue()}, OperateOption.create());

        // Only good succeeds, and the errors follow the order of the ids passed: first noVersion's
        // missing-version message, then repeated's duplicate-number message.
        assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());
        assertEquals("物料启用了物料版本，请填写“版本”。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("工序号“10”重复。", result.getAllErrorOrValidateInfo().get(1).getMessage());
        DynamicObject saved = Store.load("pdm_route", good.getPkValue());
        assertEquals("V1", saved.getString("routeversion"));
        DynamicObjectCollection ops = saved.getDynamicObjectCollection("processentry");
        // After save the rows are ordered by operation number, so 10 comes first with seq 1.
        assertEquals("10", ops.get(0).getString("operationno"));
        assertEquals(1, ops.get(0).getInt("seq"));
        // Date.getYear() counts from 1900, so adding 1900 back gives the calendar year: the filled
        // invalid date falls in 2999.
        assertEquals(2999, 1900 + ops.get(1).getDate("entryinvaliddate").getYear());
    }

    @Test
    void savingARouteAllowsTheSameOperationNumbersInTwoSequencesAndSortsBySequence() {
        Host.register("pdm_route", "save", ProcessRouteOp.class);
        DynamicObject route = route(null, null);
        // Two process sequences, 1 and 2; each operation names its sequence through parent, and
        // both sequences hold numbers 10 and 20.
        row(route, "entryentity", "processseq", "1", "processseqtype", "A");
        row(route, "entryentity", "processseq", "2", "processseqtype", "B");
        for (String[] op : new String[][]{{"2", "20"}, {"1", "20"}, {"2", "10"}, {"1", "10"}}) {
            row(route, "processentry", "parent", op[0], "operationno", op[1]);
        }
        Store.save(route);

        OperationResult result = OperationServiceHelper.executeOperate("save", "pdm_route",
                new Object[]{route.getPkValue()}, OperateOption.create());

        assertEquals(List.of(route.getPkValue()), result.getSuccessPkIds());
        List<String> order = new ArrayList<>();
        for (DynamicObject op : Store.load("pdm_route", route.getPkValue()).getDynamicObjectCollection("processentry")) {
            order.add(op.getString("parent") + "/" + op.getString("operationno") + "/" + op.getInt("seq"));
        }
        // Rows given as 2/20, 1/20, 2/10, 1/10 end up ordered by sequence, then by number, with
        // seq renumbered 1 to 4 across the list; the repeated numbers pass because they sit in
        // different sequences.
        assertEquals(List.of("1/10/1", "1/20/2", "2/10/3", "2/20/4"), order);
    }

    @Test
    void auditingStampsTheAuditorAndPointsEachOperationAtItself() {
        Host.register("pdm_route", "audit", ProcessRouteOp.class);
        DynamicObject route = route(null, null, "10");
        // srcopentryid starts at 0 so the test can see audit replace it with the row's own pk.
        route.getDynamicObjectCollection("processentry").get(0).set("srcopentryid", 0L);
        Store.save(route);

        OperationServiceHelper.executeOperate("audit", "pdm_route", new Object[]{route.getPkValue()}, OperateOption.create());

        DynamicObject saved = Store.load("pdm_route", route.getPkValue());
        assertEquals(1L, saved.get("auditor_id"));
        DynamicObject op = saved.getDynamicObjectCollection("processentry").get(0);
        assertEquals(op.getPkValue(), op.get("srcopentryid"));
    }

    @Test
    void refreshAndModelSaveSetTheRouteAttributeFromTheProcessTypeAndMaterial() {
        Host.register("pdm_route", "refreshattr", ProcessRouteRefreshAttrOp.class);
        Host.register("pdm_route", "save", ProcessRouteModelSaveOp.class);
        // general has no material, material has one, and rework gets process type B; the first two
        // go through refreshattr, rework through the model save.
        DynamicObject general = route(null, null, "10");
        DynamicObject material = route(base("bd_material", "M", null), null, "10");
        DynamicObject rework = route(null, null, "10");
        rework.set("processtype", "B");
        Store.save(rework);

        OperationServiceHelper.executeOperate("refreshattr", "pdm_route",
                new Object[]{general.getPkValue(), material.getPkValue()}, OperateOption.create());
        OperationServiceHelper.executeOperate("save", "pdm_route", new Object[]{rework.getPkValue()}, OperateOption.create());

        // No material gives A, a material gives B, and process type B gives C.
        assertEquals("A", Store.load("pdm_route", general.getPkValue()).getString("routeattr"));
        assertEquals("B", Store.load("pdm_route", material.getPkValue()).getString("routeattr"));
        assertEquals("C", Store.load("pdm_route", rework.getPkValue()).getString("routeattr"));
    }
}
