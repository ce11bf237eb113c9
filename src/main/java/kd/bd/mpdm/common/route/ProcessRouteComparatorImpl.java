package kd.bd.mpdm.common.route;

import java.math.BigDecimal;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工艺路线工序排序：按工序号（operationno，数字按数值比较）升序，相同工序号按原序号（seq）。
 */
public class ProcessRouteComparatorImpl implements Comparator<DynamicObject> {

    @Override
    public int compare(DynamicObject o1, DynamicObject o2) {
        String no1 = o1.getString("operationno");
        String no2 = o2.getString("operationno");
        int result = compareNo(no1 == null ? "" : no1.trim(), no2 == null ? "" : no2.trim());
        return result != 0 ? result : Integer.compare(o1.getInt("seq"), o2.getInt("seq"));
    }

    private static int compareNo(String no1, String no2) {
        if (no1.matches("\\d+(\\.\\d+)?") && no2.matches("\\d+(\\.\\d+)?")) {
            return new BigDecimal(no1).compareTo(new BigDecimal(no2));
        }
        return no1.compareTo(no2);
    }
}
