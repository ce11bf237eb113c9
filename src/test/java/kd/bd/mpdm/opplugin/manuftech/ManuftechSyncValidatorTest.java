/*
 * One test runs ManuftechSyncValidator on syncroute for three plans. The plans point at rows of a
 * stored order, and each row is built to trip a different rule. Only the plan with status "A" on a
 * plain row, with no split or merge source, passes. The other two fail with their reasons listed
 * in a fixed order.
 */
package kd.bd.mpdm.opplugin.manuftech;

import static kd.bd.mpdm.opplugin.Jobs.bill;
import static kd.bd.mpdm.opplugin.Jobs.messages;
import static kd.bd.mpdm.opplugin.Jobs.ref;
import static kd.bd.mpdm.opplugin.Jobs.row;
import static kd.bd.mpdm.opplugin.Jobs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.opplugin.manuftech.validator.ManuftechSyncValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;

class ManuftechSyncValidatorTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void onlyADraftPlanOfAPlainOrderRowSyncsItsRoute() {
        DynamicObject order = bill("pom_mftorder");
        DynamicObject plain = row(order, "treeentryentity", "noextendbom", false);
        DynamicObject noBom = row(order, "treeentryentity", "noextendbom", true);
        DynamicObject split = row(order, "treeentryentity", "srcsplitbillnumber", "MO-0");
        Store.save(order);
        // This merge record's mergeorderid 800 equals PT-3's manufactureorderid "800", which
        // produces the merge refusal.
        ref("pom_ordermerge", "mergeorderid", 800L);
        DynamicObject good = bill("pom_mfttechnics", "billno", "PT-1", "billstatus", "A", "mftentryseq", plain,
                "manufactureorderid", String.valueOf(order.getPkValue()));
        // PT-2 has two operation rows with a split quantity, yet the expected list holds the split
        // message only once. It also points at a row with noextendbom true, which adds the BOM
        // message.
        DynamicObject splitOpr = bill("pom_mfttechnics", "billno", "PT-2", "billstatus", "A", "mftentryseq", noBom);
        row(splitOpr, "oprentryentity", "oprtotalsplitqty", BigDecimal.ONE);
        row(splitOpr, "oprentryentity", "oprtotalsplitqty", BigDecimal.ONE);
        // PT-3 fails three ways: its status is "C", its row came from a split
        // (srcsplitbillnumber), and its order matches the merge record.
        DynamicObject merged = bill("pom_mfttechnics", "billno", "PT-3", "billstatus", "C", "mftentryseq", split,
                "manufactureorderid", "800");
        OperationResult result = run("pom_mfttechnics", "syncroute", ManuftechSyncValidator.class, good, splitOpr, merged);
        assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());
        // Messages come out per bill, in validator order: the split message, then the BOM message
        // for PT-2, then status, split and merge for PT-3.
        assertEquals(List.of("PT-2: 已分割改制的工序计划不允许同步工艺路线。", "PT-2: 生产工单行的“不展开BOM”为是，不允许同步工艺路线。",
                "PT-3: 单据状态不为暂存。", "PT-3: 拆分产生的工序计划不允许同步工艺路线。", "PT-3: 合并工单产生的工序计划不允许同步工艺路线。"),
                messages(result));
    }
}
