/*
 * Checks stock change bills before audit. For each bill it walks the stockentry rows and looks up
 * each referenced list by its stockno in maps built once from the whole batch by StockChangeUtils.
 * Each failed rule collects 1-based row numbers in its own list. After a bill's rows are scanned,
 * each non-empty list becomes one error message on that bill, worded by productType. validate sets
 * productType from the entity key before any check, so a value given through setProductType does
 * not survive a validation run.
 */
package kd.bd.mpdm.opplugin.stockchange.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bd.mpdm.common.mftorder.enums.ManuBillBizStatusEnum;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 用料清单变更单审核校验器
 *
 */
public class StockChangeAuditValidator extends AbstractValidator {

    // 标记流程用料清单变更单还是组件清单变更单 - 组件清单变更：空 流程用料清单变更：prop
    private String productType;

    @Override
    public void validate() {
        // One list per rule holds row numbers for the bill being checked; the lists are created
        // once and cleared at the start of each bill, so one bill's messages never carry another
        // bill's rows.
        List<Integer> unExistList = new ArrayList<>();
        List<Integer> unauditList = new ArrayList<>();
        List<Integer> statusList = new ArrayList<>();
        List<Integer> planStatusList = new ArrayList<>();
        List<Integer> ischangedList = new ArrayList<>();
        List<String> ischangedBillNoList = new ArrayList<>();
        List<String> ischangedMnoList = new ArrayList<>();
        List<Integer> isstockchangeList = new ArrayList<>();
        List<Integer> isExistSeqList = new ArrayList<>();

        // The lookup maps are built once from every bill in the batch and then only read per row,
        // so rows of different bills share the same lookups.
        DynamicObject[] stockChangeBills = new DynamicObject[this.dataEntities.length];
        String stockChangeName = this.getEntityKey();
        // Only the prop_xmftstock entity key switches messages to the process stock wording and
        // turns on the plan status message; any other key leaves productType empty.
        productType = "prop_xmftstock".equals(stockChangeName) ? "prop" : "";
        for (int i = 0; i < this.dataEntities.length; i++) {
            stockChangeBills[i] = this.dataEntities[i].getDataEntity();
        }
        Map<String, DynamicObject> stockNoDymMap = StockChangeUtils.getStockNoDymMap(stockChangeBills, stockChangeName);
        Map<String, String> stockNoChangeMap = StockChangeUtils.getStockNoChangeBillnoMap(stockChangeBills, stockChangeName);
        Map<String, DynamicObject> stockChangeMap = StockChangeUtils.getStockChangeMap(stockChangeBills, stockChangeName);

        for (int i = 0; i < this.dataEntities.length; i++) {
            unExistList.clear();
            unauditList.clear();
            statusList.clear();
            planStatusList.clear();
            ischangedList.clear();
            ischangedBillNoList.clear();
            ischangedMnoList.clear();
            isstockchangeList.clear();
            isExistSeqList.clear();

            DynamicObject manuChangeBill = this.dataEntities[i].getDataEntity();
            // 获取变更单分录信息
            DynamicObjectCollection entryCol = manuChangeBill.getDynamicObjectCollection("stockentry");
            // 验证单据分录里面的组件清单单据状态和分录变更后的结果
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject stockChangeEntry = entryCol.get(j);
                // 分录的清单编号
                String stockNo = stockChangeEntry.getString("stockno");
                DynamicObject stock = stockNoDymMap.get(stockNo);
                // A list not found by stockno becomes "0", which puts the row in the not-exist
                // list; every other check for that row runs only in the else branch.
                String stockid = stock == null ? "0" : stock.getPkValue().toString();
                if ("0".equals(stockid)) {
                    unExistList.add(j + 1);
                } else {
                    // 修改行验证单据分录里面的组件清单是否存在要修改的物料行号
                    if (stock == null || "B".equals(stockChangeEntry.getString("entrychangetype"))
                            && !isExistSeq(stock, stockChangeEntry)) {
                        // Reached for a modify row, entrychangetype B, for which isExistSeq finds
                        // no list row matching its seq, material and entry id.
                        isExistSeqList.add(j + 1);
                    }
                    // 验证单据状态
                    if (stock != null && !StringUtils.equals(stock.getString("billstatus"), "C")) {
                        // Any billstatus other than C, null included, puts the row in the
                        // unaudited list.
                        unauditList.add(j + 1);
                    }
                    // 验证分录事务类型是否启用组件清单变更
                    if (stock != null && !stock.getBoolean("transactiontypeid.isstockchange")) {
                        isstockchangeList.add(j + 1);
                    }
                    // 存在未审核的变更单，进行提示
                    DynamicObject submittedChangeBill = stockChangeMap.get(manuChangeBill.getPkValue().toString());
                    String unAuditXChangeBillno = StockChangeUtils.changeExistUnAuditChangeBillno(stockChangeEntry, stockNoChangeMap);
                    // The pending-change rule applies when this bill is absent from stockChangeMap
                    // under its own primary key, or that key is "0", and
                    // changeExistUnAuditChangeBillno returned a non-empty bill number for the row.
                    // The row number, that bill number and the material number (empty when there
                    // is no material) are appended together, so the three lists stay aligned by
                    // index in the message.
                    if ((submittedChangeBill == null || "0".equals(manuChangeBill.getPkValue().toString())) && !kd.bos.util.StringUtils.isEmpty(unAuditXChangeBillno)) {
                        ischangedList.add(j + 1);
                        ischangedBillNoList.add(unAuditXChangeBillno);
                        DynamicObject material = stockChangeEntry.getDynamicObject("materielmasterid");
                        String materialNumber = material == null ? "" : material.getString("number");
                        ischangedMnoList.add(materialNumber);
                    }
                    if (stock != null) {
                        // A list without orderentryid skips both order-row checks for this row.
                        DynamicObject orderEntry = stock.getDynamicObject("orderentryid");
                        if (orderEntry != null) {
                            // 单据分录的业务状态
                            String bizstatus = orderEntry.getString("bizstatus");
                            // Any business status other than the value of
                            // ManuBillBizStatusEnum.NORMAL, null included, flags the row.
                            if (!StringUtils.equals(bizstatus, ManuBillBizStatusEnum.NORMAL.getValue())) {
                                statusList.add(j + 1);
                            }
                            // 流程用料清单变更单还要验证下达状态
                            String planstatus = orderEntry.getString("planstatus");
                            // Plan status is collected for every row, but it is reported only when
                            // productType is prop, as the last message of the bill.
                            if (!"C".equals(planstatus)) {
                                planStatusList.add(j + 1);
                            }
                        }
                    }
                }
            }

            // Messages are added per bill in a fixed order, each joining that bill's row numbers;
            // rows 2 and 5 give "2,5" in the placeholder.
            if (!unauditList.isEmpty()) {
                String msg = "prop".equals(productType)
                        ? ResManager.loadKDString("第“%1$s”行对应的流程用料清单未审核。", "StockChangeAuditValidator_15", "bd-mpdm-opplugin", new Object[0])
                        : ResManager.loadKDString("第“%1$s”行对应的组件清单未审核。", "StockChangeAuditValidator_7", "bd-mpdm-opplugin", new Object[0]);
                this.addErrorMessage(this.dataEntities[i], String.format(msg, this.getTipStr(unauditList)));
            }
            if (!ischangedList.isEmpty()) {
                // The prop wording also fills a fourth placeholder with the current operation
                // name; the other wording uses three.
                String msg = "prop".equals(productType)
                        ? String.format(ResManager.loadKDString("流程用料清单第“%1$s”行分录物料“%2$s”存在未审核的用料清单变更单“%3$s”，不允许%4$s。", "StockChangeAuditValidator_14", "bd-mpdm-opplugin", new Object[0]),
                                this.getTipStr(ischangedList), this.getTipStr(ischangedMnoList), this.getTipStr(ischangedBillNoList), this.getOperationName())
                        : String.format(ResManager.loadKDString("第“%1$s”行对应的组件清单分录物料“%2$s”存在未审核的组件清单变更单“%3$s”。", "StockChangeAuditValidator_8", "bd-mpdm-opplugin", new Object[0]),
                                this.getTipStr(ischangedList), this.getTipStr(ischangedMnoList), this.getTipStr(ischangedBillNoList));
                this.addErrorMessage(this.dataEntities[i], msg);
            }
            if (!statusList.isEmpty()) {
                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第%1$s条分录对应的工单行，行状态须满足：业务状态为“正常”。", "StockChangeAuditValidator_13", "bd-mpdm-opplugin", new Object[0]), this.getTipStr(statusList)));
            }
            if (!unExistList.isEmpty()) {
                String msg = "prop".equals(productType)
                        ? ResManager.loadKDString("第“%1$s”行对应的流程用料清单不存在。", "StockChangeAuditValidator_10_1", "bd-mpdm-opplugin", new Object[0])
                        : ResManager.loadKDString("第“%1$s”行对应的组件清单不存在。", "StockChangeAuditValidator_10", "bd-mpdm-opplugin", new Object[0]);
                this.addErrorMessage(this.dataEntities[i], String.format(msg, this.getTipStr(unExistList)));
            }
            if (!isstockchangeList.isEmpty()) {
                String msg = "prop".equals(productType)
                        ? ResManager.loadKDString("第“%1$s”行对应用料清单的事务类型未启用流程用料清单变更。", "StockChangeAuditValidator_16", "bd-mpdm-opplugin", new Object[0])
                        : ResManager.loadKDString("第“%1$s”行对应组件清单的事务类型未启用组件清单变更。", "StockChangeAuditValidator_11", "bd-mpdm-opplugin", new Object[0]);
                this.addErrorMessage(this.dataEntities[i], String.format(msg, this.getTipStr(isstockchangeList)));
            }
            if (!isExistSeqList.isEmpty()) {
                String msg = "prop".equals(productType)
                        ? ResManager.loadKDString("第“%1$s”行变更方式为修改，流程用料清单编号不存在对应的物料编码和行号。", "StockChangeAuditValidator_12_1", "bd-mpdm-opplugin", new Object[0])
                        : ResManager.loadKDString("第“%1$s”行变更方式为修改，组件清单编号不存在对应的组件编码和行号。", "StockChangeAuditValidator_12", "bd-mpdm-opplugin", new Object[0]);
                this.addErrorMessage(this.dataEntities[i], String.format(msg, this.getTipStr(isExistSeqList)));
            }
            if ("prop".equals(productType) && !planStatusList.isEmpty()) {
                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第“%1$s”条分录对应的工单行，行状态须满足：计划状态为“下达”。", "StockChangeAuditValidator_18", "bd-mpdm-opplugin", new Object[0]), this.getTipStr(planStatusList)));
            }
        }
    }

    // 获取提示信息拼接的List Str
    private String getTipStr(List list) {
        // Joins the String.valueOf form of each item with commas and no spaces; a null or empty
        // list gives an empty string.
        StringJoiner joiner = new StringJoiner(",");
        if (list != null && !list.isEmpty()) {
            list.forEach(k -> joiner.add(String.valueOf(k)));
        }
        return joiner.toString();
    }

    /**
     * 判断单据分录里面的组件清单是否存在要修改的物料行号
     */
    private boolean isExistSeq(DynamicObject stock, DynamicObject stockChangeEntry) {
        // Returns true at the first list row whose seq equals stockentryseq, whose material
        // primary key equals that of the change row's materialid, and whose primary key string
        // equals stockentryid. All three must match, otherwise the scan goes on to the end and
        // returns false.
        String stockEntrySeq = stockChangeEntry.getString("stockentryseq");
        DynamicObject material = stockChangeEntry.getDynamicObject("materialid");
        String stockEntryId = stockChangeEntry.getString("stockentryid");
        DynamicObjectCollection stockEntryCol = stock.getDynamicObjectCollection("stockentry");
        for (DynamicObject stockEntry : stockEntryCol) {
            if (stockEntrySeq.equals(stockEntry.getString("seq")) &&
                    material.getPkValue().equals(stockEntry.getDynamicObject("materialid").getPkValue()) &&
                    stockEntry.getPkValue().toString().equals(stockEntryId)

            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the wording flag, but validate reassigns productType from the entity key before reading
     * it.
     */
    public void setProductType(String productType) {
        this.productType = productType;
    }
}
