/*
 * Blocks the reverse-execution operations "donothing_unplan", "donothing_unconfirm" and
 * "donothing_unrelease" on process plans when a linked order entry already has cost objects.
 * findUnBeginOrderIds picks the order entries whose plans qualify. findByProductOrderIds adds the
 * child entries (by pid) to that same list and records them per parent. The cost service then
 * returns the cost objects for each entry, their bill numbers are read in one query, and each plan
 * gets an error for its own entry and for each child entry that has cost objects.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 工序计划反执行校验：对应工单分录（含联副产品行）存在成本对象时不允许反执行
 */
public class ManuftechUnBeginVerifyCostValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(ManuftechUnBeginVerifyCostValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        // Nothing to check when no entities were passed.
        if (entities.length <= 0) {
            return;
        }
        String operateKey = this.getOperateKey();
        if (!"donothing_unplan".equals(operateKey) && !"donothing_unconfirm".equals(operateKey) && !"donothing_unrelease".equals(
                operateKey)) {
            return;
        }
        // 找到需要反执行的工序计划对应的工单分录
        List<Long> orderEntryIds = findUnBeginOrderIds();
        logger.info("工序计划反执行校验工单成本对象-orderEntryIds：" + orderEntryIds);
        // When no plan qualifies, no lookup is made.
        if (CollectionUtils.isEmpty(orderEntryIds)) {
            return;
        }
        Map<Long, Map<Long, String>> mainIdByProductMap = new HashMap<>();
        // The list is extended in place with child entry ids, so the cost lookup below also covers
        // co-product and by-product rows.
        findByProductOrderIds(orderEntryIds, mainIdByProductMap);
        logger.info("工序计划反执行校验工单成本对象（加对应联副产品行）-orderEntryIds：" + orderEntryIds);
        logger.info("工单分录对应联副产品分录-mainIdByProductIdMap：" + mainIdByProductMap);
        // The order entity is chosen from the first entity's type, which assumes all entities
        // share one plan type.
        Map<Long, List<Long>> entryCostObjectMap = MpdmUseMaccBizServiceHelper.getCostObjectBySrcBill(orderEntryIds,
                getOrderEntryKey(entities[0].getDataEntity().getDynamicObjectType().getName()));
        Set<Long> costObjectIds = new HashSet<>();
        entryCostObjectMap.values().forEach(costObjectIds::addAll);
        if (costObjectIds.size() > 0) {
            Map<Long, String> costObjectBillnos = new HashMap<>();
            // All bill numbers are fetched in a single query and later read from the map by cost
            // object id.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName()+":queryCostObject", "cad_costobject",
                    "id, billno", new QFilter[]{new QFilter("id", "in", costObjectIds)}, null)) {
                for (Row row : dataSet) {
                    costObjectBillnos.put(row.getLong("id"), row.getString("billno"));
                }
            }
            for (ExtendedDataEntity entity : entities) {
                DynamicObject manufObj = entity.getDataEntity();
                DynamicObject orderEntryF7 = manufObj.getDynamicObject("mftentryseq");
                long orderEntryId = (long) orderEntryF7.getPkValue();
                if (entryCostObjectMap.containsKey(orderEntryId) && CollectionUtils.isNotEmpty(
                        entryCostObjectMap.get(orderEntryId))) {
                    StringJoiner billnoJoiner = new StringJoiner(",");
                    entryCostObjectMap.get(orderEntryId).forEach(t -> billnoJoiner.add(costObjectBillnos.get(t)));
                    addErrorMessage(entity,
                            String.format(ResManager.loadKDString(
                                    "工序计划对应的工单%1$s第%2$s行存在成本对象，不允许反开工（成本对象：%3$s）。", "ManuftechUnBeginVerifyCostValidator_1",
                                    "bd-mpdm-opplugin"), orderEntryF7.getString("headbillno"), orderEntryF7.getInt("entryseq"),
                                billnoJoiner));
                }
                // Child rows are reported with their seq value from the query, not entryseq, and
                // the header bill number of the main entry.
                if (mainIdByProductMap.containsKey(orderEntryId)) {
                    for (Map.Entry<Long, String> entry : mainIdByProductMap.get(orderEntryId).entrySet()) {
                        if (entryCostObjectMap.containsKey(entry.getKey()) && CollectionUtils.isNotEmpty(
                                entryCostObjectMap.get(entry.getKey()))) {
                            StringJoiner costObjectJoiner = new StringJoiner(",");
                            entryCostObjectMap.get(entry.getKey())
                                    .forEach(t -> costObjectJoiner.add(costObjectBillnos.get(t)));
                            addErrorMessage(entity,
                                    String.format(ResManager.loadKDString(
                                            "工序计划对应的工单%1$s第%2$s行存在成本对象，不允许反开工（成本对象：%3$s）。",
                                            "ManuftechUnBeginVerifyCostValidator_1", "bd-mpdm-opplugin"),
                                            orderEntryF7.getString("headbillno"), entry.getValue(), costObjectJoiner));
                        }
                    }
                }
            }
        }
    }

    /**
     * "operateoption" is a JSON array of operation-row ids. A plan qualifies only if every
     * operation row is selected or has status A, B, C or D, so a plan with no operation rows also
     * qualifies. Without the variable, the list stays empty.
     */
    private List<Long> findUnBeginOrderIds() {
        List<Long> needUnBeginOrderIds = new ArrayList<>();
        if (getOption().containsVariable("operateoption")) {
            List<Long> manufEntryIds = JSON.parseArray(getOption().getVariableValue("operateoption"), Long.class);
            for (ExtendedDataEntity entity : getDataEntities()) {
                DynamicObject manufObj = entity.getDataEntity();
                if (manufObj.getDynamicObjectCollection("oprentryentity")
                        .stream()
                        .allMatch(t -> manufEntryIds.contains(t.getLong("id")) || Sets.newHashSet("A", "B", "C", "D")
                                .contains(t.getString("oprstatus")))) {
                    needUnBeginOrderIds.add((long) manufObj.getDynamicObject("mftentryseq").getPkValue());
                }
            }
        }
        return needUnBeginOrderIds;
    }

    /**
     * A single query finds direct children only, meaning rows whose pid is in the list;
     * grandchildren are not followed.
     */
    private void findByProductOrderIds(List<Long> mainOrderEntryIds, Map<Long, Map<Long, String>> mainIdByProductMap) {
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName()+":queryMftOrder",
                getOrderEntryKey(getDataEntities()[0].getDataEntity().getDynamicObjectType().getName()),
                "treeentryentity.id, treeentryentity.pid, treeentryentity.seq", new QFilter[]{new QFilter(
                        "treeentryentity.pid", "in", mainOrderEntryIds)}, null)) {
            for (Row row : dataSet) {
                mainOrderEntryIds.add(row.getLong("treeentryentity.id"));
                // A map is created the first time a parent id is seen, so several children of one
                // parent collect under it.
                mainIdByProductMap.computeIfAbsent(row.getLong("treeentryentity.pid"), k -> new HashMap<>());
                mainIdByProductMap.get(row.getLong("treeentryentity.pid"))
                        .put(row.getLong("treeentryentity.id"), row.getString("treeentryentity.seq"));
            }
        }
    }

    /**
     * Maps a process-plan entity to its order entity; any other name gives "".
     */
    private String getOrderEntryKey(String manfKey) {
        switch (manfKey) {
            case "sfc_manftech":
                return "pom_mftorder";
            case "prop_manftech":
                return "prop_mftorder";
            case "om_mfttechnics":
                return "om_mftorder";
            case "sfc_mromanuftech":
                return "pom_mroorder";
            default:
                return "";
        }
    }
}
