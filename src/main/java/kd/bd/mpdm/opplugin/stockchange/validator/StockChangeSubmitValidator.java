/*
 * Checks stock change bills before submit in the same per-bill, per-row way as the audit check:
 * row numbers are gathered into one list per rule, then each non-empty list becomes one message on
 * that bill. A row without stockid is only reported as missing. Other rows are checked for an
 * audited list, pending change bills, order-row business status, and a demand quantity below the
 * net issued amount. An organisation parameter read per bill decides whether pending change bills
 * raise an error, and the quantity rule adds a warning instead of an error.
 */
package kd.bd.mpdm.opplugin.stockchange.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bd.mpdm.common.mftorder.enums.ManuBillBizStatusEnum;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 用料清单变更单提交校验器
 *
 */
public class StockChangeSubmitValidator extends AbstractValidator {

    // 标记流程用料清单变更单还是组件清单变更单 - 组件清单变更：空 流程用料清单变更：prop
    private String productType;

    @Override
    public void validate() {
        // Lists are created once and cleared at the start of each bill, so each bill's messages
        // list only its own rows.
        List<Integer> unauditList = new ArrayList<>();
        List<Integer> statusList = new ArrayList<>();
        List<Integer> qtyList = new ArrayList<>();
        List<Integer> ischangedList = new ArrayList<>();
        List<String> ischangedBillNoList = new ArrayList<>();
        List<String> ischangedMnoList = new ArrayList<>();
        List<Integer> stockIdList = new ArrayList<>();

        DynamicObject[] stockChangeBills = new DynamicObject[this.dataEntities.length];
        for (int i = 0; i < this.dataEntities.length; i++) {
            stockChangeBills[i] = this.dataEntities[i].getDataEntity();
        }

        // The entity type of the first bill decides productType and the map lookups for the whole
        // batch, so all bills passed in must share one entity type.
        String stockChangeName = stockChangeBills[0].getDataEntityType().getName();
        productType = "prop_xmftstock".equals(stockChangeName) ? "prop" : "";
        Map<String, DynamicObject> stockNoDymMap = StockChangeUtils.getStockNoDymMap(stockChangeBills, stockChangeName);
        Map<String, String> stockNoChangeMap = StockChangeUtils.getStockNoChangeBillnoMap(stockChangeBills, stockChangeName);
        Map<String, DynamicObject> stockChangeMap = StockChangeUtils.getStockChangeMap(stockChangeBills, stockChangeName);

        for (int i = 0; i < this.dataEntities.length; i++) {
            unauditList.clear();
            statusList.clear();
            qtyList.clear();
            ischangedList.clear();
            ischangedBillNoList.clear();
            ischangedMnoList.clear();
            stockIdList.clear();

            DynamicObject manuChangeBill = this.dataEntities[i].getDataEntity();
            // 获取变更单分录信息. 组件清单, 生产订单
            DynamicObjectCollection entryCol = manuChangeBill.getDynamicObjectCollection("stockentry");
            // 验证单据分录里面的组件清单单据状态
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject stockChangeEntry = entryCol.get(j);
                //获取单据内码
                String stockid = stockChangeEntry.getString("stockid");
                // An empty stockid stops every other check for that row.
                if (StringUtils.isEmpty(stockid)) {
                    stockIdList.add(j + 1);
                } else {
                    // 分录id
                    String stockEntryid = stockChangeEntry.get("stockentryid") == null ?
                            null : stockChangeEntry.getString("stockentryid");
                    // 获取新的需求数量
                    BigDecimal newdemandqty = stockChangeEntry.getBigDecimal("demandqty");

                    // The list is looked up by stockno even though the row was accepted by
                    // stockid; a failed lookup is reported as unaudited, not as missing.
                    DynamicObject stock = stockNoDymMap.get(stockChangeEntry.getString("stockno"));
                    // 获取到实体对象，验证单据状态
                    if (stock == null || !StringUtils.equals(stock.getString("billstatus"), "C")) {
                        unauditList.add(j + 1);
                    }
                    // 存在未审核的变更单，进行提示
                    DynamicObject submittedChangeBill = stockChangeMap.get(manuChangeBill.getPkValue().toString());
                    String unAuditXChangeBillno = StockChangeUtils.changeExistUnAuditChangeBillno(stockChangeEntry, stockNoChangeMap);
                    // As in the audit check, the pending-change rule applies when this bill is
                    // absent from stockChangeMap under its own key, or that key is "0", and a
                    // pending bill number came back. The three lists are appended together to stay
                    // aligned by index.
                    if ((submittedChangeBill == null || "0".equals(manuChangeBill.getPkValue().toString())) && !kd.bos.util.StringUtils.isEmpty(unAuditXChangeBillno)) {
                        ischangedList.add(j + 1);
                        ischangedBillNoList.add(unAuditXChangeBillno);
                        DynamicObject material = stockChangeEntry.getDynamicObject("materielmasterid");
                        String materialNumber = material == null ? "" : material.getString("number");
                        ischangedMnoList.add(materialNumber);
                    }
                    // 需求数量小于已领数量，记录警告信息
                    if (stock != null && this.checkqty(stock, stockEntryid, newdemandqty)) {
                        // checkqty tests only the list row whose primary key matches stockentryid;
                        // when no row matches, the row is never flagged.
                        qtyList.add(j + 1);
                    }
                    if (stock != null) {
                        // 验证单据业务状态
                        DynamicObject orderEntry = stock.getDynamicObject("orderentryid");
                        // Only business status is read at submit; plan status is not checked here.
                        if (orderEntry != null) {
                            // 单据分录的业务状态
                            String bizstatus = orderEntry.getString("bizstatus");
                            if (!StringUtils.equals(bizstatus, ManuBillBizStatusEnum.NORMAL.getValue())) {
                                statusList.add(j + 1);
                            }
                        }
                    }
                }
            }
            if (!stockIdList.isEmpty()) {
                String msg = "prop".equals(productType)
                        ? ResManager.loadKDString("第“%1$s”行分录的流程用料清单编号不存在。", "StockChangeAuditValidator_17", "bd-mpdm-opplugin", new Object[0])
                        : ResManager.loadKDString("第%1$s行分录的组件清单编号不存在。", "StockChangeSubmitValidator_6", "bd-mpdm-opplugin", new Object[0]);
                this.addErrorMessage(this.dataEntities[i], String.format(msg, this.getTipStr(stockIdList)));
            }
            if (!unauditList.isEmpty()) {
                String msg = "prop".equals(productType)
                        ? ResManager.loadKDString("第“%1$s”行对应的流程用料清单未审核。", "StockChangeAuditValidator_15", "bd-mpdm-opplugin", new Object[0])
                        : ResManager.loadKDString("第“%1$s”行对应的组件清单未审核。", "StockChangeSubmitValidator_7", "bd-mpdm-opplugin", new Object[0]);
                this.addErrorMessage(this.dataEntities[i], String.format(msg, this.getTipStr(unauditList)));
            }
            // 按组织参数决定未审核变更单是否强控
            String name = manuChangeBill.getDynamicObjectType().getName();
            // The parameters are read separately for each bill, from its org primary key (cast to
            // Long) and the bill's entity type name.
            Map<String, Object> pmAppParameterMap = MPDMMftGenStocksUtils.getPmAppParameterMap((Long) manuChangeBill.getDynamicObject("org").getPkValue(), name);
            // 单据变更是否强弱控制提交 ismftstockctrlbusexe，未设置时按强控处理
            Boolean isMftStockCtrlBusExe = (Boolean) pmAppParameterMap.get("ismftstockctrlbusexe");
            // A missing parameter counts as strict control, so pending change bills raise an error
            // unless the parameter is explicitly false.
            if (isMftStockCtrlBusExe == null) {
                isMftStockCtrlBusExe = Boolean.TRUE;
            }
            // With control off, the pending-change rows are still gathered, but no message of any
            // kind is added.
            if (isMftStockCtrlBusExe && !ischangedList.isEmpty()) {
                String msg = "prop".equals(productType)
                        ? String.format(ResManager.loadKDString("流程用料清单第“%1$s”行分录物料“%2$s”存在未审核的用料清单变更单“%3$s”，不允许%4$s。", "StockChangeAuditValidator_14", "bd-mpdm-opplugin", new Object[0]),
                                this.getTipStr(ischangedList), this.getTipStr(ischangedMnoList), this.getTipStr(ischangedBillNoList), this.getOperationName())
                        : String.format(ResManager.loadKDString("第“%1$s”行对应的组件清单分录物料%2$s存在未审核的组件清单变更单“%3$s”。", "StockChangeSubmitValidator_8", "bd-mpdm-opplugin", new Object[0]),
                                this.getTipStr(ischangedList), this.getTipStr(ischangedMnoList), this.getTipStr(ischangedBillNoList));
                this.addErrorMessage(this.dataEntities[i], msg);
            }
            if (!statusList.isEmpty()) {
                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第%1$s条分录对应的工单行，行状态须满足：计划状态为“下达”，业务状态为“正常”。", "StockChangeSubmitValidator_11", "bd-mpdm-opplugin", new Object[0]), this.getTipStr(statusList)));
            }
            // 需求数量小于已领数量只做警告
            if (!qtyList.isEmpty()) {
                // This is the only rule that adds a warning instead of an error.
                this.addWarningMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第“%1$s”行对应的需求数量小于已领数量。", "StockChangeSubmitValidator_10", "bd-mpdm-opplugin", new Object[0]), this.getTipStr(qtyList)));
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

    // 校验数量：新需求数量小于 actissueqty - rejectedqty + feedingqty 时返回true
    private Boolean checkqty(DynamicObject stock, String stockEntryid, BigDecimal newdemandqty) {
        // The net issued amount is actissueqty minus rejectedqty plus feedingqty. With 10 issued,
        // 2 rejected and 1 fed it is 9, so a new demand of 8 returns true and 9 returns false.
        DynamicObjectCollection entryCol = stock.getDynamicObjectCollection("stockentry");
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject stockBillEntry = entryCol.get(i);
            if (StringUtils.equals(stockBillEntry.getPkValue().toString(), stockEntryid)) {
                BigDecimal actissueqty = stockBillEntry.getBigDecimal("actissueqty");
                BigDecimal rejectedqty = stockBillEntry.getBigDecimal("rejectedqty");
                BigDecimal feedingqty = stockBillEntry.getBigDecimal("feedingqty");
                BigDecimal canqty = actissueqty.subtract(rejectedqty).add(feedingqty);
                if (newdemandqty.compareTo(canqty) < 0) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Sets the wording flag, but validate reassigns productType from the first bill's entity type
     * before reading it.
     */
    public void setProductType(String productType) {
        this.productType = productType;
    }
}
