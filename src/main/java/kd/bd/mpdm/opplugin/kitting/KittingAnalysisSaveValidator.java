/*
 * Checks kitting analysis schemes before saving. A first pass over every bill requires inventory
 * scope rows unless stock setup is 1, and requires at least one supply scope row with
 * kittingoperation set. A second pass depends on the entity key: for mpdm_kittinganalysis it
 * rejects repeated order entry ids and repeated org-warehouse-location triples, otherwise it
 * rejects repeated org and priority pairs within one bill. Each hit adds an error to the bill
 * being scanned, naming the first row seq and the repeating one.
 */
package kd.bd.mpdm.opplugin.kitting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;

/**
 * description: 齐套分析方案保存校验
 *
 */
public class KittingAnalysisSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            // 库存设置控制库存范围
            String stocksetup = obj.getString("stocksetup");
            // Because equalsIgnoreCase is called on the literal, a null stocksetup counts as not
            // 1, so such a bill also needs inventory scope rows.
            if (!"1".equalsIgnoreCase(stocksetup)) {
                if (obj.getDynamicObjectCollection("invscopeentity").isEmpty()) {
                    String str = String.format(
                            ResManager.loadKDString("仓库设置不是全部仓库，请至少录入一行库存范围分录。",
                                    "KittingAnalysisSaveValidator_1", "bd-mpdm-opplugin"));
                    this.addErrorMessage(dataEntities[i], str);
                }
            }
            // 供应范围分录至少有一行分录开启参与齐套运算（kittingoperation）
            DynamicObjectCollection supplyRows = obj.getDynamicObjectCollection("supplyscopeentry");
            // 是否包含启用参与齐套计算
            Set<String> set = new HashSet<>();
            // The set only acts as a flag: it gets the value 1 once any supply row has
            // kittingoperation true and never holds more; no rows, or all rows false, leave it
            // empty and raise the error.
            for (DynamicObject supplyRow : supplyRows) {
                if (supplyRow.getBoolean("kittingoperation")) {
                    set.add("1");
                }
            }
            if (set.isEmpty()) {
                String str = String.format(
                        ResManager.loadKDString("供应范围分录需至少有一行分录开启参与运算。",
                                "KittingAnalysisSaveValidator_4", "bd-mpdm-opplugin"));
                this.addErrorMessage(dataEntities[i], str);
            }
        }

        String entityName = getEntityKey();
        if ("mpdm_kittinganalysis".equalsIgnoreCase(entityName)) {
            // 验证生产订单行
            Set<Long> orderEntryIds = new HashSet<Long>();
            // 供应范围启用参与齐套分析生成的
            Set<String> isSupplyInStockAnalys = new HashSet<String>();
            // 不存在相同的生产订单分录，不能保存
            Map<Long, Integer> orderEntryIdAndSeq = new HashMap<Long, Integer>();
            // The sets and maps are created once, outside the bill loop, so an order entry id
            // repeated in two different bills of the same batch is reported too, on the later
            // bill.
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject obj = dataEntities[i].getDataEntity();
                DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    Long orderEntryId = entry.getLong("orderentryid");
                    if (orderEntryIds.contains(orderEntryId)) {
                        String str = String.format(
                                ResManager.loadKDString("第%1$s行和第%2$s行存在相同的生产工单分录，不能保存。",
                                        "KittingAnalysisSaveValidator_2", "bd-mpdm-opplugin"),
                                orderEntryIdAndSeq.get(orderEntryId), entry.getInt("seq"));
                        this.addErrorMessage(dataEntities[i], str);
                    } else {
                        orderEntryIds.add(orderEntryId);
                        // Only the first occurrence's seq is stored; for rows 2 and 5 sharing an
                        // order entry the message names rows 2 and 5, and a third copy at row 7
                        // names 2 and 7.
                        orderEntryIdAndSeq.put(orderEntryId, entry.getInt("seq"));
                    }
                }
            }

            //库存组织，仓库，仓位相同， 不能保存
            Set<String> keys = new HashSet<String>();
            Map<String, Integer> keyAndSeq = new HashMap<String, Integer>();
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject obj = dataEntities[i].getDataEntity();
                DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("invscopeentity");
                for (DynamicObject entry : entryentity) {
                    // For org 10, warehouse 20 and location 30 the key is "10-20-30".
                    String key = entry.getLong("inventoryorg.id") + "-" + entry.getLong("warehouse.id") + "-" + entry.getLong("location.id");
                    // As in the order check, this key set spans every bill in the batch, and the
                    // seq kept is that of the first row with the key.
                    if (keys.contains(key)) {
                        String str = String.format(
                                ResManager.loadKDString("第%1$s行和第%2$s行存在相同的库存组织，仓库，仓位，不能保存。",
                                        "KittingAnalysisSaveValidator_3", "bd-mpdm-opplugin"),
                                keyAndSeq.get(key), entry.getInt("seq"));
                        this.addErrorMessage(dataEntities[i], str);
                    } else {
                        keys.add(key);
                        keyAndSeq.put(key, entry.getInt("seq"));
                    }
                }
            }
        } else {
            // 不处理生产工单
            Set<String> prioritys = new HashSet<String>();
            Map<String, Integer> keyAndSeq = new HashMap<String, Integer>();

            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject obj = dataEntities[i].getDataEntity();
                DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("invscopeentity");
                for (DynamicObject entry : entryentity) {
                    Long invOrgId = entry.getLong("inventoryorg.id");
                    Integer priority = entry.getInt("priority");
                    // Prefixing the bill id limits duplicates to rows of one bill: bill 7 with org
                    // 3 and priority 1 gives 7-3-1, which cannot clash with the same org and
                    // priority in bill 8.
                    String key = obj.getLong("id") + "-" + invOrgId + "-" + priority;
                    if (prioritys.contains(key)) {
                        String str = String.format(
                                ResManager.loadKDString("第%1$s行和第%2$s行存在相同的库存组织和优先级，不能保存。",
                                        "KittingAnalysisSaveValidator_7", "bd-mpdm-opplugin"),
                                keyAndSeq.get(key), entry.getInt("seq"));
                        this.addErrorMessage(dataEntities[i], str);
                    } else {
                        prioritys.add(key);
                        keyAndSeq.put(key, entry.getInt("seq"));
                    }
                }
            }
        }
    }
}
