/*
 * Builds component list rows by expanding each order entry's BOM. expandBomStocks looks up the
 * order entry in OrderBaseData, loads its BOM and hands it to an Expander. The Expander walks the
 * BOM entries valid at one expand time, appends a row per entry, and recurses into the BOM of each
 * jump-level row's material, scaling variable quantities by the parent's. Errors are merged into
 * the base data per order id rather than thrown. The public helpers set parent rows, demand dates,
 * suppliers and use ratios on rows.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按BOM生成组件清单分录
 * <p>
 * 工单分录的BOM（bomid）在展开时间有效的分录逐行生成组件；跳层（虚拟件）分录自身保留一行（发料方式为指定），
 * 并继续展开该物料的BOM，下级组件的用量按上级用量折算（分子、分母相乘），父项分录为该跳层行。
 */
public class CreateStockByBomUtils {

    private static final Log logger = LogFactory.getLog(CreateStockByBomUtils.class);
    private static final String STOCKENTRY = "stockentry";
    /** BOM逐层展开的最大层数，超过时视为BOM循环引用 */
    private static final int MAX_LEVEL = 30;
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private CreateStockByBomUtils() {
    }

    /**
     * 按各组件清单的工单分录展开BOM，把组件追加到清单分录中；工单分录或BOM取不到时把错误记到 baseData（按工单id）
     */
    public static void expandBomStocks(List<DynamicObject> stocks, OrderBaseData baseData) {
        for (DynamicObject stock : stocks) {
            long orderId = stock.getLong("orderid");
            DynamicObject orderEntryRef = stock.getDynamicObject("orderentryid");
            // The order entry comes from the preloaded map keyed by entry id, not from the
            // database. An empty reference, or an id missing from the map, is reported and the
            // list is skipped.
            DynamicObject orderEntry = orderEntryRef == null ? null : baseData.getOrderEntryMap().get(orderEntryRef.getLong("id"));
            if (orderEntry == null) {
                addErr(baseData, orderId, ResManager.loadKDString("组件清单对应的工单分录不存在。", "CreateStockByBomUtils_0",
                        "bd-mpdm-common", new Object[0]));
                continue;
            }
            DynamicObject bomRef = orderEntry.getDynamicObject("bomid");
            DynamicObject bom = bomRef == null ? null : BusinessDataServiceHelper.loadSingle(bomRef.getPkValue(), MsBomQueryHelper.ENTITY);
            if (bom == null) {
                addErr(baseData, orderId, String.format(ResManager.loadKDString("工单第%1$s行分录没有可展开的BOM。", "CreateStockByBomUtils_1",
                        "bd-mpdm-common", new Object[0]), orderEntry.getInt("seq")));
                continue;
            }
            Expander expander = new Expander(stock, orderEntry, baseData);
            // The top level starts with quantity 1/1, type "A", no parent row and level 1. Rows
            // added before the level limit is hit stay in the list even though the error is
            // recorded.
            if (!expander.expand(bom, BigDecimal.ONE, BigDecimal.ONE, "A", null, 1)) {
                addErr(baseData, orderId, String.format(ResManager.loadKDString("BOM“%1$s”展开超过%2$s层，请检查是否循环引用。",
                        "CreateStockByBomUtils_2", "bd-mpdm-common", new Object[0]), bom.getString("number"), MAX_LEVEL));
            }
        }
        // Runs once over all lists, including those that recorded errors.
        MPDMMftGenStocksUtils.updateRepPid(stocks);
        CreateStockUtils.setIsStep(stocks);
    }

    private static void addErr(OrderBaseData baseData, long orderId, String msg) {
        // Messages for one order are concatenated without a separator, and a message already
        // contained in the existing text is dropped. For example, "X" then "Y" then "X" leaves
        // "XY".
        baseData.getOrderErrInfoMap().merge(orderId, msg, (a, b) -> a.contains(b) ? a : a + b);
    }

    /** 一张组件清单的展开 */
    private static final class Expander {
        private final DynamicObject stock;
        private final DynamicObject orderEntry;
        private final OrderBaseData baseData;
        private final DynamicObject org;
        private final DynamicObject transaction;
        private final boolean isConsiderLoss;
        private final Date expendTime;

