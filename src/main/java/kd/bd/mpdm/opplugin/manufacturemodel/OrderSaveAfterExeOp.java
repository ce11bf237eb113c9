/*
 * Runs around save execution to build and store component stock data for production orders and to
 * record how long the operation takes. Before execution, pom_mftorder bills that have any entry
 * whose source order was already merged are taken out, then, when isGenStockByEvent is false,
 * stock data is gathered into the three shared collections. After the transaction ends the same
 * check decides whether those collections are saved through updateStock and handleStock; when it
 * is true, the bill numbers are sent by sendEventGenStock after execution instead. perfMetricKey
 * is set before execution and closed after it, so the hooks must run in that order on one
 * instance.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderMergeHelper;
import kd.bd.mpdm.common.metrics.BillOperPerfMetricsHelper;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 执行级插件,主要用于保存完成，更新相关数据
 */
public class OrderSaveAfterExeOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(OrderSaveAfterExeOp.class);

    /**
     * These three collections are filled in beforeExecuteOperationTransaction and read in
     * endOperationTransaction; they hold data only for the in-transaction stock path.
     */
    private List<DynamicObject> savedataEntities = new ArrayList<>();

    private List<DynamicObject> updatedataEntities = new ArrayList<>();

    private Set<Long> deleteStockIds = new HashSet<>();

    private String perfMetricKey; // 单据操作性能key

    /**
     * 执行前
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 性能采集
        perfMetricKey = this.billEntityType.getName() + '_' + e.getOperationKey() + "_cost";
        // Starts the timing that afterExecuteOperationTransaction ends with the same key; for
        // entity pom_mftorder and key save the key is pom_mftorder_save_cost.
        BillOperPerfMetricsHelper.begin(perfMetricKey, this.billEntityType.getName(), e.getOperationKey());
        String entityName = this.billEntityType.getName();
        if (StringUtils.equals("pom_mftorder", entityName)) {
            // 剔除来源工单已被合并的单据
            Set<String> mergeOrderNos = new HashSet<>(16);
            List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
            for (ExtendedDataEntity validExtDataEntity : validExtDataEntities) {
                DynamicObject manubill = validExtDataEntity.getDataEntity();
                // 生产工单明细
                DynamicObjectCollection orderEntrys = manubill.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject orderEntry : orderEntrys) {
                    if (orderEntry.get("sourcebillnumber") != null) {
                        mergeOrderNos.add(orderEntry.getString("sourcebillnumber"));
                    }
                }
            }
            // 查询合并的来源工单是否有已合并的，如果有则剔除
            Set<String> existsMergeOrderNos = OrderMergeHelper.queryMergeOrder(mergeOrderNos);
            // Bills dropped from the valid list, kept so they can be put back if none remain.
            List<ExtendedDataEntity> removeData = new ArrayList<>(10);
            for (ExtendedDataEntity validExtDataEntity : validExtDataEntities) {
                DynamicObject manubill = validExtDataEntity.getDataEntity();
                DynamicObjectCollection orderEntrys = manubill.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject orderEntry : orderEntrys) {
                    if (orderEntry.get("sourcebillnumber") != null && existsMergeOrderNos.contains(orderEntry.getString("sourcebillnumber"))) {
                        // 合并过的不进行操作
                        removeData.add(validExtDataEntity);
                        break;//只要存在一行来源已被合并，整单剔除
                    }
                }
            }
            if (removeData.size() > 0) {
                // Removed bills take no part in the stock generation below.
                e.getValidExtDataEntities().removeAll(removeData);
            }
            validExtDataEntities = e.getValidExtDataEntities();
            // When every bill was dropped, they are all put back and the method returns before any
            // stock data is built.
            if (validExtDataEntities == null || validExtDataEntities.size() < 1) {
                e.getValidExtDataEntities().addAll(removeData);
                return;
            }

        }

        // The manustock variable and the bill count decide, through isGenStockByEvent, which stock
        // path is taken; the same check is repeated in the later hooks.
        String stockname = this.getOption().getVariableValue("manustock");
        OperationResult op = this.getOperationResult();
        int length = e.getDataEntities().length;
        if (!OrderOpUtils.isGenStockByEvent(stockname, length)) {
            Long startdate = System.currentTimeMillis();
            logger.info("生成组件清单：开始");
            // Fills savedataEntities, updatedataEntities and deleteStockIds for use after the
            // transaction.
            OrderOpUtils.beforeExeData(e, savedataEntities, updatedataEntities, deleteStockIds, logger, stockname, op);
            logger.info("生成组件清单：结束，耗时：" + (System.currentTimeMillis() - startdate));
        }
    }


    /**
     * 执行后事务后
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String stockname = this.getOption().getVariableValue("manustock");
        int length = e.getDataEntities().length;

        // Repeats the check made before execution, so the collections are only saved when they
        // were filled.
        if (!OrderOpUtils.isGenStockByEvent(stockname, length)) {
            OrderOpUtils.updateStock(e, savedataEntities, updatedataEntities);
            Long startdate = System.currentTimeMillis();
            logger.info("保存更新组件清单：开始");
            OrderOpUtils.handleStock(stockname, savedataEntities, updatedataEntities, deleteStockIds, logger);
            logger.info("保存更新组件清单：结束，耗时：" + (System.currentTimeMillis() - startdate));
        }

        String entityName = this.billEntityType.getExtendName(); // 单据类型
        // Compares the extended entity name without regard to case, unlike the exact getName match
        // used before execution.
        if ("pom_mftorder".equalsIgnoreCase(entityName)) {
            // 只针对生产工单生效
            OrderOpUtils.updateDirectsend(e);
        }
    }

    /**
     * 执行后
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String stockname = this.getOption().getVariableValue("manustock");
        DynamicObject[] dataEntities = e.getDataEntities();
        // A null array counts as zero bills.
        int length = dataEntities != null ? dataEntities.length : 0;
        if (OrderOpUtils.isGenStockByEvent(stockname, length)) {
            // 收集所有单据编号，交由事件统一处理
            Set<String> billNos = new HashSet<>(16);
            DynamicObject[] bills = e.getDataEntities();
            if (bills != null && bills.length > 0) {
                for (DynamicObject bill : bills) {
                    billNos.add(bill.getString("billno"));
                }
            }
            // Called even when no bill numbers were collected.
            OrderOpUtils.sendEventGenStock(billNos);
        }
        int count = e.getDataEntities() != null ? e.getDataEntities().length : 0;
        // Closes the timing started before execution, with the bill count and whether the
        // operation succeeded.
        BillOperPerfMetricsHelper.end(perfMetricKey, count, this.getOperationResult().isSuccess());
    }
}
