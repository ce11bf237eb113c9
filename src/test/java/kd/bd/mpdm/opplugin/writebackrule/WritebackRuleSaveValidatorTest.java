/*
 * Submits two writeback-rule bills together through WritebackRuleSaveValidator and checks that
 * only the complete one goes through, while the other gets one message per failed save check.
 */
package kd.bd.mpdm.opplugin.writebackrule;

import static kd.bd.mpdm.opplugin.Jobs.bill;
import static kd.bd.mpdm.opplugin.Jobs.messages;
import static kd.bd.mpdm.opplugin.Jobs.row;
import static kd.bd.mpdm.opplugin.Jobs.run;
import static kd.bd.mpdm.opplugin.Jobs.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

class WritebackRuleSaveValidatorTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void submitRunsTheSaveChecksAndNeedsMatchRowsAndAMatchKey() {
        DynamicObject good = bill("mpdm_writebackrule", "number", "WB-1", "billstatus", "A");
        row(good, "mappingentry", "cvttype", "source_field", "srcflag", "qty", "destflag", "qty", "ismatchkey", true);
        row(good, "matchentry", "srcfield", "id");
        DynamicObject bad = bill("mpdm_writebackrule", "number", "WB-2", "billstatus", "A");
        // The bad bill has a formula mapping row with no formula set, no match entry rows and no
        // row marked as match key, so it fails three checks.
        row(bad, "mappingentry", "cvttype", "formula", "destflag", "qty");
        OperationResult result = run("mpdm_writebackrule", "submit", WritebackRuleSaveValidator.class, good, bad);
        // The good bill passes, so submit stores it with status B instead of the A it was built
        // with.
        assertEquals("B", stored(good, "billstatus"));
        // Messages carry the bill number as a prefix and are expected in the order the checks
        // report them.
        assertEquals(List.of("WB-2: 实体字段映射的第1行映射类型为计算公式，计算公式不能为空，请进行赋值。",
                "WB-2: 匹配条件分录不能为空。", "WB-2: 字段映射分录中至少需要一个匹配键。"), messages(result));
    }
}
