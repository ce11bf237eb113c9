/*
 * Checks the plug-in that asks the profit-center price service to build a price table when
 * product-in bills are audited and to delete it when they are unaudited. The
 * batchEnableProfitCenter stub says which bill orgs have the profit-center switch on, and only
 * bills of those orgs are passed on. The host records every service call, so priceCalls narrows
 * the log to the price service.
 */
package kd.bd.mpdm.opplugin.profitcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class GenOrDelPriceTableOpTest {
    private static final String ENTITY = "im_productinbill";

    @BeforeEach
    void reset() {
        Host.reset();
        // Names the bill's org field as its main org.
        Store.type(ENTITY).setMainOrg("org");
        Host.register(ENTITY, "audit", GenOrDelPriceTableOp.class);
        Host.register(ENTITY, "unaudit", GenOrDelPriceTableOp.class);
        // Org 10 has the switch on and org 20 has it off; the stub returns this map whatever it is
        // asked.
        Map<Long, Boolean> enabled = new HashMap<>();
        enabled.put(10L, true);
        enabled.put(20L, false);
        Host.service("ProfitCenterService.batchEnableProfitCenter", a -> enabled);
    }

    /**
     * Saves an org with the given id and a bill of that org in status B, ready to audit, and
     * returns the bill's key.
     */
    private static Object bill(long orgId) {
        DynamicObject org = Store.newObject("bos_org");
        org.set("id", orgId);
        Store.save(org);
        DynamicObject bill = Store.newObject(ENTITY);
        bill.set("org", org);
        bill.set("billstatus", "B");
        return Store.save(bill);
    }

    private static List<Object[]> priceCalls() {
        List<Object[]> calls = Host.calls();
        // removeIf works on the list that Host.calls returned. Each entry holds the service name
        // at index 0 and the argument array at index 1.
        calls.removeIf(c -> !c[0].toString().startsWith("ProfitCenterGetPriceService."));
        return calls;
    }

    /**
     * Audit makes one genPriceTable call with the entity name and the set of qualifying bill keys,
     * here only on. Unaudit makes one deletePriceTable call with the same set. The bill of org 20
     * appears in neither call.
     */
    @Test
    void auditAsksForAPriceTableOnlyForOrgsWithTheSwitchOnAndUnauditForItsDeletion() {
        Host.service("ProfitCenterGetPriceService.genPriceTable", a -> "ok");
        Host.service("ProfitCenterGetPriceService.deletePriceTable", a -> null);
        Object on = bill(10L);
        Object off = bill(20L);

        OperationServiceHelper.executeOperate("audit", ENTITY, new Object[]{on, off}, OperateOption.create());
        OperationServiceHelper.executeOperate("unaudit", ENTITY, new Object[]{on, off}, OperateOption.create());

        List<Object[]> calls = priceCalls();
        assertEquals(2, calls.size());
        assertEquals("ProfitCenterGetPriceService.genPriceTable", calls.get(0)[0]);
        Object[] genArgs = (Object[]) calls.get(0)[1];
        assertEquals(ENTITY, genArgs[0]);
        assertEquals(Set.of(on), genArgs[1]);
        assertEquals("ProfitCenterGetPriceService.deletePriceTable", calls.get(1)[0]);
        assertEquals(Set.of(on), ((Object[]) calls.get(1)[1])[0]);
    }

    /**
     * The service failure becomes one info message and does not roll the audit back: the result is
     * a success and the bill is stored in status C.
     */
    @Test
    void aFailingPriceServiceLeavesAnInfoMessageAndTheAuditStands() {
        Host.service("ProfitCenterGetPriceService.genPriceTable", a -> {
            throw new KDBizException("down");
        });
        Object on = bill(10L);

        OperationResult result = OperationServiceHelper.executeOperate("audit", ENTITY, new Object[]{on}, OperateOption.create());

        assertTrue(result.isSuccess());
        assertEquals("C", Store.load(ENTITY, on).getString("billstatus"));
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().contains("生成内部交易价格表服务失败"));
    }
}
