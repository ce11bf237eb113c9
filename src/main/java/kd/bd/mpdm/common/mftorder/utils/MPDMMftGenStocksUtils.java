/*
 * Quantity arithmetic and back-filling for component list entries. calStandQty and calDemandQty
 * are the core formulas. The get and acul methods read fields from list, BOM and order entries,
 * decide which source wins, and feed those formulas or simple differences of issued, returned,
 * fed, used and scrapped quantities. Every division runs at 10 decimal places with HALF_UP, and
 * results pass through strip to drop trailing zeros. Other helpers copy a process plan operation
 * onto a list entry, point replacement materials at their main material through pid, and load the
 * app parameters for an order entity.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 组件清单的数量规则：标准用量、需求数量、应发、可发、使用、在制数量，以及制造工艺、替代关系的回填
 * <p>
 * 用量类型 qtytype：A 变动用量（按工单数量），B 固定用量。用量 = 分子 / 分母 × 使用比例%。
 * 损耗率计算方式 wastagerateformula：A 需求 = 标准 ÷ (1 − 损耗率%) + 固定损耗，B 需求 = 标准 × (1 + 损耗率%) + 固定损耗，
 * 空或不考虑损耗时需求 = 标准。
 */
public class MPDMMftGenStocksUtils {

    /**
     * Decimal places kept by every division and by the final rounding of the demand quantity.
     */
    private static final int SCALE = 10;
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private MPDMMftGenStocksUtils() {
    }

    /**
     * 标准用量：变动用量为 产品数量 × 分子 / 分母 × 使用比例%，固定用量为 分子 / 分母 × 使用比例%；分母为0时为0
     */
    public static BigDecimal calStandQty(String qtyType, BigDecimal numerator, BigDecimal denominator, BigDecimal productQty,
                                         BigDecimal useRatio) {
        // A null or zero denominator returns zero instead of dividing, and so does a null
        // numerator.
        if (denominator == null || denominator.signum() == 0 || numerator == null) {
            return BigDecimal.ZERO;
        }
        // The use ratio is a percentage, so it is multiplied in here and the factor 100 is divided
        // out together with the denominator below.
        BigDecimal qty = numerator.multiply(useRatio == null ? HUNDRED : useRatio);
        // Any type other than "B", including null, is treated as variable usage and scaled by the
        // product quantity; a null product quantity then yields zero.
        if (!"B".equals(qtyType)) {
            qty = qty.multiply(productQty == null ? BigDecimal.ZERO : productQty);
        }
        // Example: type A, numerator 3, denominator 2, ratio 80, product 10 gives 3×80×10 = 2400,
        // divided by 2×100 = 200, which is 12.
        return strip(qty.divide(denominator.multiply(HUNDRED), SCALE, RoundingMode.HALF_UP));
    }

    /**
     * 需求数量：按损耗率计算方式加上损耗；不考虑损耗时等于标准用量
     */
    public static BigDecimal calDemandQty(BigDecimal standQty, BigDecimal scrapRate, BigDecimal fixScrap, boolean isConsiderLoss,
                                          String wastageRateFormula) {
        // The formula is checked first, so a blank formula skips loss even when a scrap rate and
        // fixed scrap are set.
        if (!isConsiderLoss || wastageRateFormula == null || wastageRateFormula.trim().isEmpty()) {
            return standQty;
        }
        // The scrap rate is a percentage, so 5 becomes 0.05.
        BigDecimal rate = scrapRate == null ? BigDecimal.ZERO : scrapRate.divide(HUNDRED, SCALE, RoundingMode.HALF_UP);
        BigDecimal qty;
        // Formula A with standard 95 and rate 5 gives 95 / 0.95 = 100; any other non-blank formula
        // value, not only B, takes the multiply branch, e.g. 95 × 1.05 = 99.75.
        if ("A".equals(wastageRateFormula)) {
            BigDecimal yield = BigDecimal.ONE.subtract(rate);
            // A rate of 100% or more would make the divisor zero or negative, so the standard
            // quantity is kept as is; fixed scrap is still added below.
            qty = yield.signum() <= 0 ? standQty : standQty.divide(yield, SCALE, RoundingMode.HALF_UP);
        } else {
            qty = standQty.multiply(BigDecimal.ONE.add(rate));
        }
        if (fixScrap != null) {
            qty = qty.add(fixScrap);
        }
        // Rounding to SCALE matters for the multiply branch, whose scale can grow beyond 10
        // digits.
        return strip(qty.setScale(SCALE, RoundingMode.HALF_UP));
    }

