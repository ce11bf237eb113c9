/*
 * Validates batch changes of an order's begin or close book dates. For modbeginbookdateop each
 * selected entry must be released (planstatus C), and for modclosebookdateop it must be closed
 * (bizstatus C). The entry's current book date and then the new date from the option are each
 * tested with OrderBookDateService.isIntertemporal against the close date of the bill's production
 * org. All close dates come from one makeupOrgDates call over all bills, made before the bills are
 * walked.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import com.alibaba.fastjson.JSONArray;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 批量修改开工/关闭记账日期校验：修改关闭记账日期的分录须已关闭，修改开工记账日期的分录须已下达；
 * 原记账日期和新记账日期都不能落在生产组织已关账的期间内（不晚于其核算组织的关账日期）
 */
public class OrderModBookDateVal extends AbstractValidator {

    /**
     * Only the book-date keys are checked, on the entries named in toBeModEntrysIds. The close
     * dates of the orgs are asked for once, for all bills.
     */
    @Override
    public void validate() {
        String opKey = getOperateKey();
        String idsStr = getOption().getVariableValue("toBeModEntrysIds", "");
        // Other operation keys, or an empty selection, return without any checks.
        if (!("modbeginbookdateop".equals(opKey) || "modclosebookdateop".equals(opKey)) || StringUtils.isBlank(idsStr)) {
            return;
        }
        boolean isBegin = "modbeginbookdateop".equals(opKey);
        String field = isBegin ? "beginbookdate" : "closebookdate";
        // The same id JSON is parsed twice: as strings here to match entry primary keys, and as
        // Long values for makeupOrgDates.
        Set<String> entryIds = new HashSet<>(JSONArray.parseArray(idsStr, String.class));
        // The new date comes from the modCloseTimeOp variable for both operations and goes through
        // OrderModTimeVal.parse, so a blank or unreadable value becomes null.
        Date date = OrderModTimeVal.parse(getOption().getVariableValue("modCloseTimeOp", ""));
        DynamicObject[] bills = new DynamicObject[this.dataEntities.length];
        for (int i = 0; i < bills.length; i++) {
            bills[i] = this.dataEntities[i].getDataEntity();
        }
        Map<Long, Date> orgCloseDates = OrderBookDateService.makeupOrgDates(
                new HashSet<>(JSONArray.parseArray(idsStr, Long.class)), bills).get("productOrgAndBookDateMap");
        // A formatter created for this call prints the dates in the messages as year-month-day.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The close date is looked up by the bill's org id; an org missing from the map gives
            // a null close date.
            Date closeDate = orgCloseDates.get(MpdmDyObjUtils.getDyObjId(bill.get("org")));
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("treeentryentity");
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                if (!entryIds.contains(String.valueOf(entry.getPkValue()))) {
                    continue;
                }
                // Begin checks planstatus and close checks bizstatus; a row in the wrong state
                // gets only this message.
                if (isBegin ? !"C".equals(entry.getString("planstatus")) : !"C".equals(entry.getString("bizstatus"))) {
                    addErrorMessage(dataEntity, String.format(isBegin
                            ? ResManager.loadKDString("第%1$s行分录未下达，不能修改开工记账日期。", "OrderModBookDateVal_0", "bd-mpdm-opplugin", new Object[0])
                            : ResManager.loadKDString("第%1$s行分录未关闭，不能修改关闭记账日期。", "OrderModBookDateVal_1", "bd-mpdm-opplugin", new Object[0]),
                            i + 1));
                    continue;
                }
                Date oldDate = entry.getDate(field);
                // The stored date is tested first, and the new date only when the stored one
                // passes, so each row gets at most one date message.
                if (OrderBookDateService.isIntertemporal(oldDate, closeDate)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录原记账日期（%2$s）所在期间已关账（关账日期%3$s），不能修改。",
                            "OrderModBookDateVal_2", "bd-mpdm-opplugin", new Object[0]), i + 1, day.format(oldDate), day.format(closeDate)));
                } else if (OrderBookDateService.isIntertemporal(date, closeDate)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录的记账日期（%2$s）须晚于关账日期（%3$s）。",
                            "OrderModBookDateVal_3", "bd-mpdm-opplugin", new Object[0]), i + 1, day.format(date), day.format(closeDate)));
                }
            }
        }
    }
}
