/*
 * Operation plugin for saving a work-order material transfer bill. It requests the transfer type,
 * line and quantity fields, including the source stock entry and the material pairing, and
 * registers MoveMaterialsSaveAndSubmitValidator, the same validator the submit operation uses.
 */
package kd.bd.mpdm.opplugin.metschwork;

import kd.bd.mpdm.opplugin.metschwork.validator.MoveMaterialsSaveAndSubmitValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * <p>工单物料转移单保存</p>
 */
public class MoveMaterialsSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Unlike the audit and submit plugins, save requests no productiondomain or orderentryid
        // key.
        e.getFieldKeys().add("movematerialstype");
        e.getFieldKeys().add("seq");
        e.getFieldKeys().add("linetype");
        e.getFieldKeys().add("moveqty");
        e.getFieldKeys().add("canmoveqty");
        e.getFieldKeys().add("stockentryid");
        e.getFieldKeys().add("srcstockentryid");
        e.getFieldKeys().add("movematerialspairs");
        e.getFieldKeys().add("transferouttype");
        e.getFieldKeys().add("transferintype");
        e.getFieldKeys().add("moveentryentity.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MoveMaterialsSaveAndSubmitValidator());

    }
}
