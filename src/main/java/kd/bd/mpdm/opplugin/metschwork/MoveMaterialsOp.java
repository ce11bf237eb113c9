/*
 * Runs the move-materials operation: for each move-bill entry it pushes a downstream bill from the
 * domain's stock entity. Line type A rows go to im_mdc_mftreturnorder and all other rows go to
 * im_mdc_mftproorder; each downstream bill is filled from the row, then saved, submitted and
 * audited. beforeExecuteOperationTransaction drives the fixed order: clear leftover downstream
 * bills, build one MoveEntry per entry, push return groups, push production groups, audit both,
 * roll back the bills of failed rows, then write ids and link rows back. The steps share
 * successedIds, the move-bill ids still succeeding, plus each MoveEntry's success flag;
 * dealMoveEntry turns a bill's removal from the set into failure of all its rows. Row errors are
 * raised together as one KDBizException, and the performance metric begun before the transaction
 * is closed after it.
 */
package kd.bd.mpdm.opplugin.metschwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.movematerials.GetEntityNameHelper;
import kd.bd.mpdm.business.splitandrestruct.helper.SplitAndRestructHelper;
import kd.bd.mpdm.common.botp.BotpLink;
import kd.bd.mpdm.common.botp.BotpLinkBillDealHelper;
import kd.bd.mpdm.common.botp.BotpLinkRow;
import kd.bd.mpdm.common.botp.SimpleBotpLinkFixUtils;
import kd.bd.mpdm.common.metrics.BillOperPerfMetricsHelper;
import kd.bd.mpdm.common.movematerials.beans.MoveEntry;
import kd.bd.mpdm.common.movematerials.utils.LogUtil;
import kd.bd.mpdm.common.utils.OperateUtil;
import kd.bd.mpdm.opplugin.metschwork.validator.MoveMaterialsValidator;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * @Description 搬料
 **/
public class MoveMaterialsOp extends AbstractOperationServicePlugIn {

    /**
     * Keys shared by the move-info and write-back maps; BILLENTRY is the entry collection of both
     * target entities.
     */
    public static final String BILLNO = "billno";
    public static final String ID = "id";
    public static final String SEQ = "seq";
    public static final String ENTRYID = "entryid";
    public static final String BILLENTRY = "billentry";

