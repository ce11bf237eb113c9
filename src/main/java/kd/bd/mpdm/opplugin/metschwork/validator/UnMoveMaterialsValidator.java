/*
 * Mirrors the move check for cancelling. Each bill whose hasmovematerials flag is false gets an
 * error, so only bills already moved can be unmoved.
 */
package kd.bd.mpdm.opplugin.metschwork.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class UnMoveMaterialsValidator extends AbstractValidator {


    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            if (!dynamicObject.getBoolean("hasmovematerials")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString( "没有执行挪料的挪料单不允许取消挪料。", "UnMoveMaterialsValidator_1", "bd-mpdm-opplugin", new Object[0]));
            }
        }
    }

}
