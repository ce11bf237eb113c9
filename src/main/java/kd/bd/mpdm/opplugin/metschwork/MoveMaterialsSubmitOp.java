/*
 * Operation plugin for submitting a work-order material transfer bill. It registers both the
 * save/submit validator and the submit/audit validator, so one submit runs the checks that save
 * and audit each apply separately. Its field list is the widest of the three plugins: it adds the
 * production domain, the order entry, the transfer warehouse and location, the material and the
 * auxiliary property.
 */
package kd.bd.mpdm.opplugin.metschwork;

import kd.bd.mpdm.opplugin.metschwork.validator.MoveMaterialsSaveAndSubmitValidator;
import kd.bd.mpdm.opplugin.metschwork.validator.MoveMaterialsSubmitAndAuditValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * <p>工单物料转移单提交</p>
 */
public class MoveMaterialsSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("movematerialstype");
        e.getFieldKeys().add("transferouttype");
        e.getFieldKeys().add("transferintype");
        e.getFieldKeys().add("seq");
        e.getFieldKeys().add("linetype");
        e.getFieldKeys().add("moveqty");
        e.getFieldKeys().add("canmoveqty");
        e.getFieldKeys().add("stockentryid");
        e.getFieldKeys().add("srcstockentryid");
        e.getFieldKeys().add("orderentryid");
        e.getFieldKeys().add("productiondomain");
        e.getFieldKeys().add("movematerialspairs");
        e.getFieldKeys().add("transferouttype");
        e.getFieldKeys().add("transferintype");
        // Among the save, submit and audit plugins, only this one loads warehouse, location,
        // material and auxiliary property.
        e.getFieldKeys().add("transferwarehouse");
        e.getFieldKeys().add("transferlocation");
        e.getFieldKeys().add("moveentryentity.seq");
        e.getFieldKeys().add("materialid");
        e.getFieldKeys().add("childauxpropertyid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The save/submit validator is added before the submit/audit validator, which sets the
        // order of the checks.
        e.addValidator(new MoveMaterialsSaveAndSubmitValidator());
        e.addValidator(new MoveMaterialsSubmitAndAuditValidator());
    }

}
