/*
 * Mutable holder shared by one component-list generation run. CreateStockUtils.putOrderMap fills
 * the order map, the entry map and the stock name. BOM expansion writes per-order error texts into
 * orderErrInfoMap, which callers read back afterwards. Lookup caches for wastage formulas, supply
 * info and internal suppliers sit alongside, and enabled expansion configurations are loaded
 * lazily on first request. All maps are plain HashMaps without locking.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生成组件清单时共用的数据：工单、BOM展开时间、要保存的组件清单、各工单的错误信息及各类缓存
 */
public class OrderBaseData {

    /** 组件清单生成扩展配置的实体：number 为扩展点，classpath 为实现类 */
    public static final String EXPAND_CONFIG_ENTITY = "mpdm_stockexpandconfig";

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private Date expendBomTime;
    /**
     * Starts empty and is replaced as a whole by setSaveStocks rather than appended to.
     */
    private List<DynamicObject> saveStocks = new ArrayList<>(16);
    /** 工单id -> 工单 */
    private final Map<Long, DynamicObject> orderMap = new HashMap<>(16);
    /** 工单分录id -> 工单分录（父对象为工单） */
    private final Map<Long, DynamicObject> orderEntryMap = new HashMap<>(16);
    /** 工单id -> 错误信息 */
    private final Map<Long, String> orderErrInfoMap = new HashMap<>(16);
    /** 组织id -> (物料id -> 损耗率计算方式) */
    private Map<Long, Object> orgMasterWastMap = new HashMap<>(16);
    /** 供货信息：物料+组织+生产版本 -> 供货组织、仓库、仓位 */
    private Map<String, Map<String, Long>> supplyInfos;
    /** 供货组织id -> 内部供应商 */
    private final Map<Long, DynamicObject> orgSupplierMap = new HashMap<>(16);
    /**
     * Null until getExpandConfigMap first runs; the null check there marks it as not yet loaded.
     */
    private Map<String, DynamicObject> expandConfigMap;
    private String stockName;

    public Date getExpendBomTime() {
        return expendBomTime;
    }

    public void setExpendBomTime(Date expendBomTime) {
        this.expendBomTime = expendBomTime;
    }

    public void setSaveStocks(List<DynamicObject> saveStocks) {
        this.saveStocks = saveStocks;
    }

    /**
     * Returns the live map, so callers such as putOrderMap fill it directly.
     */
    public Map<Long, DynamicObject> getOrderMap() {
        return orderMap;
    }

    public Map<Long, DynamicObject> getOrderEntryMap() {
        return orderEntryMap;
    }

    public Map<Long, String> getOrderErrInfoMap() {
        return orderErrInfoMap;
    }

    public Map<Long, Object> getOrgMasterWastMap() {
        return orgMasterWastMap;
    }

    public void setOrgMasterWastMap(Map<Long, Object> orgMasterWastMap) {
        this.orgMasterWastMap = orgMasterWastMap;
    }

    /**
     * 组织下物料的损耗率计算方式；未登记时为 null
     */
    @SuppressWarnings("unchecked")
    public String getOrgMasterWast(Long orgId, Long masterId) {
        // The map is declared with Object values, so each org's value must be a Map<Long, String>;
        // a missing org or material gives null.
        Map<Long, String> masterWast = (Map<Long, String>) orgMasterWastMap.get(orgId);
        return masterWast == null ? null : masterWast.get(masterId);
    }

    public Map<String, Map<String, Long>> getSupplyInfos() {
        return supplyInfos;
    }

    public void setSupplyInfos(Map<String, Map<String, Long>> supplyInfos) {
        this.supplyInfos = supplyInfos;
    }

    public Map<Long, DynamicObject> getOrgSupplierMap() {
        return orgSupplierMap;
    }

    public String getStockName() {
        return stockName;
    }

    public void setStockName(String stockName) {
        this.stockName = stockName;
    }

    /**
     * 启用的扩展配置，键为扩展点（接口名.方法名），首次使用时加载
     */
    public Map<String, DynamicObject> getExpandConfigMap() {
        // Only enabled configurations are loaded, keyed by number, and a later one with the same
        // number replaces an earlier one. The query runs once per instance even when it finds
        // nothing, because the empty map is kept.
        if (expandConfigMap == null) {
            expandConfigMap = new HashMap<>(4);
            for (DynamicObject config : BusinessDataServiceHelper.load(EXPAND_CONFIG_ENTITY, "number,classpath",
                    new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)})) {
                expandConfigMap.put(config.getString("number"), config);
            }
        }
        return expandConfigMap;
    }
}
