/*
 * Checks the plan scope of each order: the scope must be returned by the load, audited (status C)
 * and enabled, and if its org rows list any org, the order's org must be among them. validate
 * first collects every referenced scope id so all scopes come from one cache load, then checks
 * each bill against its own scope.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 计划口径校验：工单引用的计划口径须已审核且可用；口径列出了适用组织时，工单的生产组织须在其中
 */
public class OrderPlanScopeVal extends AbstractValidator {

    /**
     * Bills without a plan scope pass. The scopes are read as stored, all in one load per scope
     * entity.
     */
    @Override
    public void validate() {
        Set<Object> scopeIds = new HashSet<>(16);
        String scopeEntity = null;
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject scope = dataEntity.getDataEntity().getDynamicObject("planscope");
            if (scope != null) {
                scopeIds.add(scope.getPkValue());
                // The entity name kept is that of the last scope met, and the load below uses it
                // for every id.
                scopeEntity = scope.getDynamicObjectType().getName();
            }
        }
        if (scopeIds.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> scopes = BusinessDataServiceHelper.loadFromCache(scopeIds.toArray(), scopeEntity);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject ref = bill.getDynamicObject("planscope");
            if (ref == null) {
                continue;
            }
            DynamicObject scope = scopes.get(ref.getPkValue());
            // A scope the load did not return is treated like one that is not audited or is
            // disabled, and the org check is skipped for that bill.
            if (scope == null || !"C".equals(scope.getString("status")) || !scope.getBoolean("enable")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("工单的计划口径未审核或已禁用，不能提交。",
                        "OrderPlanScopeVal_0", "bd-mpdm-opplugin", new Object[0]));
                continue;
            }
            Set<Long> orgIds = new HashSet<>(16);
            for (DynamicObject row : scope.getDynamicObjectCollection("entryentity")) {
                orgIds.add(MpdmDyObjUtils.getDyObjId(row.get("org")));
            }
            // An empty org list leaves the scope open to every org; for example, scope orgs 100
            // and 200 with order org 300 gives the error, while order org 200 passes.
            if (!orgIds.isEmpty() && !orgIds.contains(MpdmDyObjUtils.getDyObjId(bill.get("org")))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("工单的生产组织不在计划口径的适用组织范围内。",
                        "OrderPlanScopeVal_1", "bd-mpdm-opplugin", new Object[0]));
            }
        }
    }
}
