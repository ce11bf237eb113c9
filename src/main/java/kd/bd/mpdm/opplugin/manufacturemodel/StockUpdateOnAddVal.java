/*
 * Checks component lists before an update that re-expands them: each list must point at an
 * existing order of the matching order entity, and no BOM-expanded entry may have a picked
 * quantity. The failing rows are gathered so that one message per list names all their row
 * numbers.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 更新组件清单校验：清单须有对应的工单；按BOM展开的分录已领料时不允许重新展开
 */
public class StockUpdateOnAddVal extends AbstractValidator {

    @Override
    public void validate() {
        // The order entity name is derived once from this validator's entity key, so every bill is
        // checked against the same order entity.
        String orderName = EntityNameUtils.getEntityName(EntityNameUtils.STOCK, EntityNameUtils.ORDER, this.getEntityKey());
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject stock = dataEntity.getDataEntity();
            String orderId = stock.getString("orderid");
            // The numeric test runs first so Long.valueOf is only reached with digits; a list that
            // fails the order check skips the picking check.
            if (!StringUtils.isNumeric(orderId) || !QueryServiceHelper.exists(orderName, Long.valueOf(orderId))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("组件清单对应的工单不存在，不允许更新。",
                        "StockUpdateOnAddVal_0", "bd-mpdm-opplugin", new Object[0]));
                continue;
            }
            List<String> pickedSeqs = new ArrayList<>(4);
            for (DynamicObject entry : stock.getDynamicObjectCollection("stockentry")) {
                // Any nonzero picked quantity counts, negative as well as positive, and rows not
                // expanded from the BOM are never blocked.
                if (entry.getBoolean("isbomextend") && MPDMMftGenStocksUtils.getPickedQty(entry).signum() != 0) {
                    pickedSeqs.add(entry.getString("seq"));
                }
            }
            if (!pickedSeqs.isEmpty()) {
                // The seq values are joined with commas, so rows 2 and 5 give "2,5" in the
                // message.
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行组件已领料，不允许按BOM重新展开。",
                        "StockUpdateOnAddVal_1", "bd-mpdm-opplugin", new Object[0]), String.join(",", pickedSeqs)));
            }
        }
    }
}
