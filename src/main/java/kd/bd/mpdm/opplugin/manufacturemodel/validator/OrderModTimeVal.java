/*
 * Validates batch changes of an order entry's close time or release time. validate accepts only
 * modclosetimeop and modtransmittimeop with entries named, requires every bill to be audited, and
 * sends each named entry to checkCloseTime or checkTransmitTime with its row number and the new
 * time. For both operations the new time is read from the modCloseTimeOp variable through parse,
 * which OrderModBookDateVal also uses.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import com.alibaba.fastjson.JSONArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 批量修改关闭时间/下达时间校验：工单须已审核；修改关闭时间的分录须已关闭且关闭时间不早于下达时间，
 * 修改下达时间的分录须已下达且下达时间不晚于关闭时间
 */
public class OrderModTimeVal extends AbstractValidator {

    /**
     * Only the entries named in toBeModEntrysIds are checked, against the time in modCloseTimeOp.
     * Other operation keys, and an operation without entries named, are not checked.
     */
    @Override
    public void validate() {
        String opKey = getOperateKey();
        String idsStr = getOption().getVariableValue("toBeModEntrysIds", "");
        if (!("modclosetimeop".equals(opKey) || "modtransmittimeop".equals(opKey)) || StringUtils.isBlank(idsStr)) {
            return;
        }
        // Entry ids are kept as strings and matched against String.valueOf of each entry's primary
        // key.
        Set<String> entryIds = new HashSet<>(JSONArray.parseArray(idsStr, String.class));
        Date date = parse(getOption().getVariableValue("modCloseTimeOp", ""));
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // An unaudited bill gets one message, and none of its entries are checked.
            if (!"C".equals(bill.getString("billstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("工单未审核，不能修改关闭时间或下达时间。",
                        "OrderModTimeVal_0", "bd-mpdm-opplugin", new Object[0]));
                continue;
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("treeentryentity");
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                if (!entryIds.contains(String.valueOf(entry.getPkValue()))) {
                    continue;
                }
                if ("modclosetimeop".equals(opKey)) {
                    // The row number passed on is the entry's position in the collection plus one.
                    checkCloseTime(dataEntity, entry, i + 1, date);
                } else {
                    checkTransmitTime(dataEntity, entry, i + 1, date);
                }
            }
        }
    }

    private void checkCloseTime(ExtendedDataEntity dataEntity, DynamicObject entry, int seq, Date date) {
        // A close time can only be changed on a closed entry (bizstatus C).
        if (!"C".equals(entry.getString("bizstatus"))) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录未关闭，不能修改关闭时间。",
                    "OrderModTimeVal_1", "bd-mpdm-opplugin", new Object[0]), seq));
            return;
        }
        Date transmitTime = entry.getDate("transmittime");
        // An equal time passes because only a strictly earlier close time fails; a null new time,
        // or an entry without a release time, skips the comparison.
        if (date != null && transmitTime != null && date.before(transmitTime)) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录的关闭时间不能早于下达时间。",
                    "OrderModTimeVal_2", "bd-mpdm-opplugin", new Object[0]), seq));
        }
    }

    private void checkTransmitTime(ExtendedDataEntity dataEntity, DynamicObject entry, int seq, Date date) {
        // A release time can only be changed on a released entry (planstatus C).
        if (!"C".equals(entry.getString("planstatus"))) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录未下达，不能修改下达时间。",
                    "OrderModTimeVal_3", "bd-mpdm-opplugin", new Object[0]), seq));
            return;
        }
        Date closeTime = entry.getDate("closetime");
        // A release time equal to the close time passes, while one later by even a second fails;
        // missing times skip the test.
        if (date != null && closeTime != null && date.after(closeTime)) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录的下达时间不能晚于关闭时间。",
                    "OrderModTimeVal_4", "bd-mpdm-opplugin", new Object[0]), seq));
        }
    }

    /** A time in the operation's format; blank or unreadable text gives null (the operation itself rejects the latter). */
    static Date parse(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            // A new formatter is made on each call because SimpleDateFormat keeps mutable state
            // and is not thread-safe; the text must carry hours, minutes and seconds to match the
            // pattern.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
