/*
 * Fills derived data on production order entries from their material. autoFillData sets the
 * material master, base unit and base quantity, then fills inventory info through fillInv, the
 * same step that setInv runs alone with a fresh cache. fillInv loads every inventory info of the
 * masters it needs in one query. It then keys them as "masterId#orgId", plus one "masterId#any"
 * fallback per master, in a cache that the caller may share across calls. Entries are changed in
 * place and nothing is saved.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产工单自动补全数据
 * <p>
 * An entry's material is the material (or its manufacturing info, whose masterid names the
 * material master). The data filled comes from the material master and its inventory info
 * (bd_materialinventoryinfo, one per material master and creating org).
 */
public class OrderFillDataDealer {

    /** 物料主文档id 字段名 */
    private static final String MASTERID = "masterid";

    /**
     * Inventory info entity: one row per material master and creating org.
     */
    private static final String INV_INFO = "bd_materialinventoryinfo";

    /**
     * 补全分录数据：on each entry with a material, the material master (materielmasterid), the
     * base unit when it has none and the base quantity when the unit is the base unit, then the
     * inventory info. invInfoCache keeps the inventory info read, by master id and org.
     */
    public void autoFillData(DynamicObject[] bills, Map<String, DynamicObject> invInfoCache) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("treeentryentity")) {
                // Entries without a material are skipped here, but fillInv may still give them
                // inventory info through an existing materielmasterid.
                DynamicObject material = entry.getDynamicObject("material");
                if (material == null) {
                    continue;
                }
                DynamicObject master = getMaster(material);
                // The master is always overwritten, while the base unit below is only filled when
                // empty.
                entry.set("materielmasterid", master);
                if (entry.get("baseunit") == null) {
                    entry.set("baseunit", master.get("baseunit"));
                }
                Object unit = entry.get("unit");
                // For example, with unit kg and base unit kg, baseqty takes qty; with unit box and
                // base unit kg, baseqty stays as it was. A null unit also copies qty.
                if (unit == null || MpdmDyObjUtils.getDyObjId(unit).equals(MpdmDyObjUtils.getDyObjId(entry.get("baseunit")))) {
                    entry.set("baseqty", entry.getBigDecimal("qty"));
                }
            }
        }
        fillInv(bills, invInfoCache);
    }

    /**
     * 设置库存管理信息：each entry's materielinv becomes the inventory info of its material
     * master created by the order's org, or, when that org has none, any of that master.
     */
    public static void setInv(DynamicObject[] bills) {
        fillInv(bills, new HashMap<>(16));
    }

    private static void fillInv(DynamicObject[] bills, Map<String, DynamicObject> invInfoCache) {
        // A master is queried only when the cache has no entry for it under this order's org, so a
        // shared cache saves repeat queries across calls.
        Set<Long> masterIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("treeentryentity")) {
                Long masterId = masterId(entry);
                if (MpdmDyObjUtils.isNotEmptyId(masterId)
                        && !invInfoCache.containsKey(masterId + "#" + MpdmDyObjUtils.getDyObjId(bill.get("org")))) {
                    masterIds.add(masterId);
                }
            }
        }
        if (!masterIds.isEmpty()) {
            QFilter filter = new QFilter(MASTERID, "in", masterIds);
            // All inventory infos of these masters are loaded, whatever their creating org.
            for (DynamicObject info : BusinessDataServiceHelper.load(INV_INFO, "id,masterid,createorg", filter.toArray())) {
                Long masterId = MpdmDyObjUtils.getDyObjId(info.get(MASTERID));
                invInfoCache.put(masterId + "#" + MpdmDyObjUtils.getDyObjId(info.get("createorg")), info);
                // The "#any" slot keeps the first info loaded for a master, so which org's info it
                // holds depends on load order.
                invInfoCache.putIfAbsent(masterId + "#any", info);
            }
        }
        for (DynamicObject bill : bills) {
            Long orgId = MpdmDyObjUtils.getDyObjId(bill.get("org"));
            for (DynamicObject entry : bill.getDynamicObjectCollection("treeentryentity")) {
                Long masterId = masterId(entry);
                if (!MpdmDyObjUtils.isNotEmptyId(masterId)) {
                    continue;
                }
                DynamicObject info = invInfoCache.get(masterId + "#" + orgId);
                // When neither key is found the entry's materielinv is set to null, clearing any
                // earlier value.
                entry.set("materielinv", info != null ? info : invInfoCache.get(masterId + "#any"));
            }
        }
    }

    /** The material master of an entry: materielmasterid when set, else the master of its material. */
    private static Long masterId(DynamicObject entry) {
        // An existing materielmasterid is preferred over the material; an entry with no material
        // and no master gives 0 and is skipped.
        if (entry.get("materielmasterid") != null) {
            return MpdmDyObjUtils.getDyObjId(entry.get("materielmasterid"));
        }
        DynamicObject material = entry.getDynamicObject("material");
        return material == null ? 0L : MpdmDyObjUtils.getDyObjId(getMaster(material));
    }

    /** The material master a material names by its masterid, or the material itself. */
    private static DynamicObject getMaster(DynamicObject material) {
        Object master = material.get(MASTERID);
        // A masterid given only as an id is loaded from bd_material. When that id is the
        // material's own id, or nothing loads, the material itself serves as its master.
        if (master instanceof DynamicObject) {
            return (DynamicObject) master;
        }
        if (master != null && !MpdmDyObjUtils.getDyObjId(master).equals(MpdmDyObjUtils.getDyObjId(material))) {
            DynamicObject loaded = BusinessDataServiceHelper.loadSingleFromCache(master, "bd_material");
            if (loaded != null) {
                return loaded;
            }
        }
        return material;
    }
}
