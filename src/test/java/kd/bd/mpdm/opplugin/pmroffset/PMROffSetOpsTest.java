/*
 * Drives two operation plug-ins of the offset module through the in-memory host and checks what
 * they leave behind. The re-execute test builds offset logs whose forward and backward statuses
 * differ, runs the operation and reads the messages queued on the batch-task queue. The save test
 * saves two schemes and reads the stored configuration back. Each test starts from Host.reset and
 * registers the plug-in it exercises.
 */
package kd.bd.mpdm.opplugin.pmroffset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.business.pmroffset.PMROffSetMsgInfo;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class PMROffSetOpsTest {
    /**
     * The re-executed offset messages are read from this queue; each pending direction is expected
     * to put one message here.
     */
    private static final String QUEUE = "kd.bd.mpdm.mservice.mq.BatchTaskConsumer_queue";

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Builds and saves an offset log for bill 501 of the form pom_mftorder. The forward time (1000
     * ms) and the backward time (2000 ms) differ, so the assertions can tell which direction a
     * message came from.
     */
    private static DynamicObject log(String forward, String backward) {
        // The form is saved as its own object for the log to refer to; the messages are expected
        // to carry its id as the entity name.
        DynamicObject form = Store.newObject("bos_formmeta");
        form.set("id", "pom_mftorder");
        Store.save(form);
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mpdm_pmroffsetlog");
        log.set("bizbillid", 501L);
        log.set("bizform", form);
        log.set("bizoperation", "audit");
        log.set("bizstatus", forward);
        log.set("bizoptime", new Date(1000L));
        log.set("bizrestatus", backward);
        log.set("bizreoptime", new Date(2000L));
        log.getDynamicObjectCollection("offsetentry").addNew().set("qty", 1);
        Store.save(log);
        return log;
    }

    /**
     * Status A marks a direction as still to send and C marks it as done. pending (A, C) yields a
     * forward message, both (A, A) yields forward then backward, and done (C, C) yields none,
     * three in all. Index 0 is pending's forward message and index 2 is both's backward one.
     */
    @Test
    void reExecutingALogResendsOnlyItsPendingDirections() {
        // The alias becomes the log table name carried in each message.
        Store.type("mpdm_pmroffsetlog").setAlias("t_mpdm_offsetlog");
        Host.register("mpdm_pmroffsetlog", "reexecute", PMROffSetLogReExeOp.class);
        DynamicObject pending = log("A", "C");
        DynamicObject both = log("A", "A");
        DynamicObject done = log("C", "C");

        OperationServiceHelper.executeOperate("reexecute", "mpdm_pmroffsetlog",
                new Object[]{pending.getPkValue(), both.getPkValue(), done.getPkValue()}, OperateOption.create());

        List<Object> sent = MQFactory.get().messages(QUEUE);
        assertEquals(3, sent.size());
        PMROffSetMsgInfo first = (PMROffSetMsgInfo) sent.get(0);
        assertEquals("forward", first.getDirection());
        assertEquals(501L, first.getBillId());
        assertEquals("pom_mftorder", first.getEntityName());
        // The forward message carries bizoptime, 1000 ms; the backward one at index 2 carries
        // bizreoptime, 2000 ms.
        assertEquals(1000L, first.getOperateTime());
        assertEquals("mpdm_pmroffsetlog", first.getLogEntityName());
        assertEquals("t_mpdm_offsetlog", first.getLogTableName());
        assertEquals("t_offsetentry", first.getLogEntryTable());
        assertEquals("backward", ((PMROffSetMsgInfo) sent.get(2)).getDirection());
        assertEquals(2000L, ((PMROffSetMsgInfo) sent.get(2)).getOperateTime());
    }

    /**
     * The scheme has one complete match (material to material) and one row with only a
     * bizentitykey, which must not reach the matches array. The second scheme has only bizentity
     * set, so its stored configuration must stay as it was.
     */
    @Test
    void savingASchemeWritesTheResolvedConfigurationAndKeepsItWhenUnresolvable() {
        Host.register("mpdm_pmroffset", "save", PMROffSetSaveSumbitOP.class);
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("mpdm_pmroffset");
        scheme.set("bizentity", "pm_purorderbill");
        scheme.set("osentity", "pom_mftorder");
        scheme.set("bizexeqtyfield", "qty");
        DynamicObject match = scheme.getDynamicObjectCollection("entryentity").addNew();
        match.set("bizentitykey", "material");
        match.set("osentitykey", "material");
        // This half-filled match row has no osentitykey, so it is left out of the configuration.
        scheme.getDynamicObjectCollection("entryentity").addNew().set("bizentitykey", "project");
        DynamicObject incomplete = BusinessDataServiceHelper.newDynamicObject("mpdm_pmroffset");
        incomplete.set("bizentity", "pm_purorderbill");
        // This value must survive the save because the scheme cannot be resolved.
        incomplete.set("configjson_tag", "old");

        OperationServiceHelper.executeOperate("save", "mpdm_pmroffset", new DynamicObject[]{scheme, incomplete}, OperateOption.create());

        // The configuration is stored as a JSON string in configjson_tag and is parsed back to
        // check its keys.
        JSONObject config = JSON.parseObject(Store.load("mpdm_pmroffset", scheme.getPkValue()).getString("configjson_tag"));
        assertEquals("pm_purorderbill", config.getString("bizentity"));
        assertEquals("qty", config.getString("bizexeqtyfield"));
        assertEquals(1, config.getJSONArray("matches").size());
        // The one surviving match is written with "=" as its compare symbol, although the row set
        // none.
        assertEquals("=", config.getJSONArray("matches").getJSONObject(0).getString("comparesymbol"));
        // Only the presence of osentity is checked, not its value.
        assertTrue(config.containsKey("osentity"));
        assertEquals("old", Store.load("mpdm_pmroffset", incomplete.getPkValue()).getString("configjson_tag"));
    }
}
