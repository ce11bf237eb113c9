/*
 * Checks that each BOM whose material requires an auxiliary property actually has one filled, at
 * three levels: the header product, every component row and every co-product row. validate
 * resolves the header material and BOM type, skips BOMs whose type purpose is "B", and then runs
 * the header check. Only when the header passes does it call copEntryValidate and then
 * entryValidate for the rows. All three share one map, created per validate call, that caches
 * MFTBomValidateBusiness.isAuxpMustInput results by material, type and organization. A metrics
 * record is started before the loop and reported after it.
 */
package kd.bd.mpdm.opplugin.bomtemplet;

import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.business.mftbom.MFTBomValidateBusiness;
import kd.bd.mpdm.common.metrics.IntellExceBizMetricsHelper;
import kd.bd.mpdm.common.metrics.IntellExceBizMetricsRecord;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 启用辅助属性时的数据校验
 */
public class BOMAuxpropertyValidator extends AbstractValidator {

    private static final String MASTERID = "masterid";
    private static final String NUMBER = "number";
    private static final String ENTITY_NAME = "pdm_mftbom";
    /**
     * Entity and operation labels used only for the metrics record, not to look up data.
     */
    private static final String OP_NUMBER = "bom_auxproperty_validate";

    /**
     * 构建辅助属性缓存key
     *
     * @param matInfoId 物料ID
     * @param typeObj   BOM类型
     * @param createObj 创建组织
     * @return 缓存Key
     */
    private static String buildAuxpCacheKey(long matInfoId, DynamicObject typeObj, DynamicObject createObj) {
        // A missing type or organization contributes 0 to the key, so material 1001 with type 5
        // and no organization gives "1001_5_0".
        long typeId = typeObj != null ? typeObj.getLong("id") : 0;
        long orgId = createObj != null ? createObj.getLong("id") : 0;
        return matInfoId + "_" + typeId + "_" + orgId;
    }

