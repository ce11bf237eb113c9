/*
 * Checks that deleting serial-number label rules through the operation service sends the deleted
 * rules to the serial-number service once the transaction commits, and sends nothing when it rolls
 * back. Every test starts from an empty Host with SnDeleteOp on the delete key. Rules are saved
 * straight into Store, and deleted by id through the helper below. Host.calls() then records each
 * service invocation, so the assertions read back exactly what was sent.
 */
package kd.bd.mpdm.opplugin.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class SnDeleteOpTest {
    private static final String ENTITY = "mpdm_snlabelrule";

    /** A plug-in after SnDeleteOp that fails the transaction. */
    public static class Refuse extends AbstractOperationServicePlugIn {
        @Override
        public void endOperationTransaction(EndOperationTransactionArgs e) {
            // Throwing at transaction end makes the delete fail with this message and rolls it
            // back, so work that waits for the commit never runs.
            throw new KDBizException("refused");
        }
    }

    @BeforeEach
    void reset() {
        // Clears stored objects, registrations, service stubs and recorded calls, so no test sees
        // another's rules or calls.
        Host.reset();
        Host.register(ENTITY, "delete", SnDeleteOp.class);
    }

    private static Object rule(String billno) {
        DynamicObject o = Store.newObject(ENTITY);
        o.set("billno", billno);
        return Store.save(o);
    }

    private static OperationResult delete(Object... ids) {
        return OperationServiceHelper.executeOperate("delete", ENTITY, ids, OperateOption.create());
    }

    @Test
    void deleteSendsTheDeletedRulesToTheSerialNumberServiceOnceCommitted() {
        // The stub returns null and does nothing else, so the call succeeds and stays in
        // Host.calls() for the checks below.
        Host.service("sn_operate_mmc.sn_delete", a -> null);
        Object a = rule("R1");
        Object b = rule("R2");

        assertTrue(delete(a, b).isSuccess());

        List<Object[]> calls = Host.calls();
        assertEquals(1, calls.size());
        // Element 1 of a recorded call is the argument array: index 1 holds the bill numbers,
        // index 2 a map whose "ids" entry lists the primary keys, and index 3 the business id
        // string.
        Object[] args = (Object[]) calls.get(0)[1];
        assertEquals(List.of("R1", "R2"), args[1]);
        assertEquals(List.of(a, b), ((Map<?, ?>) args[2]).get("ids"));
        // The business id joins ENTITY#id for each rule with commas, in delete order; for rules a
        // and b it reads ENTITY#a,ENTITY#b.
        assertEquals(ENTITY + "#" + a + "," + ENTITY + "#" + b, args[3]);
        assertNull(Store.stored(ENTITY, a));
    }

    @Test
    void aRolledBackDeleteSendsNothingAndAFailedBranchIsKeptForItsBusinessId() {
        Object a = rule("R1");
        // Refuse is added after the SnDeleteOp registered in reset, so the delete fails only after
        // SnDeleteOp has run its own transaction steps.
        Host.register(ENTITY, "delete", Refuse.class);
        assertEquals("refused", delete(a).getMessage());
        // No call was recorded, so the send happens only after a commit and never on rollback.
        assertTrue(Host.calls().isEmpty());

        // The reset also drops the registrations, so SnDeleteOp must be registered again before
        // the second delete.
        Host.reset();
        Host.register(ENTITY, "delete", SnDeleteOp.class);
        Object b = rule("R2");
        assertTrue(delete(b).isSuccess());
        // No service stub is registered after the reset. The test expects the failed branch,
        // recorded under the rule's business id, to name the serial-number service.
        String error = KDTXUtils.checkFailBranch(ENTITY + "#" + b, List.of("sn_delete"));
        assertTrue(error.contains("sn_operate_mmc.sn_delete"), error);
    }
}
