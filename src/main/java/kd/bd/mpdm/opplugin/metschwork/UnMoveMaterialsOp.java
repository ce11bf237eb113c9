/*
 * Reverses a work-order material transfer. Before the transaction it unaudits and deletes the
 * production orders and return orders created from the transfer lines. It then restores the target
 * bills of any transfer bill that could not be fully undone. Each line becomes a MoveEntry in one
 * of two maps, chosen by line type, and every step reads and updates the success flags on those
 * entries together with a shared set of transfer bill ids that are still succeeding, so one failed
 * line withdraws its whole bill from the later steps. backWriteMoveMaterials then saves the
 * outcome on the transfer bills, and the collected line errors are thrown as one KDBizException.
 */
package kd.bd.mpdm.opplugin.metschwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.splitandrestruct.helper.SplitAndRestructHelper;
import kd.bd.mpdm.common.movematerials.beans.MoveEntry;
import kd.bd.mpdm.common.movematerials.utils.LogUtil;
import kd.bd.mpdm.common.utils.OperateUtil;
import kd.bd.mpdm.opplugin.metschwork.validator.UnMoveMaterialsValidator;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * <p>工单物料转移单撤销转移</p>
 */
public class UnMoveMaterialsOp extends AbstractOperationServicePlugIn {
    /**
     * Loads the header flag, each line's target bill references and the exception flag, which
     * backWriteMoveMaterials clears or sets.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("linetype");
        e.getFieldKeys().add("hasmovematerials");
        e.getFieldKeys().add("returnorderbillno");
        e.getFieldKeys().add("returnorderseq");
        e.getFieldKeys().add("returnorderid");
        e.getFieldKeys().add("returnorderentryid");
        e.getFieldKeys().add("proorderbillno");
        e.getFieldKeys().add("proorderseq");
        e.getFieldKeys().add("proorderid");
        e.getFieldKeys().add("proorderentryid");
        e.getFieldKeys().add("isexception");  // 业务异常标识
        e.getFieldKeys().add("moveentryentity.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new UnMoveMaterialsValidator());
    }

    /**
     * Runs the undo chain in a fixed order: unaudit production orders, unaudit return orders,
     * delete production orders, delete return orders, then roll back the target bills of failed
     * lines and write back the results. A dealMoveEntry call follows every step and spreads a
     * bill-level failure to that bill's lines in the other map, so the next operation skips those
     * lines.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Starts with every transfer bill id. unOperateTargetBill removes a bill when any of its
        // lines fails, and only bills still in this set get their target references cleared.
        Set<Object> successedIds = new HashSet<>(dataEntities.length);
        Map<Object, MoveEntry> entryIdAndReturnMoveEntry = new HashMap<>(16);
        Map<Object, MoveEntry> entryIdAndProMoveEntry = new HashMap<>(16);
        // 收集要处理的入口参数
        for (DynamicObject dynamicObject : dataEntities) {
            Object id = dynamicObject.get("id");  // 工单物料转移单
            successedIds.add(id);
            String billNo = dynamicObject.getString("billno");  // 工单物料转移单
            DynamicObjectCollection moveentryentities = dynamicObject.getDynamicObjectCollection("moveentryentity");
            for (DynamicObject moveentryentity : moveentryentities) {
                MoveEntry moveEntry = new MoveEntry();
                moveEntry.setId(id);
                moveEntry.setEntryId(moveentryentity.getPkValue());
                moveEntry.setBillNo(billNo);
                moveEntry.setEntrySeq(moveentryentity.getInt("seq"));
                String lineType = moveentryentity.getString("linetype");
                moveEntry.setLinetype(lineType);
                // Keyed by the line's own id, so lines of several bills on one stock entry all stay.
                Object entryId = moveentryentity.getPkValue();
                // Line type A points to a return order. Any other value, including null, is
                // handled as a production-order line.
                if ("A".equalsIgnoreCase(lineType)) {
                    moveEntry.setTargetbillId(moveentryentity.get("returnorderid"));
                    entryIdAndReturnMoveEntry.put(entryId, moveEntry);
                } else {
                    moveEntry.setTargetbillId(moveentryentity.get("proorderid")); // 生产订单的单据ID
                    entryIdAndProMoveEntry.put(entryId, moveEntry);
                }
            }
        }

        // 目标单据操作参数
        OperateOption option = SplitAndRestructHelper.getOperateOption();
        // This flag is set on the option shared by all four unaudit and delete calls. The rollback
        // submit and audit build a fresh option without it.
        option.setVariableValue("movematerials", "true");

        // 反审核生产订单
        unOperateTargetBill(entryIdAndProMoveEntry, successedIds, "im_mdc_mftproorder", option, "unaudit");
        // 同步整单失败状态
        dealMoveEntry(entryIdAndReturnMoveEntry, successedIds);
        // 反审核退料单
        unOperateTargetBill(entryIdAndReturnMoveEntry, successedIds, "im_mdc_mftreturnorder", option, "unaudit");
        // 同步整单失败状态
        dealMoveEntry(entryIdAndProMoveEntry, successedIds);
        // 删除生产订单
        unOperateTargetBill(entryIdAndProMoveEntry, successedIds, "im_mdc_mftproorder", option, "delete");
        // 同步整单失败状态
        dealMoveEntry(entryIdAndReturnMoveEntry, successedIds);
        // 删除退料单
        unOperateTargetBill(entryIdAndReturnMoveEntry, successedIds, "im_mdc_mftreturnorder", option, "delete");
        // 回滚失败的转移单ID
        Set<Object> rollBackFailIds = new HashSet<>();
        // 同步整单失败状态
        dealMoveEntry(entryIdAndReturnMoveEntry, successedIds);
        // Both maps are synced here because the return-order delete may have dropped bills whose
        // production-order lines were already processed, and rollback needs the final failure
        // state of every line.
        dealMoveEntry(entryIdAndProMoveEntry, successedIds);
        // 回滚退料单
        rollBackTargetBillIds(entryIdAndReturnMoveEntry, rollBackFailIds, "im_mdc_mftreturnorder");
        // 回滚生产订单
        rollBackTargetBillIds(entryIdAndProMoveEntry, rollBackFailIds, "im_mdc_mftproorder");
        // 回写头信息 + 校验是否回滚成功
        backWriteMoveMaterials(dataEntities, successedIds, rollBackFailIds, entryIdAndReturnMoveEntry, entryIdAndProMoveEntry);

        // 汇总失败信息，存在失败时抛出
        StringBuilder errorMsg = new StringBuilder();
        // Messages from failed lines are joined with no separator, return-order lines first.
        List<MoveEntry> moveEntrys = new ArrayList<>(entryIdAndReturnMoveEntry.values());
        moveEntrys.addAll(entryIdAndProMoveEntry.values());
        for (MoveEntry moveEntry : moveEntrys) {
            if (!moveEntry.isSuccess()) {
                errorMsg.append(moveEntry.getErrorInfo());
            }
        }
        // The exception is raised after backWriteMoveMaterials has already issued the save of the
        // transfer bills.
        if (errorMsg.length() != 0) {
            throw new KDBizException(errorMsg.toString());
        }
    }

    /**
     * 回写头信息 + 校验是否回滚成功
     *
     * @param successedIds 成功ID数组
     * @param rollBackFailIds 回滚失败ID数据
     */
    private void backWriteMoveMaterials(DynamicObject[] dataEntities, Set<Object> successedIds, Set<Object> rollBackFailIds, Map<Object, MoveEntry> entryIdAndReturnMoveEntry, Map<Object, MoveEntry> entryIdAndProMoveEntry) {
        // Bills still in successedIds get hasmovematerials set to "0" and every line's
        // return-order and production-order references cleared. Bills whose target rollback failed
        // get isexception "1". A bill that failed but rolled back without error gets neither
        // change, and all entities are saved in one call either way.
        for (DynamicObject dataEntity : dataEntities) {
            Object id = dataEntity.getPkValue();
            if (successedIds.contains(id)) {
                dataEntity.set("hasmovematerials", "0");
                // 回写入口参数成功后返回的相关信息清理
                DynamicObjectCollection moveentryentities = dataEntity.getDynamicObjectCollection("moveentryentity");
                for (DynamicObject moveentryentity : moveentryentities) {
                    moveentryentity.set("returnorderbillno", null);
                    moveentryentity.set("returnorderseq", null);
                    moveentryentity.set("returnorderid", null);
                    moveentryentity.set("returnorderentryid", null);
                    moveentryentity.set("proorderbillno", null);
                    moveentryentity.set("proorderseq", null);
                    moveentryentity.set("proorderid", null);
                    moveentryentity.set("proorderentryid", null);
                }
            }
            if (rollBackFailIds.contains(id)) {
                dataEntity.set("isexception", "1");
            }
        }
        SaveServiceHelper.save(dataEntities);
    }

