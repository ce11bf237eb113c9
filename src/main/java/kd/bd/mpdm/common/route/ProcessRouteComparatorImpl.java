/*
 * Sorts route operation rows by process sequence, then operation number, then original seq. Blank
 * or null keys are treated as empty text before comparing.
 */
package kd.bd.mpdm.common.route;

import java.math.BigDecimal;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工艺路线工序排序：按工序序列（parent）、工序号（operationno）升序（数字按数值比较），再按原序号（seq）。
 */
public class ProcessRouteComparatorImpl implements Comparator<DynamicObject> {

    @Override
    public int compare(DynamicObject o1, DynamicObject o2) {
        int result = compareNo(trim(o1.getString("parent")), trim(o2.getString("parent")));
        result = result != 0 ? result : compareNo(trim(o1.getString("operationno")), trim(o2.getString("operationno")));
        return result != 0 ? result : Integer.compare(o1.getInt("seq"), o2.getInt("seq"));
    }

    private static String trim(String no) {
        return no == null ? "" : no.trim();
    }

    private static int compareNo(String no1, String no2) {
        // Both values must be plain decimals such as "10" or "2.5" to compare as numbers, so "9"
        // sorts before "10". "10" and "10.0" compare equal and fall through to the next key.
        // Mixing "10" with "10A" falls back to text order, where "10" comes before "9".
        if (no1.matches("\\d+(\\.\\d+)?") && no2.matches("\\d+(\\.\\d+)?")) {
            return new BigDecimal(no1).compareTo(new BigDecimal(no2));
        }
        // Text order is case-sensitive and treats "" as smallest, so rows with no key sort first.
        return no1.compareTo(no2);
    }
}
