/*
 * After a conversion builds the target bills, fills in the inbound and outbound owner/keeper types
 * and ids on every bill entry, using the bill's inventory scheme and the source stock-order entry
 * each line came from. afterConvert first calls cacheSupplyMode, which collects scheme ids and
 * loads the source pom_mftstock entries by srcbillentryid. It then loads im_invscheme into two
 * maps keyed "schemeId_invTypeId" that hold the owner/keeper type strings. Finally setEntryData
 * runs setoutOwnerData and then setOwnerData on each entry. The accountIdAndOrgId field caches
 * AcctOrgUtil accounting-org lookups per org id and is cleared at the start of each afterConvert
 * call, before any lookup.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bd.mpdm.common.utils.AcctOrgUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StockInAndOutOwnerKeeperBotpPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(StockInAndOutOwnerKeeperBotpPlugin.class);
    /**
     * Keyed by the raw org id object taken from the per-entry org data (a Long, as cacheSupplyMode
     * builds it); a cached null or 0 counts as a miss and triggers a new lookup.
     */
    private Map<Object ,Long> accountIdAndOrgId = new HashMap<>(16);
    /**
     * 校验设置下推后的值
     *
     * @param e 事件对象
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        // Keyed by source stock entry id; each value map holds supplierid, supplymode, supplyorgid
        // and outorgunitid for that entry.
        Map<Long, Map<String, Object>> stockEntryIdOrgData = new HashMap<>(16);
        Map<Long, String> stockEntryIdAndSupplyMode = new HashMap<>(16);
        // Keys join scheme id and type id with an underscore, e.g. scheme 100 with out type 7
        // gives "100_7"; values hold outownertype1 and outkeepertype1.
        Map<String, Map<String, String>> invSchemeIdAndOutOwnerType = new HashMap<>(16);
        Map<String, Map<String, String>> invSchemeIdAndOwnerType = new HashMap<>(16);

        String tgtMainType = this.getTgtMainType().toString();

        ExtendedDataEntity[] mftProOrders = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);

        //缓存需求订单信息 供应模式信息
        List<Object> invSchemeIds = cacheSupplyMode(stockEntryIdOrgData, stockEntryIdAndSupplyMode, mftProOrders);

        // When several rows produce the same key, the later put replaces the earlier map, so each
        // key keeps the last row read.
        DynamicObjectCollection invSchemeDynColl = QueryServiceHelper.query("im_invscheme", "id,invtypeentry.invtype,invtypeentry.ownertype1,invtypeentry.keepertype1,outinvtypeentry.outinvtype,outinvtypeentry.outownertype1,outinvtypeentry.outkeepertype1",
                new QFilter[]{new QFilter("id", "in", invSchemeIds)});

        // Clearing here keeps org ids cached by an earlier conversion on this plugin instance from
        // being reused.
        accountIdAndOrgId.clear();
        for (DynamicObject invSchemeDyn : invSchemeDynColl) {
            Object invSchemeId = invSchemeDyn.get("id");
            //获取调拨方案出库页签 ownerType
            Map<String, String> outOwnerTypes = new HashMap<>(16);
            Object outinvtype = invSchemeDyn.get("outinvtypeentry.outinvtype");
            outOwnerTypes.put("outownertype1", invSchemeDyn.getString("outinvtypeentry.outownertype1"));
            outOwnerTypes.put("outkeepertype1", invSchemeDyn.getString("outinvtypeentry.outkeepertype1"));
            // getDyObjId accepts either a loaded DynamicObject or a raw Long, so the key always
            // uses the numeric id; a type that resolves to no id gives a key such as "100_null".
            invSchemeIdAndOutOwnerType.put(invSchemeId + "_" + getDyObjId(outinvtype), outOwnerTypes);
            //获取调拨方案入库页签 ownerType
            Map<String, String> inOwnerTypes = new HashMap<>(16);
            Object invtype = invSchemeDyn.get("invtypeentry.invtype");
            inOwnerTypes.put("ownertype1", invSchemeDyn.getString("invtypeentry.ownertype1"));
            inOwnerTypes.put("keepertype1", invSchemeDyn.getString("invtypeentry.keepertype1"));
            invSchemeIdAndOwnerType.put(invSchemeId + "_" + getDyObjId(invtype), inOwnerTypes);
        }

        //设置拼单后的实开页签值
        setEntryData(mftProOrders, invSchemeIdAndOwnerType, invSchemeIdAndOutOwnerType, stockEntryIdOrgData);
    }

    /**
     * 设置实开页签出入库货主
     *
     * @param mftProOrders 缓存拼单后的数据
     * @param invSchemeIdAndOwnerType 缓存入库页签货主类型
     * @param invSchemeIdAndOutOwnerType 缓存出库页签货主类型
     */
    private void setEntryData(ExtendedDataEntity[] mftProOrders, Map<String, Map<String, String>> invSchemeIdAndOwnerType, Map<String, Map<String, String>> invSchemeIdAndOutOwnerType,
                              Map<Long, Map<String, Object>> stockEntryIdOrgData) {
        // The out and in setters write disjoint fields (out* versus owner/keeper), so their order
        // does not change the result; each bill must carry an invscheme, whose id prefixes the
        // cache keys.
        for (ExtendedDataEntity mftProOrder : mftProOrders) {
            DynamicObject mftProOrderDyn = mftProOrder.getDataEntity();
            DynamicObject invScheme = mftProOrderDyn.getDynamicObject("invscheme");
            Object invSchemeId = invScheme.get("id");
            DynamicObjectCollection billEntry = mftProOrderDyn.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : billEntry) {
                //检查设置出库货主
                setoutOwnerData(entry, invScheme, invSchemeIdAndOutOwnerType, invSchemeId, stockEntryIdOrgData);
                //检查设置入库货主
                setOwnerData(entry, invScheme, invSchemeIdAndOwnerType, invSchemeId, stockEntryIdOrgData);
            }
        }
    }

    /**
     * 设置实开页签入库货主货主
     *
     * @param entry 入库明细
     * @param invScheme 调拨方案
     * @param invSchemeIdAndOwnerType 缓存入库页签货主类型
     */
    private void setOwnerData(DynamicObject entry, DynamicObject invScheme, Map<String, Map<String, String>> invSchemeIdAndOwnerType, Object invSchemeId, Map<Long, Map<String, Object>> stockEntryIdOrgData) {
        // Compares the entry's invtype with each line of the scheme's invtypeentry. For a matching
        // line with non-empty types, it copies the types, then, if the source stock entry is
        // known, sets owner to the supplier and keeper to the supply org. In some cases the owner
        // becomes the accounting org of the supply org.
        Object invtype = entry.get("invtype");
        Long invtypeId = getDyObjId(invtype);
        Long srcbillentryid = entry.getLong("srcbillentryid");
        DynamicObjectCollection invTypeEntry = invScheme.getDynamicObjectCollection("invtypeentry");
        for (DynamicObject dyn : invTypeEntry) {
            Object invtypeScheme = dyn.get("invtype");
            Long dyObjId = getDyObjId(invtypeScheme);
            // The key is built exactly as in afterConvert; scheme lines with no cached types are
            // skipped.
            Map<String, String> inInvTypeMap = invSchemeIdAndOwnerType.get(invSchemeId + "_" + dyObjId);
            if (inInvTypeMap == null) {
                continue;
            }
            String inOwnerType = inInvTypeMap.get("ownertype1");
            String inKeeperType = inInvTypeMap.get("keepertype1");

            if (dyObjId==null){
                continue;
            }
            logger.info("----dyObjId:"+dyObjId+"---invtypeId---"+invtypeId);
            // Only an empty string is rejected; a null type passes this test and is written as
            // null.
            if (dyObjId.equals(invtypeId) && !"".equals(inOwnerType) && !"".equals(inKeeperType)) {
                entry.set("ownertype", inOwnerType);
                entry.set("keepertype", inKeeperType);
                //按需求订单的供应信息设置货主和保管者，非组织供应模式下组织货主取对应核算组织
                if (stockEntryIdOrgData.containsKey(srcbillentryid)){
                    Map<String, Object> orgdataMap = stockEntryIdOrgData.get(srcbillentryid);
                    entry.set("owner_id",orgdataMap.get("supplierid"));
                    entry.set("keeper_id",orgdataMap.get("supplyorgid"));
                    Object supplyorgid = orgdataMap.get("supplyorgid");
                    Object supplymode = orgdataMap.get("supplymode");
                    // Example: supplymode "x" (not "bos_org"), inOwnerType "bos_org", supplyorgid
                    // 500: owner_id becomes the accounting org of 500 while keeper_id stays 500.
                    // With supplymode null or "bos_org", owner_id stays the supplierid.
                    if (Objects.nonNull(supplymode) && !"bos_org".equals(supplymode.toString()) && "bos_org".equals(inOwnerType) && Objects.nonNull(supplyorgid) && Long.compare(Long.parseLong(supplyorgid.toString()),0L)!=0){
                        Long acctOrgByMftOrg = accountIdAndOrgId.get(supplyorgid);
                        // A zero result is stored but still counts as a miss next time, so a zero
                        // result is looked up again on each use.
                        if (acctOrgByMftOrg==null || Long.compare(acctOrgByMftOrg,0L)==0){
                            acctOrgByMftOrg = AcctOrgUtil.getAcctOrgByMftOrg(Long.parseLong(supplyorgid.toString()));
                            accountIdAndOrgId.put(supplyorgid,acctOrgByMftOrg);
                        }
                        entry.set("owner_id",acctOrgByMftOrg);
                    }
                }
            }
        }
    }

    /**
     * 设置实开页签出库货主
     *
     * @param entry 出库明细
     * @param invScheme 调拨方案
     * @param invSchemeIdAndOutOwnerType 缓存出库页签货主类型
     */
    private void setoutOwnerData(DynamicObject entry, DynamicObject invScheme, Map<String, Map<String, String>> invSchemeIdAndOutOwnerType, Object invSchemeId, Map<Long, Map<String, Object>> stockEntryIdOrgData) {
        // Mirrors setOwnerData for the outinvtypeentry lines. After a match it sets both outbound
        // owner and keeper to the supplier, then may replace the keeper and owner with the
        // accounting org of the entry's outorgunitid.
        Object outinvType = entry.get("outinvtype");
        Long outinvTypeId = getDyObjId(outinvType);
        Long srcbillentryid = entry.getLong("srcbillentryid");
        DynamicObjectCollection outInvTypeEntry = invScheme.getDynamicObjectCollection("outinvtypeentry");
        for (DynamicObject dyn : outInvTypeEntry) {
            Object outinvtype = dyn.get("outinvtype");
            Long dyObjId = getDyObjId(outinvtype);
            Map<String, String> outInvTypeMap = invSchemeIdAndOutOwnerType.get(invSchemeId + "_" + dyObjId);
            if (outInvTypeMap == null) {
                continue;
            }
            String outOwnerType = outInvTypeMap.get("outownertype1");
            String outKeeperType = outInvTypeMap.get("outkeepertype1");
            // The null id check runs after the map lookup; as with the inbound side, a null type
            // string passes the empty-string test.
            if (dyObjId!=null && (dyObjId.equals(outinvTypeId) && !"".equals(outOwnerType) && !"".equals(outKeeperType))) {
                entry.set("outownertype", outOwnerType);
                entry.set("outkeepertype",outKeeperType);
                //按需求订单的供应信息设置出库货主和保管者，组织类型时取对应核算组织
                if (stockEntryIdOrgData.containsKey(srcbillentryid)) {
                    Map<String, Object> orgdataMap = stockEntryIdOrgData.get(srcbillentryid);
                    entry.set("outowner_id", orgdataMap.get("supplierid"));
                    entry.set("outkeeper_id", orgdataMap.get("supplierid"));
                    Object keeperOrgId = orgdataMap.get("outorgunitid");
                    // This keeper replacement depends only on the keeper type and a non-zero
                    // outorgunitid, not on supply mode. Example: outKeeperType "bos_org" and
                    // outorgunitid 300 set outkeeper_id to the accounting org of 300.
                    if ("bos_org".equals(outKeeperType) && Objects.nonNull(keeperOrgId) && Long.compare(Long.parseLong(keeperOrgId.toString()),0L)!=0){
                        Long acctOrgByMftOrg = accountIdAndOrgId.get(keeperOrgId);
                        if (acctOrgByMftOrg==null || Long.compare(acctOrgByMftOrg,0L)==0){
                            acctOrgByMftOrg = AcctOrgUtil.getAcctOrgByMftOrg(Long.parseLong(keeperOrgId.toString()));
                            accountIdAndOrgId.put(keeperOrgId,acctOrgByMftOrg);
                        }
                        entry.set("outkeeper_id",acctOrgByMftOrg);
                    }
                    // This reads the same value as keeperOrgId, so when both branches run, the
                    // second lookup is normally served from accountIdAndOrgId.
                    Object outorgunitid = orgdataMap.get("outorgunitid");
                    Object supplymode = orgdataMap.get("supplymode");
                    // Example: supplymode "x", outOwnerType "bos_org", outorgunitid 300:
                    // outowner_id becomes the accounting org of 300; otherwise it stays the
                    // supplierid.
                    if (Objects.nonNull(supplymode) && !"bos_org".equals(supplymode.toString()) && "bos_org".equals(outOwnerType) && Objects.nonNull(outorgunitid) && Long.compare(Long.parseLong(outorgunitid.toString()),0L)!=0){
                        Long acctOrgByMftOrg = accountIdAndOrgId.get(outorgunitid);
                        if (acctOrgByMftOrg==null || Long.compare(acctOrgByMftOrg,0L)==0){
                            acctOrgByMftOrg = AcctOrgUtil.getAcctOrgByMftOrg(Long.parseLong(outorgunitid.toString()));
                            accountIdAndOrgId.put(outorgunitid,acctOrgByMftOrg);
                        }
                        entry.set("outowner_id",acctOrgByMftOrg);
                    }
                }
            }
        }
    }

    //缓存需求订单信息 供应模式信息
    private List<Object> cacheSupplyMode(Map<Long, Map<String, Object>> stockEntryIdOrgData, Map<Long, String> stockEntryIdAndSupplyMode, ExtendedDataEntity[] mftProOrders) {
        // Returns one scheme id per target bill, in bill order, so duplicates and nulls (bills
        // without a scheme) can appear.
        List<Object> invSchemeIds = new ArrayList<>(16);
        List<Long> stockEntryIds = new ArrayList<>(16);
        for (ExtendedDataEntity mftStockOrder : mftProOrders) {
            DynamicObject mftStockOrderDyn = mftStockOrder.getDataEntity();
            Object invScheme = mftStockOrderDyn.get("invscheme");
            invSchemeIds.add(getDyObjId(invScheme));
            DynamicObjectCollection billentry = mftStockOrderDyn.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : billentry) {
                Long srcBillEntryid = entry.getLong("srcbillentryid");
                stockEntryIds.add(srcBillEntryid);
            }
        }
        // Queries the source stock-order entries in one pass for all collected source entry ids.
        QFilter qFilter = new QFilter("stockentry.id", "in", stockEntryIds);
        String sqlQuery = "stockentry.id,stockentry.supplymode,stockentry.supplierid,stockentry.supplyorgid,stockentry.outorgunitid";
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataset = QueryServiceHelper.queryDataSet("pom_mftstock-aglo", "pom_mftstock", sqlQuery, new QFilter[]{qFilter}, null);) {
            for (Row row : dataset) {
                Long stockEntryId = row.getLong("stockentry.id");
                String supplymode = row.getString("stockentry.supplymode");
                Long supplierid = row.getLong("stockentry.supplierid");
                Long supplyorgid = row.getLong("stockentry.supplyorgid");
                Long outorgunitid = row.getLong("stockentry.outorgunitid");
                // A repeated stock entry id would replace the earlier values in both maps.
                stockEntryIdAndSupplyMode.put(stockEntryId, supplymode);
                Map<String, Object> tmap = new HashMap<>(8);
                tmap.put("supplierid",supplierid);
                tmap.put("supplymode",supplymode);
                tmap.put("supplyorgid",supplyorgid);
                tmap.put("outorgunitid",outorgunitid);
                stockEntryIdOrgData.put(stockEntryId,tmap);
            }
        }
        return invSchemeIds;
    }

    /**
     * Returns the "id" of a DynamicObject and passes a Long through unchanged; null or any other
     * type, e.g. an Integer, gives null.
     */
    public static Long getDyObjId(Object dyObj) {
        if (dyObj == null) {
            return null;
        }
        if (dyObj instanceof DynamicObject) {
            return ((DynamicObject) dyObj).getLong("id");
        } else if (dyObj instanceof Long) {
            return (Long) dyObj;
        } else {
            return null;
        }
    }


}
