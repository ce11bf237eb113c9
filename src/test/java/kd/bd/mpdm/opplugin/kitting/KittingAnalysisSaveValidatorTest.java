/*
 * Runs KittingAnalysisSaveValidator on save over one passing and one failing kitting analysis bill
 * built with the Jobs helpers. It checks that only the passing bill succeeds and that the failing
 * bill gets every rule it breaks, each message prefixed with its number.
 */
package kd.bd.mpdm.opplugin.kitting;

import static kd.bd.mpdm.opplugin.Jobs.bill;
import static kd.bd.mpdm.opplugin.Jobs.messages;
import static kd.bd.mpdm.opplugin.Jobs.row;
import static kd.bd.mpdm.opplugin.Jobs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

class KittingAnalysisSaveValidatorTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void saveNeedsAnInventoryScopeAndAnEnabledSupplyRowAndNoOrderRowTwice() {
        DynamicObject good = bill("mpdm_kittinganalysis", "number", "KA-1", "stocksetup", "1");
        row(good, "supplyscopeentry", "kittingoperation", true);
        row(good, "entryentity", "seq", 1, "orderentryid", 701L);
        // KA-2 breaks three rules: stock setup "2" with no inventory scope row, its only supply
        // row not enabled, and order entry 702 on both seq 1 and seq 2.
        DynamicObject bad = bill("mpdm_kittinganalysis", "number", "KA-2", "stocksetup", "2");
        row(bad, "supplyscopeentry", "kittingoperation", false);
        row(bad, "entryentity", "seq", 1, "orderentryid", 702L);
        row(bad, "entryentity", "seq", 2, "orderentryid", 702L);
        OperationResult result = run("mpdm_kittinganalysis", "save", KittingAnalysisSaveValidator.class, good, bad);
        assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());
        // The list comparison is ordered, so the validator must report the scope, supply and
        // duplicate checks in this order. The duplicate message names rows by their seq values.
        assertEquals(List.of("KA-2: 仓库设置不是全部仓库，请至少录入一行库存范围分录。",
                "KA-2: 供应范围分录需至少有一行分录开启参与运算。",
                "KA-2: 第1行和第2行存在相同的生产工单分录，不能保存。"), messages(result));
    }
}
