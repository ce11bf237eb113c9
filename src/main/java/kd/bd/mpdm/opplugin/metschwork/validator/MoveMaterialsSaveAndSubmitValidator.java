/*
 * Checks move-material bills during the save and submit operations, and edits their entry rows
 * before checking them. Each call first drops entry rows whose stockentryid is 0 and stores the
 * changed bills. On submit it may then drop rows with zero move quantity and moved rows that no
 * other row points to, as the operation options ask; it then checks required auxiliary properties
 * and passes all bills to MoveMaterialsNumHelper.updateCanMoveQty. After that, for each bill,
 * packageQtyMap builds the pairing maps that the row checks read, and each broken rule adds a
 * message to that bill. The cleanup helpers store bills through SaveServiceHelper before any
 * message is raised.
 */
package kd.bd.mpdm.opplugin.metschwork.validator;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.movematerials.MoveMaterialsNumHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 保存/提交预处理校验
 */
public class MoveMaterialsSaveAndSubmitValidator extends AbstractValidator {

    /**
     * The cleanup steps run first, so every later check sees the trimmed rows. The submit-only
     * steps run in a fixed order: zero-quantity removal, unmatched-row removal, the auxiliary
     * property check, then updateCanMoveQty. The canmoveqty values used by the row checks are read
     * only after that call.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();
        // Any operation key other than save, compared without case, gets the submit label; opName
        // is used only to fill the row messages below.
        String opName = "save".equalsIgnoreCase(operateKey) ? ResManager.loadKDString("保存", "MoveMaterialsSaveValidator_3", "bd-mpdm-opplugin", new Object[0])
                : ResManager.loadKDString("提交", "MoveMaterialsSaveValidator_4", "bd-mpdm-opplugin", new Object[0]);
        // 删除空白行
        this.removeBlankRow();

        if ("submit".equalsIgnoreCase(operateKey)) {
            // 按操作参数删除挪料数量为0的行及无匹配关系的行
            OperateOption operateOption = getOption();
            // Each option takes effect only when it is present and equals true, ignoring case; a
            // missing option or any other value keeps the rows.
            if ( operateOption.containsVariable("deletemoveqtyiszero") && "true".equalsIgnoreCase(operateOption.getVariableValue("deletemoveqtyiszero"))) {
                this.deleteMoveQtyIsZeroRow(dataEntities);
            }
            if (operateOption.containsVariable("deletenomatchrel") && "true".equalsIgnoreCase(operateOption.getVariableValue("deletenomatchrel"))) {
                // This runs after the zero-quantity removal, so a moved row whose only referencing
                // rows had quantity 0 is also dropped here when both options are on.
                this.deleteNoMatchRelRow(dataEntities);
            }
            // 校验辅助属性必录，并更新可挪料数量
            this.validateAuxpropertyMustInput();
            // Collects every bill, including any emptied by the removals, so updateCanMoveQty
            // receives them all in one call.
            List<DynamicObject> dynamicObjects = new ArrayList<>(dataEntities.length);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                dynamicObjects.add(dataEntity.getDataEntity());
            }
            MoveMaterialsNumHelper.updateCanMoveQty(dynamicObjects);
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The three maps are rebuilt for each bill, so rows are only paired within one bill;
            // packageQtyMap fills them from the rows left after cleanup.
            Map<Long, BigDecimal> stockEntryIdAndMoveqty = new HashMap<>();
            Map<Long, List<String>> stockEntryIdAndMoveSeqs = new HashMap<>();
            Map<Long, BigDecimal> stockEntryIdAndSumMoveqty = new HashMap<>();
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // 统计配对信息
            this.packageQtyMap(dynamicObject, stockEntryIdAndMoveqty, stockEntryIdAndSumMoveqty, stockEntryIdAndMoveSeqs);
            DynamicObjectCollection moveentryentities = dynamicObject.getDynamicObjectCollection("moveentryentity");
            // Only submit runs the emptiness, transfer location and zero can-move checks; the
            // type, pairs, quantity and pairing checks further down run for save too.
            if ("submit".equalsIgnoreCase(operateKey)) {
                // 检查:若明细为空,则抛出错误
                if(moveentryentities.isEmpty()){
                    // An empty row list adds this message, but the remaining checks still run and
                    // simply find no rows.
                    String msg = ResManager.loadKDString("挪料明细不能为空。", "MoveMaterialsSaveValidator_5", "bd-mpdm-opplugin", new Object[0]);
                    this.addMessage(dataEntity, msg);
                }
                // 检查:若已启用仓位,但中转仓位为空,则抛出错误
                boolean isopenlocation = dynamicObject.getBoolean("transferwarehouse.isopenlocation");
                // When the transfer warehouse has no locations, transferlocation is cleared on the
                // bill in memory rather than reported, and only on submit.
                if (isopenlocation) {
                    //中转仓库已启用仓位
                    DynamicObject transferlocation = dynamicObject.getDynamicObject("transferlocation");
                    if(transferlocation == null){
                        String msg = ResManager.loadKDString("中转仓库已启用仓位，中转仓位不能为空。", "MoveMaterialsSaveValidator_8", "bd-mpdm-opplugin", new Object[0]);
                        this.addMessage(dataEntity, msg);
                    }
                } else {
                    // 中转仓库未启用仓位,则清空中转仓位
                    dynamicObject.set("transferlocation", null);
                }
                // A row with canmoveqty 0 can pass save, since moveqty 0 is not greater than 0,
                // but adds this message on submit.
                for (DynamicObject moveentryentity : moveentryentities) {
                    int seq = moveentryentity.getInt("seq");
                    BigDecimal canmoveqty = moveentryentity.getBigDecimal("canmoveqty");
                    // 检查:可挪料数量为0的行,不允许提交
                    if (canmoveqty.compareTo(BigDecimal.ZERO) == 0) {
                        // The message shows the row's seq, which the removal helpers may have
                        // renumbered, and the operation label.
                        String msg = String.format(ResManager.loadKDString("第%1$s行可挪料数量为0，不允许%2$s。", "MoveMaterialsSaveValidator_9", "bd-mpdm-opplugin", new Object[0]), seq, opName);
                        this.addMessage(dataEntity, msg);
                    }
                }
            }
            // movematerialstype must be non-null for bills with rows, because equals is called on
            // it in the pairing test below.
            String movematerialstype = dynamicObject.getString("movematerialstype");
            String transferouttype = dynamicObject.getString("transferouttype");
            String transferintype = dynamicObject.getString("transferintype");
            // 检查:转出类型和转入类型不能同时为空
            if(StringUtils.isEmpty(transferouttype) && StringUtils.isEmpty(transferintype)){
                String msg = ResManager.loadKDString("转出类型和转入类型不能同时为空。", "MoveMaterialsSaveValidator_6", "bd-mpdm-opplugin", new Object[0]);
                this.addMessage(dataEntity, msg);
            }
            // 检查:转出或转入类型为"C",则统计的套数不允许为0
            if ("C".equals(transferouttype) || "C".equals(transferintype)) {
                // Only a transfer type equal to C needs a non-zero movematerialspairs; for
                // example, transferouttype C with 0 pairs adds the message, while other types skip
                // the check.
                BigDecimal movematerialspairs = dynamicObject.getBigDecimal("movematerialspairs");
                if (movematerialspairs.compareTo(BigDecimal.ZERO) == 0) {
                    String msg = ResManager.loadKDString("挪料套数不能为0。", "MoveMaterialsSaveValidator_7", "bd-mpdm-opplugin", new Object[0]);
                    this.addMessage(dataEntity, msg);
                }
            }
            // Each row's moveqty must not exceed its canmoveqty; for example, 12 against 10 adds a
            // message, while 10 against 10 passes.
            for (DynamicObject moveentryentity : moveentryentities) {
                int seq = moveentryentity.getInt("seq");
                BigDecimal moveqty = moveentryentity.getBigDecimal("moveqty");
                BigDecimal canmoveqty = moveentryentity.getBigDecimal("canmoveqty");
                // 检查:挪料数量大于可挪料数量,不允许提交
                if (moveqty.compareTo(canmoveqty)>0) {
                    String msg = String.format(ResManager.loadKDString("第%1$s行挪料数量大于可挪料数量，不允许%2$s。",
                                                                       "MoveMaterialsSaveValidator_1", "bd-mpdm-opplugin", new Object[0]), seq, opName);
                    this.addMessage(dataEntity, msg);
                }
                String linetype = moveentryentity.getString("linetype");
                // 检查:配对行的挪料数量合计是否相等
                if (movematerialstype.equals(linetype)) {
                    // A moved row, whose linetype equals movematerialstype exactly, passes only if
                    // both maps hold its stockentryid and its own quantity equals the summed
                    // quantity of the rows whose srcstockentryid is that id.
                    Long stockentryid = moveentryentity.getLong("stockentryid");
                    // For example, a moved row with stockentryid 7 and moveqty 10, and rows 3 and
                    // 4 pointing to 7 with 4 and 6, sum to 10 and pass; with 4 and 5 the sum is 9,
                    // which fails, and the message lists 3,4.
                    if (!stockEntryIdAndMoveqty.containsKey(stockentryid) || !stockEntryIdAndSumMoveqty.containsKey(stockentryid) ||
                            stockEntryIdAndMoveqty.get(stockentryid).compareTo(stockEntryIdAndSumMoveqty.get(stockentryid)) != 0) {
                        String msg = "";
                        // With no referencing row there is no entry in the seq map, so the message
                        // says the row has no counterpart instead of naming rows.
                        if (stockEntryIdAndMoveSeqs.get(stockentryid) != null) {
                            String billRes = String.join(",", stockEntryIdAndMoveSeqs.get(stockentryid));
                            msg = String.format(ResManager.loadKDString("第%1$s行的挪料数量合计与第%2$s行的挪料数量合计不相等，不允许%3$s。",
                                                                        "MoveMaterialsSaveValidator_2", "bd-mpdm-opplugin", new Object[0]),
                                                seq, billRes, opName);
                        } else {
                            msg = String.format(ResManager.loadKDString("第%1$s行没有对应的挪料行，不允许%2$s。",
                                                                        "MoveMaterialsSaveValidator_18", "bd-mpdm-opplugin", new Object[0]),
                                                seq, opName);
                        }
                        this.addMessage(dataEntity, msg);
                    }
                }
            }
        }
    }

    /**
     * Works in three passes over all bills. First it gathers master material keys and loads them
     * in one batch. Then, for rows whose material requires auxiliary properties and whose master
     * uses them, it collects the ids of entries marked isaffectplan. Last, it maps those ids to
     * flex field names with one bd_auxproperty query and reports each blank required field per row
     * through addErrorMessage.
     */
    private void validateAuxpropertyMustInput() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 存储物料ID对应的辅助属性字段, key:物料id value:set(辅助属性字段)
        Map<Long,Set<String>> materialCheckAuxFieldMap = new HashMap<>(16);
        // 存储物料ID对应的辅助属性id值, key:物料id value:set(辅助属性id)
        Map<Long,Set<Long>> materialCheckAuxIdMap = new HashMap<>(16);
        // 暂存所有辅助属性id
        Set<Long> auxptyIdSet = new HashSet<>(16);
        // 用于为消息提示补充辅助属性名称
        Map<String,String> auxKVMap = new HashMap<>(16);

