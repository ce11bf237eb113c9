/*
 * Only preloads fields for the production order delete operation, so the listed header values and
 * treeentryentity row values are present on the data entities that later delete steps receive.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * description: 生产订单删除订单表、明细表数据预加载
 */
public class OrderDeleteOnPrepOp extends AbstractOperationServicePlugIn {

    /**
     * Keys with a treeentryentity. prefix load fields on the order's tree entry rows; bomid and
     * planbegintime are each added twice, and the second add asks for the same field again.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 添加预加载字段
        e.getFieldKeys().add("transactiontype");    // 业务类型
        e.getFieldKeys().add("bomid");  // 版本
        e.getFieldKeys().add("planbegintime");  // 开工日期
        e.getFieldKeys().add("planendtime");  // 完工日期
        e.getFieldKeys().add("org");  // 生产组织
        e.getFieldKeys().add("expendbomtime");  // 是否展BOM
        e.getFieldKeys().add("qty");  // 数量
        e.getFieldKeys().add("billno");  // 编号
        e.getFieldKeys().add("bomid");  // BOM版本
        e.getFieldKeys().add("material");  // 物料
        e.getFieldKeys().add("batchno");  // 批号
        e.getFieldKeys().add("auxproperty");  // 辅助属性
        e.getFieldKeys().add("inwardept");  // 生产部门
        e.getFieldKeys().add("warehouse");  // 仓库
        e.getFieldKeys().add("location");  // 仓位
        e.getFieldKeys().add("iscontrolqty");  // 发料控制：订单超领控制
        e.getFieldKeys().add("producttype");  // 生产类型
        e.getFieldKeys().add("biztype");  // 业务类型
        e.getFieldKeys().add("treeentryentity.auxproperty");  // 辅助属性
        e.getFieldKeys().add("planbegintime");  // 计划开始日期
        e.getFieldKeys().add("treeentryentity.replaceno");  // 合并拆分
        // On the entry rows materielmasterid is loaded rather than material, unlike the header,
        // where material is loaded.
        e.getFieldKeys().add("treeentryentity.materielmasterid");  //物料
        e.getFieldKeys().add("treeentryentity.seq");  //行号
    }

}
