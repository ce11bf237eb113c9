/*
 * Rejects a BOM on save, submit or audit when another record of the same entity type already has
 * the same key: organization scope, product, BOM type, configured code for purpose "C", version,
 * replacement number, WBS and auxiliary property. For each data entity it rebuilds a list of
 * QFilters, adding one per key field and adding errors for missing required fields. It then
 * queries for matching records and lists any found in a single error. Engineering change BOMs
 * (pdm_ecobom) are only queried when isEcoInitVersion finds an initial-version row.
 * Control-strategy and organization-filter caches in BomUtils may be filled during the loop and
 * are cleared in the finally block.
 */
package kd.bd.mpdm.opplugin.bomtemplet;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.business.helper.MaterialHelper;
import kd.bd.mpdm.common.bomcache.BomUtils;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 保存、提交、审核时校验BOM唯一性，唯一性信息：组织、产品编码、BOM类型、版本号、替代号、wbs和辅助属性
 */
public class BOMSaveValidator extends AbstractValidator {

    /**
     * scm
     */
    public static final DBRoute scmDBRoute = new DBRoute("scm");

    /**
     * validate runs only for the three listed operation keys and never throws for a duplicate; it
     * reports through addErrorMessage.
     */
    @Override
    public void validate() {
        String operate = this.getOperateKey();
        ExtendedDataEntity[] objs = this.getDataEntities();


        if (objs == null || objs.length <= 0) {
            return;
        }

        if (!("save".equalsIgnoreCase(operate) || "submit".equalsIgnoreCase(operate) || "audit".equalsIgnoreCase(operate))) {
            return;
        }
        List<QFilter> qFilterList = new ArrayList<>();
        // These flags become true once any BOM uses the matching cache, so the finally block
        // clears each cache at most once after the whole batch.
        boolean isUseBomCtrlStrategyCache = false, isUseBomOrgFilterCache = false;
        try {
            for (ExtendedDataEntity obj : objs) {
                DynamicObject bom = obj.getDataEntity();
                if (bom == null) {
                    continue;
                }
                IDataEntityType mainEntityType = bom.getDataEntityType();
                if (mainEntityType == null) {
                    continue;
                }
                String entityKey = mainEntityType.getName();
                //清理上一条数据过滤项
                qFilterList.clear();

                //过滤自己
                Long id = (Long) bom.getPkValue();
                // An unsaved BOM has primary key 0, so there is nothing to exclude; a saved one
                // must not match itself.
                if (!"0".equalsIgnoreCase(id.toString())) {
                    QFilter qFilter = new QFilter("id", "!=", id);
                    qFilterList.add(qFilter);
                }
                //控制策略为空时从缓存获取并回填
                String ctrlStrategy = DynamicObjDataUtil.getDynamicObjectStringData(bom, "ctrlstrategy");
                // A blank control strategy is filled from the cache and written back onto the BOM,
                // so the entity itself is changed.
                if (StringUtils.isBlank(ctrlStrategy)) {
                    ctrlStrategy = BomUtils.getBomCtrlStrategyCache(entityKey);
                    isUseBomCtrlStrategyCache = true;
                    bom.set("ctrlstrategy", ctrlStrategy);
                }

                //创建组织
                DynamicObject createOrg = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "createorg");
                if (createOrg == null) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“创建组织”。", "BOMSaveValidator_6", "bd-mpdm-opplugin", new Object[0])));
                    continue;
                } else {
                    // The cached organization filter may be null, in which case the query has no
                    // organization restriction.
                    QFilter qFilter = BomUtils.getBomOrgFilterCache(createOrg, entityKey, ctrlStrategy);
                    isUseBomOrgFilterCache = true;
                    if (qFilter != null) {
                        qFilterList.add(qFilter);
                    }
                    qFilter = new QFilter("createorg", "=", createOrg.getLong("id"));
                }


                //产品编码
                String fieldName = "material";
                DynamicObject material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "material");
                //支持直取产品编码-物料ID字段，兼容性处理
                if (bom.getDataEntityType().getProperties().containsKey("materialid")) {
                    material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "materialid");
                    // fieldName follows whichever material field was read, so the filter targets
                    // the same column.
                    fieldName = "materialid";
                }
                if (material == null) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“产品编码”。", "BOMSaveValidator_7", "bd-mpdm-opplugin", new Object[0])));
                    continue;
                } else {
                    String entityName = material.getDynamicObjectType().getName();
                    // For a bd_materialmftinfo record the query filters "materialid" by the master
                    // material's id, not by the record's own key.
                    if ("bd_materialmftinfo".equals(entityName)) {
                        DynamicObject matObj = material.getDynamicObject("masterid");
                        QFilter qFilter = new QFilter("materialid", "=", matObj.getLong("id"));
                        qFilterList.add(qFilter);
                    } else {
                        Long matId = (Long) material.getPkValue();
                        QFilter qFilter = new QFilter(fieldName, "=", matId);
                        qFilterList.add(qFilter);
                    }
                }
                //BOM类型
                DynamicObject type = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "type");
                String purpose;
                if (type == null) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“BOM类型”。", "BOMSaveValidator_8", "bd-mpdm-opplugin", new Object[0])));
                    continue;
                } else {
                    QFilter qFilter = new QFilter("type", "=", type.getPkValue());
                    qFilterList.add(qFilter);
                    //BOM用途
                    purpose = type.getString("purpose");

                    DynamicObject configuredcode = bom.getDynamicObject("configuredcode");
                    // Purpose "C" without a configured code ends this BOM's check with no error
                    // and no query.
                    if ("C".equals(purpose) && configuredcode == null) {
                        continue;
                    } else if (configuredcode != null && "C".equals(purpose)) {
                        qFilter = new QFilter("configuredcode", "=", configuredcode.getPkValue());
                        qFilterList.add(qFilter);
                    }
                }

                // 版本号
                Boolean isEnableMaterVersion = MaterialHelper.isEnableMaterialVersion(material);
                Boolean isVersion = DynamicObjDataUtil.getDynamicObjectBooleanData(type, "isversion");
                DynamicObject version = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "version");
                // Version is required when either the material enables versions or the BOM type
                // has isversion set.
                if (version == null && (isEnableMaterVersion || isVersion)) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“版本号”。", "BOMSaveValidator_9", "bd-mpdm-opplugin", new Object[0])));
                    continue;
                }

                // An absent version becomes 0, so a BOM without a version only matches others that
                // also have none; replacement number and WBS below work the same way.
                Long versionPK = 0L;
                if (version != null) {
                    versionPK = Long.parseLong(version.getPkValue().toString());
                }
                QFilter qFilter = new QFilter("version", "=", versionPK);
                qFilterList.add(qFilter);
                //替代号
                Boolean isUseAuxpty = MaterialHelper.isUseAuxpty(material);
                DynamicObject replace = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "replaceno");
                Long replacepk = 0L;
                if (replace != null) {
                    replacepk = Long.parseLong(replace.getPkValue().toString());
                }
                QFilter reqFilter = new QFilter("replaceno", "=", replacepk);
                qFilterList.add(reqFilter);

                // wbs
                DynamicObject wbs = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "wbs");
                Long wbsPk = 0L;
                if (wbs != null) {
                    wbsPk = Long.parseLong(wbs.getPkValue().toString());
                }
                QFilter wbsFilter = new QFilter("wbs", "=", wbsPk);
                qFilterList.add(wbsFilter);


                //辅助属性
                DynamicObject auxpty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "auxproperty");

                //已填写辅助属性或物料未启用辅助属性时，按辅助属性过滤
                if (auxpty != null || !isUseAuxpty) {
                    Long auxptypk = 0L;
                    if (auxpty != null) {
                        auxptypk = Long.parseLong(auxpty.getPkValue().toString());
                    }
                    qFilter = new QFilter("auxproperty", "=", auxptypk);
                    qFilterList.add(qFilter);
                }

                // 数据库查询一定不能传空的过滤器
                if (StringUtils.isNotBlank(entityKey) && !qFilterList.isEmpty()) {
                    DynamicObjectCollection exists = null;
                    if ("pdm_ecobom".equals(entityKey)) {
                        // 工程变更单仅在初始版本时校验唯一性
                        exists = new DynamicObjectCollection();
                        if (isEcoInitVersion(bom)) {
                            exists = QueryServiceHelper.query(entityKey, "id,number,createorg.name orgName", qFilterList.toArray(new QFilter[qFilterList.size()]));
                        }

                    } else {
                        exists = QueryServiceHelper.query(entityKey, "id,number,createorg.name orgName", qFilterList.toArray(new QFilter[qFilterList.size()]));
                    }
                    StringBuilder error = new StringBuilder();
                    StringBuilder msg = new StringBuilder();
                    // The message is assembled from fragments and then formatted once: %1$s takes
                    // the creating organization's name and %2$s the list of conflicts.
                    if ("pdm_ecobom".equals(entityKey)) {
                        msg.append(String.format(ResManager.loadKDString("工程变更单为初始版本时%s", "BOMSaveValidator_23", "bd-mpdm-opplugin", new Object[0]), ","));
                    }
                    msg.append(ResManager.loadKDString("在使用组织“%1$s”下存在“产品编码”、“BOM类型”、“版本号”、“替代号”、“辅助属性”一样的数据。",
                            "BOMSaveValidator_17", "bd-mpdm-opplugin", new Object[0]));
                    if ("C".equals(purpose)) {
                        msg.append(String.format(ResManager.loadKDString("%1$s配置号%2$s", "BOMSaveValidator_19", "bd-mpdm-opplugin", new Object[0]),
                                "、“", "”"));
                    }
                    msg.append(ResManager.loadKDString("相同的BOM数据“%2$s”，请至少修改一项。",
                            "BOMSaveValidator_18", "bd-mpdm-opplugin", new Object[0]));
                    for (DynamicObject o : exists) {
                        if (error.length() > 0) {
                            error.append("、");
                        }
                        // Each conflict appears as number(orgName), joined with "、", e.g.
                        // "B001(OrgA)、B002(OrgB)".
                        error.append(String.format("%1$s(%2$s)", o.getString("number"), o.getString("orgName")));
                    }
                    if (error.length() > 0) {
                        this.addErrorMessage(obj, String.format(msg.toString(), DynamicObjDataUtil.getDynamicObjectStringData(createOrg, "name"), error.toString()));
                    }
                }

            }
        } finally {
            // Cleanup runs even if a query or lookup throws, so cache entries do not outlive this
            // validation.
            if (isUseBomOrgFilterCache) {
                BomUtils.removeBomOrgFilterCeche();
            }

            if (isUseBomCtrlStrategyCache) {
                BomUtils.removeBomCtrlStrategyCeche();
            }
        }
    }


    /**
     * 是否是工程变更单的初始版本
     *
     * @param bom 工程变更单DY
     * @return true:是 false:否
     */
    private boolean isEcoInitVersion(DynamicObject bom) {
        // Returns true as soon as one row exists in t_pdm_bomecopentry for this change BOM with
        // fentryversioncontrol 'D'; the query runs against the "scm" route, and the
        // try-with-resources closes the data set after the first row.
        boolean isExists = false;
        String querySql = "select fentryid from t_pdm_bomecopentry where fecobomid  = ? and fentryversioncontrol  = 'D' ";
        try (DataSet ds = DB.queryDataSet(BOMSaveValidator.class.getName() + "_isEcoInitVersion", scmDBRoute, querySql, new Object[]{bom.getPkValue()})) {
            for (Row row : ds) {
                isExists = true;
                break;
            }
        }
        return isExists;
    }
}
