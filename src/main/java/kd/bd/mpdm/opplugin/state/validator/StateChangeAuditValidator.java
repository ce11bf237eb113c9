/*
 * Rejects every bill whose status is not the audited code, adding a localized error to that bill's
 * row that names its bill number. Bills that are already audited pass without a message.
 */
package kd.bd.mpdm.opplugin.state.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 状态变更单审核校验器
 **/
public class StateChangeAuditValidator extends AbstractValidator {
    private static final String STATUS_AUDITED = "C";

    @Override
    public void validate() {
        for(int i = 0;i<dataEntities.length;i++){
            DynamicObject obj = dataEntities[i].getDataEntity();
            String status = obj.getString("status");
            // A null status also fails the check, because equals is called on the constant.
            if (!STATUS_AUDITED.equals(status)){
                //未审核
                String number = obj.getString("number");
                String errMsg = String.format(ResManager.loadKDString("%s未审核，不能进行状态更新。", "StateChangeAuditValidator_1", "bd-mpdm-opplugin", new Object[0]), number);
                this.addErrorMessage(dataEntities[i], errMsg);
            }
        }

    }
}
