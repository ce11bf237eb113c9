/*
 * Template for validators that refuse an operation when work-order entries are linked to cost
 * objects. A subclass picks the entry ids, the message pattern and whether the settled lookup is
 * used. validate fetches the entry-to-cost-object map from MpdmUseMaccBizServiceHelper and reads
 * the cost-object bill numbers from cad_costobject in one query. It then adds one error per linked
 * entry, naming the bill, the row seq and the joined cost-object numbers.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bd.mpdm.business.otherapp.MpdmUseMaccBizServiceHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 校验生产工单分录行是否关联成本对象，存在关联的成本对象时报错并提示成本对象编号
 *
 */
public abstract class OrderVerifyCostValidatorTpl extends AbstractValidator {

    /**
     * 获取前台操作涉及的具体分录ID列表
     *
     * @return List<Long>
     */
    protected abstract List<Long> getEntryIdsToValidate();

    /**
     * 提示信息的格式化文本
     * <p style="color:red">
     * <b>入参</b>为：单据编号，分录序号，成本对象
     * </p>
     *
     * @return String
     */
    protected abstract String getErrorMessageInfo();

    /**
     * 是否需要检查成本对象已归集结算
     *
     * @return boolean
     */
    protected abstract boolean checkIfSettled();

    /**
     * do check
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] entities = getDataEntities();
        if (entities.length > 0) {
            // 先拿到待检查的分录ID们
            List<Long> entryIdsToValidate = getEntryIdsToValidate();
            if (CollectionUtils.isEmpty(entryIdsToValidate)) {
                return;
            }
            // 分录ID与成本对象ID间的关联关系
            Map<Long, List<Long>> entryCostObjectMap;
            // The entity type of the first bill is passed for the whole batch.
            if (checkIfSettled()) {
                entryCostObjectMap = MpdmUseMaccBizServiceHelper.getCostObjectBySrcBill(entryIdsToValidate,entities[0].getDataEntity().getDynamicObjectType().getName(),true);
            } else {
                entryCostObjectMap = MpdmUseMaccBizServiceHelper.getCostObjectBySrcBill(entryIdsToValidate,entities[0].getDataEntity().getDynamicObjectType().getName());
            }
            // 所有有成本对象的id集合
            Set<Long> costObjectIds = new HashSet<>();
            // Collects all linked cost-object ids so their bill numbers are read in a single query
            // rather than once per entry.
            entryCostObjectMap.values().forEach(costObjectIds::addAll);
            // With no linked cost objects, there is nothing to report.
            if (costObjectIds.size() > 0) {
                // 成本对象对应的编码
                Map<Long, String> costObjectBillnos = new HashMap<>();
                // The DataSet is closed by try-with-resources once its rows are copied into the
                // map.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName() + ":queryCostObject", "cad_costobject", "id, billno", new QFilter[]{
                        new QFilter("id", "in", costObjectIds)
                }, null)) {
                    for (Row row : dataSet) {
                        costObjectBillnos.put(row.getLong("id"), row.getString("billno"));
                    }
                }
                // 单据的分录如果有对应成本对象，则报错并提示成本对象的单据编号
                for (ExtendedDataEntity entity : entities) {
                    DynamicObject orderObj = entity.getDataEntity();
                    for (DynamicObject treeEntry : orderObj.getDynamicObjectCollection("treeentryentity")) {
                        long entryId = treeEntry.getLong("id");
                        // All rows of each bill are scanned, but only ids that have a non-empty
                        // cost-object list in the map raise an error.
                        if (entryCostObjectMap.containsKey(entryId) && CollectionUtils.isNotEmpty(entryCostObjectMap.get(entryId))) {
                            StringJoiner sj = new StringJoiner(",");
                            // Cost-object numbers are joined with commas; for example, ids 5 and 7
                            // with numbers CB5 and CB7 give CB5,CB7.
                            entryCostObjectMap.get(entryId).forEach(t -> sj.add(costObjectBillnos.get(t)));
                            // The pattern arguments are bill number, row seq and the joined
                            // numbers, filling the %1$s to %3$s placeholders of each subclass
                            // message.
                            addErrorMessage(entity, String.format(getErrorMessageInfo(), orderObj.getString("billno"), treeEntry.getString("seq"), sj));
                        }
                    }
                }

            }
        }
    }
}
