/*
 * Changes the status of production order bills and runs follow-up steps around the operation
 * transaction. Before the transaction, a performance metric is started under a key built from the
 * entity name and the "status" option variable. Inside the transaction, the selected orders are
 * reloaded by id and passed with that status to AtomServiceUtilsOp.saveData. When the transaction
 * ends, "transmit" registers a distributed-transaction branch and records its business id in the
 * option. "shut" and "calmaterial" collect the closed entry ids, report close errors held in
 * option variables and publish an "auditCalMaterial" event. After the transaction, the recorded
 * business id is checked for a failed branch and the metric is closed.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bd.mpdm.common.metrics.BillOperPerfMetricsHelper;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.id.ID;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.EventServiceHelper;

/**
 * 工单状态修改操作插件：保存状态数据、关闭后触发成本计算、下达时注册分布式事务
 */
public class AtomMftOrderOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(AtomMftOrderOp.class);

    /** 操作参数变量：分布式事务ID */
    private static final String BUSINESSKEY = "pom_mftorder_kdtx_bid";

    /**
     * Shared between the begin and end of the metric, so beforeExecuteOperationTransaction must
     * run first; for example, entity "pom_mftorder" with status "X" gives "pom_mftorder_X_cost".
     */
    private String perfMetricKey;

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String key = getOption().getVariableValue("status");
        perfMetricKey = billEntityType.getName() + "_" + key + "_cost";
        // Timing starts before the transaction and is closed in afterExecuteOperationTransaction
        // with the entity count and the success flag.
        BillOperPerfMetricsHelper.begin(perfMetricKey, billEntityType.getName(), e.getOperationKey());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String key = getOption().getVariableValue("status");
        DynamicObject[] dataEntities = e.getDataEntities();
        logger.info("开始修改工单状态：" + key);
        // A set is used, so an order that appears more than once is loaded only once.
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject mftorder : dataEntities) {
            ids.add(mftorder.getLong("id"));
        }
        String entityNum = this.billEntityType.getName();
        long start = System.currentTimeMillis();
        // Fresh data is read from storage by id for this entity; each step's elapsed time is
        // logged to separate query cost from save cost.
        Map<Long, DynamicObject> orderMap = OrderOpUtils.getMftOrderDataMap(ids, entityNum);
        long end = System.currentTimeMillis();
        logger.info("save query data:" + (end - start));
        start = System.currentTimeMillis();
        // saveData gets the reloaded map, the in-memory entities and the status key; because it
        // runs in beginOperationTransaction, its writes belong to the operation transaction.
        AtomServiceUtilsOp.saveData(orderMap, dataEntities, key, this.getOption(), entityNum);
        end = System.currentTimeMillis();
        logger.info("save  data:" + (end - start));
        logger.info("修改工单状态完成：" + key);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Field loading for the data entities is delegated to AtomServiceUtilsOp.setEntityColumn.
        AtomServiceUtilsOp.setEntityColumn(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // A new id is generated for every operation, but it is used only by the "transmit" branch.
        Long businessKey = ID.genLongId();
        if ("transmit".equals(operationKey)) {
            String entityNum = this.billEntityType.getName();
            registerTransBeginWork(entityNum, Arrays.asList(e.getDataEntities()), getOption(), businessKey);
        }
        if ("shut".equals(operationKey) || "calmaterial".equals(operationKey)) {
            // When "forceclose" is absent it stays empty, so indexOf returns -1 for every entry id
            // and every selected entry is kept.
            String forceclose = "";
            if (this.getOption().containsVariable("forceclose")) {
                forceclose = this.getOption().getVariableValue("forceclose");
            }
            Set<String> orderids = new HashSet<>(16);
            String selectRowStr = this.getOption().getVariableValue("operateOption");
            logger.info("selectRowStr:" + selectRowStr + "---forceclose--" + forceclose);
            // Ids of the entry rows selected for closing are taken from the "operateOption"
            // variable; only rows in this set can reach the cost calculation.
            Set<String> orderEntryids = AtomServiceUtilsOp.getBillSelectRowInfoSet(selectRowStr);
            logger.info("工单关闭，ID集合" + orderEntryids);
            Set<String> successEntryids = new HashSet<>(orderEntryids.size());
            for (DynamicObject dynamicObject : e.getDataEntities()) {
                orderids.add(dynamicObject.getPkValue().toString());
                DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entryrow : entry) {
                    String entryid = entryrow.getPkValue().toString();
                    if (orderEntryids.contains(entryid)) {
                        // Entries whose id occurs in the forceclose text are left out of the cost
                        // calculation.
                        if (forceclose.indexOf(entryid) < 0) {
                            successEntryids.add(entryid);
                        }
                    }
                }
            }
            logger.info("工单关闭后调用标准成本计算服务begin，successEntryids集合" + successEntryids);
            // "autoclose" replaces the computed set completely; the text is split on "@@@" and
            // empty pieces are dropped, so "11@@@22@@@" gives {11, 22}.
            if (this.getOption().containsVariable("autoclose")) {
                successEntryids = new HashSet<>(16);
                String autoclose = this.getOption().getVariableValue("autoclose");
                String[] split = autoclose.split("@@@");
                for (String entryid : split) {
                    if (StringUtils.isNotEmpty(entryid)) {
                        successEntryids.add(entryid);
                    }
                }
                logger.info("工单关闭存在多行主产品关闭，successEntryids集合" + successEntryids);
            }
            // Close errors are reported whether or not the cost event is published below.
            showError("valclose");
            showError("tplvalclose");
            // With no entry ids, no event is published.
            if (!successEntryids.isEmpty()) {
                Map<String, Object> calparam = new HashMap<>(16);
                calparam.put("orderentryids", successEntryids);
                calparam.put("orderids", orderids);
                calparam.put("operate", operationKey);
                // iscloseorder is "1" for shut and "0" for calmaterial.
                if ("shut".equals(operationKey)) {
                    calparam.put("iscloseorder", "1");
                } else if ("calmaterial".equals(operationKey)) {
                    calparam.put("iscloseorder", "0");
                }
                calparam.put("isautocal", "1");
                calparam.put("isautoflag", "1");
                String pageId = this.getOption().getVariableValue("operatePageId", "0");
                calparam.put("pageId", pageId);
                calparam.put("appId", "mpdm");
                // modetype is "1" for pom_mftorder and "2" for any other entity, then "7" for
                // pom_mroorder and "9" for prop_mftorder overwrite it.
                calparam.put("modetype", "1");
                if (!"pom_mftorder".equals(this.billEntityType.getName())) {
                    calparam.put("modetype", "2");
                }
                if ("pom_mroorder".equals(this.billEntityType.getName())) {
                    calparam.put("modetype", "7");
                }
                if ("prop_mftorder".equals(this.billEntityType.getName())) {
                    calparam.put("modetype", "9");
                }
                String jsonString = JSON.toJSONString(calparam);
                // The whole parameter map is sent as one JSON string to subscribers of
                // "auditCalMaterial".
                EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 检查分布式事务分支是否执行失败
        if (this.getOption().containsVariable(AtomMftOrderOp.BUSINESSKEY)) {
            String businessKey = this.getOption().getVariableValue(AtomMftOrderOp.BUSINESSKEY);
            List<String> targetBranchCode = new ArrayList<>(8);
            targetBranchCode.add("transBeginWork");
            String errorMsg = KDTXUtils.checkFailBranch(businessKey, targetBranchCode);
            // A non-empty message from the "transBeginWork" branch marks the whole operation as
            // failed and shows that message.
            if (StringUtils.isNotEmpty(errorMsg)) {
                this.getOperationResult().setSuccess(false);
                this.getOperationResult().setMessage(errorMsg);
                this.getOperationResult().setShowMessage(true);
            }
        }
        // A null entity array counts as zero for the metric.
        int count = e.getDataEntities() != null ? e.getDataEntities().length : 0;
        BillOperPerfMetricsHelper.end(perfMetricKey, count, this.getOperationResult().isSuccess());
    }

    /**
     * @param businessId 分布式事务ID
     */
    private void registerTransBeginWork(String entityName, List<DynamicObject> order, OperateOption option, Long businessId) {
        // ids and billnos are built from the same list, so their positions match.
        List<Long> ids = order.stream().map(k -> k.getLong("id")).collect(Collectors.toList());
        List<String> billnos = order.stream().map(k -> k.getString("billno")).collect(Collectors.toList());
        CommonParam commonParams = new CommonParam();
        commonParams.put("ids", ids);
        commonParams.put("entityName", entityName);
        commonParams.put("operation", option);
        // The business id is followed by one "entity#id" item per order; for example, id 100 with
        // orders 1 and 2 of pom_mftorder gives "100,pom_mftorder#1,pom_mftorder#2".
        StringBuilder bizIdBuilder = new StringBuilder(String.valueOf(businessId));
        for (Long id : ids) {
            bizIdBuilder.append(",").append(entityName).append("#").append(id);
        }
        // The branch is registered under the code "transBeginWork", the same code
        // afterExecuteOperationTransaction checks for failure.
        KDTXUtils.executeEC("pom_mftorder", "transBeginWork", "mmc", "pom", "scm",
                "kd.mmc.pom.mservice.dtx.TransBeginWorkServiceImpl", entityName, billnos, commonParams,
                bizIdBuilder.toString(), false);
        // The id is stored as a string in the operation option so afterExecuteOperationTransaction
        // can find it.
        this.getOption().setVariableValue(AtomMftOrderOp.BUSINESSKEY, String.valueOf(businessId));
    }

    /**
     * 显示关闭工单操作返回的错误信息，已处理的结果不显示
     */
    private void showError(String closeflag) {
        // The variable holds a JSON array of objects with id, billno, msg and optional dealmsg;
        // objects that carry dealmsg are skipped, and each other object becomes one error tied to
        // its id.
        if (this.getOption().containsVariable(closeflag)) {
            String valclose = this.getOption().getVariableValue(closeflag);
            if (StringUtils.isNotEmpty(valclose)) {
                JSONArray parseArray = JSONArray.parseArray(valclose);
                for (int i = 0; i < parseArray.size(); i++) {
                    JSONObject obj = (JSONObject) parseArray.get(i);
                    OperateErrorInfo errorInfo = new OperateErrorInfo("AtomMftOrderOp", ErrorLevel.Error, obj.get("id"));
                    if (obj.get("dealmsg") == null) {
                        String billno = obj.get("billno").toString();
                        errorInfo.setMessage(billno + "：" + obj.get("msg").toString());
                        errorInfo.setTitle(ResManager.loadKDString("工单关闭", "AtomMftOrderOp_0", "bd-mpdm-opplugin"));
                        this.operationResult.addErrorInfo(errorInfo);
                    }

                }
            }

        }

    }
}
