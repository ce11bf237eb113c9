/*
 * Static helpers used while building component lists. putOrderMap registers orders and their
 * entries in a shared OrderBaseData. reCalDemandQty recomputes an entry's demand from a new
 * product quantity using the MPDMMftGenStocksUtils formulas. Two setters copy issue settings onto
 * a list entry, either from the material's manufacturing info or from a BOM entry. Both setters go
 * through setSupply, which falls back to the order's org when no supply org is given and decides
 * whether the issue is an inter-org transfer.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组件清单生成的公共处理：登记工单、按BOM或物料生产信息设置领料信息、重算需求数量
 */
public class CreateStockUtils {

    private CreateStockUtils() {
    }

    /**
     * 把工单及其分录登记到 baseData，BOM展开时按组件清单的工单分录取用；空的工单跳过
     */
    public static void putOrderMap(List<DynamicObject> orders, OrderBaseData baseData, String stockName) {
        baseData.setStockName(stockName);
        for (DynamicObject order : orders) {
            if (order == null) {
                continue;
            }
            // Keyed by id with HashMap.put, so a repeated order or entry id keeps the last object
            // registered; the stock name is stored before the maps are filled.
            baseData.getOrderMap().put(order.getLong("id"), order);
            for (DynamicObject orderEntry : order.getDynamicObjectCollection("treeentryentity")) {
                baseData.getOrderEntryMap().put(orderEntry.getLong("id"), orderEntry);
            }
        }
    }

    /**
     * 按新的产品基本数量重算分录的需求数量（用量类型、分子分母、使用比例、损耗取分录上的）
     */
    public static BigDecimal reCalDemandQty(DynamicObject stockEntry, BigDecimal baseQty, boolean isConsiderLoss) {
        // A missing use ratio counts as 100%; e.g. type A, numerator 2, denominator 1, baseQty 5
        // gives a standard quantity of 10 before loss is added.
        BigDecimal useRatio = stockEntry.get("useratio") == null ? BigDecimal.valueOf(100) : stockEntry.getBigDecimal("useratio");
        BigDecimal standQty = MPDMMftGenStocksUtils.calStandQty(stockEntry.getString("qtytype"),
                stockEntry.getBigDecimal("qtynumerator"), stockEntry.getBigDecimal("qtydenominator"), baseQty, useRatio);
        return MPDMMftGenStocksUtils.calDemandQty(standQty, stockEntry.getBigDecimal("scraprate"),
                stockEntry.getBigDecimal("fixscrap"), isConsiderLoss, stockEntry.getString("wastagerateformula"));
    }

    /**
     * 替代料是否逐级替代：取所属替代方案的逐级替代设置；没有替代方案的分录为否
     */
    public static void setIsStep(List<DynamicObject> stocks) {
        for (DynamicObject stock : stocks) {
            for (DynamicObject entry : stock.getDynamicObjectCollection("stockentry")) {
                DynamicObject plan = entry.getDynamicObject("replaceplan");
                // False both when the entry has no replacement plan and when the plan's isstep
                // flag is off.
                entry.set("isstep", plan != null && plan.getBoolean("isstep"));
            }
        }
    }

    /**
     * 领料信息取物料生产信息：供货组织（没有时为工单组织）、仓库、仓位、发料方式、倒冲方式
     */
    public static void setStockEntryByMftInfoExPandWarehouse(DynamicObject stockEntry, DynamicObject materialMftInfo,
                                                             DynamicObject orderEntry, Object planScope, Long orgId) {
        // Without manufacturing info the entry is left untouched, including its supply org,
        // warehouse and modes.
        if (materialMftInfo == null) {
            return;
        }
        setSupply(stockEntry, materialMftInfo.getDynamicObject("supplyorgunitid"), materialMftInfo.get("warehouse"),
                materialMftInfo.get("location"), orgId);
        // Null or empty-string values fall back to "A"; the same default is used for the backflush
        // mode.
        stockEntry.set("issuemode", defaultVal(materialMftInfo.get("issuemode"), "A"));
        stockEntry.set("isbackflush", defaultVal(materialMftInfo.get("isbackflush"), "A"));
    }

    /**
     * 领料信息取BOM分录：供货组织（没有时为工单组织）、仓库、仓位、发料方式、倒冲方式
     */
    public static void setStockEntryByBomInfoExPandWarehouse(DynamicObject stockEntry, DynamicObject bomEntry,
                                                             DynamicObject orderEntry, Object planScope, Long orgId) {
        // Unlike the manufacturing-info variant there is no early return here, so bomEntry has to
        // be present.
        setSupply(stockEntry, bomEntry.getDynamicObject("entrysupplyorg"), bomEntry.get("entrywarehouse"),
                bomEntry.get("entrylocation"), orgId);
        stockEntry.set("issuemode", defaultVal(bomEntry.get("entryissuemode"), "A"));
        stockEntry.set("isbackflush", defaultVal(bomEntry.get("entrybackflush"), "A"));
    }

    /**
     * 设置供货组织、仓库、仓位；供货组织不是工单组织时为调拨领料
     */
    private static void setSupply(DynamicObject stockEntry, DynamicObject supplyOrg, Object warehouse, Object location, Long orgId) {
        // A given supply org is set as the object itself; otherwise the order org is looked up by
        // id through setRef.
        if (supplyOrg != null) {
            stockEntry.set("supplyorgid", supplyOrg);
        } else {
            setRef(stockEntry, "supplyorgid", "bos_org", orgId);
        }
        stockEntry.set("warehouseid", warehouse);
        stockEntry.set("location", location);
        // Transfer issue is true only when an explicit supply org exists and its id differs from
        // orgId; e.g. supply org 100 with order org 200 gives true, while the fallback to the
        // order org always gives false.
        stockEntry.set("isstockallot", supplyOrg != null && orgId != null && supplyOrg.getLong("id") != orgId);
    }

    /**
     * 按id设置基础资料字段：取得到基础资料时设为该对象，否则只设id
     */
    public static void setRef(DynamicObject obj, String field, String entity, Long id) {
        // A null id skips the cache lookup and clears the field; when an id is given but nothing
        // is found, only the raw id is written to the field's _id property.
        DynamicObject ref = id == null ? null : BusinessDataServiceHelper.loadSingleFromCache(id, entity);
        if (ref != null || id == null) {
            obj.set(field, ref);
        } else {
            obj.set(field + "_id", id);
        }
    }

    private static Object defaultVal(Object value, Object defaultValue) {
        // Empty strings are treated like null, so blank stored values also take the default.
        return value == null || "".equals(value) ? defaultValue : value;
    }
}
