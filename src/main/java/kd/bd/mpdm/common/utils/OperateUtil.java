/*
 * Builds the option set for operations run from background code. It also folds an operation
 * result's messages into a per-bill error map that the caller owns and may reuse across results.
 */
package kd.bd.mpdm.common.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 后台执行操作的公共方法
 */
public class OperateUtil {

    private OperateUtil() {
    }

    /**
     * 后台执行操作的参数：不校验权限，忽略警告和交互提示
     */
    public static OperateOption createOperateOption() {
        OperateOption option = OperateOption.create();
        // The values are stored as the text "true", because the variables take strings.
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        return option;
    }

    /**
     * 把操作结果的错误信息按单据id汇总到 billIdAndErrorMsg（同一单据的多条信息依次拼接）。
     * 单据id为数值时按 Long 作键；没有单据id的信息不属于任何单据，不汇总。
     */
    public static void genErrorMsgMap(OperationResult result, Map<Object, StringBuilder> billIdAndErrorMsg) {
        // Both error messages and validation messages are included.
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        for (IOperateInfo error : errors) {
            Object pkValue = error.getPkValue();
            if (pkValue == null || pkValue.toString().isEmpty()) {
                continue;
            }
            Object key = pkValue;
            // Numeric ids become Long so that "1001" and 1001L share a key, while other text ids
            // stay as returned.
            if (pkValue.toString().matches("-?\\d+")) {
                key = Long.parseLong(pkValue.toString());
            }
            // Messages are appended with no separator, and builders already in the map keep
            // growing across calls.
            billIdAndErrorMsg.computeIfAbsent(key, k -> new StringBuilder()).append(error.getMessage());
        }
    }
}
