/*
 * Operation plugin for auditing a work-order material transfer bill. It loads the header and
 * transfer-line fields needed during the audit and registers two validators, one of which,
 * MoveMaterialsSubmitAndAuditValidator, also runs on submit.
 */
package kd.bd.mpdm.opplugin.metschwork;

import kd.bd.mpdm.opplugin.metschwork.validator.MoveMaterialsAuditValidator;
import kd.bd.mpdm.opplugin.metschwork.validator.MoveMaterialsSubmitAndAuditValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * <p>工单物料转移单审核</p>
 */
public class MoveMaterialsAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Field keys added here are loaded onto the bills that the operation and its validators
        // receive.
        e.getFieldKeys().add("productiondomain");
        e.getFieldKeys().add("orderentryid");
        e.getFieldKeys().add("seq");
        e.getFieldKeys().add("moveqty");
        e.getFieldKeys().add("canmoveqty");
        e.getFieldKeys().add("moveentryentity.seq");
        e.getFieldKeys().add("stockentryid");
        e.getFieldKeys().add("movematerialstype");
        e.getFieldKeys().add("transferouttype");
        e.getFieldKeys().add("transferintype");
        e.getFieldKeys().add("linetype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validators are added in this order, with the checks shared with submit first.
        e.addValidator(new MoveMaterialsSubmitAndAuditValidator());
        e.addValidator(new MoveMaterialsAuditValidator());
    }
}