    /**
     * 组件的标准用量：用量取清单分录已有的用量字段，没有时取BOM分录的；产品数量为工单分录的基本数量
     */
    public static BigDecimal getStandQty(DynamicObject bomEntry, DynamicObject orderEntry, DynamicObject stockEntry) {
        String qtyType = stockEntry.getString("qtytype");
        BigDecimal numerator = stockEntry.getBigDecimal("qtynumerator");
        BigDecimal denominator = stockEntry.getBigDecimal("qtydenominator");
        // The BOM's usage is used only when the list entry's denominator is zero, and then type,
        // numerator and denominator are all replaced together.
        if (denominator.signum() == 0 && bomEntry != null) {
            qtyType = bomEntry.getString("entryqtytype");
            numerator = bomEntry.getBigDecimal("entryqtynumerator");
            denominator = bomEntry.getBigDecimal("entryqtydenominator");
        }
        BigDecimal useRatio = stockEntry.get("useratio") == null ? HUNDRED : stockEntry.getBigDecimal("useratio");
        // A missing order entry gives product quantity zero, so variable usage yields zero while
        // fixed usage is unaffected.
        BigDecimal productQty = orderEntry == null ? BigDecimal.ZERO : orderEntry.getBigDecimal("baseqty");
        return calStandQty(qtyType, numerator, denominator, productQty, useRatio);
    }

    /**
     * 组件的需求数量：标准用量加损耗，损耗率、固定损耗取清单分录的，分录没有时取BOM分录的
     */
    public static BigDecimal getDemandQty(DynamicObject bomEntry, boolean isConsiderLoss, DynamicObject stockEntry,
                                          String wastageRateFormula) {
        // Each scrap value comes from the list entry when it holds one (even zero) or when there
        // is no BOM entry; only a null list value falls through to the BOM entry.
        BigDecimal scrapRate = stockEntry.get("scraprate") != null || bomEntry == null ? stockEntry.getBigDecimal("scraprate")
                : bomEntry.getBigDecimal("entryscraprate");
        BigDecimal fixScrap = stockEntry.get("fixscrap") != null || bomEntry == null ? stockEntry.getBigDecimal("fixscrap")
                : bomEntry.getBigDecimal("entryfixscrap");
        // Loss is added to the standqty already stored on the entry, so the standard quantity must
        // be set on the entry before this is called.
        return calDemandQty(stockEntry.getBigDecimal("standqty"), scrapRate, fixScrap, isConsiderLoss, wastageRateFormula);
    }

    /** 已领净数量 = 实发 − 退料 + 补料 */
    public static BigDecimal getPickedQty(DynamicObject stockEntry) {
        // Example: issued 10, returned 2, fed 1 gives 9 net picked.
        return stockEntry.getBigDecimal("actissueqty").subtract(stockEntry.getBigDecimal("rejectedqty"))
                .add(stockEntry.getBigDecimal("feedingqty"));
    }

    /**
     * 可发数量 = 超领上限数量（没有时为需求数量）− 已领净数量，不小于0
     */
    public static BigDecimal aculCanSendQty(DynamicObject stockEntry) {
        // The over-issue limit, when present, replaces demand as the cap; e.g. limit 12 with 9
        // picked gives 3, while 13 picked gives 0 instead of −1.
        BigDecimal limit = stockEntry.get("extraratioqty") == null ? stockEntry.getBigDecimal("demandqty")
                : stockEntry.getBigDecimal("extraratioqty");
        BigDecimal qty = limit.subtract(getPickedQty(stockEntry));
        return qty.signum() < 0 ? BigDecimal.ZERO : qty;
    }

    /**
     * 应发（未发）数量 = 需求数量 − 已领净数量，可为负
     */
    public static BigDecimal aculUnSendQty(DynamicObject stockEntry) {
        // Not clamped, so an over-issue shows as a negative value.
        return stockEntry.getBigDecimal("demandqty").subtract(getPickedQty(stockEntry));
    }

