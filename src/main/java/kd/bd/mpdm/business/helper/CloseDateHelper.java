/*
 * Keeps the book date of an inventory bill out of its org's closed inventory period. initBookDate
 * first picks a starting date from the bill. It then moves that date past the latest close record
 * that getCloseDate reads from im_closerecord. The bill is changed in memory only and is not saved
 * here.
 */
package kd.bd.mpdm.business.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 库存关账日期：下推生成的库存单据的账簿日期不能落在已关账期间内
 */
public class CloseDateHelper {

    /** 库存关账记录：org, closedate */
    private static final String CLOSE_RECORD = "im_closerecord";

    private CloseDateHelper() {
    }

    /**
     * 初始化账簿日期：an empty bookdate takes the bill's biztime (today when that is empty too); a
     * bookdate on or before the latest inventory close date of the bill's org moves to the day after
     * that close date. A bookdate already set and after the close date stays.
     */
    public static void initBookDate(String entityName, DynamicObject bill, BillEntityType srcMainType) {
        // The fallback order is bookdate, then biztime, then the current time, so bookDate is
        // never null after this step.
        Date bookDate = bill.getDate("bookdate");
        if (bookDate == null) {
            bookDate = bill.getDate("biztime") != null ? bill.getDate("biztime") : TimeServiceHelper.now();
        }
        DynamicObject org = bill.getDynamicObject("org");
        if (org != null) {
            Date closeDate = getCloseDate(org.getLong("id"));
            // Date.after compares full timestamps, so a book date equal to the close date counts
            // as closed. For example, with a close date on day 10, a book date of day 10 becomes
            // day 11, while a book date of day 11 stays.
            if (closeDate != null && !bookDate.after(closeDate)) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(closeDate);
                // The new date keeps the close date's time of day, not the bill's.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                bookDate = calendar.getTime();
            }
        }
        bill.set("bookdate", bookDate);
    }

    /** 组织最近一次库存关账日期，未关账时为 null */
    public static Date getCloseDate(Long orgId) {
        // Every close record of the org is scanned and the latest non-null date is kept; an org
        // with no rows gives null.
        Date closeDate = null;
        for (DynamicObject row : QueryServiceHelper.query(CLOSE_RECORD, "closedate",
                new QFilter[]{new QFilter("org", "=", orgId)})) {
            Date date = row.getDate("closedate");
            if (date != null && (closeDate == null || date.after(closeDate))) {
                closeDate = date;
            }
        }
        return closeDate;
    }
}
