/*
 * On submit, links each state scheme to a state strategy that is shared by every scheme with the
 * same bill number and condition tag. Schemes are first grouped by bill number, and existing
 * strategies for those pairs are read in one combined query. A missing pair gets one new strategy,
 * built from the first scheme that needs it, which later schemes with the same pair reuse. New
 * strategies are saved together inside the transaction, and their ids are stored as a
 * comma-separated operation variable.
 */
package kd.bd.mpdm.opplugin.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.utils.OperateUtil;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 状态方案-提交操作插件
 */
public class StateSchemeSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * Loads the scheme fields that are read when matching schemes to strategies and when building
     * new ones.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bill");
        fieldKeys.add("condition_tag");
        fieldKeys.add("conditiondesc");
        fieldKeys.add("statestrategy");
        fieldKeys.add("name");
        fieldKeys.add("createorg");
        fieldKeys.add("description");
    }
    /**
     * 事务开始时 - 批量处理状态策略（按条件复用）
     * 逻辑：相同单据+相同条件标签下，只创建一条状态策略，后续的状态方案都指向这条状态策略明细
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Map<String, List<String>> billConditions = new HashMap<>();
        // 按单据收集条件标签
        for (DynamicObject schemeData : dataEntities) {
            DynamicObject bill = schemeData.getDynamicObject("bill");
            // Schemes without a bill are skipped here and in the second pass, so they get no
            // strategy.
            if (bill == null) {
                continue;
            }
            String billNumber = bill.getString("number");
            String condition = schemeData.getString("condition_tag");
            // Repeated tags for one bill are kept and only repeat values in the IN filter.
            billConditions.computeIfAbsent(billNumber, k -> new ArrayList<>()).add(condition);
        }
        Map<String, Long> existStrategyMap = batchLoadStrategies(billConditions);
        List<DynamicObject> toCreate = new ArrayList<>();
        List<Long> newStrategyIds = new ArrayList<>();
        for (DynamicObject schemeData : dataEntities) {
            DynamicObject bill = schemeData.getDynamicObject("bill");
            if (bill == null) continue;
            String billNumber = bill.getString("number");
            String condition = schemeData.getString("condition_tag");
            String key = buildKey(billNumber, condition);
            Long existStrategyId = existStrategyMap.get(key);
            // Because new ids are put into existStrategyMap, two schemes for bill B with tag T
            // create one strategy, and both point to it.
            if (existStrategyId != null) {
                schemeData.set("statestrategy", existStrategyId);
                // Both the reference field and its id column are set to the same strategy id.
                schemeData.set("statestrategy_id", existStrategyId);
            } else {
                DynamicObject newStrategy = buildNewStrategy(schemeData, bill, condition, schemeData.getString("conditiondesc"));
                long newId = newStrategy.getLong("id");
                toCreate.add(newStrategy);
                schemeData.set("statestrategy", newId);
                schemeData.set("statestrategy_id", newId);
                newStrategyIds.add(newId);
                existStrategyMap.put(key, newId);
            }
        }
        if (!toCreate.isEmpty()) {
            OperateOption option = OperateUtil.createOperateOption();
            // All new strategies are saved in one call, before the schemes themselves are saved;
            // if that save fails, the submit fails with its messages.
            OperationResult result = OperationServiceHelper.executeOperate(
                    "save", "mpdm_statestrategy", toCreate.toArray(new DynamicObject[0]), option);
            if (!result.isSuccess()) {
                // The thrown message is the result's main message, or "" if null, followed by each
                // error or validation message, joined with no separator.
                StringBuilder msg = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
                result.getAllErrorOrValidateInfo().forEach(info -> msg.append(info.getMessage()));
                throw new KDBizException(msg.toString());
            }
        }
        if (!newStrategyIds.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // Ids are joined in creation order, for example "101,102".
            for (int i = 0; i < newStrategyIds.size(); i++) {
                if (i > 0) sb.append(",");
                sb.append(newStrategyIds.get(i));
            }
            this.getOption().setVariableValue("new_strategy_ids", sb.toString());
        }
    }
    /**
     * 批量加载状态策略
     */
    private Map<String, Long> batchLoadStrategies(Map<String, List<String>> billConditionMap) {
        Map<String, Long> result = new HashMap<>();

        // With no bills to look up, no query is built and an empty map is returned.
        if (billConditionMap.isEmpty()) return result;

        List<Input> inputs = new ArrayList<>(4);
        for (Map.Entry<String, List<String>> entry : billConditionMap.entrySet()) {
            String billNumber = entry.getKey();
            List<String> conditions = entry.getValue();
            QFilter billFilter = new QFilter("bill.number", "=", billNumber);
            QFilter conditionFilter = new QFilter("condition_tag", "in", conditions);
            // One ORM input is built per bill number, filtered by that number and its tags, and
            // all inputs are read as one data set.
            Input input = new OrmInput(StateSchemeSubmitOp.class.getName(), "mpdm_statestrategy",
                    "id,bill.number,condition_tag", new QFilter[]{billFilter, conditionFilter});
            inputs.add(input);
        }
        DataSet ds = Algo.create(StateSchemeSubmitOp.class.getName()).createDataSet(inputs.toArray(new Input[0]));
        try {
            for (Row row : ds) {
                String billNumber = row.getString("bill.number");
                String condition = row.getString("condition_tag");
                Long id = row.getLong("id");
                String key = buildKey(billNumber, condition);
                // If several strategies share a key, the first row read is kept.
                if (!result.containsKey(key)) {
                    result.put(key, id);
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return result;
    }
    /**
     * 构建新状态策略
     */
    private DynamicObject buildNewStrategy(DynamicObject schemeData, DynamicObject bill, String condition, String conditionDesc) {
        DynamicObject newStrategy = BusinessDataServiceHelper.newDynamicObject("mpdm_statestrategy");
        // The id is generated before saving, so schemes can reference the strategy in the same
        // pass.
        newStrategy.set("id", ID.genLongId());
        newStrategy.set("bill", bill);
        newStrategy.set("condition_tag", condition);
        newStrategy.set("conditiondesc", conditionDesc);
        newStrategy.set("name", schemeData.getString("name"));
        newStrategy.set("createorg", schemeData.getDynamicObject("createorg"));
        newStrategy.set("desc", schemeData.getString("description"));
        newStrategy.set("status", "A");
        newStrategy.set("enable", "1");

        return newStrategy;
    }
    /**
     * 构建缓存键
     */
    private String buildKey(String billNumber, String condition) {
        // Null and empty tags both give the same key; for example, bill "B1" with no tag gives
        // "B1|", and with tag "x" gives "B1|x".
        String normalizedCondition = (condition == null || condition.isEmpty()) ? "" : condition;
        return billNumber + "|" + normalizedCondition;
    }
}
