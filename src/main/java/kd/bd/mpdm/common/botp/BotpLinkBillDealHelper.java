/*
 * Deletes every bill reachable downstream from given bills through the link records. It first
 * walks the links level by level to collect all descendants, then deletes from the deepest level
 * back up, optionally unauditing and unsubmitting first. Every operation shares one OperateOption,
 * and the first failure throws and stops all further work.
 */
package kd.bd.mpdm.common.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.OperateUtil;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 按关联关系处理下游单据
 */
public class BotpLinkBillDealHelper {

    private BotpLinkBillDealHelper() {
    }

    /**
     * 删除单据沿关联关系的全部下游单据（从最下游开始，删除时关联记录随单据一起删除）
     * @param includeSelf 是否连同这些单据本身一起删除
     * @param reverseStatus 删除前是否先反审核（已审核）、撤销（已提交）
     * @param entityNumber 单据实体
     * @param billIds 单据id
     * @param option 操作参数，为空时用后台操作参数
     * @param variables 附加到操作参数的变量
     */
    public static void deleteAllDownLink(boolean includeSelf, boolean reverseStatus, String entityNumber, Long[] billIds,
                                         OperateOption option, Map<String, String> variables) {
        // No ids means nothing to walk and no operation runs.
        if (billIds == null || billIds.length == 0) {
            return;
        }
        // Variables are set on the given option itself, so a caller-supplied option is changed by
        // this call.
        OperateOption operateOption = option == null ? OperateUtil.createOperateOption() : option;
        if (variables != null) {
            variables.forEach(operateOption::setVariableValue);
        }
        // 逐层找下游单据：实体 -> 单据id
        List<Map<String, Set<Object>>> levels = new ArrayList<>();
        // Each level maps entity number to the bill ids found at that depth.
        Map<String, Set<Object>> current = new LinkedHashMap<>();
        current.put(entityNumber, new HashSet<>(Arrays.asList(billIds)));
        // The seen set, keyed as "entity#id", stops loops in the links and keeps each bill at the
        // first depth it is found, so it is deleted only once.
        Set<String> seen = new HashSet<>();
        for (Long billId : billIds) {
            seen.add(entityNumber + "#" + billId);
        }
        if (includeSelf) {
            levels.add(current);
        }
        // This is a breadth-first walk. Each pass looks up links whose source is a bill in the
        // current level and collects their unseen targets as the next level.
        while (!current.isEmpty()) {
            Map<String, Set<Object>> next = new LinkedHashMap<>();
            for (Map.Entry<String, Set<Object>> entry : current.entrySet()) {
                QFilter filter = new QFilter("sbillentity", QCP.equals, entry.getKey());
                filter.and(new QFilter("sbillid", QCP.in, entry.getValue()));
                DynamicObjectCollection links = QueryServiceHelper.query(BFTrackerServiceHelper.LINK_ENTITY, "tbillentity,tbillid", filter.toArray());
                for (DynamicObject link : links) {
                    String tEntity = link.getString("tbillentity");
                    Long tBillId = link.getLong("tbillid");
                    if (seen.add(tEntity + "#" + tBillId)) {
                        next.computeIfAbsent(tEntity, k -> new HashSet<>()).add(tBillId);
                    }
                }
            }
            if (!next.isEmpty()) {
                levels.add(next);
            }
            current = next;
        }
        // Deletion runs from the last level back to the first. Example: with A→B→C the levels are
        // [A],[B],[C] when includeSelf is set, and C is deleted, then B, then A.
        for (int i = levels.size() - 1; i >= 0; i--) {
            for (Map.Entry<String, Set<Object>> entry : levels.get(i).entrySet()) {
                deleteBills(entry.getKey(), entry.getValue(), reverseStatus, operateOption);
            }
        }
    }

    private static void deleteBills(String entity, Set<Object> ids, boolean reverseStatus, OperateOption option) {
        // Ids that no longer exist are dropped by the query, so they are never passed to an
        // operation.
        Set<Object> existIds = new HashSet<>(ids.size());
        Map<String, Set<Object>> statusAndIds = new HashMap<>(4);
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,billstatus", new QFilter("id", QCP.in, ids).toArray())) {
            existIds.add(row.get("id"));
            statusAndIds.computeIfAbsent(row.getString("billstatus"), k -> new HashSet<>()).add(row.get("id"));
        }
        if (reverseStatus) {
            // Audited bills (status C) are unaudited and then added to the submitted group, so
            // they are unsubmitted too.
            Set<Object> auditedIds = statusAndIds.getOrDefault("C", new HashSet<>());
            if (!auditedIds.isEmpty()) {
                check(OperationServiceHelper.executeOperate("unaudit", entity, auditedIds.toArray(), option));
                statusAndIds.computeIfAbsent("B", k -> new HashSet<>()).addAll(auditedIds);
            }
            Set<Object> submittedIds = statusAndIds.getOrDefault("B", new HashSet<>());
            if (!submittedIds.isEmpty()) {
                check(OperationServiceHelper.executeOperate("unsubmit", entity, submittedIds.toArray(), option));
            }
        }
        if (!existIds.isEmpty()) {
            // Every bill that still exists is deleted, whatever its status, including when
            // reverseStatus is false.
            check(OperationServiceHelper.executeOperate("delete", entity, existIds.toArray(), option));
        }
    }

    private static void check(OperationResult result) {
        // The operation's message is joined with each bill's error text into one KDBizException.
        // Levels not yet processed are left as they are.
        if (!result.isSuccess()) {
            Map<Object, StringBuilder> billIdAndErrorMsg = new LinkedHashMap<>();
            OperateUtil.genErrorMsgMap(result, billIdAndErrorMsg);
            StringBuilder msg = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
            billIdAndErrorMsg.values().forEach(msg::append);
            throw new KDBizException(msg.toString());
        }
    }
}
