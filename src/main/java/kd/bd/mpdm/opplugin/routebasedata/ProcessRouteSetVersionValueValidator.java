/*
 * Checks each process route in the batch. A route with no version is rejected when its material
 * uses material versions; every other route gets routeversion set from its version's number.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import kd.bd.mpdm.business.helper.MaterialHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 工艺路线版本值：物料启用物料版本时必须填写版本（version）；路线版本（routeversion）取版本的编码，
 * 没有版本时清空。
 */
public class ProcessRouteSetVersionValueValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extData : getDataEntities()) {
            DynamicObject route = extData.getDataEntity();
            DynamicObject version = route.getDynamicObject("version");
            // The material is looked up only when the version is missing, because && stops as soon
            // as a version is present.
            if (version == null && MaterialHelper.isEnableMaterialVersion(route.getDynamicObject("material"))) {
                addErrorMessage(extData, ResManager.loadKDString("物料启用了物料版本，请填写“版本”。",
                        "ProcessRouteSetVersionValueValidator_0", "bd-mpdm-opplugin"));
                continue;
            }
            // Rejected routes skip this line. A route with no version gets an empty string rather
            // than null, so a route that passes never keeps an earlier code.
            route.set("routeversion", version == null ? "" : version.getString("number"));
        }
    }
}