    /**
     * 累计使用数量：工单分录已完工（入库）的基本数量所耗用的组件数量，按清单分录的用量计算；
     * 事务类型考虑损耗时按需求数量的损耗方式计算。工单分录不存在或未完工时为0
     */
    public static BigDecimal aculUseQty(DynamicObject stockEntry, Object orderEntryId, DynamicObject transactionType,
                                        String orderEntityName) {
        if (orderEntryId == null) {
            return BigDecimal.ZERO;
        }
        // Reads only the stock-in quantity of that single order entry from the named order entity.
        DynamicObject orderEntry = QueryServiceHelper.queryOne(orderEntityName, "treeentryentity.stockinqty stockinqty",
                new QFilter[]{new QFilter("treeentryentity.id", "=", orderEntryId)});
        BigDecimal finishQty = orderEntry == null ? BigDecimal.ZERO : orderEntry.getBigDecimal("stockinqty");
        // Zero or negative stock-in means nothing has been consumed yet.
        if (finishQty.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        boolean isConsiderLoss = transactionType != null && transactionType.getBoolean("isconsiderloss");
        // The finished quantity takes the place of the product quantity, so the list entry's own
        // usage and loss settings turn it into consumed components.
        return CreateStockUtils.reCalDemandQty(stockEntry, finishQty, isConsiderLoss);
    }

    /**
     * 在制数量 = 已领净数量 − 累计使用数量 − 报废数量，不小于0
     */
    public static BigDecimal aculWIPQty(DynamicObject stockEntry) {
        // Example: 9 picked, 6 used and 1 scrapped gives 2 in process; using more than was picked
        // is clamped to zero.
        BigDecimal qty = getPickedQty(stockEntry).subtract(stockEntry.getBigDecimal("useqty"))
                .subtract(stockEntry.getBigDecimal("scrapqty"));
        return qty.signum() < 0 ? BigDecimal.ZERO : qty;
    }

    /**
     * 制造工艺（工序计划）加载字段
     */
    public static StringBuilder manftechSelectProperties() {
        // The list covers every field read by updateMftStockEntry and isMainSeq: operation rows
        // with number, parent sequence, invalid flag, operation, work center and description, plus
        // the sequences and their types.
        StringBuilder select = new StringBuilder(256);
        select.append("id,billno,mftentryseq,proentryentity.processseq,proentryentity.processseqtype,")
                .append("oprentryentity.id,oprentryentity.oprparent,oprentryentity.oprno,oprentryentity.oprinvalid,")
                .append("oprentryentity.oproperation,oprentryentity.oprworkcenter,oprentryentity.oprdescription,")
                .append("oprentryentity.supplier,oprentryentity.machiningtype,oprentryentity.workstation");
        return select;
    }

    /**
     * 按制造工艺回填组件清单分录的工序信息：取工序序列、工序号与分录一致的有效工序；
     * 分录未指定工序号时取主序列下工序号最小的有效工序。没有匹配工序时不改动
     */
    public static void updateMftStockEntry(DynamicObject stockEntry, DynamicObject manftech) {
        DynamicObjectCollection oprs = manftech.getDynamicObjectCollection("oprentryentity");
        String oprno = stockEntry.getString("oprno");
        String processseq = stockEntry.getString("processseq");
        DynamicObject found = null;
        for (DynamicObject opr : oprs) {
            // Invalid operations are never candidates.
            if (opr.getBoolean("oprinvalid")) {
                continue;
            }
            // With an operation number, the first valid match wins and the loop stops; a blank
            // process sequence on the entry matches any sequence.
            if (oprno != null && !oprno.trim().isEmpty()) {
                if (Objects.equals(oprno, opr.getString("oprno"))
                        && (processseq == null || processseq.trim().isEmpty() || Objects.equals(processseq, opr.getString("oprparent")))) {
                    found = opr;
                    break;
                }
            } else if (isMainSeq(manftech, opr.getString("oprparent"))
                    && (found == null || opr.getInt("oprno") < found.getInt("oprno"))) {
                // Without an operation number the scan runs to the end and keeps the main-sequence
                // operation whose oprno, read as an int, is smallest; e.g. 10 beats 20.
                found = opr;
            }
        }
        if (found == null) {
            return;
        }
        // Number and sequence are overwritten with the matched operation's values, which fills
        // them in when the entry had none.
        stockEntry.set("oprno", found.get("oprno"));
        stockEntry.set("processseq", found.get("oprparent"));
        stockEntry.set("workprocedureid", found.get("oproperation"));
        stockEntry.set("oprworkcenter", found.get("oprworkcenter"));
        stockEntry.set("operationdesc", found.get("oprdescription"));
        // The process plan row id is written only when the list entity defines that property.
        if (stockEntry.containsProperty("manftechentryid")) {
            stockEntry.set("manftechentryid", found.getPkValue());
        }
    }

    private static boolean isMainSeq(DynamicObject manftech, String processseq) {
        for (DynamicObject seq : manftech.getDynamicObjectCollection("proentryentity")) {
            if (Objects.equals(processseq, seq.getString("processseq"))) {
                // The first sequence with this key decides the result; type "A" marks the main
                // sequence.
                return "A".equals(seq.getString("processseqtype"));
            }
        }
        // An unknown sequence counts as main only when the plan has no sequences at all.
        return manftech.getDynamicObjectCollection("proentryentity").isEmpty();
    }

    /**
     * 回填替代关系：同一BOM中同一替代方案的分录为一组，替代主料 pid 为0，其余替代料的 pid 为主料分录id；
     * 组内没有标记主料时取优先级最小的为主料。没有替代方案的分录 pid 为0
     */
    public static void updateRepPid(List<DynamicObject> stocks) {
        for (DynamicObject stock : stocks) {
            DynamicObjectCollection entrys = stock.getDynamicObjectCollection("stockentry");
            // The group map is rebuilt for each list, so a group never spans two lists.
            Map<String, DynamicObject> mainMap = new HashMap<>(8);
            for (DynamicObject entry : entrys) {
                DynamicObject plan = entry.getDynamicObject("replaceplan");
                if (plan == null) {
                    // An existing pid on an entry without a plan is kept; only a null pid is set
                    // to 0.
                    if (entry.get("pid") == null) {
                        entry.set("pid", 0L);
                    }
                    continue;
                }
                String key = repGroupKey(entry);
                DynamicObject main = mainMap.get(key);
                // The first entry of a group becomes main. It is replaced only while the current
                // main is not flagged, either by a flagged entry or by one with a smaller
                // priority. Once a flagged entry is main it stays, so with two flagged entries the
                // first one wins.
                if (main == null || !main.getBoolean("ismainreplace") && (entry.getBoolean("ismainreplace")
                        || entry.getInt("priority") < main.getInt("priority"))) {
                    mainMap.put(key, entry);
                }
            }
            for (DynamicObject entry : entrys) {
                if (entry.getDynamicObject("replaceplan") == null) {
                    continue;
                }
                DynamicObject main = mainMap.get(repGroupKey(entry));
                if (main == entry) {
                    entry.set("pid", 0L);
                } else {
                    // The main entry needs an id before the others can point at it, so a main
                    // entry without one gets a generated id here.
                    if (main.getPkValue() == null || main.getLong("id") == 0L) {
                        main.set("id", ID.genLongId());
                    }
                    entry.set("pid", main.getPkValue());
                }
            }
        }
    }

    private static String repGroupKey(DynamicObject entry) {
        // The key is plan id plus childbomid, so the same plan under different child BOMs forms
        // separate groups.
        return entry.getDynamicObject("replaceplan").getPkValue() + "_" + entry.getString("childbomid");
    }

    /**
     * 组件的计量单位：BOM分录的单位，没有时取物料生产信息的单位
     */
    public static DynamicObject getEntryUnit(DynamicObject bomEntry, DynamicObject materialMftInfo) {
        // The BOM entry's unit wins over the material's manufacturing unit; null is returned when
        // neither exists.
        DynamicObject unit = bomEntry == null ? null : bomEntry.getDynamicObject("entryunit");
        if (unit == null && materialMftInfo != null) {
            unit = materialMftInfo.getDynamicObject("mftunit");
        }
        return unit;
    }

    /**
     * 调拨领料：实际领料地点（调出组织、仓库、仓位）为领料地点的供货组织、仓库、仓位；
     * 领料仓库为空时取工单分录的仓库、仓位
     */
    public static void setStockEntryWarehouse(DynamicObject org, DynamicObject stockEntry, DynamicObject orderEntry,
                                              Object planScope) {
        // Only an empty supply org and warehouse are filled; values already set on the entry are
        // kept.
        if (stockEntry.get("supplyorgid") == null) {
            stockEntry.set("supplyorgid", org);
        }
        // Location is copied together with the warehouse, so the pair always comes from the same
        // source.
        if (stockEntry.get("warehouseid") == null && orderEntry != null) {
            stockEntry.set("warehouseid", orderEntry.get("warehouse"));
            stockEntry.set("location", orderEntry.get("location"));
        }
        // The out fields are copied after the fallbacks, so they reflect the final supply org,
        // warehouse and location.
        stockEntry.set("outorgunitid", stockEntry.get("supplyorgid"));
        stockEntry.set("outwarehouseid", stockEntry.get("warehouseid"));
        stockEntry.set("outlocation", stockEntry.get("location"));
    }

    /**
     * 工单所属应用（pom/om/prop）在组织下的参数
     */
    public static Map<String, Object> getPmAppParameterMap(Long orgId, String entityName) {
        // The app id is the entity name's prefix before the first underscore, e.g. om_mftorder
        // gives om; null or a name without an underscore gives pom.
        String appId = entityName == null || !entityName.contains("_") ? "pom" : entityName.substring(0, entityName.indexOf('_'));
        return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(appId, orgId, 0L));
    }

    private static BigDecimal strip(BigDecimal qty) {
        // stripTrailingZeros can produce a negative scale, e.g. 100 becomes 1E+2, so such results
        // are reset to scale 0 and print as 100.
        BigDecimal stripped = qty.stripTrailingZeros();
        return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
    }
}
