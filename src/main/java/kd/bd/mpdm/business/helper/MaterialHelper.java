/*
 * Reads two switches from the material master, accepting either a material or its manufacturing
 * info.
 */
package kd.bd.mpdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料主档的开关。传入的物料可以是物料（bd_material）或其生产信息（bd_materialmftinfo，经 masterid 到物料）。
 */
public class MaterialHelper {

    private MaterialHelper() {
    }

    /** 物料是否启用物料版本（isenablematerialversion） */
    public static Boolean isEnableMaterialVersion(DynamicObject material) {
        DynamicObject master = master(material);
        // A null material, or manufacturing info without a masterid, gives false rather than null.
        return master != null && master.getBoolean("isenablematerialversion");
    }

    /** 物料是否启用辅助属性（isuseauxpty） */
    public static Boolean isUseAuxpty(DynamicObject material) {
        DynamicObject master = master(material);
        return master != null && master.getBoolean("isuseauxpty");
    }

    private static DynamicObject master(DynamicObject material) {
        if (material == null) {
            return null;
        }
        // The kind of object is decided by its entity type name. Any type other than
        // bd_materialmftinfo is treated as the master itself.
        if ("bd_materialmftinfo".equals(material.getDynamicObjectType().getName())) {
            return material.getDynamicObject("masterid");
        }
        return material;
    }
}
