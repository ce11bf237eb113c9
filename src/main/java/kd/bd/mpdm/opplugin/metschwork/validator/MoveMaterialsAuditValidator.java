/*
 * Blocks auditing a bill when any row of its "moveentryentity" collection has a moveqty larger
 * than its canmoveqty, and records one error against that bill for each such row.
 */
package kd.bd.mpdm.opplugin.metschwork.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class MoveMaterialsAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The rows of every bill in the batch are checked, and checking goes on after an error, so
        // all offending rows are reported together.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection moveentryentities = dynamicObject.getDynamicObjectCollection("moveentryentity");
            for (DynamicObject moveentryentity : moveentryentities) {
                BigDecimal moveqty = moveentryentity.getBigDecimal("moveqty");
                BigDecimal canmoveqty = moveentryentity.getBigDecimal("canmoveqty");
                // compareTo ignores scale, so 5.00 against 5 counts as equal and passes; only a
                // strictly larger moveqty, such as 6 against 5, fails.
                if (moveqty.compareTo(canmoveqty) > 0) {
                    int seq = moveentryentity.getInt("seq");
                    // The localized template takes the bill number as %1$s and the row's seq as
                    // %2$s.
                    String msg = String.format(ResManager.loadKDString("\u632a\u6599\u5355%1$s\u7b2c%2$s\u884c\u632a\u6599\u6570\u91cf\u5927\u4e8e\u53ef\u632a\u6599\u6570\u91cf\uff0c\u4e0d\u5141\u8bb8\u5ba1\u6838\u3002", "MoveMaterialsAuditValidator_1", "bd-mpdm-opplugin"),
                            dataEntity.getBillNo(), seq);
                    this.addErrorMessage(dataEntity, msg);
                }
            }
        }

    }
}
