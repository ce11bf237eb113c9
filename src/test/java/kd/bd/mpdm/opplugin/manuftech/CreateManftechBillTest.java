/*
 * Tests drive CreateManftechBill through Jobs.run on pom_mftorder bills for the audit, delete and
 * transmit operations. Before each test, reset clears the Host and stubs two orderTechnicsService
 * branches. Each stub records its branch name and raw argument array in calls, so a test can check
 * which branch ran and with what data. procType is a procedure transaction type that generates and
 * releases plans. order builds a bill holding one treeentryentity row from key/value pairs. JUnit
 * makes a fresh instance per test, so calls starts empty every time.
 */
package kd.bd.mpdm.opplugin.manuftech;

import static kd.bd.mpdm.opplugin.Jobs.bill;
import static kd.bd.mpdm.opplugin.Jobs.ref;
import static kd.bd.mpdm.opplugin.Jobs.row;
import static kd.bd.mpdm.opplugin.Jobs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.kdtx.common.CommonParam;

class CreateManftechBillTest {
    private static final String ORDER = "pom_mftorder";
    /**
     * Each entry is {branch, args}; the tests read args[1] as the list of bill numbers and args[2]
     * as the CommonParam.
     */
    private final List<Object[]> calls = new ArrayList<>();
    private DynamicObject procType;

    @BeforeEach
    void reset() {
        Host.reset();
        procType = ref("mpdm_transactproduct", "isprocedure", true, "isgentechnis", "1", "isreleasetechnis", true);
        for (String branch : new String[]{"createMftOrderTechnicsBill", "createInnerTechnicsBill"}) {
            // The lambda captures branch from the current loop pass, so each stub records its own
            // name; returning success lets the plugin carry on.
            Host.service("orderTechnicsService." + branch, a -> {
                calls.add(new Object[]{branch, a});
                return Map.of("success", true);
            });
        }
    }

    private DynamicObject order(String billno, DynamicObject type, Object... entry) {
        DynamicObject order = bill(ORDER, "billno", billno, "transactiontype", type);
        row(order, "treeentryentity", entry);
        return order;
    }

    /**
     * The plugin reads the operation from the operateKey variable, not from the key passed to run,
     * so every test sets it.
     */
    private static OperateOption option(String operateKey) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("operateKey", operateKey);
        return option;
    }

    @Test
    void auditRegistersPlanBranchesForProcedureOrdersExceptMergedSources() {
        // The merge bill must be saved before the run so the plugin can find SRC-9 among its
        // srcbillno values.
        DynamicObject merge = bill("pom_ordermerge", "billno", "MG-1");
        row(merge, "entryentity", "srcbillno", "SRC-9");
        Store.save(merge);
        DynamicObject plainType = ref("mpdm_transactproduct", "isprocedure", true, "isgentechnis", "0");
        OperationResult result = run(ORDER, "audit", option("audit"), List.of(CreateManftechBill.class),
                order("MO-1", procType, "id", 11L),
                order("MO-2", procType, "oprentryid", 88L, "srcorderentryid", 77L),
                order("MO-3", procType, "sourcebillnumber", "SRC-9"),
                order("MO-4", plainType));

        assertEquals(4, result.getSuccessPkIds().size());
        assertEquals(2, calls.size());
        assertEquals("createMftOrderTechnicsBill", calls.get(0)[0]);
        assertEquals(List.of("MO-1"), ((Object[]) calls.get(0)[1])[1]);
        assertEquals("createInnerTechnicsBill", calls.get(1)[0]);
        assertEquals(List.of("MO-2"), ((Object[]) calls.get(1)[1])[1]);
    }

    @Test
    void deleteSendsEveryBillWithItsEntryIds() {
        run(ORDER, "delete", option("delete"), List.of(CreateManftechBill.class), order("MO-1", procType, "id", 11L));

        // On delete, args[2] carries the operation name and the entry ids of every bill.
        CommonParam param = (CommonParam) ((Object[]) calls.get(0)[1])[2];
        assertEquals("delete", param.get("operation"));
        assertEquals(List.of(11L), param.get("entryIds"));
    }

    @Test
    void transmitReleasesThePlansOfSelectedRowsAndRollsBackOnTheirErrors() {
        List<Object> released = new ArrayList<>();
        Host.service("MftOrderTechnicsService.autoDoRelease", a -> {
            released.add(((DynamicObject) a[0]).getString("billno"));
            return List.of("工作中心未配置", "工序10无资源");
        });
        for (long entryId : new long[]{11L, 12L}) {
            DynamicObject plan = bill("sfc_manftech", "billno", "PT-" + entryId, "mftentryseq", ref("pom_mftorderentry", "id", entryId));
            row(plan, "oprentryentity", "oprinvalid", false);
            Store.save(plan);
        }
        OperateOption option = option("transmit");
        // The selection is "billno,entryId" followed by the "@@@" separator, one group per
        // selected row.
        option.setVariableValue("operateoption", "MO-1,11@@@");
        DynamicObject order = order("MO-1", procType, "id", 11L);
        row(order, "treeentryentity", "id", 12L);
        OperationResult result = run(ORDER, "transmit", option, List.of(CreateManftechBill.class), order);

        assertEquals(List.of("PT-11"), released);
        assertFalse(result.isSuccess());
        assertEquals("操作失败，对工序计划进行操作发生错误：工作中心未配置\n工序10无资源", result.getMessage());
    }

    @Test
    void transmitSkipsABillWithoutTransactionType() {
        OperateOption option = option("transmit");
        option.setVariableValue("operateoption", "MO-1,11@@@");
        OperationResult result = run(ORDER, "transmit", option, List.of(CreateManftechBill.class), order("MO-1", null, "id", 11L));

        assertTrue(result.isSuccess(), result.getMessage());
    }
}
