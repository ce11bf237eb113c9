/*
 * Runs after a scheme operation and rebuilds the ProMatReqOffSet operation business-rule
 * registration for each business entity the processed schemes reference. It collects those entity
 * ids, then queries mpdm_pmroffset for all schemes on them that have enable '1' and status 'C'.
 * Each scheme's comma-separated bizoperation and bizreoperation lists are merged per entity. For
 * every affected entity the old registration is deleted, and a new one is saved when the merged
 * list is not empty. Because the database is queried again, the registration reflects every
 * enabled scheme of the entity, not just the ones in this operation. An entity left with none ends
 * up unregistered.
 */
package kd.bd.mpdm.opplugin.pmroffset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.OpBizRuleSetWriter;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class PMROffSetRegistOpBizRuleOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(PMROffSetRegistOpBizRuleOp.class);

    private static final String OFFSET_OP = "ProMatReqOffSet";
    private static final String MPDM_PMROFFSET = "mpdm_pmroffset";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // getBizEntityId reads bizentity from the operation's data, so it must be loaded.
        e.getFieldKeys().add("bizentity");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the operation's transaction, so the query below sees the schemes' new enable
        // and status values.
        super.afterExecuteOperationTransaction(e);
        refreshOpBizRule(e.getDataEntities());
    }

    /**
     * 刷新OpBizRule注册：根据受影响的业务实体，从数据库重新查询启用的冲减方案，
     * 更新对应业务实体的OpBizRule注册信息
     */
    private void refreshOpBizRule(DynamicObject[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // A set is used so that several schemes on the same business entity lead to one refresh.
        Set<String> affectedBizEntities = new HashSet<>(dataEntities.length * 2);
        for (DynamicObject scheme : dataEntities) {
            String bizEntityId = getBizEntityId(scheme);
            if (!StringUtils.isEmpty(bizEntityId)) {
                affectedBizEntities.add(bizEntityId);
            }
        }
        if (affectedBizEntities.isEmpty()) {
            logger.info("MROffSetRegistOpBizRuleOp: 未获取到有效的bizentity，跳过注册");
            return;
        }

        logger.info("MROffSetRegistOpBizRuleOp: 开始刷新OpBizRule注册, affectedBizEntities={}", affectedBizEntities);

        // 按业务实体收集启用方案的全部操作（bizoperation + bizreoperation同一方案的操作一起写入）
        Map<String, Set<String>> bizEntity2OffSetOps = new HashMap<>(affectedBizEntities.size() * 2);

        // The in filter limits the query to the affected entities; the enable filter also requires
        // status 'C'.
        QFilter inFilter = new QFilter("bizentity", "in", affectedBizEntities.toArray(new String[0]));
        QFilter enableFilter = new QFilter("enable", "=", "1");
        enableFilter.and("status", "=", "C");
        DynamicObjectCollection schemes = QueryServiceHelper.query(
                MPDM_PMROFFSET,
                "bizentity, bizoperation, bizreoperation",
                new QFilter[]{inFilter, enableFilter});

        for (DynamicObject scheme : schemes) {
            // Query rows are flat, so bizentity comes back as a string id here, not as the object
            // that getBizEntityId expects.
            String bizEntityId = scheme.getString("bizentity");
            if (StringUtils.isEmpty(bizEntityId)) {
                continue;
            }
            // Example: one scheme with bizoperation "submit, audit" and bizreoperation "unaudit",
            // plus a second with "audit", merge into {submit, audit, unaudit}.
            addOpsToSet(bizEntity2OffSetOps.computeIfAbsent(bizEntityId, k -> new HashSet<>(4)),
                    scheme.getString("bizoperation"));
            addOpsToSet(bizEntity2OffSetOps.computeIfAbsent(bizEntityId, k -> new HashSet<>(4)),
                    scheme.getString("bizreoperation"));
        }

        // 每个业务实体独立删除旧注册、写入新注册
        for (String bizEntityId : affectedBizEntities) {
            // 删除该业务实体下旧的OpBizRule注册
            OpBizRuleSetWriter.deleteOpBizRuleSet(bizEntityId, OFFSET_OP);

            // 若该实体有启用的操作则重建注册，否则只执行删除
            Set<String> offSetOps = bizEntity2OffSetOps.get(bizEntityId);
            // The delete above has already run, so an entity with no enabled scheme keeps no
            // registration.
            if (offSetOps == null || offSetOps.isEmpty()) {
                continue;
            }
            // The set is copied into a list; its order follows HashSet iteration, not the scheme's
            // order.
            OpBizRuleSetWriter.saveOpBizRuleSet(bizEntityId, OFFSET_OP, new ArrayList<>(offSetOps));
            logger.info("MROffSetRegistOpBizRuleOp: 注册正向冲减服务, bizEntityId={}, ops={}", bizEntityId, offSetOps);
        }

        logger.info("MROffSetRegistOpBizRuleOp: OpBizRule注册刷新完成");
    }

    /**
     * Returns null when the scheme or its bizentity reference is missing, and the caller then
     * ignores that scheme.
     */
    private String getBizEntityId(DynamicObject scheme) {
        if (scheme == null) {
            return null;
        }
        DynamicObject bizEntity = scheme.getDynamicObject("bizentity");
        if (bizEntity == null) {
            return null;
        }
        return bizEntity.getString("id");
    }

    private void addOpsToSet(Set<String> set, String opStr) {
        if (StringUtils.isEmpty(opStr)) {
            return;
        }
        // Parts are trimmed and empty ones dropped, so " a,,b " adds a and b.
        for (String op : opStr.split(",")) {
            if (!StringUtils.isEmpty(op.trim())) {
                set.add(op.trim());
            }
        }
    }

}
