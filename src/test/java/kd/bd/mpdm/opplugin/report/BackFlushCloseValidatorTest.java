/*
 * Checks the validator that refuses to unaudit a process report with a blocking sum row. A row
 * blocks if it is itself backflush-closed or if a closed backflush stock record points at it. In
 * the messages rows are numbered from 1, and each message is prefixed with the bill number.
 */
package kd.bd.mpdm.opplugin.report;

import static kd.bd.mpdm.opplugin.Jobs.bill;
import static kd.bd.mpdm.opplugin.Jobs.messages;
import static kd.bd.mpdm.opplugin.Jobs.ref;
import static kd.bd.mpdm.opplugin.Jobs.row;
import static kd.bd.mpdm.opplugin.Jobs.run;
import static kd.bd.mpdm.opplugin.Jobs.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.opplugin.report.validator.BackFlushCloseValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;

class BackFlushCloseValidatorTest {
    private static final String REPORT = "sfc_processreportbill";

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Saves an audited report with one sumentry row per status given, in that order.
     */
    private static DynamicObject report(String billno, String... rowStatus) {
        DynamicObject bill = bill(REPORT, "billno", billno, "billstatus", "C");
        for (String status : rowStatus) {
            row(bill, "sumentry", "backflushstatus", status);
        }
        Store.save(bill);
        return bill;
    }

    @Test
    void unauditIsRefusedForClosedRowsAndRowsWithClosedComponents() {
        DynamicObject open = report("PR-1", "OPEN");
        DynamicObject component = report("PR-2", "OPEN", "OPEN");
        DynamicObject closed = report("PR-3", "CLOSE");
        // Stock records link to a report row through sourcebillentryid. The OPEN record on PR-1's
        // row does not block; the CLOSED record on PR-2's second row does.
        ref("im_mdc_backflushstock", "bfstatus", "OPEN", "sourcebillentryid", open.getDynamicObjectCollection("sumentry").get(0).getPkValue());
        ref("im_mdc_backflushstock", "bfstatus", "CLOSED", "sourcebillentryid", component.getDynamicObjectCollection("sumentry").get(1).getPkValue());
        // The operation's display name is used in the refusal text.
        Host.operationName(REPORT, "unaudit", "反审核");
        OperationResult result = run(REPORT, "unaudit", BackFlushCloseValidator.class, open, component, closed);
        // Only PR-1 passes and returns to status B. The row status CLOSE and the stock status
        // CLOSED are different values, and each one blocks a different bill.
        assertEquals("B", stored(open, "billstatus"));
        assertEquals(List.of("PR-2: 第“2”行分录存在倒冲关闭的组件，不允许反审核。", "PR-3: 第“1”行分录已经倒冲关闭，不允许反审核。"), messages(result));
    }
}
