/*
 * Calls the cost application's cost object service through the platform's remote dispatch and
 * turns its untyped map answer into entry id to cost object id lists. Both overloads funnel into
 * the three-argument one, and the two-argument form never limits the answer to settled objects.
 */
package kd.bd.mpdm.business.otherapp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 调用管理会计（成本）应用的服务
 * <p>
 * The cost application's CostObjectService answers, for entries of a source bill, the cost
 * objects (cad_costobject ids) made for each entry; with onlySettled, only those already settled
 * (financially closed).
 */
public class MpdmUseMaccBizServiceHelper {

    private MpdmUseMaccBizServiceHelper() {
    }

    /**
     * 来源单据分录对应的成本对象：entry id -> cost object ids; entries without any are absent.
     */
    public static Map<Long, List<Long>> getCostObjectBySrcBill(List<Long> srcEntryIds, String srcEntity) {
        return getCostObjectBySrcBill(srcEntryIds, srcEntity, false);
    }

    public static Map<Long, List<Long>> getCostObjectBySrcBill(List<Long> srcEntryIds, String srcEntity, boolean onlySettled) {
        // The answer comes back as raw Map and List types, so it is cast loosely here and
        // converted element by element below.
        Map<?, ?> answer = (Map<?, ?>) DispatchServiceHelper.invokeBizService("macc", "cad", "CostObjectService",
                "getCostObjectBySrcBill", srcEntryIds, srcEntity, onlySettled);
        Map<Long, List<Long>> costObjects = new HashMap<>(16);
        // A null answer becomes an empty map, so callers never need a null check.
        if (answer == null) {
            return costObjects;
        }
        for (Map.Entry<?, ?> entry : answer.entrySet()) {
            List<Long> ids = new ArrayList<>();
            // Each value must be a non-null list, and every key and element must print as a whole
            // number, or the conversion throws. Example: {"101": [5, "6"]} becomes {101L: [5L,
            // 6L]}.
            for (Object id : (List<?>) entry.getValue()) {
                ids.add(Long.valueOf(id.toString()));
            }
            costObjects.put(Long.valueOf(entry.getKey().toString()), ids);
        }
        return costObjects;
    }
}
