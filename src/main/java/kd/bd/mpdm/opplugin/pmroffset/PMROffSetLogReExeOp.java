/*
 * Re-executes offset log records by republishing their pending queue messages. onPreparePropertys
 * loads the log fields that are read later. beginOperationTransaction reads the log entity's
 * metadata once: the DB route key, the main table alias and the offsetentry table alias. It builds
 * two template message objects from that metadata and opens one publisher on the mmc batch-task
 * queue. Each log is then handed to resendPendingMessages. For a log, a forward status of 'A' with
 * a forward time resends a forward message, and a backward status of 'A' with a backward time
 * resends a backward one, so a single log may produce two messages.
 */
package kd.bd.mpdm.opplugin.pmroffset;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.business.pmroffset.PMROffSetMsgInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 冲减日志再次执行操作
 *
 */
public class PMROffSetLogReExeOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(PMROffSetLogReExeOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Without these keys the loaded log objects would not carry the properties that
        // resendPendingMessages reads.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bizbillid");
        fieldKeys.add("bizform");
        fieldKeys.add("bizoperation");
        fieldKeys.add("bizoptime");
        fieldKeys.add("bizstatus");
        fieldKeys.add("bizreoptime");
        fieldKeys.add("bizrestatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] logs = e.getDataEntities();
        if (logs == null || logs.length == 0) {
            return;
        }

        // 自动获取日志实体的元数据
        String logEntity = logs[0].getDataEntityType().getName();
        String logEntityTable = null;
        String logEntryTable = null;
        String logDBRouteKey = null;
        // If the metadata lookup throws, only a warning is logged. The messages still go out,
        // carrying whatever table names and route key were set before the failure, possibly null.
        try {
            MainEntityType logEntityType = EntityMetadataCache.getDataEntityType(logEntity);
            logDBRouteKey = logEntityType.getDBRouteKey();
            Map<String, EntityType> allEntities = logEntityType.getAllEntities();
            logEntityTable = allEntities.get(logEntity).getAlias();
            EntityType entryEntityType = allEntities.get("offsetentry");
            // The offsetentry child is optional; without it the entry table stays null.
            if (entryEntityType != null) {
                logEntryTable = entryEntityType.getAlias();
            }
        } catch (Exception ex) {
            logger.warn("获取日志实体元数据失败, logEntity={}", logEntity);
        }

        // 新建两个消息对象，批量发送消息前只需实例化一次，复用
        PMROffSetMsgInfo msgInfo = new PMROffSetMsgInfo();
        msgInfo.setDirection("forward");
        msgInfo.setSync(false);
        msgInfo.setLogEntityName(logEntity);
        msgInfo.setLogTableName(logEntityTable);
        msgInfo.setLogEntryTable(logEntryTable);
        msgInfo.setDbRouteKey(logDBRouteKey);

        PMROffSetMsgInfo reMsgInfo = new PMROffSetMsgInfo();
        reMsgInfo.setDirection("forward");
        reMsgInfo.setSync(false);
        reMsgInfo.setLogEntityName(logEntity);
        reMsgInfo.setLogTableName(logEntityTable);
        reMsgInfo.setLogEntryTable(logEntryTable);
        reMsgInfo.setDbRouteKey(logDBRouteKey);

        // 创建消息发布者，重发消息
        MessagePublisher pub = MQFactory.get().createSimplePublisher("mmc",
                "kd.bd.mpdm.mservice.mq.BatchTaskConsumer_queue");
        // One publisher serves all logs and is closed in finally. A publish that throws still
        // closes it, but the exception ends the loop for the remaining logs.
        try {
            for (DynamicObject log : logs) {
                resendPendingMessages(log, msgInfo, reMsgInfo, pub);
            }
        } finally {
            pub.close();
        }
    }

    /**
     * 检查并重发待处理的MQ消息
     *
     * @param log       冲减日志记录
     * @param msgInfo   正向冲减消息对象
     * @param reMsgInfo 反向回滚消息对象
     * @param pub       消息发布者
     */
    private void resendPendingMessages(DynamicObject log, PMROffSetMsgInfo msgInfo, PMROffSetMsgInfo reMsgInfo,
                                       MessagePublisher pub) {
        Long billId = log.getLong("bizbillid");
        DynamicObject entityNameObj = log.getDynamicObject("bizform");
        // A log with no business form is skipped without a log line, so it is not counted in the
        // skip message below.
        if (entityNameObj == null) {
            return;
        }
        String operationKey = log.getString("bizoperation");
        String forwardStatus = log.getString("bizstatus");
        Date forwardOperateTime = log.getDate("bizoptime");
        String backwardStatus = log.getString("bizrestatus");
        Date backwardOperateTime = log.getDate("bizreoptime");
        int resendCount = 0;
        // The entity name sent in the message is the id of the referenced form.
        String entityName = entityNameObj.getString("id");

        // 情况1：正向冲减待处理（状态='A'），重发消息
        if ("A".equals(forwardStatus) && forwardOperateTime != null) {
            PMROffSetMsgInfo sendMsg = new PMROffSetMsgInfo();
            sendMsg.setBillId(billId);
            sendMsg.setEntityName(entityName);
            sendMsg.setOperateTime(forwardOperateTime.getTime());
            sendMsg.setOperationKey(operationKey);
            sendMsg.setDirection("forward");
            sendMsg.setLogEntityName(msgInfo.getLogEntityName());
            sendMsg.setLogTableName(msgInfo.getLogTableName());
            sendMsg.setLogEntryTable(msgInfo.getLogEntryTable());
            sendMsg.setDbRouteKey(msgInfo.getDbRouteKey());
            pub.publish(sendMsg);
            resendCount++;
            logger.info("重发正向冲减消息, billId={}, entityName={}", billId, entityName);
        }

        // 情况2：反向回滚待处理（状态='A'），重发消息
        if ("A".equals(backwardStatus) && backwardOperateTime != null) {
            PMROffSetMsgInfo sendMsg = new PMROffSetMsgInfo();
            sendMsg.setBillId(billId);
            sendMsg.setEntityName(entityName);
            sendMsg.setOperateTime(backwardOperateTime.getTime());
            sendMsg.setOperationKey(operationKey);
            sendMsg.setDirection("backward");
            sendMsg.setLogEntityName(reMsgInfo.getLogEntityName());
            sendMsg.setLogTableName(reMsgInfo.getLogTableName());
            sendMsg.setLogEntryTable(reMsgInfo.getLogEntryTable());
            sendMsg.setDbRouteKey(reMsgInfo.getDbRouteKey());
            pub.publish(sendMsg);
            resendCount++;
            logger.info("重发反向回滚消息, billId={}, entityName={}", billId, entityName);
        }

        // A log with neither status 'A' only writes this info line; nothing is published.
        if (resendCount == 0) {
            logger.info("日志无待处理状态, 跳过重发, billId={}, entityName={}", billId, entityName);
        }
    }
}