    /**
     * 操作校验
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] objs = getDataEntities();
        // Returning here means no metrics record is created or reported for an empty batch.
        if (objs == null || objs.length <= 0) {
            return;
        }
        //埋点
        IntellExceBizMetricsRecord record = new IntellExceBizMetricsRecord();
        record.setEntity(ENTITY_NAME);
        record.setNumber(OP_NUMBER);
        record.recordStartTime();
        // 辅助属性必选校验结果缓存，初始容量按单据数估算
        Map<String, Boolean> auxpMustInputCache = new HashMap<>(Math.max(objs.length * 4, 16));
        for (ExtendedDataEntity obj : objs) {
            DynamicObject bom = obj.getDataEntity();

            DynamicObject matInfoObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "material");
            //支持直取产品编码-物料ID字段，兼容性处理
            if (bom.getDataEntityType().getProperties().containsKey("materialid")) {
                // When the entity declares "materialid", that field replaces "material" even if
                // its value is empty, in which case the missing-material error below is raised.
                matInfoObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "materialid");
            }
            DynamicObject typeObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "type");
            // A missing type is reported with the same message as a missing product code, and it
            // is checked first because the purpose test needs the type.
            if (typeObj == null) {
                this.addErrorMessage(obj, ResManager.loadKDString("产品编码、BOM类型必录。", "BOMAuxpropertyValidator_6", "bd-mpdm-opplugin", new Object[0]));
                continue;
            }
            String purpose = typeObj.getString("purpose");
            // Purpose "B" skips the header, co-product and component checks for this BOM alike.
            if ("B".equals(purpose)) {
                // BOM用途为B时不校验辅助属性
                continue;
            }
            DynamicObject createObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "createorg");
            if (matInfoObj == null) {
                this.addErrorMessage(obj, ResManager.loadKDString("产品编码、BOM类型必录。", "BOMAuxpropertyValidator_6", "bd-mpdm-opplugin", new Object[0]));
                continue;
            }
            // The cached flag depends on the resolved material id plus this BOM's type and
            // creating organization; the same trio is reused for all of this BOM's rows.
            String cacheKey = buildAuxpCacheKey(matInfoObj.getLong("id"), typeObj, createObj);
            Boolean isAuxpMustInput = auxpMustInputCache.get(cacheKey);
            if (isAuxpMustInput == null) {
                isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(matInfoObj, typeObj, createObj);
                auxpMustInputCache.put(cacheKey, isAuxpMustInput);
            }
            //辅助属性
            DynamicObject auxpty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "auxproperty");
            // An error is added only when the flag is true and no auxiliary property is set; when
            // the header fails, the row checks are not run for this BOM.
            if (auxpty == null && isAuxpMustInput) {
                //获取物料编码
                String number = "";
                // A bd_materialmftinfo record holds the code on its master material, so the code
                // is read through masterid; any other material type carries "number" itself.
                if ("bd_materialmftinfo".equals(matInfoObj.getDataEntityType().getName())) {
                    DynamicObject matObj = matInfoObj.getDynamicObject(MASTERID);
                    number = DynamicObjDataUtil.getDynamicObjectStringData(matObj, NUMBER);
                } else {
                    number = DynamicObjDataUtil.getDynamicObjectStringData(matInfoObj, NUMBER);
                }
                this.addErrorMessage(obj, String.format(ResManager.loadKDString("产品编码“%1$s”启用了辅助属性，请填写“辅助属性”。", "BOMAuxpropertyValidator_3", "bd-mpdm-opplugin", new Object[0]), number));
            } else {
                // Co-product rows are checked before component rows, and both add their errors to
                // the same data entity as the header check.
                copEntryValidate(bom, obj, typeObj, createObj, auxpMustInputCache);
                entryValidate(bom, obj, typeObj, createObj, auxpMustInputCache);
            }
        }
        // The count covers every entity passed in, including those skipped or rejected above.
        record.setIdcount(String.valueOf(objs.length));
        IntellExceBizMetricsHelper.bizMetrics(record.getStartTime(), ENTITY_NAME, record.getLabels());
    }

    /**
     * 分录校验
     */
    public void entryValidate(DynamicObject bom, ExtendedDataEntity obj, DynamicObject typeObj, DynamicObject createObj, Map<String, Boolean> auxpMustInputCache) {
        // A value that is not a DynamicObjectCollection is treated the same as an empty one and
        // gives the empty-component error.
        Object entryObj = DynamicObjDataUtil.getDynamicObjectData(bom, "entry");
        DynamicObjectCollection entrys = null;
        if (entryObj instanceof DynamicObjectCollection) {
            entrys = (DynamicObjectCollection) entryObj;
        }
        if (entrys == null || entrys.isEmpty()) {
            this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录不能为空。", "BOMAuxpropertyValidator_1", "bd-mpdm-opplugin", new Object[0])));
            return;
        }
        for (int i = 0; i < entrys.size(); ++i) {
            DynamicObject entry = entrys.get(i);
            //支持直取下游组件编码-物料ID字段，兼容性处理
            DynamicObject entryMatInfoObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entrymaterial");
            if (entry.getDataEntityType().getProperties().containsKey("entrymaterialid")) {
                // As with the header, a declared "entrymaterialid" field overrides "entrymaterial"
                // even when its value is empty.
                entryMatInfoObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
            }
            if (entryMatInfoObj == null) {
                // A component row without material is an error, but the remaining rows are still
                // checked.
                this.addErrorMessage(obj, ResManager.loadKDString("请填写组件编码。", "BOMAuxpropertyValidator_5", "bd-mpdm-opplugin", new Object[0]));
                continue;
            }
            String cacheKey = buildAuxpCacheKey(entryMatInfoObj.getLong("id"), typeObj, createObj);
            Boolean isAuxpMustInput = auxpMustInputCache.get(cacheKey);
            if (isAuxpMustInput == null) {
                isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(entryMatInfoObj, typeObj, createObj);
                auxpMustInputCache.put(cacheKey, isAuxpMustInput);
            }

            //辅助属性
            DynamicObject entryauxproperty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entryauxproperty");
            if (entryauxproperty == null && isAuxpMustInput) {
                //获取物料编码
                String number = "";
                if ("bd_materialmftinfo".equals(entryMatInfoObj.getDataEntityType().getName())) {
                    DynamicObject entryMatObj = entryMatInfoObj.getDynamicObject(MASTERID);
                    number = DynamicObjDataUtil.getDynamicObjectStringData(entryMatObj, NUMBER);
                } else {
                    number = DynamicObjDataUtil.getDynamicObjectStringData(entryMatInfoObj, NUMBER);
                }

                // The row number in the message is 1-based (i + 1), so the first row is reported
                // as row 1.
                this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%1$s行,组件编码“%2$s”启用了辅助属性，请填写“辅助属性”。", "BOMAuxpropertyValidator_4", "bd-mpdm-opplugin", new Object[0]), i + 1, number));
            }
        }
    }

