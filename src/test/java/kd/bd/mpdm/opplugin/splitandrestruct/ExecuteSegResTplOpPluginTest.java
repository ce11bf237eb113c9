/*
 * Runs the executesegres operation on a segmentation source bill with a plug-in that adds no bills
 * of its own. The only segment restructure bills made are therefore those for rows that were not
 * split to the end. The fixture has one order row and two source rows over it: the first has base
 * quantity 10 with 7 split, the second has all 10 split. One test checks the remainder bill's
 * fields and the id published on the option; the other checks that a refused save fails the whole
 * operation and stores nothing.
 */
package kd.bd.mpdm.opplugin.splitandrestruct;

import static kd.bd.mpdm.opplugin.Jobs.bill;
import static kd.bd.mpdm.opplugin.Jobs.ref;
import static kd.bd.mpdm.opplugin.Jobs.row;
import static kd.bd.mpdm.opplugin.Jobs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Host;
import kd.bos.host.Store;

class ExecuteSegResTplOpPluginTest {
    private static final String SOURCE = "pom_segmentation_product";

    /** A source bill type's plug-in that adds no bills of its own: only the remainders are made. */
    public static class Plain extends ExecuteSegResTplOpPlugin {
        @Override
        public void setSegResBill(DynamicObject dataEntity, ArrayList<DynamicObject> segResBillList) {
        }
    }

    /** Refuses every bill saved. */
    public static class Refuse extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity e : getDataEntities()) {
                addErrorMessage(e, "refused");
            }
        }
    }

    /**
     * Rebuilt after Host.reset() before every test, so each test may change them freely.
     */
    private DynamicObject source;
    private DynamicObject material;
    private DynamicObject order;

    @BeforeEach
    void reset() {
        Host.reset();
        material = ref("bd_materialmftinfo", "masterid", ref("bd_material"));
        order = bill("pom_mftorder");
        DynamicObject orderRow = row(order, "treeentryentity", "warehouse", ref("bd_warehouse"));
        Store.save(order);
        source = bill(SOURCE, "billno", "SP-1", "sourceorderexecute", false, "org", ref("bos_org"));
        // Base quantity 10 with 7 split leaves 3, which becomes the remainder bill's quantity.
        row(source, "beforesegmentrestruc", "orderseq", orderRow, "mftmaterial", material, "separableqty", BigDecimal.TEN,
                "totalseparableqty", new BigDecimal(7), "separablebaseqty", BigDecimal.TEN, "totalseparablebaseqty", new BigDecimal(7));
        // Fully split, 10 of 10, so this row yields no bill; that is why exactly one bill is made.
        row(source, "beforesegmentrestruc", "orderseq", orderRow, "mftmaterial", material,
                "separablebaseqty", BigDecimal.TEN, "totalseparablebaseqty", BigDecimal.TEN);
        // The end segment supplies the cost organization copied onto the remainder bill.
        row(source, "endsegment", "splitmaterial", material, "splitcostorg", ref("bos_org"));
    }

    @Test
    void aRowNotSplitToTheEndGivesASegmentRestructureBillForTheRest() {
        OperateOption option = OperateOption.create();
        assertTrue(run(SOURCE, "executesegres", option, List.of(Plain.class), source).isSuccess());
        List<DynamicObject> made = Store.stored("pom_segresbill");
        assertEquals(1, made.size());
        DynamicObject seg = made.get(0);
        assertEquals("C", seg.getString("segmentrestructurtype"));
        // 10 minus 7 gives 3; compareTo is used so that the scale of the stored value does not
        // matter.
        assertEquals(0, new BigDecimal(3).compareTo(seg.getBigDecimal("pbrestructurbaseqty")));
        assertEquals(order.getPkValue(), seg.get("pborderid"));
        assertEquals(material.get("masterid"), seg.get("pamaterial"));
        assertEquals(source.getDynamicObjectCollection("endsegment").get(0).get("splitcostorg"), seg.get("pacostorg"));
        // The new bill's id comes back through the option variable segResBillIds.
        assertEquals(seg.getString("id"), option.getVariableValue("segResBillIds"));
    }

    @Test
    void aRefusedSaveFailsTheOperationAndLeavesNoBill() {
        Host.register("pom_segresbill", "save", Refuse.class);
        OperationResult result = run(SOURCE, "executesegres", OperateOption.create(), List.of(Plain.class), source);
        assertFalse(result.isSuccess());
        // The failure message is a fixed save-failed prefix followed by the validator's own text.
        assertTrue(result.getMessage().startsWith("保存分割改制单失败："), result.getMessage());
        assertTrue(result.getMessage().endsWith("refused"), result.getMessage());
        assertTrue(Store.stored("pom_segresbill").isEmpty());
    }
}