        Expander(DynamicObject stock, DynamicObject orderEntry, OrderBaseData baseData) {
            this.stock = stock;
            this.orderEntry = orderEntry;
            this.baseData = baseData;
            DynamicObject order = (DynamicObject) orderEntry.getParent();
            DynamicObject orderOrg = order == null ? null : order.getDynamicObject("org");
            // The order's org wins. The list's org is used only when the order entry has no parent
            // order or that order has no org.
            this.org = orderOrg != null ? orderOrg : stock.getDynamicObject("org");
            DynamicObject trans = stock.getDynamicObject("transactiontypeid");
            if (trans == null && order != null) {
                trans = order.getDynamicObject("transactiontype");
            }
            // The transaction type is reloaded by id through getDataCacheByID. When there is none,
            // loss is not considered, rows take their issue data from the BOM entry, and no
            // backflush time is set.
            this.transaction = trans == null ? null : TransactionTypeQueryHelper.getDataCacheByID(trans.getPkValue());
            this.isConsiderLoss = transaction != null && transaction.getBoolean("isconsiderloss");
            // Priority for the expand time: the base data value, then the entry's expendbomtime,
            // then its planbegintime, then the current time. The result is never null.
            Date time = baseData.getExpendBomTime();
            if (time == null) {
                time = orderEntry.getDate("expendbomtime");
            }
            if (time == null) {
                time = orderEntry.getDate("planbegintime");
            }
            this.expendTime = time == null ? new Date() : time;
        }

        /**
         * 展开一层BOM；上级为跳层行时用量按上级折算。超过最大层数时返回 false
         */
        boolean expand(DynamicObject bom, BigDecimal pNum, BigDecimal pDen, String pType, DynamicObject parentRow, int level) {
            // Level 1 is the top BOM, so at most 30 levels are expanded before this returns false.
            if (level > MAX_LEVEL) {
                return false;
            }
            boolean ok = true;
            for (DynamicObject bomEntry : bom.getDynamicObjectCollection(MsBomQueryHelper.ENTRY)) {
                // Entries outside the expand time are skipped entirely, along with any jump-level
                // subtree below them.
                if (!isValid(bomEntry)) {
                    continue;
                }
                DynamicObject row = newRow(bom, bomEntry, pNum, pDen, pType, parentRow);
                if (row.getBoolean("isjumplevel")) {
                    DynamicObject subBom = MsBomQueryHelper.getBomByMaterial(row.getDynamicObject("materielmasterid").getPkValue());
                    if (subBom != null) {
                        // The recursive call comes first in the expression so that every
                        // jump-level row is still expanded after an earlier branch has returned
                        // false; ok && expand(...) would skip later branches. The child receives
                        // this row's already-scaled numerator, denominator and type. A material
                        // for which getBomByMaterial gives null keeps its row as a leaf.
                        ok = expand(subBom, row.getBigDecimal("qtynumerator"), row.getBigDecimal("qtydenominator"),
                                row.getString("qtytype"), row, level + 1) && ok;
                    }
                }
            }
            return ok;
        }

        private boolean isValid(DynamicObject bomEntry) {
            Date valid = bomEntry.getDate("entryvaliddate");
            Date invalid = bomEntry.getDate("entryinvaliddate");
            // The valid date may equal the expand time, but the invalid date must lie after it, so
            // an entry that becomes invalid exactly at the expand time is excluded. Missing dates
            // leave that side open.
            return (valid == null || !valid.after(expendTime)) && (invalid == null || invalid.after(expendTime));
        }