    // 性能指标：键
    private String perfMetricKey;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds every header and entry field that the push, rollback, write-back and log steps
        // below read or set on the loaded bills.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        //账套分域
        fieldKeys.add("productiondomain");
        fieldKeys.add("linetype");
        fieldKeys.add("isexception");
        fieldKeys.add("indeal");
        //表头待挪用进行转单
        fieldKeys.add("stockentryid");
        fieldKeys.add("stockid");
        fieldKeys.add("moveqty");
        fieldKeys.add("batchno");
        fieldKeys.add("childauxpropertyid");
        fieldKeys.add("transferwarehouse");
        fieldKeys.add("transferlocation");
        fieldKeys.add("billno");
        //是否搬料完成
        fieldKeys.add("hasmovematerials");
        //退料单回写字段
        fieldKeys.add("returnorderbillno");
        fieldKeys.add("returnorderseq");
        fieldKeys.add("returnorderid");
        fieldKeys.add("returnorderentryid");
        //投料单回写字段
        fieldKeys.add("proorderbillno");
        fieldKeys.add("proorderseq");
        fieldKeys.add("proorderid");
        fieldKeys.add("proorderentryid");
        //日志记录字段组装
        fieldKeys.add("moveentryentity.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // Validation of the bills is delegated to MoveMaterialsValidator.
        args.addValidator(new MoveMaterialsValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 性能指标：开始
        this.perfMetricKey = this.billEntityType.getName() + "_" + e.getOperationKey() + "_cost";
        BillOperPerfMetricsHelper.begin(this.perfMetricKey, this.billEntityType.getName(), e.getOperationKey());

        // Collects the error text of failed rows, raised at the end of the method.
        StringBuilder errorMsg = new StringBuilder();
        // Overwritten by each bill in the loop, so each bill's own domain picks its stock entity.
        String productiondomain = "A";
        DynamicObject[] dataEntities = e.getDataEntities();
        //标记异常数据
        dealExceptionData(dataEntities);
        // Every bill starts here as succeeding; each later step removes the id of a bill that has
        // a failing row.
        Set<Long> successedIds = new HashSet<>(dataEntities.length);
        //退料单下推的行，key:挪料单分录id
        Map<Object, MoveEntry> entryIdAndReturnMoveEntry = new HashMap<>(16);
        //投料单下推的行，key:挪料单分录id
        Map<Object, MoveEntry> entryIdAndProMoveEntry = new HashMap<>(16);
        // The rows to push, per stock entity of the bill's domain, in groups keyed by stock entry
        // id: a row whose stock entry is already in a group goes to the next one, so rows sharing
        // a stock entry are pushed apart.
        Map<String, List<Map<Object, MoveEntry>>> stockEntityNameAndReturnMoveEntrys = new HashMap<>(16);
        Map<String, List<Map<Object, MoveEntry>>> stockEntityNameAndProMoveEntrys = new HashMap<>(16);

        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObjectCollection moveentryentities = dynamicObject.getDynamicObjectCollection("moveentryentity");
            productiondomain = dynamicObject.getString("productiondomain");
            // Rows are grouped by this source entity name, so bills of different domains are
            // pushed from different stock entities.
            String stockEntityName = GetEntityNameHelper.getStockEntityNameByDomain(productiondomain);
            successedIds.add((Long) dynamicObject.getPkValue());
            for (DynamicObject moveentryentity : moveentryentities) {
                // 封装对象处理逻辑
                MoveEntry moveEntry = new MoveEntry();
                moveEntry.setId(dynamicObject.getPkValue());
                moveEntry.setEntryId(moveentryentity.getPkValue());
                moveEntry.setBillNo(dynamicObject.getString("billno"));
                moveEntry.setEntrySeq(moveentryentity.getInt(SEQ));

                String lineType = moveentryentity.getString("linetype");
                // getLong boxes to Long, and these Long values become the push-group keys later
                // looked up with the target entry's srcbillentryid, also read as Long; other key
                // types would make those lookups miss.
                Object stockEntryId = moveentryentity.getLong("stockentryid");
                Object stockId = moveentryentity.getLong("stockid");

                // Values copied onto the pushed target entry and its business-source fields in
                // pushTargetBill.
                Map<String, Object> map = new HashMap<>(9);
                map.put("moveqty", moveentryentity.get("moveqty"));
                map.put("batchno", moveentryentity.get("batchno"));
                map.put("childauxpropertyid", moveentryentity.get("childauxpropertyid"));
                map.put("transferwarehouse", dynamicObject.get("transferwarehouse"));
                map.put("transferlocation", dynamicObject.get("transferlocation"));
                map.put("id", dynamicObject.get("id"));
                map.put("billno", dynamicObject.get("billno"));
                map.put("entryid", moveentryentity.get("id"));
                map.put(SEQ, moveentryentity.get(SEQ));
                moveEntry.setLinetype(lineType);
                moveEntry.setMoveInfo(map);
                moveEntry.setStockId(stockId);
                moveEntry.setStockEntryId(stockEntryId);

                // Only line type A (any case) is a return row; every other value, null included,
                // is treated as a production row.
                if ("A".equalsIgnoreCase(lineType)) {
                    entryIdAndReturnMoveEntry.put(moveEntry.getEntryId(), moveEntry);
                    // Example: rows r1 and r2 on stock entry 7 and r3 on entry 8 give groups
                    // {7:r1, 8:r3} and {7:r2}, so each push holds at most one row per stock entry.
                    putInPushGroup(stockEntityNameAndReturnMoveEntrys.computeIfAbsent(stockEntityName, fun -> new ArrayList<>()), moveEntry);
                } else {
                    entryIdAndProMoveEntry.put(moveEntry.getEntryId(), moveEntry);
                    putInPushGroup(stockEntityNameAndProMoveEntrys.computeIfAbsent(stockEntityName, fun -> new ArrayList<>()), moveEntry);
                }
            }
        }

        //退料单下推处理
        for (Map.Entry<String, List<Map<Object, MoveEntry>>> entry : stockEntityNameAndReturnMoveEntrys.entrySet()) {
            // Each group is a separate conversion, so a failure in one group does not fail rows of
            // another group unless they share a move bill.
            for (Map<Object, MoveEntry> pushGroup : entry.getValue()) {
                pushTargetBill(pushGroup, entry.getKey(), "im_mdc_mftreturnorder", successedIds);
            }
        }
        //投料单下推处理
        dealMoveEntry(entryIdAndProMoveEntry, successedIds);
        for (Map.Entry<String, List<Map<Object, MoveEntry>>> entry : stockEntityNameAndProMoveEntrys.entrySet()) {
            for (Map<Object, MoveEntry> pushGroup : entry.getValue()) {
                pushTargetBill(pushGroup, entry.getKey(), "im_mdc_mftproorder", successedIds);
            }
        }

        //退料单审核
        dealMoveEntry(entryIdAndReturnMoveEntry, successedIds);
        // Audits only return bills whose rows still succeed; the call refreshes the row flags
        // itself once it audits anything.
        auditTargetBill(entryIdAndReturnMoveEntry, successedIds, "im_mdc_mftreturnorder");
        //投料单审核
        dealMoveEntry(entryIdAndProMoveEntry, successedIds);
        auditTargetBill(entryIdAndProMoveEntry, successedIds, "im_mdc_mftproorder");

        //异常的删除下游单据记录
        Set<Object> rollBackFailIds = new HashSet<>();
        // Refreshes return rows so a failure found while auditing production bills also fails
        // return rows of the same move bill before rollback.
        dealMoveEntry(entryIdAndReturnMoveEntry, successedIds);
        // Rollback touches only failed rows that still hold a target bill id; a bill whose undo
        // step reports an error adds its move-bill id to rollBackFailIds.
        rollBackTargetBill("im_mdc_mftreturnorder", entryIdAndReturnMoveEntry, rollBackFailIds);
        rollBackTargetBill("im_mdc_mftproorder", entryIdAndProMoveEntry, rollBackFailIds);

        //数据回写处理
        backWriteMoveMaterials(dataEntities, successedIds, rollBackFailIds, entryIdAndReturnMoveEntry, entryIdAndProMoveEntry);

        List<MoveEntry> moveEntrys = new ArrayList<>(entryIdAndReturnMoveEntry.values());
        moveEntrys.addAll(entryIdAndProMoveEntry.values());
        for (MoveEntry moveEntry : moveEntrys) {
            // Rows failed only through dealMoveEntry carry no message of their own, so only the
            // row that caused a failure is reported.
            if (!moveEntry.isSuccess() && StringUtils.isNotEmpty(moveEntry.getErrorInfo())) {
                errorMsg.append(moveEntry.getErrorInfo());
            }
        }

        // 整个提交过程有校验错误，提升异常返回给前端
        if (errorMsg.length() != 0) {
            throw new KDBizException(errorMsg.toString());
        }
    }

