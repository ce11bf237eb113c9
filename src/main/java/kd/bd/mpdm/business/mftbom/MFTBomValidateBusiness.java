/*
 * Decides whether a BOM entry's material must carry an auxiliary property, from the material's
 * switch and the BOM type.
 */
package kd.bd.mpdm.business.mftbom;

import kd.bd.mpdm.business.helper.MaterialHelper;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生产BOM校验业务
 */
public class MFTBomValidateBusiness {

    private MFTBomValidateBusiness() {
    }

    /**
     * 物料在该 BOM 类型、组织下是否必须填写辅助属性：物料启用了辅助属性，且 BOM 类型没有声明不校验辅助属性
     * （noauxpcheck）。
     */
    public static boolean isAuxpMustInput(DynamicObject material, DynamicObject bomType, DynamicObject createOrg) {
        if (!MaterialHelper.isUseAuxpty(material)) {
            return false;
        }
        // A null BOM type does not lift the check, so the auxiliary property is then required.
        return bomType == null || !bomType.getBoolean("noauxpcheck");
    }
}
