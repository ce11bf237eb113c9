/*
 * Supplies the template cost-object validator for unshut. It checks selected rows plus their
 * direct children, uses a message naming financially closed cost objects, and uses the settled
 * lookup.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;

public class OrderUnshutVerifyCostValidator extends OrderVerifyCostValidatorTpl {

    @Override
    protected List<Long> getEntryIdsToValidate() {
        ExtendedDataEntity[] entities = getDataEntities();
        // 根据操作选项，获取指定行的分录ID
        String selectRowStr = this.getOption().getVariableValue("operateOption");
        Map<String, List<String>> selectRowMap = AtomServiceUtilsOp.getBillSelectRowInfoMap(selectRowStr);
        // 当前所有生产订单指定分录ID都需要进行检查
        List<Long> orderAllEntryIds = new ArrayList<>();
        for (ExtendedDataEntity entity : entities) {
            DynamicObject orderObj = entity.getDataEntity();
            Set<Long> billEntryIds = AtomServiceUtilsOp.findBillEntryIds(selectRowMap, orderObj.getString("billno"));
            for (DynamicObject treeEntry : orderObj.getDynamicObjectCollection("treeentryentity")) {
                long entryId = treeEntry.getLong("id");
                long entryPid = treeEntry.getLong("pid");
                // A row is included if it was selected itself or through its pid; for example,
                // selecting 100 also covers a row whose pid is 100.
                if (billEntryIds.contains(entryId) || billEntryIds.contains(entryPid)){
                    orderAllEntryIds.add(entryId);
                }
            }
        }
        return orderAllEntryIds;
    }

    @Override
    protected String getErrorMessageInfo() {
        return ResManager.loadKDString("生产工单%1$s第%2$s行存在成本对象且已财务关闭，不允许反关闭（成本对象：%3$s）。", "OrderUnshutVerifyCostValidator_1", "bd-mpdm-opplugin", new Object[0]);
    }

    @Override
    protected boolean checkIfSettled() {
        // True makes the template call the three-argument lookup with the settled flag set.
        return true;
    }

}
