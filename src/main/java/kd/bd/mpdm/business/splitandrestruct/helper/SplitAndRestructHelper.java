/*
 * Supplies the operation option that split-and-restructure uses when it runs operations on
 * downstream bills in the background. The option is built by OperateUtil.
 */
package kd.bd.mpdm.business.splitandrestruct.helper;

import kd.bd.mpdm.common.utils.OperateUtil;
import kd.bos.dataentity.OperateOption;

/**
 * 拆分重组（挪料）时对下游单据执行操作的公共方法
 */
public class SplitAndRestructHelper {

    private SplitAndRestructHelper() {
    }

    /**
     * 后台对下游单据执行操作的参数：不校验权限，忽略警告和交互提示。每次调用返回新的参数，调用方可再加变量。
     */
    public static OperateOption getOperateOption() {
        return OperateUtil.createOperateOption();
    }
}
