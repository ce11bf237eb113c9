package kd.bd.mpdm.opplugin.metschwork;

import static kd.bd.mpdm.opplugin.Jobs.bill;
import static kd.bd.mpdm.opplugin.Jobs.messages;
import static kd.bd.mpdm.opplugin.Jobs.row;
import static kd.bd.mpdm.opplugin.Jobs.run;
import static kd.bd.mpdm.opplugin.Jobs.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.opplugin.metschwork.validator.MoveMaterialsAuditValidator;
import kd.bd.mpdm.opplugin.metschwork.validator.MoveMaterialsValidator;
import kd.bd.mpdm.opplugin.metschwork.validator.UnMoveMaterialsValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

class MoveMaterialsValidatorsTest {
    private static final String MOVE = "pom_movematerials";

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void auditRejectsARowMovingMoreThanItCan() {
        DynamicObject equal = bill(MOVE, "billno", "MV-1", "billstatus", "B");
        row(equal, "moveentryentity", "moveqty", new BigDecimal("5.0"), "canmoveqty", new BigDecimal("5.00"));
        DynamicObject over = bill(MOVE, "billno", "MV-2", "billstatus", "B");
        row(over, "moveentryentity", "moveqty", BigDecimal.ONE, "canmoveqty", BigDecimal.TEN);
        row(over, "moveentryentity", "moveqty", BigDecimal.TEN, "canmoveqty", BigDecimal.ONE);
        OperationResult result = run(MOVE, "audit", MoveMaterialsAuditValidator.class, equal, over);
        assertEquals("C", stored(equal, "billstatus"));
        assertEquals(List.of("MV-2: 挪料单MV-2第2行挪料数量大于可挪料数量，不允许审核。"), messages(result));
    }

    @Test
    void aBillMovesOnceAndOnlyAMovedBillCancels() {
        DynamicObject fresh = bill(MOVE, "billno", "MV-1", "hasmovematerials", false);
        DynamicObject moved = bill(MOVE, "billno", "MV-2", "hasmovematerials", true);
        OperationResult move = run(MOVE, "movematerials", MoveMaterialsValidator.class, fresh, moved);
        assertEquals(List.of(fresh.getPkValue()), move.getSuccessPkIds());
        assertEquals(List.of("MV-2: 已挪料的挪料单不允许再次挪料。"), messages(move));
        OperationResult unmove = run(MOVE, "unmovematerials", UnMoveMaterialsValidator.class, fresh, moved);
        assertEquals(List.of(moved.getPkValue()), unmove.getSuccessPkIds());
        assertEquals(List.of("MV-1: 没有执行挪料的挪料单不允许取消挪料。"), messages(unmove));
    }
}
