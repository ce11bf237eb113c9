/*
 * After an audit or unaudit operation, this plugin generates or deletes internal trading price
 * tables for the operated bills, one main organisation at a time. It first asks the bd
 * ProfitCenterService which organisations have the profit center enabled, and only bills of
 * enabled organisations are sent to the ism ProfitCenterGetPriceService. A service failure is
 * logged and added to the operation result as an Info-level message, and processing continues with
 * the next organisation. Other operation keys do nothing.
 */
package kd.bd.mpdm.opplugin.profitcenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class GenOrDelPriceTableOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(GenOrDelPriceTableOp.class);
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // 获取最新的核算组织和开关启禁用的关系
        ArrayList<Long> orgids = new ArrayList<>(16);
        // The main organisation property name with "_id" appended reads the organisation's id
        // directly from each bill.
        final String orgKey = billEntityType.getMainOrg() + "_id";
        Arrays.stream(e.getDataEntities()).forEach(m -> orgids.add(Long.valueOf(m.getLong(orgKey))));
        // A single call covers all bills, and the id list holds one entry per bill, so it can
        // repeat ids. The returned map is read as organisation id to enabled flag.
        final Map<Long, Boolean> enableMap = (Map<Long, Boolean>) DispatchServiceHelper.invokeBizService("bd", "bd", "ProfitCenterService", "batchEnableProfitCenter", new Object[]{orgids});
        // Grouping by organisation lets each service call below carry only the bill ids of one
        // organisation.
        final Map<Long, List<DynamicObject>> orgByDynMap = Arrays.stream(e.getDataEntities())
                .collect(Collectors.groupingBy(d -> d.getLong(orgKey)));
        for (Map.Entry<Long, List<DynamicObject>> entry : orgByDynMap.entrySet()) {
            Long orgId = entry.getKey();
            List<DynamicObject> billList = entry.getValue();
            Set<Long> billIdSet = billList.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
            // Organisations missing from the map, or mapped to false or null, are skipped.
            // Boolean.TRUE.equals treats null as false.
            if (enableMap.containsKey(orgId)) {
                Boolean isEnable = enableMap.get(orgId);
                if (Boolean.TRUE.equals(isEnable)) {
                    switch (operationKey) {
                        case "audit":
                            try {
                                logger.info("开始生成内部交易价格表。");
                                // Generation passes both the bill entity name and the bill ids.
                                // The returned value is only logged.
                                Object genPriceTable = DispatchServiceHelper.invokeBizService("scmc", "ism", "ProfitCenterGetPriceService", "genPriceTable", new Object[]{billEntityType.getName(), billIdSet});
                                logger.info("已生成内部交易价格表的单据：" + genPriceTable);
                            } catch (Exception ex) {
                                logger.error("调用生成内部交易价格表服务失败。", ex);
                                ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo();
                                // Because the exception is caught, this failure becomes an Info
                                // message on the result and does not stop the loop.
                                validationErrorInfo.setLevel(ErrorLevel.Info);
                                validationErrorInfo.setMessage(ResManager.loadKDString("调用生成内部交易价格表服务失败，详细信息请联系管理员查看日志。", "GenOrDelPriceTableOp_0", "bd-mpdm-opplugin", new Object[0]));
                                operationResult.addErrorInfo(validationErrorInfo);
                            }
                            break;
                        case "unaudit":
                            try {
                                logger.info("开始删除内部交易价格表。");
                                // Deletion passes only the bill ids, without the entity name that
                                // generation uses.
                                DispatchServiceHelper.invokeBizService("scmc", "ism", "ProfitCenterGetPriceService", "deletePriceTable", new Object[]{billIdSet});
                                logger.info("已删除内部交易价格表。");
                            } catch (Exception ex) {
                                logger.error("调用删除内部交易价格表服务失败。", ex);
                                ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo();
                                validationErrorInfo.setLevel(ErrorLevel.Info);
                                validationErrorInfo.setMessage(ResManager.loadKDString("调用删除内部交易价格表服务失败，详细信息请联系管理员查看日志。", "GenOrDelPriceTableOp_1", "bd-mpdm-opplugin", new Object[0]));
                                operationResult.addErrorInfo(validationErrorInfo);
                            }
                            break;
                    }
                }
            }
        }
    }
}
