/*
 * Saves a production order with two tree rows through CalcConsumStaticServiceOp twice. The first
 * save runs with the mmcconfig parameter consum_enable unset and the second with it set to TRUE.
 * Only the second save may write a consumption log row.
 */
package kd.bd.mpdm.opplugin.calcconsum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class CalcConsumStaticServiceOpTest {

    @BeforeEach
    void reset() {
        Host.reset();
        // The user with id 1 is the one whose name the log records as admin.
        DynamicObject user = Store.newObject("bos_user");
        user.set("id", 1L);
        user.set("name", "admin");
        Store.save(user);
        Host.register("pom_mftorder", "save", CalcConsumStaticServiceOp.class);
    }

    private static void save() {
        DynamicObject order = Store.newObject("pom_mftorder");
        // Two tree rows are added so that the logged count for treeentryentity is 2, next to 1 for
        // the header.
        order.getDynamicObjectCollection("treeentryentity").addNew();
        order.getDynamicObjectCollection("treeentryentity").addNew();
        OperateOption option = OperateOption.create();
        // The opnamefix variable fix shows up as the bracketed prefix of the logged opname.
        option.setVariableValue("opnamefix", "fix");
        OperationServiceHelper.executeOperate("save", "pom_mftorder", new DynamicObject[]{order}, option);
    }

    @Test
    void theLogGetsOneRowWhileTheParameterIsOnAndNoneWhileItIsOff() {
        save();
        assertTrue(Store.stored("mpdm_calconsum_log").isEmpty());

        Host.appParams("mmcconfig").put("consum_enable", "TRUE");
        save();

        assertEquals(1, Store.stored("mpdm_calconsum_log").size());
        DynamicObject log = Store.stored("mpdm_calconsum_log").get(0);
        assertEquals("[fix]save", log.getString("opname"));
        assertEquals("rows=[pom_mftorder =1,treeentryentity =2]", log.getString("opdesc"));
        assertEquals("admin", log.getString("username"));
        assertEquals("pom_mftorder", log.getString("entitynumber"));
    }
}
