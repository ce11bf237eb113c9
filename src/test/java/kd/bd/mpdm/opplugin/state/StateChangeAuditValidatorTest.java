/*
 * Runs the statechange operation with StateChangeAuditValidator on two mpdm_statechange bills. The
 * bill with status C passes and the bill with status A is rejected, so the success list holds only
 * the first bill.
 */
package kd.bd.mpdm.opplugin.state;

import static kd.bd.mpdm.opplugin.Jobs.bill;
import static kd.bd.mpdm.opplugin.Jobs.messages;
import static kd.bd.mpdm.opplugin.Jobs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.opplugin.state.validator.StateChangeAuditValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

class StateChangeAuditValidatorTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void onlyAnAuditedBillMayChangeState() {
        DynamicObject audited = bill("mpdm_statechange", "number", "SC-1", "status", "C");
        DynamicObject draft = bill("mpdm_statechange", "number", "SC-2", "status", "A");
        OperationResult result = run("mpdm_statechange", "statechange", StateChangeAuditValidator.class, audited, draft);
        assertEquals(List.of(audited.getPkValue()), result.getSuccessPkIds());
        // Each message is the bill number, a colon and a space, then the validator's text, which
        // names the same number again.
        assertEquals(List.of("SC-2: SC-2未审核，不能进行状态更新。"), messages(result));
    }
}
