/*
 * Submit plugin that preloads the requisition entry fields (supply mode, supplier and row seq),
 * plus bill status and order entry id, and registers MftStockCustomerSubmitVal so that these
 * values are loaded when the validator runs.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import kd.bd.mpdm.opplugin.manufacturemodel.validator.MftStockCustomerSubmitVal;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * description: 提交操作插件，预加载领料分录字段并添加提交校验器
 **/
public class MftStockCustomerSubmitOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(MftStockCustomerSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 添加预加载字段
        e.getFieldKeys().add("stockentry");  //领料分录
        e.getFieldKeys().add("billstatus");  //单据状态
        e.getFieldKeys().add("orderentryid");  // 生产订单分录
        // The stockentry.-prefixed keys load single fields on each requisition row, in addition to
        // the row collection itself.
        e.getFieldKeys().add("stockentry.supplymode");  // 供料方式
        e.getFieldKeys().add("stockentry.supplierid");  // 供应商
        e.getFieldKeys().add("stockentry.seq");  // 分录序号
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MftStockCustomerSubmitVal());
        super.onAddValidators(e);
    }

}
