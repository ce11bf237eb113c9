/*
 * Rejects submission of any bill whose colsmap entry collection is empty, adding one localized
 * error per such bill; bills with at least one row pass untouched.
 */
package kd.bd.mpdm.opplugin.directdelmatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;

/**
 * description: 提交校验器
 *
 */
public class DirectDevMatchSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // colsmap is the field mapping entry; CollectionUtils.isEmpty treats both a null
            // collection and a zero-row one as missing, so either case raises the required-field
            // message.
            DynamicObjectCollection colsmap = bill.getDynamicObjectCollection("colsmap");
            // 字段映射
            if (CollectionUtils.isEmpty(colsmap)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写必录信息“字段映射”。",
                        "DirectDevMatchSubmitValidator_0", "bd-mpdm-opplugin"));
            }
        }
    }
}
