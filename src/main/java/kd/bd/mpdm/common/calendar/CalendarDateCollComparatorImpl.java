/*
 * Orders capacity calendar setting rows by work date, earliest first, and puts rows with no date
 * after all dated rows.
 */
package kd.bd.mpdm.common.calendar;

import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 产能日历设置日期分录排序：按日期（workdate）升序，未填日期的行排在最后。
 */
public class CalendarDateCollComparatorImpl implements Comparator<DynamicObject> {

    @Override
    public int compare(DynamicObject o1, DynamicObject o2) {
        Date d1 = o1.getDate("workdate");
        Date d2 = o2.getDate("workdate");
        if (d1 == null || d2 == null) {
            // Example: a null date against any real date returns 1, so the null row sorts later,
            // and two nulls compare equal.
            return d1 == null ? (d2 == null ? 0 : 1) : -1;
        }
        return d1.compareTo(d2);
    }
}
