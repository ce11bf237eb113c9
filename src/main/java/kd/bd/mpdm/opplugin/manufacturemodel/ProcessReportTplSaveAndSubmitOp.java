/*
 * Fills profit center fields on each summary row (sumentry) of a report bill during save and
 * submit, then stops the operation with one combined error if rows are left unfilled. The
 * counter-party profit center is copied from the linked production order entry, which is read in
 * one query against the order entity chosen by bill type. When org equals processorg, the row
 * keeps its own profit center. Otherwise the row is tagged with a random UUID and sent in a single
 * batch call to the bd ProfitCenterService, whose answers are written back by that UUID. Error
 * messages are counted in sumRow, and filling stops once 100 have been collected.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工序汇报单保存、提交操作插件
 * */
public class ProcessReportTplSaveAndSubmitOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ProcessReportTplSaveAndSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keeps the base class's fields, then adds the ones read by beginOperationTransaction and
        // its helpers.
        super.onPreparePropertys(e);

        e.getFieldKeys().add("material");
        e.getFieldKeys().add("materielmasterid");//物料id
        //成本中心
        e.getFieldKeys().add("ecostcenter");
        //利润中心
        e.getFieldKeys().add("profitcenter");
        //对方利润中心
        e.getFieldKeys().add("cprofitcenter");
        // 汇报单抬头组织
        e.getFieldKeys().add(this.billEntityType.getMainOrg());
        // 生产订单明细主键
        e.getFieldKeys().add("manufactureentryid");
        //组织
        e.getFieldKeys().add("org");
        // processorg is compared with org in handlerParam to decide whether a row needs the profit
        // center service.
        e.getFieldKeys().add("processorg");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("ischargeoff");
    }

    /**
     * 补充对方利润中心（生产订单明细的利润中心），按利润中心取值配置填写利润中心；有未取到的行则报错终止。
     */
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        Set<Long> orgids = new HashSet<>(16);
        Set<Long> orderEntryIds = new HashSet<>(16);
        // Ids are gathered across all bills so that the order entries are fetched in one query; an
        // empty org or entry field adds id 0.
        getOrgAndOrderEntryIds(bills, orgids, orderEntryIds);
        Map<Long, Object> profitCenterMap = new HashMap<>(16);
        // An entry must match by id and also belong to one of the bills' main orgs; otherwise its
        // row gets no counter-party profit center.
        QFilter filter = new QFilter("treeentryentity.id", "in", orderEntryIds).and(new QFilter("org", "in", orgids));
        for (DynamicObject row : QueryServiceHelper.query(getOrderKey(), "treeentryentity.id,treeentryentity.profitcenter", filter.toArray())) {
            // Id 0 means the order entry has no profit center, so it is skipped and the row counts
            // as missing.
            if (row.getLong("treeentryentity.profitcenter") != 0L) {
                profitCenterMap.put(row.getLong("treeentryentity.id"), row.getLong("treeentryentity.profitcenter"));
            }
        }
        // uniqueMap keeps rows in visit order. paramValueMap holds each row's mapping values under
        // its UUID. msgMap keeps the bill number, the 1-based row number and the
        // missing-counter-party flag, so that a later lookup failure can still name the row.
        Map<DynamicObject, String> uniqueMap = new LinkedHashMap<>(16);
        Map<String, Map<String, Long>> paramValueMap = new LinkedHashMap<>(16);
        Map<String, List<Object>> msgMap = new HashMap<>(16);
        StringBuilder erMsg = new StringBuilder();
        int sumRow = 0;
        for (DynamicObject bill : bills) {
            DynamicObjectCollection sumentry = bill.getDynamicObjectCollection("sumentry");
            for (int i = 0; i < sumentry.size(); i++) {
                boolean cpbool = handlerCProfitcenter(sumentry.get(i), profitCenterMap);
                String uuid = handlerParam(bill, sumentry.get(i), uniqueMap, paramValueMap);
                // null means the orgs match and the row has no profit center, so pbool is true. An
                // empty string means the row already has one, so only a missing counter-party
                // profit center is reported. Example: row 3 of bill A with both fields empty gets
                // the combined message.
                if (uuid == null || uuid.isEmpty()) {
                    sumRow = handlerMsg(erMsg, sumRow, bill.getString("billno"), i + 1, uuid == null, cpbool);
                } else {
                    msgMap.put(uuid, Arrays.asList(bill.getString("billno"), i + 1, cpbool));
                }
            }
        }
        Map<String, Object> param = new HashMap<>(4);
        param.put("entityNumber", billEntityType.getName());
        // fillProfitcenter reads the answer back under this same key, sumentry.profitcenter.
        param.put("targetField", "sumentry.profitcenter");
        param.put("paramValues", paramValueMap);
        // Also called when no row needs the service; paramValues is then empty.
        handlerProfitcenter(param, uniqueMap, erMsg, sumRow, msgMap);
        // Messages from both passes are thrown together as one business exception, which ends the
        // operation.
        if (erMsg.length() > 0) {
            throw new KDBizException(erMsg.toString());
        }
    }

    /**
     * 根据billentity，获取对应生产订单
     *
     * @return 生产订单标识
     */
    private String getOrderKey() {
        // Bills not listed below use this default. Example: om_processreport reads om_mftorder,
        // prop_processreportbill reads prop_mftorder, and anything else reads pom_mftorder.
        String result = "pom_mftorder";
        String name = billEntityType.getName();
        switch (name) {
            case "prop_mftorderreport":
            case "prop_processreportbill":
                result = "prop_mftorder";
                break;
            case "om_processreport":
                result = "om_mftorder";
                break;
            default:
                break;
        }

        return result;
    }

    private void getOrgAndOrderEntryIds(final DynamicObject[] bills, final Set<Long> orgids, final Set<Long> orderEntryIds){
        // The main org field is read under its name plus the _id suffix, which gives the
        // referenced org's id as a long.
        String orgKey = billEntityType.getMainOrg() + "_id";
        for (DynamicObject row : bills) {
            orgids.add(row.getLong(orgKey));
            DynamicObjectCollection sumentry = row.getDynamicObjectCollection("sumentry");
            for (DynamicObject sumentryRow : sumentry) {
                orderEntryIds.add(sumentryRow.getLong("manufactureentryid_id"));
            }
        }
    }

    private String handlerParam(final DynamicObject bill, final DynamicObject sumentryRow, final Map<DynamicObject, String> uniqueMap, final Map<String, Map<String, Long>> paramValueMap) {//处理参数
        long org_id = bill.getLong("org_id");
        long processorg_id = bill.getLong("processorg_id");
        // processorg 0 means it is unset, so such rows go to the service even when org is also 0.
        if (org_id == processorg_id && processorg_id != 0) {//组织与加工组织相同
            if (null == sumentryRow.get("profitcenter")) {
                return null;
            } else {
                return "";
            }
        }
        Map<String, Long> values = new HashMap<>(8);
        // A fresh UUID links this row to its parameter set and to the service answer; it is not
        // stored on the bill.
        String uuid = UUID.randomUUID().toString();

        DynamicObject ecostcenter = sumentryRow.getDynamicObject("ecostcenter");
        Long ecostcenterid = ecostcenter != null ? Long.valueOf(ecostcenter.getLong("id")) : null;
        // wbs and bdproject are sent as null. The mapping works from the row's cost center id,
        // which is null when the row has none, and from the bill's org.
        values.put("sumentry.wbs", null);
        values.put("sumentry.bdproject", null);
        values.put("sumentry.ecostcenter", ecostcenterid);
        values.put("org", org_id);
        paramValueMap.put(uuid, values);
        uniqueMap.put(sumentryRow, uuid);
        return uuid;
    }

    @SuppressWarnings("unchecked")
    private int handlerProfitcenter(final Map<String, Object> param, final Map<DynamicObject, String> uniqueMap, final StringBuilder erMsg, int sumRow, final Map<String, List<Object>> msgMap) {
        Map<String, Object> result = null;
        try {
            result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("bd", "bd", "ProfitCenterService",
                    "getPrefitCenterByMappingParam", new Object[]{param});
        } catch (Exception ex) {
            // The exception is rethrown only if some row needed a value. Otherwise result stays
            // null and sumRow comes back unchanged.
            if (uniqueMap.size() > 0) {
                logger.error("调用利润中心接口取成本中心取值配置失败", ex);
                throw ex;
            }
        }
        if (result == null || result.size() == 0) {
            return sumRow;
        }
        String code = (String) result.get("code");
        // Success needs code "1" and a Map under data. Anything else, including a missing code,
        // appends one general failure message that is not counted in sumRow.
        if ("1".equals(code) && result.get("data") != null && result.get("data") instanceof Map) {
            logger.info("利润中心取值放回结果：{}", JSON.toJSONString(result));
            Map<String, Map<String, Object[]>> resultMap = (Map<String, Map<String, Object[]>>) result.get("data");
            //在sumentry 上 设置利润中心
            sumRow = fillProfitcenter(resultMap, uniqueMap, erMsg, sumRow, msgMap);
        } else {
            erMsg.append(ResManager.loadKDString("调用利润中心填值服务失败，请检查对应配置。", "ProcessReportTplSaveAndSubmitOp_3", "bd-mpdm-opplugin", new Object[0]));
            logger.info("调用利润中心取值服务返回失败：{}", JSON.toJSONString(result));
        }
        return sumRow;
    }

    public int handlerMsg(final StringBuilder erMsg, int sumRow, final String billno, final int index,
                          final boolean pbool, final boolean cpbool) {
        // A row with both fields missing gets one combined message. sumRow rises by one per
        // message; with neither flag set, nothing is added.
        if (cpbool && pbool) {
            sumRow++;
            erMsg.append(ResManager.loadKDString("{0}：第{1}行物料，利润中心、对方利润中心不允许为空。",
                    "ProcessReportTplSaveAndSubmitOp_0", "bd-mpdm-opplugin", new Object[]{billno, index})).append("\n");
        } else if (pbool) {
            sumRow++;
            erMsg.append(ResManager.loadKDString("{0}：第{1}行物料，利润中心不允许为空。", "ProcessReportTplSaveAndSubmitOp_1",
                    "bd-mpdm-opplugin", new Object[]{billno, index})).append("\n");
        } else if (cpbool) {
            sumRow++;
            erMsg.append(ResManager.loadKDString("{0}：第{1}行物料，对方利润中心不允许为空。", "ProcessReportTplSaveAndSubmitOp_2",
                    "bd-mpdm-opplugin", new Object[]{billno, index})).append("\n");
        }
        return sumRow;
    }

    /**
     * 在sumentry 上 设置利润中心
     */
    private int fillProfitcenter(final Map<String, Map<String, Object[]>> resultMap, final Map<DynamicObject, String> uniqueMap, final StringBuilder erMsg, int sumRow, final Map<String, List<Object>> msgMap) {
        Map<String, Object[]> values = resultMap.get("sumentry.profitcenter");
        Iterator<Map.Entry<DynamicObject, String>> iterator = uniqueMap.entrySet().iterator();
        // The cap also counts messages from the first pass. With 100 already collected, no row
        // here is read, but those messages still stop the operation.
        while (iterator.hasNext() && sumRow < 100) {//最多收集100行异常数据
            Map.Entry<DynamicObject, String> next = iterator.next();
            String uuid = next.getValue();
            DynamicObject sumentryRow = next.getKey();
            Object[] val = values.get(uuid);
            // A row counts as not found when it is absent from the answer, when the first element
            // of its array (the profit center id) is null, or when that id is 0.
            if (null == val || null == val[0] || 0 == Long.parseLong(val[0].toString())) {//没取到值
                // Every UUID in uniqueMap was also put into msgMap, so this lookup finds the row's
                // bill number, row number and flag.
                List<Object> list = msgMap.get(uuid);
                sumRow = handlerMsg(erMsg, sumRow, list.get(0).toString(), Integer.parseInt(list.get(1).toString()), true, Boolean.parseBoolean(
                        list.get(2).toString()));
            } else {
                DynamicObject prefitCenterDyn = BusinessDataServiceHelper
                        .newDynamicObject("bd_profitcenter");
                // The reference is a new bd_profitcenter object that carries only the returned id.
                prefitCenterDyn.set("id", val[0]);
                sumentryRow.set("profitcenter", prefitCenterDyn);
            }
        }
        return sumRow;
    }

    /**
     * 在sumentry 上 设置对方利润中心
     *
     * @param sumentryRow 汇报行
     * @param profitCenterMap key：生产订单明细主键 value：利润中心id
     * @return 未取到利润中心时返回true
     */
    private boolean handlerCProfitcenter(final DynamicObject sumentryRow, final Map<Long, Object> profitCenterMap) {
        // Rows whose order entry was not found, or whose entry had profit center 0, fall through
        // and return true.
        Object profitCenterid = profitCenterMap.getOrDefault(sumentryRow.getLong("manufactureentryid_id"),
                null);
        if (null != profitCenterid) {
            DynamicObject prefitCenterDyn = BusinessDataServiceHelper.newDynamicObject("bd_profitcenter");
            prefitCenterDyn.set("id", profitCenterid);
            sumentryRow.set("cprofitcenter", prefitCenterDyn); // 补充当前的对方利润中心动态对象
            return false;
        }
        return true;
    }
}
