/*
 * Cost-object check for deleting work orders: it gives the template validator every entry id of
 * every bill, a delete-specific message and no settlement filter.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;

public class OrderDeleteVerifyCostValidator extends OrderVerifyCostValidatorTpl {

    /**
     * The row selection is ignored here, so every treeentryentity row of each bill is checked.
     */
    @Override
    protected List<Long> getEntryIdsToValidate() {
        // 当前所有生产订单所有分录ID都需要进行检查
        List<Long> orderAllEntryIds = new ArrayList<>();
        for (ExtendedDataEntity entity : getDataEntities()) {
            for (DynamicObject treeEntry : entity.getDataEntity().getDynamicObjectCollection("treeentryentity")) {
                orderAllEntryIds.add(treeEntry.getLong("id"));
            }
        }
        return orderAllEntryIds;
    }

    @Override
    protected String getErrorMessageInfo() {
        return ResManager.loadKDString("生产工单%1$s第%2$s行存在成本对象，不允许删除（成本对象：%3$s）。", "OrderDeleteVerifyCostValidator_1", "bd-mpdm-opplugin", new Object[0]);
    }

    /**
     * False makes the template look up cost objects without the settlement flag.
     */
    @Override
    protected boolean checkIfSettled() {
        return false;
    }
}
