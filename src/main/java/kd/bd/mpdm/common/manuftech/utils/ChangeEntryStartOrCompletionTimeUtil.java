/*
 * Sets or clears start and finish times on the selected operation rows and works out which order
 * entries begin or stop work. In each bill, rows that are not selected only decide whether some
 * other valid row already has status "E" or "F". When none has, a start adds the bill's order
 * entry to the begin set, and an unstart adds it to the un-begin set. At the end both sets are
 * written comma-joined to the account's distributed cache, overwriting the previous values even
 * when they are empty.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工序开工/完工时间
 * <p>
 * Start stamps the selected operation rows' start time (oprstarttime), finish their finish time
 * (oprfinishtime); unstart and unfinish clear them. An order entry (mftentryseq) begins work when
 * its plan gets its first started row, and un-begins when unstart leaves no row started or
 * finished ("E", "F"). Those order entries are put, comma-joined, in the account's cache region
 * "bd-mpdm-technicstplop" under beginWorkOrderEntryIds and unBeginWorkOrderEntryIds (both
 * rewritten on each call), where the order's book-date update reads them.
 */
public class ChangeEntryStartOrCompletionTimeUtil {

    /**
     * Status values that count as started.
     */
    private static final List<String> STARTED = Arrays.asList("E", "F");

    private ChangeEntryStartOrCompletionTimeUtil() {
    }

    /**
     * operateKey must not be null, because a switch on a null String throws NullPointerException.
     * Any other unknown key leaves rows untouched and records nothing.
     */
    public static void changeEntryStartOrCompletionTime(Date now, String operateKey, Set<Long> oprEntryIds,
            DynamicObject[] bills) {
        Set<Long> beginIds = new LinkedHashSet<>(16);
        Set<Long> unBeginIds = new LinkedHashSet<>(16);
        for (DynamicObject bill : bills) {
            boolean otherStarted = false;
            boolean selected = false;
            for (DynamicObject opr : bill.getDynamicObjectCollection("oprentryentity")) {
                if (!oprEntryIds.contains(opr.getLong("id"))) {
                    // Invalid rows never count, and the status of the selected rows is not
                    // consulted. So starting two rows of a plan that has no other started row
                    // still begins the order entry.
                    otherStarted |= !opr.getBoolean("oprinvalid") && STARTED.contains(opr.getString("oprstatus"));
                    continue;
                }
                selected = true;
                switch (operateKey) {
                    case "donothing_start":
                        opr.set("oprstarttime", now);
                        break;
                    case "donothing_unstart":
                        opr.set("oprstarttime", null);
                        break;
                    case "donothing_finish":
                        opr.set("oprfinishtime", now);
                        break;
                    case "donothing_unfinish":
                        opr.set("oprfinishtime", null);
                        break;
                    default:
                        break;
                }
            }
            DynamicObject orderEntry = bill.getDynamicObject("mftentryseq");
            // A bill with no selected row, or whose order entry is empty, adds nothing.
            if (selected && !otherStarted && orderEntry != null) {
                if ("donothing_start".equals(operateKey)) {
                    beginIds.add((Long) orderEntry.getPkValue());
                } else if ("donothing_unstart".equals(operateKey)) {
                    unBeginIds.add((Long) orderEntry.getPkValue());
                }
            }
        }
        // The region name is the account id followed directly by the suffix, so each account gets
        // its own region.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(RequestContext.get().getAccountId() + "bd-mpdm-technicstplop");
        cache.put("beginWorkOrderEntryIds", join(beginIds));
        cache.put("unBeginWorkOrderEntryIds", join(unBeginIds));
    }

    private static String join(Set<Long> ids) {
        // An empty set gives an empty string, which still overwrites the cached value.
        StringJoiner joiner = new StringJoiner(",");
        ids.forEach(id -> joiner.add(String.valueOf(id)));
        return joiner.toString();
    }
}
