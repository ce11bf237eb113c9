/*
 * Audit validator that walks every bill in the batch and records a localized error on each one
 * whose "complete" flag is true; bills with the flag false pass unchanged.
 */
package kd.bd.mpdm.opplugin.dirdel.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class DirDelBillAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] bills = getDataEntities();
        for (ExtendedDataEntity exbill : bills) {
            DynamicObject bill = exbill.getDataEntity();
            boolean complete = bill.getBoolean("complete");
            if (complete) {//完成
                // The error is attached to this bill only, and the loop goes on, so one batch can
                // report several completed bills.
                addErrorMessage(exbill, ResManager.loadKDString("已直送完成的直送交接单不允许再次直送。", "DirDelBillAuditValidator_0", "bd-mpdm-opplugin", new Object[0]));

            }

        }

    }
}
