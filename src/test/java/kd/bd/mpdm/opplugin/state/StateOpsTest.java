/*
 * Tests the state plug-ins for projects. StateChangeOp moves a bill to the state its scheme's rule
 * gives for the operation key and writes the same state into the fprostatus column of
 * t_bd_project. StateSchemeSubmitOp gives each submitted scheme a state strategy, either new or
 * reused. Each project is kept both in Store and as a raw t_bd_project row, so a test can check
 * whether the column update committed or rolled back apart from the model field. A second plug-in
 * or validator registered on the same key adds a refusal to the operation under test.
 */
package kd.bd.mpdm.opplugin.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class StateOpsTest {
    /**
     * The bos_entityobject for pmpd_project, which schemes and strategies name as their bill.
     */
    private DynamicObject projectBill;

    @BeforeEach
    void reset() {
        Host.reset();
        projectBill = Store.newObject("bos_entityobject");
        projectBill.set("id", "pmpd_project");
        projectBill.set("number", "pmpd_project");
        Store.save(projectBill);
    }

    private static DynamicObject state() {
        DynamicObject s = Store.newObject("bd_projectstatus");
        Store.save(s);
        return s;
    }

    /**
     * Saves a project with status C in the given state and inserts its t_bd_project row with
     * fprostatus set to that state's pk, so the field and the column start out equal.
     */
    private DynamicObject project(String number, DynamicObject state) {
        DynamicObject p = Store.newObject("pmpd_project");
        p.set("number", number);
        p.set("status", "C");
        p.set("prjstate", state);
        Store.save(p);
        DB.execute(DBRoute.basedata, "insert into t_bd_project (fid, fprostatus) values (?, ?)",
                new Object[]{p.getPkValue(), state.getPkValue()});
        return p;
    }

    /**
     * Reads fprostatus straight from the database rather than through Store; try-with-resources
     * closes the DataSet.
     */
    private static long column(Object id) {
        try (DataSet ds = DB.queryDataSet("t", DBRoute.basedata, "select fprostatus from t_bd_project where fid = ?", new Object[]{id})) {
            return ds.next().getLong(0);
        }
    }

    /** A state scheme of projects whose "pause" moves them to a new state, which it gives. */
    private DynamicObject pausedByScheme() {
        DynamicObject paused = state();
        DynamicObject scheme = Store.newObject("mpdm_statescheme");
        scheme.set("bill", projectBill);
        scheme.set("enable", "1");
        DynamicObject rule = scheme.getDynamicObjectCollection("entryentity").addNew();
        rule.set("billstate", "pause");
        rule.set("billfield", "prjstate");
        rule.set("billstateid", paused);
        Store.save(scheme);
        return paused;
    }

    @Test
    void aStateChangeMovesTheBillToItsRuleStateAndUpdatesTheStatusColumn() {
        DynamicObject running = state();
        DynamicObject paused = pausedByScheme();
        DynamicObject toPause = project("P001", running);
        // alreadyPaused is already in the target state, so the operation must reject it while
        // still moving toPause.
        DynamicObject alreadyPaused = project("P002", paused);
        Host.register("pmpd_project", "pause", StateChangeOp.class);

        OperationResult result = OperationServiceHelper.executeOperate("pause", "pmpd_project",
                new Object[]{toPause.getPkValue(), alreadyPaused.getPkValue()}, OperateOption.create());

        assertEquals(List.of(toPause.getPkValue()), result.getSuccessPkIds());
        // The message is the project number followed by an already-in-target-state text.
        assertEquals("P002：单据已是目标状态。", result.getMessage());
        assertEquals(paused.getPkValue(), Store.load("pmpd_project", toPause.getPkValue()).get("prjstate_id"));
        // Both the model field and the raw column now hold the paused state's pk.
        assertEquals((long) paused.getPkValue(), column(toPause.getPkValue()));
    }

    /** A plug-in that fails the operation after the others have done their work. */
    public static class Refuses extends AbstractOperationServicePlugIn {
        @Override
        public void endOperationTransaction(EndOperationTransactionArgs e) {
            throw new KDBizException("refused");
        }
    }

    /** Refuses every bill it checks. */
    public static class Refuse extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity e : getDataEntities()) {
                addErrorMessage(e, "refused");
            }
        }
    }

    @Test
    void theStatusColumnUpdateRollsBackWithTheOperation() {
        DynamicObject running = state();
        pausedByScheme();
        DynamicObject project = project("P001", running);
        Host.register("pmpd_project", "pause", StateChangeOp.class);
        // Registered after StateChangeOp on the same pause key, so it fails an operation that has
        // already moved the project.
        Host.register("pmpd_project", "pause", Refuses.class);

        OperationResult result = OperationServiceHelper.executeOperate("pause", "pmpd_project",
                new Object[]{project.getPkValue()}, OperateOption.create());

        assertEquals("refused", result.getMessage());
        // Neither the field nor the raw column keeps the paused state, so the column write was
        // part of the rolled-back transaction.
        assertEquals(running.getPkValue(), Store.load("pmpd_project", project.getPkValue()).get("prjstate_id"));
        assertEquals((long) running.getPkValue(), column(project.getPkValue()));
    }

    @Test
    void aSchemeIsNotSubmittedWhenItsNewStrategyIsNotSaved() {
        DynamicObject scheme = Store.newObject("mpdm_statescheme");
        scheme.set("bill", projectBill);
        // No strategy exists for this bill and condition, so submit has to save a new one.
        scheme.set("condition_tag", "c1");
        Store.save(scheme);
        Host.register("mpdm_statescheme", "submit", StateSchemeSubmitOp.class);
        // Every strategy save is refused, so the new strategy cannot be stored.
        Host.register("mpdm_statestrategy", "save", Refuse.class);

        OperationResult result = OperationServiceHelper.executeOperate("submit", "mpdm_statescheme",
                new Object[]{scheme.getPkValue()}, OperateOption.create());

        assertFalse(result.isSuccess());
        // The scheme keeps no strategy reference once the strategy save fails.
        assertNull(Store.load("mpdm_statescheme", scheme.getPkValue()).get("statestrategy_id"));
    }

    @Test
    void schemesOfTheSameBillAndConditionShareOneNewStrategyAndReuseAnExistingOne() {
        // A stored strategy for the same bill with condition c2, which submit should reuse.
        DynamicObject existing = Store.newObject("mpdm_statestrategy");
        existing.set("bill", projectBill);
        existing.set("condition_tag", "c2");
        Store.save(existing);
        Object[] ids = new Object[3];
        // Schemes 0 and 1 share condition c1, which has no strategy yet; scheme 2 matches the
        // existing c2 strategy.
        String[] conditions = {"c1", "c1", "c2"};
        for (int i = 0; i < 3; i++) {
            DynamicObject scheme = Store.newObject("mpdm_statescheme");
            scheme.set("bill", projectBill);
            scheme.set("condition_tag", conditions[i]);
            scheme.set("description", "d" + i);
            // Store.save returns the pk, so all three schemes can be submitted in one call.
            ids[i] = Store.save(scheme);
        }
        Host.register("mpdm_statescheme", "submit", StateSchemeSubmitOp.class);

        OperationServiceHelper.executeOperate("submit", "mpdm_statescheme", ids, OperateOption.create());

        Object first = Store.load("mpdm_statescheme", ids[0]).get("statestrategy_id");
        assertEquals(first, Store.load("mpdm_statescheme", ids[1]).get("statestrategy_id"));
        assertNotEquals(existing.getPkValue(), first);
        assertEquals(existing.getPkValue(), Store.load("mpdm_statescheme", ids[2]).get("statestrategy_id"));
        DynamicObject created = Store.load("mpdm_statestrategy", first);
        assertEquals("c1", created.getString("condition_tag"));
        // The shared strategy takes its description from the first scheme of its group, d0 rather
        // than d1.
        assertEquals("d0", created.getString("desc"));
        // Only one strategy was added, for c1, alongside the existing c2 one.
        assertEquals(2, Store.stored("mpdm_statestrategy").size());
    }
}