        // Keys are the pk values of the masterid reference of each row's material; rows without a
        // material are skipped, and the set removes repeats across bills.
        Set<Object> bdmaterialIds = new HashSet<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject moveBill = dataEntities[i].getDataEntity();
            DynamicObjectCollection dyCol = moveBill.getDynamicObjectCollection("moveentryentity");
            for (DynamicObject dym : dyCol) {
                DynamicObject materialmftinfo = dym.getDynamicObject("materialid");
                if (null != materialmftinfo) {
                    DynamicObject bdmaterial = materialmftinfo.getDynamicObject("masterid");
                    bdmaterialIds.add(bdmaterial.getPkValue());
                }
            }
        }

        // A single batched load serves all bills; later passes look each master material up in
        // this map and skip rows whose master is not found.
        Map<Object,DynamicObject> bdmaterialInfos = MaterialQueryHelper.getDataCacheBySet(bdmaterialIds);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject moveBill = dataEntities[i].getDataEntity();
            DynamicObjectCollection dyCol = moveBill.getDynamicObjectCollection("moveentryentity");
            for (DynamicObject dym : dyCol) {
                DynamicObject materialmftinfo = dym.getDynamicObject("materialid");
                // The isbompauxattmust flag is read from the row's material, not from the master
                // material taken from the cache.
                boolean must = null != materialmftinfo && materialmftinfo.getBoolean("isbompauxattmust");
                if (null != materialmftinfo && null != bdmaterialInfos && must) {
                    DynamicObject bdmaterial = materialmftinfo.getDynamicObject("masterid");
                    bdmaterial = bdmaterialInfos.get(bdmaterial.getPkValue());
                    if (null != bdmaterial) {
                        boolean isuseauxpty = bdmaterial.getBoolean("isuseauxpty");
                        if (isuseauxpty) {
                            Set<Long> auxptyIds = new HashSet<>(16);
                            DynamicObjectCollection auxptyentrys = bdmaterial.getDynamicObjectCollection("auxptyentry");
                            for (DynamicObject auxptyentry : auxptyentrys) {
                                // 仅校验影响计划的辅助属性
                                boolean isaffectplanItem = auxptyentry.getBoolean("isaffectplan");
                                if (isaffectplanItem) {
                                    Long auxptyId = auxptyentry.getDynamicObject("auxpty").getLong("id");
                                    auxptyIds.add(auxptyId);
                                    auxptyIdSet.add(auxptyId);
                                }
                            }
                            // Keyed by master material id, so a later row with the same master
                            // replaces the set with one built from the same data. The set may be
                            // empty when no entry is marked isaffectplan, and then that material
                            // yields no checks.
                            materialCheckAuxIdMap.put(bdmaterial.getLong("id"), auxptyIds);
                        }
                    }
                }

            }
        }
        // With no affect-plan ids at all, the field map stays empty and the last pass reports
        // nothing.
        if (CollectionUtils.isNotEmpty(auxptyIdSet)) {
            // 存储辅助属性ID和字段的映射关系
            Map<Long,String> auxMap = new HashMap<>(16);
            // 根据ID集合批量查找辅助属性字段
            QFilter qFilter = new QFilter("id", "in", auxptyIdSet);
            // The one query fills two lookups: id to flexfield, for building the required field
            // sets, and flexfield to name, for the message text. The try-with-resources closes the
            // DataSet.
            try (DataSet ds = QueryServiceHelper.queryDataSet("bd_auxproperty", "bd_auxproperty", "id,flexfield,name", new QFilter[] {qFilter}, "")) {
                for (Row row : ds) {
                    auxMap.put(row.getLong("id"), row.getString("flexfield"));
                    auxKVMap.put(row.getString("flexfield"), row.getString("name"));
                }
            }
            // Turns each material's id set into the set of flex field names that the row's value
            // JSON is keyed by.
            for (Map.Entry<Long,Set<Long>> entry : materialCheckAuxIdMap.entrySet()) {
                Set<Long> auxIdsInMap = entry.getValue();
                Set<String> auxFieldsTemp = new HashSet<>(16);
                for (Long auxId : auxIdsInMap) {
                    auxFieldsTemp.add(auxMap.get(auxId));
                }
                materialCheckAuxFieldMap.put(entry.getKey(), auxFieldsTemp);
            }
        }
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject moveBill = dataEntities[i].getDataEntity();
            DynamicObjectCollection dyCol = moveBill.getDynamicObjectCollection("moveentryentity");
            // Unlike the second pass, this one does not test isbompauxattmust. A row is checked
            // whenever its master material has a field set, and only materials that passed that
            // test in some row have one.
            for (DynamicObject dym : dyCol) {
                DynamicObject materialmftinfo = dym.getDynamicObject("materialid");
                if (null != materialmftinfo && null != bdmaterialInfos) {
                    DynamicObject bdmaterial = materialmftinfo.getDynamicObject("masterid");
                    bdmaterial = bdmaterialInfos.get(bdmaterial.getPkValue());
                    if (null != bdmaterial) {
                        boolean isuseauxpty = bdmaterial.getBoolean("isuseauxpty");
                        if(isuseauxpty){
                            Map<String, String> mapInOrderBillEntry = new HashMap<>(16);
                            // With no auxiliary value chosen the map stays empty, so every
                            // required field of the material is reported for the row.
                            DynamicObject auxproperty = dym.getDynamicObject("childauxpropertyid");
                            if (null != auxproperty) {
                                String auxValueInOrderBillEntry = auxproperty.get("value").toString();
                                // The value is parsed as a JSON object of field name to value; a
                                // required field that is absent or mapped to a blank string counts
                                // as not entered.
                                mapInOrderBillEntry = JSONObject.parseObject(auxValueInOrderBillEntry, new TypeReference<Map<String,String>>() {}, new Feature[0]);
                            }
                            Set<String> compareSet = materialCheckAuxFieldMap.get(bdmaterial.getLong("id"));
                            if (null != compareSet) {
                                for (String compareStr : compareSet) {
                                    // One message per blank field, so a row missing two required
                                    // fields gets two messages, each naming its property.
                                    if (StringUtils.isBlank(mapInOrderBillEntry.get(compareStr))) {
                                        // 提示错误
                                        this.addErrorMessage(
                                                dataEntities[i],
                                                String.format(
                                                        ResManager.loadKDString("分录第%1$s行辅助属性（%2$s）必录，请录入辅助属性。",
                                                                "MoveMaterialsSaveValidator_17","bd-mpdm-opplugin",
                                                                new Object[0]),
                                                        dym.getInt("seq"),auxKVMap.get(compareStr)));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 删除空白行
     */
    private void removeBlankRow() {
        // Rows whose stockentryid is 0 are removed in memory through the iterator. Only bills that
        // lost a row are stored: new ones with id 0 by save and stored ones by update. The
        // remaining rows keep their seq values, while the other removal helpers renumber.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<DynamicObject> needSavedyns = new ArrayList<>(dataEntities.length);
        List<DynamicObject> needUpdatedyns = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            boolean isNeedAdd = false;
            DynamicObjectCollection moveentryentities = dynamicObject.getDynamicObjectCollection("moveentryentity");
            Iterator<DynamicObject> iterator = moveentryentities.iterator();
            while (iterator.hasNext()) {
                DynamicObject moveentryentity = iterator.next();
                Long stockentryid = moveentryentity.getLong("stockentryid");
                // 库存分录为空的行，视为空白行删除
                if (Long.compare(stockentryid,0L) == 0) {
                    iterator.remove();
                    isNeedAdd = true;
                }
            }
            if (isNeedAdd) {
                if (dynamicObject.getLong("id") == 0L) {
                    needSavedyns.add(dynamicObject);
                } else {
                    needUpdatedyns.add(dynamicObject);
                }
            }
        }
        // This runs on both save and submit before any check, so the removal is written even if
        // later checks add messages.
        if(!needUpdatedyns.isEmpty()){
            SaveServiceHelper.update(needUpdatedyns.toArray(new DynamicObject[0]));
        }
        if (!needSavedyns.isEmpty()) {
            SaveServiceHelper.save(needSavedyns.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 统计当前单据配对行的数量和行号
     * @param dynamicObject   挪料单
     * @param stockEntryIdAndMoveqty   行类型属于挪料类型的行，按库存分录记录的挪料数量
     * @param stockEntryIdAndSumMoveqty   其他行按来源库存分录汇总的挪料数量
     * @param stockEntryIdAndMoveSeqs   其他行按来源库存分录记录的行号
     */
    private void packageQtyMap(DynamicObject dynamicObject, Map<Long, BigDecimal> stockEntryIdAndMoveqty,
                               Map<Long, BigDecimal> stockEntryIdAndSumMoveqty, Map<Long, List<String>> stockEntryIdAndMoveSeqs) {
        // Splits rows by linetype: a row counts as moved when movematerialstype contains its
        // linetype, a containment test rather than equality. Moved rows store their own moveqty by
        // stockentryid, and the rest add theirs to a running sum by srcstockentryid.
        String movematerialstype = dynamicObject.getString("movematerialstype");
        DynamicObjectCollection moveentryentities = dynamicObject.getDynamicObjectCollection("moveentryentity");
        for (DynamicObject moveentryentity : moveentryentities) {
            String lineType = moveentryentity.getString("linetype");
            BigDecimal moveqty = moveentryentity.getBigDecimal("moveqty");
            if (movematerialstype.contains(lineType)) {
                Long stockentryid = moveentryentity.getLong("stockentryid");
                // If two moved rows share a stockentryid, the later row's quantity replaces the
                // earlier one's.
                stockEntryIdAndMoveqty.put(stockentryid, moveqty);
            } else {
                Long srcstockentryid = moveentryentity.getLong("srcstockentryid");
                Integer seq = moveentryentity.getInt("seq");
                // Row numbers are kept as strings so that validate can join them with commas in
                // its message.
                stockEntryIdAndMoveSeqs.computeIfAbsent(srcstockentryid, fun -> new ArrayList<>()).add(seq+"");
                // The first row for a source id starts the sum with its own quantity and later
                // rows add to it; for example, 4 then 6 gives 10.
                if (stockEntryIdAndSumMoveqty.containsKey(srcstockentryid)) {
                    stockEntryIdAndSumMoveqty.put(srcstockentryid, stockEntryIdAndSumMoveqty.get(srcstockentryid).add(moveqty));
                } else {
                    stockEntryIdAndSumMoveqty.put(srcstockentryid, moveqty);
                }
            }
        }
    }

    /**
     * 删除单据中本次挪料的数量为0的分录
     * @param dataEntities   数据包
     */
    private void deleteMoveQtyIsZeroRow(ExtendedDataEntity[] dataEntities) {
        // Removes each row whose moveqty compares equal to zero, so both 0 and 0.00 count, and
        // renumbers the kept rows from 1 in their order; for example, rows with 5, 0 and 3 become
        // seq 1 and 2. Every bill is stored afterwards, even if nothing was removed.
        List<DynamicObject> needSaveDynamicObjects = new ArrayList<>(dataEntities.length);
        List<DynamicObject> needUpdateDynamicObjects = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            int seq = 1;
            DynamicObjectCollection moveentryentities = dynamicObject.getDynamicObjectCollection("moveentryentity");
            Iterator<DynamicObject> iterator = moveentryentities.iterator();
            while (iterator.hasNext()) {
                DynamicObject moveentryentity = iterator.next();
                BigDecimal moveqty = moveentryentity.getBigDecimal("moveqty");
                // 若物料本次挪料数量为0，视为删除
                if (moveqty.compareTo(BigDecimal.ZERO) == 0) {
                    iterator.remove();
                } else {
                    moveentryentity.set("seq", seq);
                    seq++;
                }
            }
            if (dynamicObject.getLong("id") == 0L) {
                needSaveDynamicObjects.add(dynamicObject);
            } else {
                needUpdateDynamicObjects.add(dynamicObject);
            }
        }
        if(!needSaveDynamicObjects.isEmpty()){
            SaveServiceHelper.save(needSaveDynamicObjects.toArray(new DynamicObject[0]));
        }
        if (!needUpdateDynamicObjects.isEmpty()) {
            SaveServiceHelper.update(needUpdateDynamicObjects.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 删除单据中匹配关系不成立的分录
     * @param dataEntities   数据包
     */
    private void deleteNoMatchRelRow(ExtendedDataEntity[] dataEntities) {
        // The first pass collects, per bill, every non-zero srcstockentryid. The second pass
        // removes moved rows whose stockentryid no row refers to. Other rows are always kept and
        // renumbered. The sets are keyed by the bill itself, as bills not stored yet all have id 0.
        Map<DynamicObject, Set<Long>> dynAndStockEntryIds = new IdentityHashMap<>(dataEntities.length);
        // Every bill is stored after the second pass, whether or not it lost a row: new bills by
        // save and stored ones by update.
        List<DynamicObject> needSaveDynamicObjects = new ArrayList<>(dataEntities.length);
        List<DynamicObject> needUpdateDynamicObjects = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection moveentryentities = dynamicObject.getDynamicObjectCollection("moveentryentity");
            Set<Long> stockEntryIds = new HashSet<>(moveentryentities.size());
            for (DynamicObject moveentryentity : moveentryentities) {
                Long srcstockentryid = moveentryentity.getLong("srcstockentryid");
                // A source id of 0 is left out, so a moved row with stockentryid 0 can never
                // match; removeBlankRow has already dropped such rows.
                if (Long.compare(srcstockentryid,0L) != 0) {
                    stockEntryIds.add(srcstockentryid);
                }
            }
            dynAndStockEntryIds.put(dynamicObject, stockEntryIds);
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            int seq = 1;
            Set<Long> stockEntryIds = dynAndStockEntryIds.get(dynamicObject);
            String movematerialstype = dynamicObject.getString("movematerialstype");
            DynamicObjectCollection moveentryentities = dynamicObject.getDynamicObjectCollection("moveentryentity");
            Iterator<DynamicObject> iterator = moveentryentities.iterator();
            while (iterator.hasNext()) {
                DynamicObject moveentryentity = iterator.next();
                String lineType = moveentryentity.getString("linetype");
                // This linetype test ignores case.
                if (movematerialstype.equalsIgnoreCase(lineType)) {
                    Long stockentryid = moveentryentity.getLong("stockentryid");
                    // For example, with moved rows for stockentryid 7 and 8 and one other row
                    // pointing to 7, the row for 8 is removed and the two rows left get seq 1 and
                    // 2.
                    if (!stockEntryIds.contains(stockentryid)) {
                        iterator.remove();
                    } else {
                        moveentryentity.set("seq", seq);
                        seq++;
                    }
                } else {
                    moveentryentity.set("seq", seq);
                    seq++;
                }
            }
            if (dynamicObject.getLong("id") == 0L) {
                needSaveDynamicObjects.add(dynamicObject);
            } else {
                needUpdateDynamicObjects.add(dynamicObject);
            }
        }
        if(!needSaveDynamicObjects.isEmpty()){
            SaveServiceHelper.save(needSaveDynamicObjects.toArray(new DynamicObject[0]));
        }
        if (!needUpdateDynamicObjects.isEmpty()) {
            SaveServiceHelper.update(needUpdateDynamicObjects.toArray(new DynamicObject[0]));
        }
    }
}
