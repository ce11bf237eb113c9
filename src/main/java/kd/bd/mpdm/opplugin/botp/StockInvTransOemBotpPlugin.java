/*
 * After a conversion, recomputes the OEM org on every entry of each target bill whose keeper is an
 * internal-company supplier. cacheData first loads view-"15" org-structure records for all such
 * internal companies into supplierOrgMap. afterConvert then clears oemorg on each entry. It sets
 * oemorg to the internal company if that company is an inventory org. Otherwise it uses the first
 * inventory org related to the company if it is an accounting org, or else to its nearest
 * accounting ancestor, which cacheParentOrg finds. supplierOrgMap is never cleared, so records
 * persist across calls on the same instance.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.util.CollectionUtils;

public class StockInvTransOemBotpPlugin extends AbstractConvertPlugIn {

    /**
     * Maps org id to a bos_org_structure record (view "15"); filled by cacheData and
     * cacheParentOrg.
     */
    private Map<Object, DynamicObject> supplierOrgMap = new HashMap<>(16);

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        String entityKey = getTgtMainType().getName();
        ExtendedDataEntity[] dataEntities = targetExtDataEntitySet.FindByEntityKey(entityKey);
        cacheData(dataEntities);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection billEntryList = dataEntity.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : billEntryList) {
                // 先将代工组织赋空
                entry.set("oemorg", null);
                // 当保管者是供应商，并且为内部供应商时
                String keepertype = entry.getString("keepertype");
                DynamicObject keeper = entry.getDynamicObject("keeper");
                if (!("bd_supplier".equals(keepertype) && keeper != null && keeper.getBoolean("chkisinternalcompany"))) {
                    continue;
                }

                DynamicObject internalCompany = keeper.getDynamicObject("internal_company");
                if (internalCompany == null) {
                    continue;
                }
                // Internal companies with no view-"15" structure record were not cached and are
                // skipped here.
                DynamicObject internalCompanyData = supplierOrgMap.get(internalCompany.getPkValue());
                if (internalCompanyData == null) {
                    continue;
                }

                if (internalCompanyData.getBoolean("org.fisinventory")) {
                    entry.set("oemorg", internalCompany);
                    continue;
                }
                // Maps from the accounting view to the inventory view in the "toorg" direction;
                // only the first returned id is used, so with several related inventory orgs the
                // result follows the service's order.
                OrgRelationParam param = new OrgRelationParam();
                param.setToViewType(OrgViewTypeEnum.IS_INVENTORY.getViewType());
                param.setFromViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
                param.setDirectViewType("toorg");
                // 供应商为核算组织，取直属库存组织
                if (internalCompanyData.getBoolean("org.fisaccounting")) {
                    param.setOrgId(internalCompanyData.getLong("org.id"));
                    List<Long> ownerOrgs = OrgUnitServiceHelper.getBizRelationOrgIds(param);
                    if (CollectionUtils.isNotEmpty(ownerOrgs)) {
                        entry.set("oemorg_id", ownerOrgs.get(0));
                    }
                    continue;
                }
                // 供应商不是核算组织直接取核算组织的属下库存组织
                DynamicObject parent = cacheParentOrg(internalCompanyData);
                if (parent == null) {
                    continue;
                }
                param.setOrgId(parent.getLong("org.id"));
                List<Long> ownerOrgs = OrgUnitServiceHelper.getBizRelationOrgIds(param);
                if (CollectionUtils.isNotEmpty(ownerOrgs)) {
                    entry.set("oemorg_id", ownerOrgs.get(0));
                }
            }
        }
    }

    /**
     * Walks up the parent chain, loading each parent's structure record once and caching it by id.
     * Example: org A, parent B (not accounting), grandparent C (accounting) returns C.
     */
    private DynamicObject cacheParentOrg(DynamicObject org) {
        DynamicObject parentOrg = org.getDynamicObject("parent");
        if (parentOrg == null) {
            return null;
        }
        if (supplierOrgMap.containsKey(parentOrg.getPkValue())) {
            parentOrg = supplierOrgMap.get(parentOrg.getPkValue());
        } else {
            DynamicObject bosOrgStructure = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "org.id, parent, org.fisaccounting",
                    new QFilter[]{new QFilter("org.id", "=", parentOrg.getPkValue()), new QFilter("view.number", "=", "15")});

            // Later entries sharing this ancestry reuse the record instead of querying again.
            supplierOrgMap.put(parentOrg.getPkValue(), bosOrgStructure);
            parentOrg = bosOrgStructure;
        }
        if (parentOrg.getBoolean("org.fisaccounting")) {
            return parentOrg;
        }
        return cacheParentOrg(parentOrg);
    }

    private void cacheData(ExtendedDataEntity[] dataEntities) {
        Set<Object> internalCompanyIdSet = new HashSet<>();
        DynamicObjectCollection entries;
        DynamicObject bill;
        for (ExtendedDataEntity entity : dataEntities) {
            bill = entity.getDataEntity();
            entries = bill.getDynamicObjectCollection("billentry");
            if (entries == null || entries.size() == 0) {
                continue;
            }
            // 获取供应商为内部单位的数据
            for (DynamicObject entryRow : entries) {
                String keeperType = entryRow.getString("keepertype");
                DynamicObject keeper = entryRow.getDynamicObject("keeper");
                if ("bd_supplier".equals(keeperType) && keeper != null && keeper.getBoolean("chkisinternalcompany")) {
                    // A keeper with no internal company adds 0L; those entries are later skipped
                    // by the internalCompany null check in afterConvert.
                    internalCompanyIdSet.add(keeper.get("internal_company")!=null? keeper.getDynamicObject("internal_company").getPkValue(): Long.valueOf(0L));
                }
            }
        }
        // Avoids an org query when no entry has an internal-supplier keeper.
        if (internalCompanyIdSet.isEmpty()){
            return;
        }
        // 缓存组织信息, 如果内部单位是核算组织则取是否是库存型组织，不是核算组织则获取核算组织是否是库存型组织
        QFilter orgIdQ = new QFilter("org.id", "in", internalCompanyIdSet.toArray());
        QFilter viewNumberQ = new QFilter("view.number", "=", "15");
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org.id, org.fisinventory, org.fisaccounting, parent ", new QFilter[]{orgIdQ,viewNumberQ});
        for (DynamicObject org : orgMap.values()) {
            // Keyed by org.id so that lookups by the internal company's primary key find the
            // record.
            supplierOrgMap.put(org.get("org.id"), org);
        }
    }
}
