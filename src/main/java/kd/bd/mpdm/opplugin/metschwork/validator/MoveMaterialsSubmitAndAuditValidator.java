/*
 * Checks move-material bills on submit or audit. The whole batch first goes through
 * MoveMaterialsNumHelper.updateCanMoveQty, and only then are the canmoveqty values read. Every
 * entry's orderentryid is gathered into one set, which QueryOrderHelper.filterOrderEntryIds
 * narrows against the order entity resolved from the same batch. A second pass adds one message
 * per failing row. A row fails when its quantity is zero or when its order entry is not in the
 * filtered set. Each message names the row's seq and the operation label.
 */
package kd.bd.mpdm.opplugin.metschwork.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.business.movematerials.GetEntityNameHelper;
import kd.bd.mpdm.business.movematerials.MoveMaterialsNumHelper;
import kd.bd.mpdm.business.movematerials.QueryOrderHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class MoveMaterialsSubmitAndAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        String operateKey = this.getOperateKey();
        // Only the key "submit", in any letter case, picks the submit label; every other operation
        // key gets the audit label.
        String opName = "submit".equalsIgnoreCase(operateKey) ? ResManager.loadKDString("提交", "MoveMaterialsSubmitAndAuditValidator_2", "bd-mpdm-opplugin", new Object[0]) : ResManager.loadKDString("审核", "MoveMaterialsSubmitAndAuditValidator_3", "bd-mpdm-opplugin", new Object[0]);
        // 生产工单分录id
        Set<Long> orderEntryIds = new HashSet<>(16);
        String orderEntityName = GetEntityNameHelper.getOrderEntityNameByDataEntities(dataEntities);
        // The bills are collected into one list so the quantity helper handles the whole batch in
        // a single call before any row is checked.
        List<DynamicObject> moveMaterials = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            moveMaterials.add(dataEntity.getDataEntity());
        }
        // 计算
        MoveMaterialsNumHelper.updateCanMoveQty(moveMaterials);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection moveentryentities = dynamicObject.getDynamicObjectCollection("moveentryentity");
            for (DynamicObject moveentryentity : moveentryentities) {
                // The set keeps one id per order entry, even when several rows in different bills
                // point to the same entry.
                orderEntryIds.add((moveentryentity.getLong("orderentryid")));
            }
        }
        // The set is replaced by the filtered result. Any row whose order entry id was dropped
        // here fails below, with the message about planning or business status.
        orderEntryIds = QueryOrderHelper.filterOrderEntryIds(orderEntryIds,orderEntityName);
        // 校验
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection moveentryentities = dynamicObject.getDynamicObjectCollection("moveentryentity");
            for (DynamicObject moveentryentity : moveentryentities) {
                int seq = moveentryentity.getInt("seq");
                BigDecimal canmoveqty = moveentryentity.getBigDecimal("canmoveqty");
                // compareTo ignores scale, so a stored 0.00 counts as zero just like 0.
                if (canmoveqty.compareTo(BigDecimal.ZERO) == 0) {
                    String msg = String.format(ResManager.loadKDString("第%1$s行可挪料数量为0，不允许%2$s。", "MoveMaterialsSubmitAndAuditValidator_5", "bd-mpdm-opplugin", new Object[0]), seq,opName);
                    this.addMessage(dataEntity, msg);
                } else if (!orderEntryIds.contains(moveentryentity.getLong("orderentryid"))) {
                    String msg = String.format(ResManager.loadKDString("第%1$s行分录组件清单对应的生产工单分录的计划状态不为下达或业务状态不为正常，不允许%2$s。", "MoveMaterialsSubmitAndAuditValidator_1", "bd-mpdm-opplugin", new Object[0]), seq,opName);
                    this.addMessage(dataEntity, msg);
                }
            }
        }
    }
}