    /**
     * 回滚目标单据
     *
     * @param entryIdAndMoveEntry 关联关系
     * @param targetEntityName 单据类型
     */
    private void rollBackTargetBillIds(Map<Object, MoveEntry> entryIdAndMoveEntry, Set<Object> rollBackFailIds, String targetEntityName) {
        // Collects the target bills of failed lines only. Because a failed bill fails all of its
        // lines, this includes target bills whose own unaudit or delete succeeded.
        Set<Object> needRollBackIds = new HashSet<>();
        for (MoveEntry moveEntry : entryIdAndMoveEntry.values()) {
            if (!moveEntry.isSuccess()) {
                needRollBackIds.add(moveEntry.getTargetbillId());
            }
        }
        if (!needRollBackIds.isEmpty()) {
            Map<String, Set<Object>> billStatusAndBillIds = new HashMap<>();
            billStatusAndBillIds.put("A", new HashSet<>());
            billStatusAndBillIds.put("B", new HashSet<>());
            // Deleted bills are not returned by this query, and rows with a status other than A or
            // B are left alone, so only bills still present in those two statuses are resubmitted
            // or re-audited.
            try (final DataSet dataSet = QueryServiceHelper.queryDataSet(targetEntityName, targetEntityName, "id,billstatus", new QFilter("id", "in", needRollBackIds).toArray(), null, -1)
            ) {
                for (Row row : dataSet) {
                    String billstatus = row.getString("billstatus");
                    if ("A".equalsIgnoreCase(billstatus) || "B".equalsIgnoreCase(billstatus)) {
                        billStatusAndBillIds.get(billstatus).add(row.get("id"));
                    }
                }
            }
            Map<Object, StringBuilder> billIdAndErrorMsg = new HashMap<>();
            Set<Object> needSubmitIds = billStatusAndBillIds.get("A");
            OperateOption option = SplitAndRestructHelper.getOperateOption();
            if (!needSubmitIds.isEmpty()) {
                OperationResult result = OperationServiceHelper.executeOperate("submit", targetEntityName, needSubmitIds.toArray(new Object[0]), option);
                // Bills submitted here join the B set and are audited in the same pass. For
                // example, if bills 1 and 2 are in A and only 1 submits, the audit covers bill 1
                // plus the bills already in B, and bill 2 keeps its submit error.
                billStatusAndBillIds.get("B").addAll(result.getSuccessPkIds());
                if (!result.isSuccess()) {
                    OperateUtil.genErrorMsgMap(result, billIdAndErrorMsg);
                }
            }
            Set<Object> needAuditIds = billStatusAndBillIds.get("B");
            if (!needAuditIds.isEmpty()) {
                OperationResult result = OperationServiceHelper.executeOperate("audit", targetEntityName, needAuditIds.toArray(new Object[0]), option);
                if (!result.isSuccess()) {
                    OperateUtil.genErrorMsgMap(result, billIdAndErrorMsg);
                }
            }
            // The current user's name is fetched for the log records and stays empty if no user is
            // loaded.
            long userid = UserServiceHelper.getCurrentUserId();
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userid, "bos_user", "name");
            String userName = "";
            if (user != null) {
                userName = user.getString("name");
            }
            List<DynamicObject> logs = new ArrayList<>();
            for (MoveEntry moveEntry : entryIdAndMoveEntry.values()) {
                if (!moveEntry.isSuccess()) {
                    Object targetbillId = moveEntry.getTargetbillId();
                    // A failed line counts as a rollback failure only when the submit or audit
                    // above reported an error for its target bill. Lines whose bill was not found
                    // or was skipped by status get no log entry and no rollBackFailIds entry.
                    if (billIdAndErrorMsg.containsKey(targetbillId)) {
                        rollBackFailIds.add(moveEntry.getId());
                        moveEntry.setRollBackSuccessed(false);
                        String rollBackFailedMsg = billIdAndErrorMsg.get(targetbillId).toString();
                        // Messages over 2000 characters are cut to their first 1999, so a
                        // 2500-character message keeps 1999 characters.
                        if (rollBackFailedMsg.length() > 2000) {
                            rollBackFailedMsg = rollBackFailedMsg.substring(0, 1999);
                        }
                        moveEntry.setRollBackFailedMsg(rollBackFailedMsg);
                        // One log object is created per rollback failure, and all of them are
                        // saved together after the loop.
                        DynamicObject log = LogUtil.genLogDynamicObject(moveEntry, userName, "B");
                        logs.add(log);
                    }
                } else {
                    // Successful lines drop their target id here, but only when at least one line
                    // in the map failed, because this loop sits inside the needRollBackIds check.
                    moveEntry.setTargetbillId(null);
                }
            }
            if (!logs.isEmpty()) {
                SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 对目标单据执行指定操作
     *
     * @param entryIdAndMoveEntry 关联关系
     * @param successedIds 成功列表
     * @param targetEntityName 单据类型
     * @param option 参数
     * @param operateType 操作类型
     */
    private void unOperateTargetBill(Map<Object, MoveEntry> entryIdAndMoveEntry,
                                     Set<Object> successedIds, String targetEntityName,
                                     OperateOption option, String operateType) {
        // Only lines still marked successful contribute a target bill. Several lines sharing one
        // target bill add it once, because the ids go into a set.
        Set<Object> needDealIds = new HashSet<>();
        for (MoveEntry moveEntry : entryIdAndMoveEntry.values()) {
            if (moveEntry.isSuccess()) {
                // 成功
                Object targetbillId = moveEntry.getTargetbillId();
                needDealIds.add(targetbillId);
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate(operateType, targetEntityName,
                needDealIds.toArray(new Object[0]), option);
        if (!result.isSuccess()) {
            // 验证失败的记录
            Map<Object, StringBuilder> billIdAndErrorMsg = new HashMap<>();
            OperateUtil.genErrorMsgMap(result, billIdAndErrorMsg);
            for (MoveEntry moveEntry : entryIdAndMoveEntry.values()) {
                if (moveEntry.isSuccess()) {
                    Object targetbillId = moveEntry.getTargetbillId();
                    // Every successful line whose target bill appears in the error map takes that
                    // bill's message as a failure and removes its transfer bill from successedIds.
                    // Lines of the same transfer bill that point at other target bills stay
                    // successful until the next dealMoveEntry call.
                    if (billIdAndErrorMsg.containsKey(targetbillId)) {
                        moveEntry.setSuccess(false);
                        moveEntry.setErrorInfo(billIdAndErrorMsg.get(targetbillId).toString());
                        successedIds.remove(moveEntry.getId());
                    }
                }
            }
        }
    }

    /**
     * 处理一行是否成功，排除整单错误
     *
     * @param entryIdAndMoveEntry 关联关系
     * @param successedIds 成功列表
     */
    private void dealMoveEntry(Map<Object, MoveEntry> entryIdAndMoveEntry, Set<Object> successedIds) {
        // Marks a line failed when its transfer bill has left successedIds, even if the line's own
        // target bill was processed. Later unOperateTargetBill calls then skip the line, and
        // rollBackTargetBillIds restores its target bill. No error text is set here.
        for (MoveEntry moveEntry : entryIdAndMoveEntry.values()) {
            if (!successedIds.contains(moveEntry.getId())) {
                moveEntry.setSuccess(false);
            }
        }
    }

}
