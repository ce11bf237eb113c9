package kd.bos.host;

import static kd.bd.mpdm.opplugin.Jobs.bill;
import static kd.bd.mpdm.opplugin.Jobs.messages;
import static kd.bd.mpdm.opplugin.Jobs.run;
import static kd.bd.mpdm.opplugin.Jobs.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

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
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

class PipelineTest {
    static final List<String> EVENTS = new ArrayList<>();

    /** Records each event with the bill nos it is handed. */
    public static class Recorder extends AbstractOperationServicePlugIn {
        private static String nos(DynamicObject[] bills) {
            return Arrays.stream(bills).map(b -> b.getString("billno")).collect(Collectors.joining(","));
        }

        @Override public void onPreparePropertys(PreparePropertysEventArgs e) { EVENTS.add("prepare"); }
        @Override public void onAddValidators(AddValidatorsEventArgs e) { EVENTS.add("validators"); }
        @Override public void beforeExecuteOperationTransaction(BeforeOperationArgs e) { EVENTS.add("before " + nos(e.getDataEntities())); }
        @Override public void beginOperationTransaction(BeginOperationTransactionArgs e) { EVENTS.add("begin " + nos(e.getDataEntities())); }
        @Override public void endOperationTransaction(EndOperationTransactionArgs e) {
            EVENTS.add("end " + nos(e.getDataEntities()) + " " + stored(e.getDataEntities()[0], "billstatus"));
        }
        @Override public void afterExecuteOperationTransaction(AfterOperationArgs e) { EVENTS.add("after " + nos(e.getDataEntities())); }
        @Override public void onReturnOperation(ReturnOperationArgs e) { EVENTS.add("return"); }
    }

    /** Refuses bills marked bad. */
    public static class RefuseBad extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity e : getDataEntities()) {
                if (e.getDataEntity().getBoolean("bad")) {
                    addErrorMessage(e, "bad bill");
                }
            }
        }
    }

    /** Writes a row and another bill in the transaction, then fails at its end. */
    public static class FailAtEnd extends AbstractOperationServicePlugIn {
        @Override
        public void beginOperationTransaction(BeginOperationTransactionArgs e) {
            Store.save(bill("other_bill", "billno", "X-1"));
            DB.execute(DBRoute.basedata, "insert into t_bd_project (fid, fprostatus) values (?, ?)", new Object[]{1L, 2L});
        }

        @Override
        public void endOperationTransaction(EndOperationTransactionArgs e) {
            throw new KDBizException("stopped at the end");
        }
    }

    @BeforeEach
    void reset() {
        Host.reset();
        EVENTS.clear();
    }

    @Test
    void aBillWithAnErrorIsLeftOutOfTheRestOfTheOperationWhichRunsInTheHostsOrder() {
        DynamicObject good = bill("test_bill", "billno", "B-1", "billstatus", "A");
        DynamicObject bad = bill("test_bill", "billno", "B-2", "billstatus", "A", "bad", true);
        OperationResult result = run("test_bill", "submit", OperateOption.create(), List.of(Recorder.class, RefuseBad.class), good, bad);
        assertEquals(List.of("prepare", "validators", "before B-1", "begin B-1", "end B-1 B", "after B-1", "return"), EVENTS);
        assertFalse(result.isSuccess());
        assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());
        assertEquals(List.of("B-2: bad bill"), messages(result));
        assertEquals("A", stored(bad, "billstatus"));
    }

    @Test
    void aBizExceptionFromAPlugInRollsTheTransactionBack() {
        DynamicObject bill = bill("test_bill", "billno", "B-1", "billstatus", "A");
        OperationResult result = run("test_bill", "audit", FailAtEnd.class, bill);
        assertFalse(result.isSuccess());
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals("stopped at the end", result.getMessage());
        assertEquals("A", stored(bill, "billstatus"));
        assertTrue(Store.stored("other_bill").isEmpty());
        try (DataSet ds = DB.queryDataSet("t", DBRoute.basedata, "select count(*) from t_bd_project", null)) {
            assertEquals(0L, ds.next().getLong(0));
        }
    }
}
