/*
 * Fills accounting org, settlement currency, unpicked quantities and missing org suppliers on
 * bills produced by a conversion, plus inspection data for one target bill. afterFieldMapping
 * makes two passes over the target bills. The first gathers their business org IDs. One batch
 * lookup then maps each org to its company. The second pass uses that map for both accountorg and
 * the supplier of org-supplied entries. applyUserInit and getUserDeptAndOrgDeptUnion form a
 * separate pair that picks an applying department from the current user's jobs.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.AcctOrgUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * @Title: StockOrgCurrencyBotpPlugin
 * @Description: 获取核算组织、结算币种和质检责任组织
 */
public class StockOrgCurrencyBotpPlugin extends AbstractConvertPlugIn {

    //需要表单标识
    private static final String BILL_OF_MDC_MFTRETURNAPPLYBILL = "im_mdc_mftreturnapplybill";


    /**
     * Runs after source fields have been copied, so values written here override or complete the
     * mapped target data.
     */
    @Override
    public void afterFieldMapping(final AfterFieldMappingEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // The target entity key selects which bills to process and is also compared with the
        // return-apply bill key to decide whether inspection data is set.
        String tgtMainType = getTgtMainType().toString();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
        // The set removes duplicates, so bills sharing an org cause a single lookup entry.
        Set<Long> orgIds = new HashSet<>(16);
        for (int i = 0; i < entitys.length; i++) {
            ExtendedDataEntity entity = entitys[i];
            if (null != entity) {
                DynamicObject obj = entity.getDataEntity();
                DynamicObject bizOrg = obj.getDynamicObject("org");
                if (null != bizOrg) {
                    orgIds.add((Long)bizOrg.getPkValue());
                }
            }
        }
        // Keys are business org IDs and values are company org IDs. The same map supplies
        // accountorg here and supplierid further down.
        Map<Long,Long> batchCompanyByOrgAndCorporation = AcctOrgUtil.getBatchCompanyByOrgAndCorporation(orgIds);

        for (int i = 0; i < entitys.length; i++) {
            ExtendedDataEntity entity = entitys[i];
            if (null != entity) {
                DynamicObject obj = entity.getDataEntity();
                // 生成退料申请单，设置质检责任组织
                if(BILL_OF_MDC_MFTRETURNAPPLYBILL.equals(tgtMainType)) {
                    setInspectOrg(obj);
                }
                DynamicObject bizOrg = obj.getDynamicObject("org");
                if (null != bizOrg) {

                    Long bizOrgId = (Long) bizOrg.getPkValue();
                    // An org with no company in the map keeps whatever accountorg the field
                    // mapping produced.
                    if(batchCompanyByOrgAndCorporation.containsKey(bizOrgId)){
                        // 核算组织
                        obj.set("accountorg", BusinessDataServiceHelper.loadSingleFromCache(
                                batchCompanyByOrgAndCorporation.get(bizOrgId),"bos_org", "id"));
                    }

                }
                // The settlement currency comes from the accounting org's base currency, so this
                // must run after accountorg is set above. If there is no accountorg or no base
                // currency is found, settlecurrency keeps its mapped value.
                setCurrency(obj, obj.getDynamicObject("accountorg") == null ? 0L : obj.getDynamicObject("accountorg").getLong("id"));
                // 未领数量、未领基本数量计算
                for (DynamicObject dyn : obj.getDynamicObjectCollection("billentry")) {
                    // Unpicked equals approved minus already issued; for example, auditqty 10 and
                    // useoutqty 4 give unpickqty 6. The base-unit pair on the next line follows
                    // the same rule.
                    dyn.set("unpickqty", dyn.getBigDecimal("auditqty").subtract(dyn.getBigDecimal("useoutqty")));
                    dyn.set("unpickbaseqty", dyn.getBigDecimal("auditbaseqty").subtract(dyn.getBigDecimal("useoutbaseqty")));
                    // Only entry types that have a supplymode property are touched, and only when
                    // supplierid is still empty, so a mapped supplier is never replaced.
                    if (dyn.getDynamicObjectType().getProperties().containsKey("supplymode") && dyn.get("supplierid") == null){
                        String supplymode = dyn.getString("supplymode");
                        // For supply mode "bos_org", the supplier is the company found for the
                        // head org. For example, if org 100 maps to company 1, supplierid becomes
                        // bos_org record 1.
                        if(null != bizOrg && "bos_org".equals(supplymode)){
                            Long supplierid = batchCompanyByOrgAndCorporation.get(bizOrg.getLong("id"));
                            // If the company is missing or its ID is not positive, supplierid
                            // stays empty.
                            if(supplierid != null && supplierid > 0){
                                dyn.set("supplierid", BusinessDataServiceHelper.loadSingleFromCache(
                                        supplierid,"bos_org", "id"));
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * 设置退料申请单分录的质检责任组织
     * @param obj      退料申请单
     */
    private void setInspectOrg(DynamicObject obj) {
        // 遍历物料分录
        for (DynamicObject dyn : obj.getDynamicObjectCollection("billentry")) {
            {
                // Cleared first, so an entry keeps no stale value when the head has no inventory
                // org or no inspection org is found.
                dyn.set("qcorg",null);
                // 获取库存组织
                DynamicObject headInvOrg = obj.getDynamicObject("invorg");
                if (headInvOrg == null)
                {
                    // Skipping here also skips the checkback step for this entry.
                    continue;
                }
                // 库存组织是质检责任组织
                Object invorg = obj.get("invorg");
                Long invOrgId = getDyObjId(invorg);

                // If the inventory org itself carries the fisqc flag, it becomes the inspection
                // org directly.
                if (checkOrgWithFisqc(invOrgId, "fisqc")) {
                    dyn.set("qcorg",invorg);
                } else {
                    // 获取库存组织在质检视图下的上级组织
                    List<Long> toOrgs = OrgUnitServiceHelper.getAllToOrg ("", "06", invOrgId, true);
                    if (toOrgs.size() > 0) {
                        // 取第一个上级组织
                        dyn.set("qcorg",toOrgs.get(0));
                    } else {
                        // 取质检视图下的第一个组织
                        List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("06", false);
                        if (orgIds.size() > 0) {
                            dyn.set("qcorg",orgIds.get(0));
                        }
                    }
                }

                //获取物料质检启用标记
                Object material = dyn.get("materielmasterid");
                Long materialMasterId = getDyObjId(material);
                Set<Object> materialMasterIds = new HashSet<>(16);
                materialMasterIds.add(materialMasterId);
                // A non-empty result means an active config for this material demands inspection.
                // A null or empty result leaves checkback unchanged.
                Set<String> materialQCIsTrueInfo =queryMaterialQCIsTrueInfo(materialMasterIds,invOrgId);
                if(materialQCIsTrueInfo!=null&&materialQCIsTrueInfo.size()>0){
                    dyn.set("checkback",Boolean.TRUE);
                }
            }
        }
    }

    /**
     * 查询检验配置中检验类型 qcpp-005_S 未设置免检的物料
     * @param materialIDSet 物料主档Id集合
     * @param  orgID 业务组织 Id；
     * @return  Set<String> 物料Id_组织Id；参数无效或无配置时返回 null
     */
    public static Set<String> queryMaterialQCIsTrueInfo(Set<Object> materialIDSet , Long orgID){
        // A null or empty set, or an org ID that is null or 0, returns null instead of an empty
        // set.
        if(materialIDSet==null||materialIDSet.size()<1||orgID==null||orgID==0) {
            return null;
        }
        // Matches configs for the given material master IDs that also have status "C" and enable
        // "1".
        QFilter qFilter = new QFilter("masterid", "in",materialIDSet);
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        // 按业务组织控制基础资料
        qFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_inspect_cfg",orgID));
        Map<Object, DynamicObject> dyMap = BusinessDataServiceHelper.loadFromCache("bd_inspect_cfg",
                "id,entryentity,entryentity.inspecttype,entryentity.nocheckflag,masterid", qFilter.toArray());
        if(dyMap == null){
            return null;
        }
        Set<String> returnMaterialIDSet = new HashSet<>(10);
        for (Map.Entry<Object, DynamicObject> entry : dyMap.entrySet()) {
            // A config counts only if at least one of its entry rows has inspection type
            // "qcpp-005_S" with nocheckflag false.
            boolean isUpdateFlag = false;
            DynamicObject inspectObj = entry.getValue();
            DynamicObjectCollection entryeEntity = inspectObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject dyn : entryeEntity){
                DynamicObject inspectType = dyn.getDynamicObject("inspecttype");
                Object number = inspectType.get("number");
                boolean nocheckflag = dyn.getBoolean("nocheckflag");
                if ("qcpp-005_S".equals(number) && !nocheckflag){
                    isUpdateFlag = true;
                }
            }
            if(isUpdateFlag){
                // Keys have the form masterId_orgId; for example, master 5001 and org 200 give
                // "5001_200".
                returnMaterialIDSet.add(inspectObj.getDynamicObject("masterid").getPkValue() +"_" + orgID);
            }
        }
        return returnMaterialIDSet;
    }

    /**
     * 校验组织是否包含有某标志
     *
     * @param orgId:   组织Id
     * @param orgRole: 检验标志
     * @return: 组织上该标志的值，组织不存在时为 false
     */
    public static boolean checkOrgWithFisqc(Long orgId, String orgRole) {
        boolean result = false;
        // Loads only the requested flag field of the org, so orgRole must be a bos_org property
        // name.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId,
                "bos_org", orgRole);
        if (null != org) {
            result = org.getBoolean(orgRole);
        }
        return result;
    }

    /**
     * 方法说明：获取基础资料类型数据ID
     *
     * @param dyObj 基础资料对象或Id
     * @return 数据Id，无法识别时为 null
     */
    public static Long getDyObjId(Object dyObj) {
        if (dyObj == null) {
            return null;
        }
        // Accepts either a loaded object or a raw Long ID. Any other type, such as String or
        // Integer, yields null.
        if ((dyObj instanceof DynamicObject)) {
            return ((DynamicObject) dyObj).getLong("id");
        }
        if ((dyObj instanceof Long)) {
            return (Long) dyObj;
        }
        return null;
    }

    /**
     * Sets applydept to the current user's first department that belongs to the head org, or
     * clears it. Nothing happens when the bill has no org.
     */
    private void applyUserInit(final DynamicObject obj) {
        DynamicObject applyOrg = obj.getDynamicObject("org");
        if (applyOrg == null) {
            return;
        }
        long userId = UserServiceHelper.getCurrentUserId();
        QFilter qFilter = new QFilter("id", "=", userId);
        // Loads the current user's record, whose job entries hold the departments.
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user",  new QFilter[] {qFilter});
        List<DynamicObject> union = getUserDeptAndOrgDeptUnion(user, applyOrg);
        if (CollectionUtils.isNotEmpty(union)) {
            obj.set("applydept", union.get(0));
        } else {
            obj.set("applydept", null);
        }
    }

    private List<DynamicObject> getUserDeptAndOrgDeptUnion(final DynamicObject applyUser, final DynamicObject applyOrg) {
        // Department IDs related to the org through admin relations. When this list is empty, no
        // department is filtered out below.
        List<Long> orgDepts =
                OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList((Long) applyOrg.getPkValue()), true);
        DynamicObjectCollection deptList = applyUser.getDynamicObjectCollection("entryentity");
        List<DynamicObject> depts = new ArrayList<>();
        for (DynamicObject dept : deptList) {
            Boolean isPartJob = dept.getBoolean("ispartjob");
            DynamicObject dpt = dept.getDynamicObject("dpt");
            if (dpt == null) {
                continue;
            }
            Long id = dpt.getLong("id");
            if (!CollectionUtils.isEmpty(orgDepts) && !orgDepts.contains(id)) {
                continue;
            }
            // 兼职部门排在后面，主职部门排在最前
            if (isPartJob) {
                depts.add(dpt);
            } else {
                depts.add(0, dpt);
            }
        }
        return depts;
    }

    /**
     * An orgId of 0, or an org with no base currency, leaves settlecurrency as mapped.
     */
    private void setCurrency(DynamicObject obj,Long orgId) {
        Map<String, Long> currencyinfo = getCurrencyAndExRateTable(orgId);
        // The map only ever holds this one org, so the ID set built from it contains a single
        // currency.
        Map<Long, Long> currencyMap = new HashMap<>(128);
        if (null != currencyinfo && MapUtils.isNotEmpty(currencyinfo)) {
            Long currency = currencyinfo.get("baseCurrencyID");
            if(currency!=null&&!currency.equals(0L)) {//有本位币时设置结算币别
                currencyMap.put(orgId, currency);
                Set<Long> baseCurrencyIds = new HashSet<>(currencyMap.values());
                QFilter filter = new QFilter("id", "in",baseCurrencyIds);
                // Loads the bd_currency record by ID. Because the result is keyed by ID, the
                // lookup below returns that record.
                Map<Object, DynamicObject> bdCurrency = BusinessDataServiceHelper.loadFromCache("bd_currency", new QFilter[] {filter});
                if (MapUtils.isNotEmpty(bdCurrency)) {
                    Long currencyId = currencyMap.get(orgId);
                    obj.set("settlecurrency",bdCurrency.get(currencyId));
                }
            }
        }

    }
    /**
     * 获取组织所属公司的核算信息（含本位币ID）
     *
     * @param orgId 组织Id
     * @return 核算信息，无数据时为空 Map
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        // 0 stands for "no accounting org" from the caller and short-circuits to an empty map.
        if (orgId.equals(0L)) {
            return Collections.emptyMap();
        }
        // Resolves the company the org belongs to; without a company ID there is no accounting
        // info.
        Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
        if (mapOrg == null || mapOrg.get("id") == null) {
            return Collections.emptyMap();
        }
        // Accounting info is keyed by strings; setCurrency reads the "baseCurrencyID" entry.
        Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long) mapOrg.get("id"));
        if (map == null || map.size() == 0) {
            return Collections.emptyMap();
        }
        return map;
    }
}
