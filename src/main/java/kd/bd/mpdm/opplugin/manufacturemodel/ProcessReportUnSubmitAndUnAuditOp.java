/*
 * An un-submit and un-audit operation plugin. It only adds the profitcenter and cprofitcenter
 * fields to the properties loaded for the operation; its transaction step does no more than the
 * base class.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 反提交、反审核操作插件
 * */
public class ProcessReportUnSubmitAndUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("profitcenter");
        e.getFieldKeys().add("cprofitcenter");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

    }
}