    /**
     * 联副产品分录校验
     *
     * @param bom        BOM实体
     * @param obj        错误信息实体
     * @param typeObj    BOM类型
     * @param createObj  创建组织
     * @param auxpMustInputCache 辅助属性必选缓存
     */
    public void copEntryValidate(DynamicObject bom, ExtendedDataEntity obj, DynamicObject typeObj, DynamicObject createObj, Map<String, Boolean> auxpMustInputCache) {
        // 校验联副产品物料是否启用辅助属性
        DynamicObjectCollection copEntryCol = bom.getDynamicObjectCollection("copentry");
        // A null co-product collection is allowed; unlike the component rows, an empty one is not
        // an error.
        if (copEntryCol == null) {
            return;
        }
        for (int i = 0; i < copEntryCol.size(); i++) {
            DynamicObject entry = copEntryCol.get(i);
            // Here the field is read directly from the entry rather than through
            // DynamicObjDataUtil; a declared "copentrymaterialid" field takes precedence.
            DynamicObject copEntryMaterial = entry.getDynamicObject("copentrymaterial");
            //支持直取联副产品物料ID字段
            if (entry.getDataEntityType().getProperties().containsKey("copentrymaterialid")) {
                copEntryMaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "copentrymaterialid");
            }
            if (copEntryMaterial == null) {
                // Co-product rows without material are skipped silently, with no error.
                continue;
            }
            String cacheKey = buildAuxpCacheKey(copEntryMaterial.getLong("id"), typeObj, createObj);

            Boolean isAuxpMustInput = auxpMustInputCache.get(cacheKey);
            if (isAuxpMustInput == null) {
                isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(copEntryMaterial, typeObj, createObj);
                auxpMustInputCache.put(cacheKey, isAuxpMustInput);
            }
            DynamicObject copEntryAuxProperty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "copentryauxproperty");
            if (copEntryAuxProperty == null && isAuxpMustInput) {
                String number = "";
                if ("bd_materialmftinfo".equals(copEntryMaterial.getDataEntityType().getName())) {
                    DynamicObject copEntryMatObj = copEntryMaterial.getDynamicObject(MASTERID);
                    number = DynamicObjDataUtil.getDynamicObjectStringData(copEntryMatObj, NUMBER);
                } else {
                    number = DynamicObjDataUtil.getDynamicObjectStringData(copEntryMaterial, NUMBER);
                }
                // The row number is 1-based, as for component rows.
                this.addErrorMessage(obj, String.format(ResManager.loadKDString("联副产品分录第%1$s行，物料编码“%2$s”已启用辅助属性，请填写“辅助属性”。", "BOMAuxpropertyValidator_7", "bd-mpdm-opplugin", new Object[0]), i + 1, number));
            }
        }
    }
}
