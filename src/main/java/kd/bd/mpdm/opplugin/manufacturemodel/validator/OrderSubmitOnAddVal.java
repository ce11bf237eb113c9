/*
 * Checks orders before release: the bill needs a transaction type and at least one entry, and each
 * entry needs a material, a quantity above zero and a planned start that is not after its planned
 * end. Each message uses the entry's position plus one as its row number.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 生产订单“下达”操作校验：工单须有事务类型和分录；每行分录须有物料、数量大于0，计划开工时间不晚于计划完工时间
 */
public class OrderSubmitOnAddVal extends AbstractValidator {

    /**
     * Every rule is checked on every bill and each broken rule adds its own message, so one bill
     * can get several.
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Only the presence of the transaction type is tested.
            if (bill.get("transactiontype") == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("工单未录入事务类型，不能提交。",
                        "OrderSubmitOnAddVal_0", "bd-mpdm-opplugin", new Object[0]));
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("treeentryentity");
            // An empty entry list gives this message, and the row loop below then does nothing.
            if (entries.isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("工单没有分录，不能提交。",
                        "OrderSubmitOnAddVal_1", "bd-mpdm-opplugin", new Object[0]));
            }
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                if (entry.get("material") == null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录未录入物料。",
                            "OrderSubmitOnAddVal_2", "bd-mpdm-opplugin", new Object[0]), i + 1));
                }
                // Zero and negative quantities both fail; for example, qty 0 has signum 0 and is
                // reported.
                if (entry.getBigDecimal("qty").signum() <= 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录的数量须大于0。",
                            "OrderSubmitOnAddVal_3", "bd-mpdm-opplugin", new Object[0]), i + 1));
                }
                Date begin = entry.getDate("planbegintime");
                Date end = entry.getDate("planendtime");
                // Equal start and end times pass, and if either time is missing the order of the
                // times is not checked.
                if (begin != null && end != null && begin.after(end)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录的计划开工时间晚于计划完工时间。",
                            "OrderSubmitOnAddVal_4", "bd-mpdm-opplugin", new Object[0]), i + 1));
                }
            }
        }
    }
}
