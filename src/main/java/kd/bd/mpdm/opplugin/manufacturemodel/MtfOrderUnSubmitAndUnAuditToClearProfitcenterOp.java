package kd.bd.mpdm.opplugin.manufacturemodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * description: 生产订单反提交&反审核-利润中心清空
 */
public class MtfOrderUnSubmitAndUnAuditToClearProfitcenterOp extends AbstractOperationServicePlugIn {

    /**
     * Adds profitcenter to the loaded fields. The transaction step below clears it on every order
     * row, and the operation saves the cleared rows.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("profitcenter");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            for (DynamicObject entryRow : dataEntity.getDynamicObjectCollection("treeentryentity")) {
                entryRow.set("profitcenter", null);
            }
        }
    }
}
