/*
 * Builds an unsaved log record for a move bill line whose target bill rollback failed, copying the
 * line's identity and outcome from MoveEntry. The caller must save the returned object.
 */
package kd.bd.mpdm.common.movematerials.utils;

import java.util.Date;

import kd.bd.mpdm.common.movematerials.beans.MoveEntry;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 挪料单异常日志
 */
public class LogUtil {

    public static final String LOG_ENTITY = "pom_movematerialslog";

    private LogUtil() {
    }

    /**
     * 生成一条目标单据回滚失败的日志（未保存）
     * @param moveEntry 挪料行
     * @param userName 操作人
     * @param opType A 挪料，B 取消挪料
     */
    public static DynamicObject genLogDynamicObject(MoveEntry moveEntry, String userName, String opType) {
        // A new, empty record of the log entity; nothing here persists it.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("movebillid", moveEntry.getId());
        log.set("movebillno", moveEntry.getBillNo());
        log.set("moveentryid", moveEntry.getEntryId());
        log.set("moveentryseq", moveEntry.getEntrySeq());
        log.set("linetype", moveEntry.getLinetype());
        // The case-insensitive "A" check mirrors the line type rule: returns go to the return
        // order entity, all other lines to the issue order entity.
        log.set("targetentity", "A".equalsIgnoreCase(moveEntry.getLinetype()) ? "im_mdc_mftreturnorder" : "im_mdc_mftproorder");
        log.set("targetbillid", moveEntry.getTargetbillId());
        log.set("optype", opType);
        log.set("rollbacksuccessed", moveEntry.isRollBackSuccessed());
        // The error text logged is the rollback failure message, not the line's general errorInfo.
        log.set("errorinfo", moveEntry.getRollBackFailedMsg());
        log.set("operator", userName);
        // Operation time is stamped when the record is built, not when it is saved.
        log.set("optime", new Date());
        return log;
    }
}
