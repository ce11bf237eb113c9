/*
 * Spreads quantities within each replacement group of a stock bill. The main entry's and
 * substitutes' standard and demand quantities are summed, each substitute gets its use-ratio share
 * of the total, and the main entry keeps what is left. Entries are changed in place, and derived
 * quantities are recomputed after each one is set.
 */
package kd.bd.mpdm.common.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 基于数量的替代：替代组（主料及 pid 指向它的替代料）的总用量中，替代料按各自使用比例分得数量，主料取差额
 */
public class ReplaceByQtyClient {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private ReplaceByQtyClient() {
    }

    public static void replaceQtyByDiff(List<DynamicObject> stocks) {
        for (DynamicObject stock : stocks) {
            DynamicObjectCollection entrys = stock.getDynamicObjectCollection("stockentry");
            for (DynamicObject main : entrys) {
                // A main entry has a replacement plan and a pid of 0. Substitutes are found by
                // their pid.
                if (main.getDynamicObject("replaceplan") == null || main.getLong("pid") != 0L) {
                    continue;
                }
                List<DynamicObject> subs = new ArrayList<>(4);
                for (DynamicObject entry : entrys) {
                    // The pid is compared as text with the main entry's primary key. A main entry
                    // with no primary key gets no substitutes.
                    if (entry != main && main.getPkValue() != null && String.valueOf(main.getPkValue()).equals(entry.getString("pid"))) {
                        subs.add(entry);
                    }
                }
                // A main entry without substitutes is left unchanged.
                if (!subs.isEmpty()) {
                    replace(main, subs);
                }
            }
        }
    }

    private static void replace(DynamicObject main, List<DynamicObject> subs) {
        // The totals include the main entry's own quantities, not just the substitutes'.
        BigDecimal totalStand = main.getBigDecimal("standqty");
        BigDecimal totalDemand = main.getBigDecimal("demandqty");
        for (DynamicObject sub : subs) {
            totalStand = totalStand.add(sub.getBigDecimal("standqty"));
            totalDemand = totalDemand.add(sub.getBigDecimal("demandqty"));
        }
        BigDecimal restStand = totalStand;
        BigDecimal restDemand = totalDemand;
        for (DynamicObject sub : subs) {
            // The use ratio is a percentage, turned into a fraction to 10 decimal places.
            BigDecimal ratio = sub.getBigDecimal("useratio").divide(HUNDRED, 10, RoundingMode.HALF_UP);
            BigDecimal standQty = totalStand.multiply(ratio);
            BigDecimal demandQty = totalDemand.multiply(ratio);
            setQty(sub, standQty, demandQty);
            restStand = restStand.subtract(standQty);
            restDemand = restDemand.subtract(demandQty);
        }
        // The main entry gets the remainder, floored at zero. Example: main 10 and a sub of 0 at
        // ratio 30 give total 10, so the sub gets 3 and the main 7. Ratios over 100 leave the main
        // at 0.
        setQty(main, restStand.max(BigDecimal.ZERO), restDemand.max(BigDecimal.ZERO));
    }

    private static void setQty(DynamicObject entry, BigDecimal standQty, BigDecimal demandQty) {
        entry.set("standqty", standQty.stripTrailingZeros());
        entry.set("demandqty", demandQty.stripTrailingZeros());
        // Unless overissuecontrl is B, the over and under ratio quantities are reset to the new
        // demand quantity.
        if (!"B".equals(entry.getString("overissuecontrl"))) {
            entry.set("extraratioqty", entry.get("demandqty"));
            entry.set("lackraitioqty", entry.get("demandqty"));
        }
        // Unissued and sendable quantities are recalculated last, because they depend on the
        // values just set.
        entry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(entry));
        entry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(entry));
    }
}
