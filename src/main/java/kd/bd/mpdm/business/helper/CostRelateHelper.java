/*
 * Reads the enabled cost account books of a set of orgs and works out, per org, the first day
 * after the book's opening date, without changing any data.
 */
package kd.bd.mpdm.business.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本相关查询
 */
public class CostRelateHelper {

    /** 成本账簿 */
    private static final String COST_ACCOUNT = "cal_bd_costaccount";

    private CostRelateHelper() {
    }

    /**
     * 查询账套开账日期之后第一个日期：per org, the day after the opening date (opendate) of its
     * enabled cost account book; with several books the earliest opening date counts. Orgs
     * without a book are absent from the map.
     */
    public static Map<Long, Date> getCostSubOneDateMap(Set<Long> orgIds) {
        Map<Long, Date> dateMap = new HashMap<>(16);
        // A null or empty set returns the empty map straight away, without a query.
        if (orgIds == null || orgIds.isEmpty()) {
            return dateMap;
        }
        QFilter filter = new QFilter("calorg", "in", orgIds);
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        for (DynamicObject account : QueryServiceHelper.query(COST_ACCOUNT, "calorg,opendate", filter.toArray())) {
            // Books without an opendate are skipped, so an org whose only book has none is missing
            // from the map.
            Date openDate = account.getDate("opendate");
            if (openDate == null) {
                continue;
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(DateUtils.getShortDate(openDate));
            cal.add(Calendar.DAY_OF_MONTH, 1);
            // When an org has several books the earlier day wins. For example, books opened on day
            // 5 and day 3 give day 4.
            dateMap.merge(account.getLong("calorg"), cal.getTime(), (a, b) -> a.before(b) ? a : b);
        }
        return dateMap;
    }
}