    /**
     * Sets the in-progress flag on every bill, deletes downstream bills that already point to
     * these bills, then saves the flag.
     */
    private void dealExceptionData(DynamicObject[] dataEntities) {
        Set<Object> ids = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // backWriteMoveMaterials resets this to "0" once the run finishes without an
            // exception.
            dataEntity.set("indeal", "1");
            ids.add(dataEntity.getPkValue());
        }

        if (!ids.isEmpty()) {
            //异常的删除下游单据记录
            rollBackTargetBillByIds("im_mdc_mftreturnorder", ids);
            rollBackTargetBillByIds("im_mdc_mftproorder", ids);
        }
        // Saved before any push, so the flag is stored even if a later step throws.
        SaveServiceHelper.save(dataEntities);
    }

    /**
     * Finds target bills whose entries carry the business-source fields set in pushTargetBill and
     * that name one of the given move bills, then deletes them with all their downstream links.
     */
    private void rollBackTargetBillByIds(String targetEntityName, Set<Object> ids) {
        List<QFilter> qfilters = new ArrayList<>(3);
        // This filter matches the value pushTargetBill writes to bizsourcebilltypee_id, which is
        // how leftovers of earlier runs are found.
        qfilters.add(new QFilter("billentry.bizsourcebilltypee", QCP.equals, "pom_movematerials"));
        qfilters.add(new QFilter("billentry.bizsourcebillid", QCP.in, ids));
        qfilters.add(new QFilter("billentity", QCP.equals, targetEntityName));
        List<Object> targetBillIds = QueryServiceHelper.queryPrimaryKeys(targetEntityName, qfilters.toArray(new QFilter[qfilters.size()]), null, -1);
        if (targetBillIds != null && !targetBillIds.isEmpty()) {
            HashMap<String, String> params = new HashMap<>(16);
            params.put("movematerials", "true");
            // The keys must be Long, since they are copied into a Long array; the movematerials
            // parameter goes with the delete call.
            BotpLinkBillDealHelper.deleteAllDownLink(true, true, targetEntityName, targetBillIds.toArray(new Long[]{}), null, params);
        }
    }

    /**
     * Undoes target bills of failed rows step by step by status: C is unaudited, B is unsubmitted,
     * and bills reaching A are deleted.
     */
    private void rollBackTargetBill(String targetEntityName, Map<Object, MoveEntry> entryIdAndMoveEntry, Set<Object> rollBackFailIds) {
        Set<Object> needRollBackIds = new HashSet<>();
        for (MoveEntry moveEntry : entryIdAndMoveEntry.values()) {
            if (!moveEntry.isSuccess() && moveEntry.getTargetbillId() != null) {
                needRollBackIds.add(moveEntry.getTargetbillId());
            }
        }
        // Statuses other than A, B and C get no bucket, so such bills are left untouched.
        Map<String, Set<Object>> billStatusAndIds = new HashMap<>();
        billStatusAndIds.put("A", new HashSet<>());
        billStatusAndIds.put("B", new HashSet<>());
        billStatusAndIds.put("C", new HashSet<>());

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(targetEntityName, targetEntityName, "id,billstatus", new QFilter("id", QCP.in, needRollBackIds).toArray(), null, -1);) {
            for (Row row : dataSet) {
                String billStatus = row.getString("billstatus");
                if ("A".equalsIgnoreCase(billStatus) || "B".equalsIgnoreCase(billStatus) || "C".equalsIgnoreCase(billStatus)) {
                    billStatusAndIds.get(billStatus).add(row.get("id"));
                }
            }
        }

        //反审核
        OperateOption option = SplitAndRestructHelper.getOperateOption();
        option.setVariableValue("movematerials", "true");
        Map<Object, StringBuilder> billIdAndErrorMsg = new HashMap<>();
        Set<Object> needAuditIds = billStatusAndIds.get("C");
        if (!needAuditIds.isEmpty()) {
            OperationResult result = OperationServiceHelper.executeOperate("unaudit", targetEntityName, needAuditIds.toArray(new Object[0]), option);
            // Bills unaudited successfully join the delete set, so one pass takes a C bill all the
            // way to deletion.
            billStatusAndIds.get("A").addAll(result.getSuccessPkIds());
            if (!result.isSuccess()) {
                // Errors are gathered into billIdAndErrorMsg keyed by target bill id, which the
                // loop below reads per row.
                OperateUtil.genErrorMsgMap(result, billIdAndErrorMsg);
            }
        }
        //撤销
        Set<Object> needUnsubmitIds = billStatusAndIds.get("B");
        if (!needUnsubmitIds.isEmpty()) {
            OperationResult result = OperationServiceHelper.executeOperate("unsubmit", targetEntityName, needUnsubmitIds.toArray(new Object[0]), option);
            billStatusAndIds.get("A").addAll(result.getSuccessPkIds());
            if (!result.isSuccess()) {
                OperateUtil.genErrorMsgMap(result, billIdAndErrorMsg);
            }
        }
        //删除
        Set<Object> needDeleteIds = billStatusAndIds.get("A");
        if (!needDeleteIds.isEmpty()) {
            OperationResult result = OperationServiceHelper.executeOperate("delete", targetEntityName, needDeleteIds.toArray(new Object[0]), option);
            if (!result.isSuccess()) {
                OperateUtil.genErrorMsgMap(result, billIdAndErrorMsg);
            }
        }

        // The current user's name goes into the failure logs; it stays empty when the user record
        // is not found.
        long userid = UserServiceHelper.getCurrentUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userid, "bos_user", "name");
        String userName = "";
        if (user != null) {
            userName = user.getString("name");
        }
        List<DynamicObject> logs = new ArrayList<>();
        for (MoveEntry moveEntry : entryIdAndMoveEntry.values()) {
            Object targetbillId = moveEntry.getTargetbillId();
            if (billIdAndErrorMsg.containsKey(targetbillId)) {
                // The move bill is later marked as an exception in backWriteMoveMaterials.
                rollBackFailIds.add(moveEntry.getId());
                moveEntry.setRollBackSuccessed(false);
                String rollBackFailedMsg = billIdAndErrorMsg.get(targetbillId).toString();
                // A message longer than 2000 characters is cut to its first 1999; one of 2500
                // characters keeps 1999.
                if (rollBackFailedMsg.length() > 2000) {
                    rollBackFailedMsg = rollBackFailedMsg.substring(0, 1999);
                }
                moveEntry.setRollBackFailedMsg(rollBackFailedMsg);
                DynamicObject log = LogUtil.genLogDynamicObject(moveEntry, userName, "A");
                logs.add(log);
            } else {
                if (!moveEntry.isSuccess()) {
                    // A failed row whose rollback reported no error loses its target id, so no id
                    // or link is written back for it.
                    moveEntry.setTargetbillId(null);
                }
            }
        }
        if (!logs.isEmpty()) {
            // One log record is saved per row whose rollback failed.
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Audits the target bills of succeeding rows once per distinct bill, grouping rows by bill so
     * errors can be pinned to them.
     */
    private void auditTargetBill(Map<Object, MoveEntry> stockEntryIdAndMoveEntry, Set<Long> successedIds, String targetEntityName) {

        try {
            Set<Object> needAuditIds = new HashSet<>(16);
            Map<Object, List<MoveEntry>> targetBillIdAndMoveEntrys = new HashMap<>();
            for (MoveEntry moveEntry : stockEntryIdAndMoveEntry.values()) {
                if (moveEntry.isSuccess()) {
                    targetBillIdAndMoveEntrys.computeIfAbsent(moveEntry.getTargetbillId(), fun -> new ArrayList<>()).add(moveEntry);
                    needAuditIds.add(moveEntry.getTargetbillId());
                }
            }
            if (!needAuditIds.isEmpty()) {
                OperationResult result = OperationServiceHelper.executeOperate("audit", targetEntityName, needAuditIds.toArray(new Object[0]), SplitAndRestructHelper.getOperateOption());
                // A success count below the number of bills sent means some bills failed;
                // addErrorMsg fails their rows and their move bills.
                if (needAuditIds.size() != result.getSuccessPkIds().size()) {
                    addErrorMsg(result, stockEntryIdAndMoveEntry, successedIds, targetBillIdAndMoveEntrys);
                }
                dealMoveEntry(stockEntryIdAndMoveEntry, successedIds);
            }
        } catch (Exception e) {
            // Any failure, including those above, is rethrown as a KDBizException carrying the
            // stack trace text.
            throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Pushes one group of rows from the stock entity to the target entity, fills each generated
     * entry from its row, saves and submits the bills, and records each row's target bill and
     * entry in its MoveEntry.
     */
    private void pushTargetBill(Map<Object, MoveEntry> stockEntryIdAndMoveEntry, String stockEntityName, String targetEntityName, Set<Long> successedIds) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(stockEntityName);
        pushArgs.setTargetEntityNumber(targetEntityName);

        pushArgs.setHasRight(false);
        // The conversion rule is picked by target entity; any target other than im_mdc_mftproorder
        // gets the return-order rule.
        String ruleId = "2266699886638489600";//im_mdc_mftreturnorder
        if ("im_mdc_mftproorder".equalsIgnoreCase(targetEntityName)) {
            ruleId = "2266697097795428352";//im_mdc_mftproorder
        }
        pushArgs.setRuleId(ruleId);
        // Per-bill reports are requested so failures can be traced to the stock bill that caused
        // them.
        pushArgs.setBuildConvReport(true);
        pushArgs.getCustomParams().put("isbackflush", "1");
        List<ListSelectedRow> needPushRows = new ArrayList<>(10);
        Map<Object, List<MoveEntry>> stockIdAndMoveEntrys = new HashMap<>();
        for (MoveEntry moveEntry : stockEntryIdAndMoveEntry.values()) {
            if (moveEntry.isSuccess()) {
                // Each selected row is one stockentry entry of a stock bill; only rows still
                // succeeding are pushed.
                ListSelectedRow srcBill = new ListSelectedRow(moveEntry.getStockId());
                srcBill.setEntryEntityKey("stockentry");
                srcBill.setEntryPrimaryKeyValue(moveEntry.getStockEntryId());
                needPushRows.add(srcBill);
                stockIdAndMoveEntrys.computeIfAbsent(moveEntry.getStockId(), fun -> new ArrayList<>()).add(moveEntry);
            }
        }
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            String billReportMsg = billReport.toString();
            List<String> failMessages = billReport.getFailMessages();
            // A report whose text lacks the localized no-exception string counts as failed, as
            // does one with fail messages.
            boolean hasException = !billReportMsg.contains(getNotHaveExceptionStr());
            if (hasException || !failMessages.isEmpty()) {
                // The report names the source stock bill, so every row of this group taken from
                // that bill fails with the same text.
                Long stockId = Long.parseLong(billReport.getBillId().toString());
                StringBuilder errMsg = new StringBuilder();

                if (hasException) {
                    errMsg.append(billReportMsg);
                }
                for (String failMessage : failMessages) {
                    errMsg.append(failMessage);
                }

                List<MoveEntry> moveEntrys = stockIdAndMoveEntrys.get(stockId);
                for (MoveEntry moveEntry : moveEntrys) {
                    moveEntry.setSuccess(false);
                    moveEntry.setErrorInfo(errMsg.toString());
                    successedIds.remove(moveEntry.getId());
                }
            }
        }
        // A conversion that fails as a whole gives no bill report, so every row pushed fails.
        if (!pushResult.isSuccess() && pushResult.getBillReports().isEmpty()) {
            for (List<MoveEntry> moveEntrys : stockIdAndMoveEntrys.values()) {
                for (MoveEntry moveEntry : moveEntrys) {
                    moveEntry.setSuccess(false);
                    moveEntry.setErrorInfo(pushResult.getMessage());
                    successedIds.remove(moveEntry.getId());
                }
            }
        }

        //获取下推生成的外部单据
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetEntityName);
        // Loads the bills the conversion generated, which are only in memory until the save below.
        List<DynamicObject> dyns = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        //处理下推后的分录
        dealMoveEntry(stockEntryIdAndMoveEntry, successedIds);
        List<DynamicObject> needSaveDyns = new ArrayList<>(dyns.size());
        for (DynamicObject dyn : dyns) {
            boolean isNeedSave = true;
            DynamicObjectCollection billentries = dyn.getDynamicObjectCollection(BILLENTRY);
            for (DynamicObject billentry : billentries) {
                //界面上选中的分录
                Long srcbillentryid = billentry.getLong("srcbillentryid");
                MoveEntry moveEntry = stockEntryIdAndMoveEntry.get(srcbillentryid);
                // Once any entry maps to a failed row the flag stays false, so a bill is saved
                // only if all its entries map to succeeding rows.
                if (isNeedSave) {
                    isNeedSave = moveEntry.isSuccess();
                }

                // Failed rows are left unfilled, since their bill is not saved anyway.
                if (!moveEntry.isSuccess()) {
                    continue;
                }
                //回写数量、批号、辅助属性
                Map<String, Object> moveInfo = moveEntry.getMoveInfo();
                // Quantity and base quantity both take the moved quantity.
                billentry.set("qty", moveInfo.get("moveqty"));
                billentry.set("baseqty", moveInfo.get("moveqty"));
                //批号
                billentry.set("lotnumber", moveInfo.get("batchno"));
                //辅助属性
                billentry.set("auxpty", moveInfo.get("childauxpropertyid"));
                //仓库
                billentry.set("warehouse", moveInfo.get("transferwarehouse"));
                //库位
                billentry.set("location", moveInfo.get("transferlocation"));
                // 挪料单下来标识
                billentry.set("bizsourcebilltypee_id", "pom_movematerials");
                // These business-source fields let rollBackTargetBillByIds find these bills again
                // on a later run.
                billentry.set("bizsourcenumber", moveInfo.get("billno"));
                billentry.set("bizsourceseq", moveInfo.get(SEQ));
                billentry.set("bizsourcebillid", moveInfo.get("id"));
                billentry.set("bizsourceentryid", moveInfo.get("entryid"));
            }
            if (isNeedSave) {
                needSaveDyns.add(dyn);
            }
        }

        OperationResult result = null;
        int needDealBillSize = needSaveDyns.size();
        if (needDealBillSize > 0) {
            try {
                // Save, and the submit below, run as separate operations; any exception from them
                // escapes the whole operation as a KDBizException.
                result = OperationServiceHelper.executeOperate("save", targetEntityName, needSaveDyns.toArray(new DynamicObject[0]), SplitAndRestructHelper.getOperateOption());
            } catch (Exception e) {
                throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            List<Object> successPkIds = result.getSuccessPkIds();
            Map<Object, List<MoveEntry>> targetBillIdAndMoveEntrys = new HashMap<>();

            //查询外部单据的id和billentry.id回写到挪料单中
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("query-bill", targetEntityName, "id,billno,billentry.id,billentry.seq,billentry.srcbillentryid", new QFilter("id", QCP.in, successPkIds).toArray(), null, -1);) {
                for (Row row : dataSet) {
                    Map<String, Object> writeBackInfo = new HashMap<>(4);
                    writeBackInfo.put("id", row.get("id"));
                    writeBackInfo.put("billno", row.get("billno"));
                    writeBackInfo.put(SEQ, row.get("billentry.seq"));
                    writeBackInfo.put(ENTRYID, row.get("billentry.id"));
                    MoveEntry moveEntry = stockEntryIdAndMoveEntry.get(row.get("billentry.srcbillentryid"));
                    if (moveEntry != null) {
                        moveEntry.setWriteBackInfo(writeBackInfo);
                        moveEntry.setTargetbillId(row.get("id"));
                        targetBillIdAndMoveEntrys.computeIfAbsent(moveEntry.getTargetbillId(), fun -> new ArrayList<>()).add(moveEntry);
                    }
                }
            }
            // Some bills failed to save; their rows and move bills are failed by addErrorMsg.
            if (needDealBillSize != successPkIds.size()) {
                addErrorMsg(result, stockEntryIdAndMoveEntry, successedIds, targetBillIdAndMoveEntrys);
            }

            dealMoveEntry(stockEntryIdAndMoveEntry, successedIds);
            // Submit receives only the bills that saved, and its success count is compared against
            // that number.
            needDealBillSize = successPkIds.size();
            try {
                result = OperationServiceHelper.executeOperate("submit", targetEntityName, successPkIds.toArray(new Object[0]), SplitAndRestructHelper.getOperateOption());
            } catch (Exception e) {
                throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            successPkIds = result.getSuccessPkIds();
            if (needDealBillSize != successPkIds.size()) {
                addErrorMsg(result, stockEntryIdAndMoveEntry, successedIds, targetBillIdAndMoveEntrys);
            }

            // Spreads submit failures to sibling rows before the audit step.
            dealMoveEntry(stockEntryIdAndMoveEntry, successedIds);
        }
    }

    /**
     * Puts the row into the first group that does not hold its stock entry yet, else into a new one.
     */
    private static void putInPushGroup(List<Map<Object, MoveEntry>> pushGroups, MoveEntry moveEntry) {
        // Example: with groups {7} and {7,8}, a row on entry 8 joins the first group; a second row
        // on entry 7 finds 7 in both and opens a third group.
        for (Map<Object, MoveEntry> pushGroup : pushGroups) {
            if (pushGroup.putIfAbsent(moveEntry.getStockEntryId(), moveEntry) == null) {
                return;
            }
        }
        Map<Object, MoveEntry> pushGroup = new HashMap<>(16);
        pushGroup.put(moveEntry.getStockEntryId(), moveEntry);
        pushGroups.add(pushGroup);
    }

    /**
     * Fails every row whose move bill left successedIds; it never sets a row back to success.
     */
    private void dealMoveEntry(Map<Object, MoveEntry> stockEntryIdAndMoveEntry, Set<Long> successedIds) {
        for (MoveEntry moveEntry : stockEntryIdAndMoveEntry.values()) {
            if (!successedIds.contains(moveEntry.getId())) {
                moveEntry.setSuccess(false);
            }
        }
    }

    /**
     * Clears the in-progress flag, sets the done flag for succeeding bills and the exception flag
     * for bills whose rollback failed, writes target ids into entries, fixes links and saves all
     * bills.
     */
    private void backWriteMoveMaterials(DynamicObject[] dataEntities, Set<Long> successedIds, Set<Object> rollBackFailIds, Map<Object, MoveEntry> entryIdAndReturnMoveEntry, Map<Object, MoveEntry> entryIdAndProMoveEntry) {
        List<DynamicObject> dynamicObjects = new ArrayList<>(successedIds.size());
        BotpLink probotpLink = new BotpLink("im_mdc_mftproorder", BILLENTRY, "pom_movematerials", "moveentryentity");
        List<BotpLinkRow> proBotpLinks = new ArrayList<>(16);
        probotpLink.setEntryLinkRows(proBotpLinks);
        BotpLink returnbotpLink = new BotpLink("im_mdc_mftreturnorder", BILLENTRY, "pom_movematerials", "moveentryentity");
        List<BotpLinkRow> returnBotpLinks = new ArrayList<>(16);
        returnbotpLink.setEntryLinkRows(returnBotpLinks);
        for (DynamicObject dynamicObject : dataEntities) {
            Long id = dynamicObject.getLong("id");
            dynamicObject.set("indeal", "0");
            if (successedIds.contains(id)) {
                // Only bills with no failing row are marked as moved; failed bills keep their
                // previous value.
                dynamicObject.set("hasmovematerials", "1");
            }

            if (rollBackFailIds.contains(id)) {
                dynamicObject.set("isexception", "1");
            }

            DynamicObjectCollection moveentryentities = dynamicObject.getDynamicObjectCollection("moveentryentity");
            for (DynamicObject moveentryentity : moveentryentities) {
                Object entryId = moveentryentity.getPkValue();
                String lineType = moveentryentity.getString("linetype");
                if ("A".equalsIgnoreCase(lineType)) {
                    if (entryIdAndReturnMoveEntry.containsKey(entryId)) {
                        MoveEntry moveEntry = entryIdAndReturnMoveEntry.get(entryId);
                        // A target id here means the row's bill was saved and not rolled back, so
                        // its write-back info is present.
                        if (moveEntry.getTargetbillId() != null) {
                            addBotpLinks(moveentryentity, moveEntry, returnBotpLinks);
                        }
                    }
                } else {
                    if (entryIdAndProMoveEntry.containsKey(entryId)) {
                        MoveEntry moveEntry = entryIdAndProMoveEntry.get(entryId);
                        if (moveEntry.getTargetbillId() != null) {
                            addBotpLinks(moveentryentity, moveEntry, proBotpLinks);
                        }
                    }
                }
            }
            dynamicObjects.add(dynamicObject);
        }
        // Both link sets are handed over together, even when one of them is empty.
        SimpleBotpLinkFixUtils.fixBotpLink(Arrays.asList(returnbotpLink, probotpLink), true);
        if (!dynamicObjects.isEmpty()) {
            // Every bill passed in is saved, because each one has at least its in-progress flag
            // reset.
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
        }
    }

    /**
     * Copies the target bill number, entry seq, bill id and entry id into the row's return or
     * production fields according to its line type, and adds a link row from the move entry to the
     * target entry.
     */
    private void addBotpLinks(DynamicObject moveentryentity, MoveEntry moveEntry, List<BotpLinkRow> botpLinks) {
        Map<String, Object> writeBackInfo = moveEntry.getWriteBackInfo();

        if ("A".equalsIgnoreCase(moveEntry.getLinetype())) {
            moveentryentity.set("returnorderbillno", writeBackInfo.get("billno"));
            moveentryentity.set("returnorderseq", writeBackInfo.get(SEQ));
            moveentryentity.set("returnorderid", writeBackInfo.get("id"));
            moveentryentity.set("returnorderentryid", writeBackInfo.get(ENTRYID));
        } else {
            moveentryentity.set("proorderbillno", writeBackInfo.get("billno"));
            moveentryentity.set("proorderseq", writeBackInfo.get(SEQ));
            moveentryentity.set("proorderid", writeBackInfo.get("id"));
            moveentryentity.set("proorderentryid", writeBackInfo.get(ENTRYID));
        }
        BotpLinkRow mftLinkRow = new BotpLinkRow();
        // The casts need Long ids in the write-back info, as the target query in pushTargetBill
        // returns them.
        mftLinkRow.setTid((Long) writeBackInfo.get(ENTRYID));
        mftLinkRow.setTbillId((Long) writeBackInfo.get("id"));
        mftLinkRow.setSid(moveentryentity.getLong("id"));
        mftLinkRow.setSbillId((Long) moveEntry.getId());
        mftLinkRow.setSeq(moveentryentity.getInt(SEQ));
        botpLinks.add(mftLinkRow);
    }

    /**
     * Builds one error text from the result's message, interaction message and item errors, and
     * fails rows either per failed bill or for all rows.
     */
    private void addErrorMsg(OperationResult result, Map<Object, MoveEntry> stockEntryIdAndMoveEntry, Set<Long> successedIds, Map<Object, List<MoveEntry>> targetBillIdAndMoveEntrys) {
        StringBuilder errMsg = new StringBuilder();
        String message = result.getMessage();
        if (StringUtils.isNotEmpty(message)) {
            errMsg.append(message);
        }
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        InteractionContext interactionContext = result.getInteractionContext();
        String interactionContextMsg = "";
        if (null != interactionContext) {
            // A null interaction message is turned into an empty string and skipped.
            interactionContextMsg = replaceNull(interactionContext.getSimpleMessage());
            if (StringUtils.isNotEmpty(interactionContextMsg)) {
                errMsg.append(interactionContextMsg);
            }
        }
        if (!errors.isEmpty()) {
            for (IOperateInfo error : errors) {
                // The text grows with each error, so later rows also carry earlier errors: errors
                // e1 on bill 10 and e2 on bill 11 give rows of 10 "e1" and rows of 11 "e1e2" after
                // any header message.
                Long id = Long.parseLong(error.getPkValue().toString());
                errMsg.append(error.getMessage());
                List<MoveEntry> moveEntrys = targetBillIdAndMoveEntrys.get(id);
                if (moveEntrys != null) {
                    for (MoveEntry moveEntry : moveEntrys) {
                        moveEntry.setSuccess(false);
                        moveEntry.setErrorInfo(errMsg.toString());
                        successedIds.remove(moveEntry.getId());
                    }
                } else {
                    // An error on a bill not mapped to any row fails every row of the map.
                    for (MoveEntry moveEntry : stockEntryIdAndMoveEntry.values()) {
                        moveEntry.setSuccess(false);
                        moveEntry.setErrorInfo(errMsg.toString());
                        successedIds.remove(moveEntry.getId());
                    }
                }
            }
        } else {
            // With no item errors the failing bill is unknown, so every mapped row fails.
            for (List<MoveEntry> moveEntrys : targetBillIdAndMoveEntrys.values()) {
                for (MoveEntry moveEntry : moveEntrys) {
                    moveEntry.setSuccess(false);
                    moveEntry.setErrorInfo(errMsg.toString());
                    successedIds.remove(moveEntry.getId());
                }
            }
        }
    }

    private static String replaceNull(String str) {
        return null == str ? "" : str;
    }

    private static String getNotHaveExceptionStr() {
        // Localized text that a successful conversion report contains; pushTargetBill tests for
        // it.
        return ResManager.loadKDString("无异常", "MoveMaterialsOp_1", "bd-mpdm-opplugin", new Object[0]);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 性能指标：结束
        int count = e.getDataEntities() != null ? e.getDataEntities().length : 0;
        BillOperPerfMetricsHelper.end(this.perfMetricKey, count, this.getOperationResult().isSuccess());
    }
}
