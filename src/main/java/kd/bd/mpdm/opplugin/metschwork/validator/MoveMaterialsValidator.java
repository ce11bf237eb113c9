/*
 * Blocks the move-material operation for each bill whose hasmovematerials flag is already true. It
 * adds one error per such bill so that a bill cannot be moved twice.
 */
package kd.bd.mpdm.opplugin.metschwork.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class MoveMaterialsValidator extends AbstractValidator {

    public static final String BILLNO = "billno";

    public static final String ID = "id";

    public static final String SEQ = "seq";

    public static final String ENTRYID = "entryid";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // Bills with the flag false pass without a message.
            if (dynamicObject.getBoolean("hasmovematerials")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString( "已挪料的挪料单不允许再次挪料。", "MoveMaterialsValidator_1", "bd-mpdm-opplugin", new Object[0]));
            }
        }
    }

}
