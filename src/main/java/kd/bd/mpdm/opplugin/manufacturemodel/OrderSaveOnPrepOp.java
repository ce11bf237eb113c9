/*
 * Registers the header and tree entry fields that the save operation loads, so plugins running in
 * the same operation can read them on the data entities. Dotted keys such as treeentryentity.seq
 * name fields of the entry collection, and longer paths such as material.issuemode reach into a
 * referenced material. Among them is treeentryentity.sourcebillnumber, which OrderSaveAfterExeOp
 * reads to find merged source orders.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * Overrides only the prepare step, so it adds fields to load and changes nothing in validation or
 * execution.
 */
public class OrderSaveOnPrepOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Header fields: transaction type, BOM, plan start and end times, organisation, quantity
        // and bill number, followed by stock location, control and audit fields.
        e.getFieldKeys().add("transactiontype");
        e.getFieldKeys().add("bomid");
        e.getFieldKeys().add("planbegintime");
        e.getFieldKeys().add("planendtime");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("expendbomtime");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("bomid");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("batchno");
        e.getFieldKeys().add("auxproperty");
        e.getFieldKeys().add("inwardept");
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("location");
        e.getFieldKeys().add("iscontrolqty");
        e.getFieldKeys().add("producttype");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("createtime");
        // Entry fields for each tree entry row: material, units, quantities, BOM, route,
        // department, statuses, versions, receipt and report limits, quality settings and source
        // links.
        e.getFieldKeys().add("treeentryentity.auxproperty");
        e.getFieldKeys().add("planbegintime");
        e.getFieldKeys().add("treeentryentity.replaceno");
        e.getFieldKeys().add("treeentryentity.processroute");
        e.getFieldKeys().add("treeentryentity.seq");
        e.getFieldKeys().add("treeentryentity.material");
        e.getFieldKeys().add("treeentryentity.unit");
        e.getFieldKeys().add("treeentryentity.producedept");
        e.getFieldKeys().add("treeentryentity.bomid");
        e.getFieldKeys().add("treeentryentity.qty");
        e.getFieldKeys().add("headbillno");
        e.getFieldKeys().add("treeentryentity.sourcebilltype");
        e.getFieldKeys().add("treeentryentity.materielmasterid");
        e.getFieldKeys().add("treeentryentity.configuredcode");
        e.getFieldKeys().add("treeentryentity.tracknumber");
        e.getFieldKeys().add("treeentryentity.bdproject");
        e.getFieldKeys().add("treeentryentity.planstatus");
        e.getFieldKeys().add("treeentryentity.pickstatus");
        e.getFieldKeys().add("treeentryentity.taskstatus");
        e.getFieldKeys().add("treeentryentity.bizstatus");
        e.getFieldKeys().add("treeentryentity.manuversion");
        e.getFieldKeys().add("treeentryentity.ecnversion");
        e.getFieldKeys().add("treeentryentity.baseunit");
        e.getFieldKeys().add("treeentryentity.baseqty");
        e.getFieldKeys().add("treeentryentity.rcvinhighlimit");
        e.getFieldKeys().add("treeentryentity.rcvinlowlimit");
        e.getFieldKeys().add("treeentryentity.workcenter");
        e.getFieldKeys().add("treeentryentity.auxptyqty");
        e.getFieldKeys().add("treeentryentity.auxptyunit");
        e.getFieldKeys().add("treeentryentity.lot");
        e.getFieldKeys().add("treeentryentity.materielinv");
        e.getFieldKeys().add("treeentryentity.planpreparetime");
        e.getFieldKeys().add("treeentryentity.materialspread");
        e.getFieldKeys().add("treeentryentity.sourceentryseq");
        e.getFieldKeys().add("treeentryentity.pid");
        e.getFieldKeys().add("treeentryentity.oprentryid");
        e.getFieldKeys().add("treeentryentity.srcorderentryid");
        e.getFieldKeys().add("treeentryentity.qualityorg");
        e.getFieldKeys().add("treeentryentity.isinspection");
        e.getFieldKeys().add("treeentryentity.isconreportqty");
        e.getFieldKeys().add("treeentryentity.repmaxqty");
        e.getFieldKeys().add("treeentryentity.repminqty");
        // Needed by OrderSaveAfterExeOp.beforeExecuteOperationTransaction, which drops bills whose
        // source order number has already been merged.
        e.getFieldKeys().add("treeentryentity.sourcebillnumber");
        // Header planning and supply settings that follow the entry fields.
        e.getFieldKeys().add("noextendbom");
        e.getFieldKeys().add("planscope");
        e.getFieldKeys().add("supplyrule");
        e.getFieldKeys().add("entrustdept");
        e.getFieldKeys().add("treeentryentity.directsend");
        // These two paths load the issuemode property of the material referenced on the header and
        // on each entry, next to the header's own issuemode field.
        e.getFieldKeys().add("material.issuemode");
        e.getFieldKeys().add("treeentryentity.material.issuemode");
        e.getFieldKeys().add("issuemode");
        // Entry fields for programme, customer, WBS, project and requirement type.
        e.getFieldKeys().add("treeentryentity.programme");
        e.getFieldKeys().add("treeentryentity.customer");
        e.getFieldKeys().add("treeentryentity.wbs");
        e.getFieldKeys().add("treeentryentity.bdproject");
        e.getFieldKeys().add("treeentryentity.requiretype");

    }
}