        private DynamicObject newRow(DynamicObject bom, DynamicObject bomEntry, BigDecimal pNum, BigDecimal pDen, String pType,
                                     DynamicObject parentRow) {
            DynamicObjectCollection entrys = stock.getDynamicObjectCollection(STOCKENTRY);
            DynamicObject row = entrys.addNew();
            row.set("id", ID.genLongId());
            // The row is appended before seq is set, so seq is its 1-based position in the list.
            row.set("seq", entrys.size());
            DynamicObject master = bomEntry.getDynamicObject("entrymaterial");
            Long orgId = org == null ? null : org.getLong("id");
            DynamicObject mftInfo = master == null ? null : MaterialMftQueryHelper.getDataCacheByMaterial(master.getPkValue(), orgId);
            row.set("materialid", mftInfo);
            row.set("materielmasterid", master);
            row.set("materialunitid", MPDMMftGenStocksUtils.getEntryUnit(bomEntry, mftInfo));
            // 用量：下级组件的变动用量按上级折算，固定用量不折算
            String qtyType = bomEntry.getString("entryqtytype") == null ? "A" : bomEntry.getString("entryqtytype");
            BigDecimal num = bomEntry.getBigDecimal("entryqtynumerator");
            BigDecimal den = bomEntry.get("entryqtydenominator") == null ? BigDecimal.ONE : bomEntry.getBigDecimal("entryqtydenominator");
            // Only rows under a jump-level parent are scaled, and a fixed ("B") child keeps its
            // own quantity and type. Example: a parent of 2/1 type "A" with a child of 3/4 type
            // "A" gives 6/4 type "A"; a "B" child stays 3/4 "B".
            if (parentRow != null && !"B".equals(qtyType)) {
                num = num.multiply(pNum);
                den = den.multiply(pDen);
                qtyType = pType;
            }
            row.set("qtytype", qtyType);
            row.set("qtynumerator", num);
            row.set("qtydenominator", den);
            boolean isReplace = bomEntry.getBoolean("entryisreplace");
            // The use ratio is 100 unless the entry is a replacement that is not the main
            // replacement, in which case it is 0.
            row.set("useratio", !isReplace || bomEntry.getBoolean("entryisreplaceplanmm") ? HUNDRED : BigDecimal.ZERO);
            row.set("fixscrap", bomEntry.getBigDecimal("entryfixscrap"));
            row.set("scraprate", bomEntry.getBigDecimal("entryscraprate"));
            String formula = getWastageRateFormula(master, orgId);
            row.set("wastagerateformula", formula);
            // standqty and demandqty are computed from the row, so the quantity, scrap and formula
            // fields must already be set. setIssueLimit then reads demandqty and fixscrap.
            row.set("productbaseqty", orderEntry.getBigDecimal("baseqty"));
            row.set("standqty", MPDMMftGenStocksUtils.getStandQty(bomEntry, orderEntry, row));
            row.set("demandqty", MPDMMftGenStocksUtils.getDemandQty(bomEntry, isConsiderLoss, row, formula));
            setIssueLimit(row, mftInfo);
            for (String qtyField : new String[]{"actissueqty", "rejectedqty", "feedingqty", "scrapqty", "useqty", "wipqty"}) {
                row.set(qtyField, BigDecimal.ZERO);
            }
            // unissueqty and cansendqty are derived from the row, so they come after the issued
            // quantities are zeroed.
            row.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(row));
            row.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(row));
            row.set("isbomextend", Boolean.TRUE);
            row.set("sourcetype", "A");
            row.set("bomentryid", bomEntry.getPkValue());
            row.set("childbomid", bom);
            row.set("parentmaterial", bom.get("material"));
            row.set("pstockentryid", parentRow == null ? 0L : parentRow.getPkValue());
            row.set("isjumplevel", bomEntry.getBoolean("entryisjumplevel"));
            // 领料信息：事务类型的物料来源为B时取物料生产信息，否则取BOM分录
            if (transaction != null && "B".equals(transaction.getString("materialsource"))) {
                CreateStockUtils.setStockEntryByMftInfoExPandWarehouse(row, mftInfo, orderEntry, null, orgId);
            } else {
                CreateStockUtils.setStockEntryByBomInfoExPandWarehouse(row, bomEntry, orderEntry, null, orgId);
            }
            // Set after the warehouse helpers, so jump-level rows always end with issue mode "C"
            // whatever those helpers wrote.
            if (row.getBoolean("isjumplevel")) {
                row.set("issuemode", "C");
            }
            if (row.getBoolean("isstockallot")) {
                MPDMMftGenStocksUtils.setStockEntryWarehouse(org, row, orderEntry, null);
            }
            row.set("backflushtime", "B".equals(row.getString("isbackflush")) && transaction != null ? transaction.get("backflushtime") : null);
            row.set("supplymode", bomEntry.get("entryownertype"));
            row.set("supplierid", bomEntry.get("entryowner"));
            if ("bos_org".equals(bomEntry.get("entryownertype")) && bomEntry.getDynamicObject("entrysupplyorg") != null) {
                // When the owner type is bos_org and a supply org is set, the supplier is replaced
                // by that org's internal supplier, which is null if none exists.
                row.set("supplierid", getSupplyByBaseData(baseData, bomEntry.getDynamicObject("entrysupplyorg").getLong("id")));
            }
            row.set("bomreversion", bomEntry.get("entryversion"));
            row.set("childauxpropertyid", bomEntry.get("entryauxproperty"));
            row.set("oprno", bomEntry.get("entryoperationnumber"));
            row.set("processseq", bomEntry.get("entryprocessseq"));
            row.set("iskeypart", bomEntry.getBoolean("entryiskeypart"));
            row.set("leadtime", bomEntry.getInt("entryleadtime"));
            row.set("demanddate", getDemandDate(org, orderEntry.getDate("planbegintime"), row, orderEntry.getDate("planendtime")));
            row.set("replaceplan", bomEntry.get("entryreplaceplan"));
            row.set("ismainreplace", bomEntry.getBoolean("entryisreplaceplanmm"));
            row.set("priority", bomEntry.getInt("reppriority"));
            row.set("pid", 0L);
            // Runs last, so the plugin sees the finished row and nothing here overwrites its
            // changes.
            callExpandPlugin(baseData, row, stock);
            return row;
        }

        private String getWastageRateFormula(DynamicObject master, Long orgId) {
            // Checks the base data's org-and-material cache first, then the material plan info for
            // this org. Only when both give nothing does the loss flag choose the default.
            String formula = master == null ? null : baseData.getOrgMasterWast(orgId, master.getLong("id"));
            if (formula == null && master != null) {
                DynamicObject plan = MaterialPlanQueryHelper.getDataCacheByMaterialSet(Collections.singleton(master.getLong("id")), orgId)
                        .get(master.getPkValue());
                formula = plan == null ? null : plan.getString("wastagerateformula");
            }
            if (formula == null || formula.isEmpty()) {
                formula = isConsiderLoss ? "B" : "";
            }
            return formula;
        }
    }

    /**
     * 超领、短缺控制：物料启用定额控制时按上下限比例计算超领、短缺数量，否则两者都等于需求数量
     */
    static void setIssueLimit(DynamicObject row, DynamicObject mftInfo) {
        BigDecimal demandQty = row.getBigDecimal("demandqty");
        if (mftInfo != null && mftInfo.getBoolean("isquotacontrol")) {
            BigDecimal high = mftInfo.getBigDecimal("issinhighlimit").divide(HUNDRED, 4, RoundingMode.HALF_UP);
            BigDecimal low = mftInfo.getBigDecimal("issinlowlimit").divide(HUNDRED, 4, RoundingMode.HALF_UP);
            BigDecimal fixScrap = row.getBigDecimal("fixscrap");
            row.set("overissuecontrl", "B");
            row.set("issinhighlimit", mftInfo.get("issinhighlimit"));
            row.set("issinlowlimit", mftInfo.get("issinlowlimit"));
            row.set("extraratioqty", demandQty.multiply(BigDecimal.ONE.add(high)));
            // Example: demand 100, upper limit 10, lower limit 5, fixed scrap 4. Extra = 100 × 1.1
            // = 110, and lack = (100 − 4) × 0.95 + 4 = 95.2, so fixed scrap is kept out of the
            // lower-limit reduction. Limits are divided by 100 to four places, rounding half up.
            row.set("lackraitioqty", demandQty.subtract(fixScrap).multiply(BigDecimal.ONE.subtract(low)).add(fixScrap));
        } else {
            row.set("overissuecontrl", "A");
            row.set("extraratioqty", demandQty);
            row.set("lackraitioqty", demandQty);
        }
    }

    /**
     * 调用配置的扩展插件（ICreateStockExpandPlugin.setStockEntryByChild）；取不到实现类时记日志并跳过
     */
    private static void callExpandPlugin(OrderBaseData baseData, DynamicObject row, DynamicObject stock) {
        DynamicObject config = baseData.getExpandConfigMap().get("ICreateStockExpandPlugin.setStockEntryByChild");
        if (config == null || config.getString("classpath") == null || config.getString("classpath").isEmpty()) {
            return;
        }
        try {
            // A new instance is created for every row through the no-argument constructor. Lookup
            // or construction failures are logged and the row is kept. A ClassCastException thrown
            // inside the plugin call is also swallowed, while other runtime exceptions from the
            // plugin propagate.
            ICreateStockExpandPlugin plugin = (ICreateStockExpandPlugin) Class.forName(config.getString("classpath"))
                    .getDeclaredConstructor().newInstance();
            plugin.setStockEntryByChild(row, stock);
        } catch (ReflectiveOperationException | ClassCastException e) {
            logger.info("组件清单找不到实现类");
        }
    }

    /**
     * 需求日期 = 计划开工时间 + 提前期（天，可为负）；没有计划开工时间时取计划完工时间
     */
    public static Date getDemandDate(DynamicObject org, Date planBeginTime, DynamicObject stockEntry, Date planEndTime) {
        Date base = planBeginTime != null ? planBeginTime : planEndTime;
        if (base == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(base);
        // Uses a default-zone calendar and keeps the time of day; for example, a planned start on
        // day 10 with lead time -2 gives day 8. Returns null when both times are null.
        calendar.add(Calendar.DAY_OF_MONTH, stockEntry.getInt("leadtime"));
        return calendar.getTime();
    }

    /**
     * 基础资料字段的id文本；字段为空时为 "0"
     */
    public static String getDymId(DynamicObject obj, String field) {
        DynamicObject ref = obj.getDynamicObject(field);
        if (ref != null) {
            return String.valueOf(ref.getPkValue());
        }
        // Falls back to the raw "_id" property when the reference object is not loaded, and then
        // to "0".
        Object id = obj.get(field + "_id");
        return id == null ? "0" : id.toString();
    }

    /**
     * 供货组织对应的内部供应商（bd_supplier 的 internal_company 为该组织）；没有时为 null
     */
    public static DynamicObject getSupplyByBaseData(OrderBaseData baseData, Long orgId) {
        Map<Long, DynamicObject> cache = baseData.getOrgSupplierMap();
        // containsKey is used so that an org with no supplier is cached as null and queried only
        // once. When several suppliers match, the first one loaded is taken.
        if (!cache.containsKey(orgId)) {
            DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "id,number,internal_company",
                    new QFilter[]{new QFilter("internal_company", "=", orgId)});
            cache.put(orgId, suppliers.length == 0 ? null : suppliers[0]);
        }
        return cache.get(orgId);
    }

    /**
     * 新增分录设置父项分录：父项物料（所属BOM的物料）在同一清单中的跳层行为父项分录，没有时为0
     */
    public static void setParentEntryId(List<DynamicObject> stocks, List<DynamicObject> stockEntrys) {
        for (DynamicObject stock : stocks) {
            setPStockEntryId(stock, stockEntrys);
        }
    }

    /**
     * 为属于该清单的新增分录设置父项分录（见 setParentEntryId）
     */
    public static void setPStockEntryId(DynamicObject stock, List<DynamicObject> stockEntrys) {
        DynamicObjectCollection entrys = stock.getDynamicObjectCollection(STOCKENTRY);
        for (DynamicObject stockEntry : stockEntrys) {
            // Only rows belonging to this list are changed, so the same row list can be passed for
            // every list.
            if (!entrys.contains(stockEntry)) {
                continue;
            }
            Long parentMaterial = MpdmDyObjUtils.getDyObjId(stockEntry.get("parentmaterial"));
            Object parentId = 0L;
            for (DynamicObject entry : entrys) {
                // The parent is matched by material, not by BOM link: the first other jump-level
                // row in list order with the same master material wins. It replaces any
                // pstockentryid already set, and no match or no parent material gives 0.
                if (entry != stockEntry && MpdmDyObjUtils.isNotEmptyId(parentMaterial) && entry.getBoolean("isjumplevel")
                        && parentMaterial.equals(MpdmDyObjUtils.getDyObjId(entry.get("materielmasterid")))) {
                    parentId = entry.getPkValue();
                    break;
                }
            }
            stockEntry.set("pstockentryid", parentId);
        }
    }

    /**
     * 按父项分录的使用比例计算下级组件的用量：使用比例、标准用量、需求数量按父项使用比例折算
     */
    public static void setUseRatioByFatherMaterial(List<DynamicObject> stocks) {
        for (DynamicObject stock : stocks) {
            DynamicObjectCollection entrys = stock.getDynamicObjectCollection(STOCKENTRY);
            for (DynamicObject entry : entrys) {
                String pId = entry.getString("pstockentryid");
                if (pId == null || "0".equals(pId)) {
                    continue;
                }
                for (DynamicObject parent : entrys) {
                    if (pId.equals(String.valueOf(parent.getPkValue()))) {
                        // Example: a parent use ratio of 40 gives 0.4, so a child with use ratio
                        // 100 and standard quantity 5 becomes 40 and 2. Rows are processed in list
                        // order, so a parent already scaled earlier in the same pass passes on its
                        // scaled ratio, and calling this twice scales twice.
                        BigDecimal ratio = parent.getBigDecimal("useratio").divide(HUNDRED, 10, RoundingMode.HALF_UP);
                        entry.set("useratio", entry.getBigDecimal("useratio").multiply(ratio));
                        entry.set("standqty", entry.getBigDecimal("standqty").multiply(ratio));
                        entry.set("demandqty", entry.getBigDecimal("demandqty").multiply(ratio));
                        break;
                    }
                }
            }
        }
    }
}
