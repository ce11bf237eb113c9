/*
 * Sets up the release operation for a production order. The OrderSubmitOnAddVal and
 * OrderPlanScopeVal validators are registered first. Before the operation transaction runs, the
 * entities being released go to OrderAutoFillData to have data filled in.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import kd.bd.mpdm.opplugin.manufacturemodel.validator.OrderSubmitOnAddVal;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 生产订单“下达”操作-添加校验器、操作前自动填充数据
 * */
public class OrderSubmitOnAddVaOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 添加操作校验
        e.addValidator(new OrderSubmitOnAddVal());
        // 添加计划口径校验
        e.addValidator(new OrderPlanScopeVal());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 操作前自动填充数据
        OrderAutoFillData fillData = new OrderAutoFillData();
        // A new filler is made on each call, so nothing it holds is carried from one operation to
        // the next.
        fillData.AutoFillData(e.getDataEntities());
    }
}
