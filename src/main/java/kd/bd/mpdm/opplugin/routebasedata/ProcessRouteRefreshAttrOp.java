/*
 * Recomputes the route attribute for the selected routes and writes the results back in a separate
 * save. It loads the same four fields and passes the entities to RefreshRouteAttrHelper before the
 * transaction. It then saves the list the helper returns through SaveServiceHelper, with the
 * orm_removeDataCache option set.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import java.util.List;

import kd.bd.mpdm.business.route.RefreshRouteAttrHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p> 业务操作插件，用于刷新工艺路线的工艺路线属性。
 */
public class ProcessRouteRefreshAttrOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("routeattr");
        e.getFieldKeys().add("processtype");
        e.getFieldKeys().add("material_id");
        e.getFieldKeys().add("createorg_id");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // The list the helper returns is what gets saved, not the input array.
        List<DynamicObject> resultList = RefreshRouteAttrHelper.refreshRouteAttr(e.getDataEntities());

        // A new option object is created, so this variable is the only one set for the save.
        OperateOption operateOption = OperateOption.create();
        // 设置本次保存是否需要删除单据缓存
        operateOption.setVariableValue("orm_removeDataCache", "true");
        // 回写历史工艺路线工艺路线属性字段
        SaveServiceHelper.save(resultList.toArray(new DynamicObject[0]), operateOption);
    }

}
