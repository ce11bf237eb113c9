/*
 * Runs one compensating-transaction branch through DispatchServiceHelper.invokeBizService, either
 * at once or after the caller's transaction commits via TX.afterCommit. A branch fails when it
 * throws a RuntimeException or when it answers with a map whose "success" is Boolean.FALSE.
 * Synchronous failures are thrown as KDBizException. Asynchronous failures are logged and kept in
 * the static FAILED map, which all threads share and which is guarded by synchronizing on it.
 * checkFailBranch later reads that map by business key.
 */
package kd.bd.mpdm.common.dtx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 分布式事务（补偿事务）工具：注册并执行一个事务分支，记录分支结果供检查。
 * <p>
 * A branch is the service of another application: it is reached as businessCode + "." +
 * branchCode (e.g. "sn_operate_mmc.sn_delete") with the arguments entityName, billnos, param,
 * bizId. A synchronous branch runs at once within the caller's transaction and a failure stops
 * the caller; an asynchronous one runs when the caller's transaction commits (not at all if it
 * rolls back), and its failure is kept under each part of its comma-separated business id for
 * {@link #checkFailBranch(String, List)}.
 */
public final class KDTXUtils {
    private static final Log logger = LogFactory.getLog(KDTXUtils.class);

    /** Failed branches: business id part -> (branch code -> error message). */
    private static final Map<String, Map<String, String>> FAILED = new LinkedHashMap<>();

    private KDTXUtils() {
    }

    public static void executeEC(String businessCode, String branchCode, String cloudId, String appId,
            String dbRouteKey, String serviceImpl, String entityName, List<String> billnos, CommonParam param,
            String bizId, boolean sync) {
        // The lambda captures every argument, so an asynchronous branch sees the values passed
        // here even though it runs later, after commit.
        Runnable branch = () -> runBranch(businessCode, branchCode, cloudId, appId, serviceImpl, entityName,
                billnos, param, bizId, sync);
        if (sync) {
            branch.run();
        } else {
            TX.afterCommit(branch);
        }
    }

    private static void runBranch(String businessCode, String branchCode, String cloudId, String appId,
            String serviceImpl, String entityName, List<String> billnos, CommonParam param, String bizId,
            boolean sync) {
        String error;
        try {
            Object answer = DispatchServiceHelper.invokeBizService(cloudId, appId, businessCode, branchCode,
                    entityName, billnos, param, bizId);
            error = failureOf(answer);
        } catch (RuntimeException e) {
            // Some exceptions carry no message, and a null error would be read as success just
            // below, so toString stands in to keep the failure recorded.
            error = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        if (error == null) {
            return;
        }
        if (sync) {
            throw new KDBizException(error);
        }
        logger.error("kdtx branch {}.{} ({}) of {} failed: {}", businessCode, branchCode, serviceImpl, bizId, error);
        synchronized (FAILED) {
            // A null bizId is recorded under the empty key. Each comma part is trimmed, so "101,
            // 102" is stored under "101" and "102", and either key finds the failure.
            for (String part : (bizId == null ? "" : bizId).split(",")) {
                FAILED.computeIfAbsent(part.trim(), k -> new LinkedHashMap<>()).put(branchCode, error);
            }
        }
    }

    /** An answer {"success": false, "message": ...} is a failed branch; any other answer succeeded. */
    private static String failureOf(Object answer) {
        // Boolean.FALSE.equals matches only a real Boolean false. An answer whose "success" is
        // missing, null or the string "false" counts as success, as does any non-map answer.
        if (answer instanceof Map && Boolean.FALSE.equals(((Map<?, ?>) answer).get("success"))) {
            Object msg = ((Map<?, ?>) answer).get("message");
            return msg == null ? "failed" : msg.toString();
        }
        return null;
    }

    /**
     * The error messages of the failed branches (of the given codes) registered under the business
     * key, one a line; empty when none failed.
     */
    public static String checkFailBranch(String businessKey, List<String> branchCodes) {
        List<String> errors = new ArrayList<>();
        synchronized (FAILED) {
            Map<String, String> failed = FAILED.get(businessKey);
            if (failed != null) {
                // Messages follow the order of branchCodes, and a code listed twice yields its
                // message twice.
                for (String code : branchCodes) {
                    if (failed.containsKey(code)) {
                        errors.add(failed.get(code));
                    }
                }
            }
        }
        return String.join("\n", errors);
    }
}
