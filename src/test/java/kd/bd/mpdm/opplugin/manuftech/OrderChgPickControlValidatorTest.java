/*
 * Each test registers OrderChgPickControlValidator on submit of pom_xmftorder and builds fresh
 * data through submitChange. That data is a transaction type with change-pick control on, a
 * pom_mftstock pick list for order entry 3101, and a change bill whose row targets that entry. The
 * control argument becomes the type's orderchangectrpick. overIssue becomes the pick row's
 * overissuecontrl. The tests compare the level and text of the first message, and whether the
 * bill's status changed.
 */
package kd.bd.mpdm.opplugin.manuftech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.opplugin.manuftech.validator.OrderChgPickControlValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** An order change that lowers the demand below what was already picked. */
class OrderChgPickControlValidatorTest {

    @BeforeEach
    void reset() {
        Host.reset();
        // Host.reset drops registrations, so the validator must be registered again after every
        // reset.
        Host.register("pom_xmftorder", "submit", OrderChgPickControlValidator.class);
    }

    /** A list of order entry 3101 (3 per product, 11 picked net) under a transaction type with the given control. */
    private OperationResult submitChange(String control, String overIssue) {
        DynamicObject trans = Store.newObject("mpdm_transactproduct");
        trans.set("isorderchangectrpick", true);
        trans.set("orderchangectrpick", control);
        Store.save(trans);
        DynamicObject stock = Store.newObject("pom_mftstock");
        stock.set("billno", "MO-1-1");
        DynamicObject orderEntry = Store.newObject("pom_mftorder_f7");
        orderEntry.set("id", 3101L);
        stock.set("orderentryid", orderEntry);
        stock.set("transactiontypeid", trans);
        DynamicObject row = stock.getDynamicObjectCollection("stockentry").addNew();
        row.set("qtytype", "A");
        row.set("qtynumerator", BigDecimal.valueOf(3));
        row.set("qtydenominator", BigDecimal.ONE);
        // Issued 12, rejected 2 and fed 1 are the quantities behind the net picked amount in the
        // method's comment.
        row.set("actissueqty", BigDecimal.valueOf(12));
        row.set("rejectedqty", BigDecimal.valueOf(2));
        row.set("feedingqty", BigDecimal.ONE);
        row.set("overissuecontrl", overIssue);
        Store.save(stock);
        DynamicObject change = Store.newObject("pom_xmftorder");
        change.set("billno", "XMO-1");
        DynamicObject changeRow = change.getDynamicObjectCollection("treeentryentity").addNew();
        // srcbillentryid is the string "3101", while the pick list holds order entry 3101L as a
        // long, so the validator has to match across the two types.
        changeRow.set("srcbillentryid", "3101");
        changeRow.set("changetype", "B");
        // With 3 per product, a new base quantity of 3 puts the demand below what was already
        // picked.
        changeRow.set("baseqty", BigDecimal.valueOf(3));
        Store.save(change);
        return OperationServiceHelper.executeOperate("submit", "pom_xmftorder", new Object[]{change.getPkValue()}, null);
    }

    @Test
    void blockingControlStopsAnOverPickedChange() {
        // Control "B" with over-issue "B" produces an error-level message.
        OperationResult result = submitChange("B", "B");
        assertEquals(ErrorLevel.Error, result.getAllErrorOrValidateInfo().get(0).getLevel());
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().contains("不允许提交"));
        // The change is reloaded by the key from getBillNos; its billstatus is still null, so the
        // blocked submit changed nothing.
        assertEquals(null, Store.load("pom_xmftorder", result.getBillNos().keySet().iterator().next()).get("billstatus"));
    }

    @Test
    void warningControlOrFreeOverIssueLetsItPass() {
        // Control "A" turns the same overpick into a warning, and the submit still succeeds.
        OperationResult warned = submitChange("A", "B");
        assertTrue(warned.isSuccess());
        assertEquals(ErrorLevel.Warning, warned.getAllErrorOrValidateInfo().get(0).getLevel());
        // submitChange saves new objects each time, so the store and registry are cleared and the
        // validator registered again before the second case.
        Host.reset();
        Host.register("pom_xmftorder", "submit", OrderChgPickControlValidator.class);
        // With over-issue "A", no message at all is raised, even under blocking control "B".
        assertTrue(submitChange("B", "A").getAllErrorOrValidateInfo().isEmpty());
    }
}
