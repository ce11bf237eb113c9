/*
 * Keeps configuration schemes and the product configurations that reference them in step with
 * changed feature types. The intended flow is: getDataInfo maps feature types to their features,
 * getProconfigSchemeInfoIds and getProconfigSchemeInfo find and load affected schemes,
 * productBeginDelete trims stale feature rows, beginGetDefInfo snapshots each scheme's feature
 * rows, and getProductInfoIds with batchUpdateProductconfigureFeatureInfo copies those rows onto
 * unlocked product configurations. The updateInfo map is the state handed from the scheme step to
 * the product step.
 */
package kd.bd.mpdm.common.productConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 产品配置工具：特征类别变化后，同步配置方案（pdm_proconfigscheme）和产品配置（pdm_productconfigure）上的特征。
 * 两者的特征都在 featureinfo 分录（featuretype 特征类别），特征值在其子分录 subentryentity
 * （featureid 特征，featurenumberid 特征 id 文本）。
 */
public class ProductConfigUtils {

    public static final String PROCONFIG_SCHEME = "pdm_proconfigscheme";
    public static final String PRODUCT_CONFIGURE = "pdm_productconfigure";

    private ProductConfigUtils() {
    }

    /**
     * 特征类别 id -> (特征 id -> 特征)。特征取自类别分录 entryentity 的 featurenum；没有特征的类别得到空映射。
     */
    public static Map<Long, Map<Long, DynamicObject>> getDataInfo(DynamicObject[] featureTypes) {
        // Linked maps keep feature types and their features in input order; a repeated feature
        // type id replaces the earlier entry.
        Map<Long, Map<Long, DynamicObject>> featureMap = new LinkedHashMap<>(16);
        for (DynamicObject featureType : featureTypes) {
            Map<Long, DynamicObject> features = new LinkedHashMap<>(16);
            for (DynamicObject row : featureType.getDynamicObjectCollection("entryentity")) {
                DynamicObject feature = row.getDynamicObject("featurenum");
                if (feature != null) {
                    features.put(feature.getLong("id"), feature);
                }
            }
            featureMap.put(featureType.getLong("id"), features);
        }
        return featureMap;
    }

    /** 使用这些特征类别的配置方案 id。 */
    public static Set<Long> getProconfigSchemeInfoIds(Set<Long> featureTypeIds) {
        return queryIds(PROCONFIG_SCHEME, "featureinfo.featuretype", featureTypeIds);
    }

    public static DynamicObject[] getProconfigSchemeInfo(Set<Long> schemeIds) {
        return BusinessDataServiceHelper.load(schemeIds.toArray(), EntityMetadataCache.getDataEntityType(PROCONFIG_SCHEME));
    }

    /** 这些单据中正被他人锁定（编辑中）的 id。 */
    public static Set<String> getLockStringIds(Set<String> ids, String entity) {
        // Ids are compared as strings, so callers convert long ids with String.valueOf first.
        return DataMutex.lockedIds(entity, ids);
    }

    /**
     * 删除特征已不在 features 中（或重复）的特征值行；保留行的特征 id 记入 hasUsedIds。有删除时返回 true。
     */
    public static boolean productBeginDelete(DynamicObjectCollection subentryentity, Map<Long, DynamicObject> features,
                                             Set<Long> hasUsedIds) {
        boolean isUpdate = false;
        Iterator<DynamicObject> iterator = subentryentity.iterator();
        while (iterator.hasNext()) {
            DynamicObject row = iterator.next();
            DynamicObject feature = row.getDynamicObject("featureid");
            // A row without a feature gets id 0 and is removed unless features happens to hold key
            // 0.
            long featureId = feature == null ? 0L : feature.getLong("id");
            // A row survives only if its feature is still allowed and not yet seen; e.g. features
            // {5,7} and rows 5,9,5 keep the first 5, drop 9 and the second 5, return true and
            // leave 5 in hasUsedIds.
            if (features.containsKey(featureId) && hasUsedIds.add(featureId)) {
                continue;
            }
            // Removing through the iterator keeps the ongoing traversal valid.
            iterator.remove();
            isUpdate = true;
        }
        return isUpdate;
    }

    /** 每个方案的特征行（配置方案 id -> featureinfo 行），供同步产品配置。 */
    public static void beginGetDefInfo(DynamicObject[] schemes, Map<Long, List<DynamicObject>> updateInfo) {
        for (DynamicObject scheme : schemes) {
            // The list is a new ArrayList over the same row objects, so later edits to the rows
            // are visible through it.
            updateInfo.put(scheme.getLong("id"), new ArrayList<>(scheme.getDynamicObjectCollection("featureinfo")));
        }
    }

    /** 引用这些配置方案的产品配置 id。 */
    public static Set<Long> getProductInfoIds(Set<Long> schemeIds) {
        return queryIds(PRODUCT_CONFIGURE, "proconfigscheme", schemeIds);
    }

    /** 字段值在 values 中的单据 id。 */
    private static Set<Long> queryIds(String entity, String field, Set<Long> values) {
        Set<Long> ids = new LinkedHashSet<>(16);
        // An empty value set returns at once and no query is run.
        if (values.isEmpty()) {
            return ids;
        }
        // The linked set drops duplicate ids while keeping the order the query returned.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter(field, "in", values).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * 产品配置的每个特征类别行，特征值改为其配置方案同类别行的特征值；未被锁定且有变化的产品配置才保存。
     */
    public static void batchUpdateProductconfigureFeatureInfo(Set<Long> productIds, Map<Long, List<DynamicObject>> updateInfo) {
        DynamicObject[] products = BusinessDataServiceHelper.load(productIds.toArray(),
                EntityMetadataCache.getDataEntityType(PRODUCT_CONFIGURE));
        Set<String> ids = new HashSet<>(16);
        for (DynamicObject product : products) {
            // Ids are collected as strings because the lock lookup takes string ids.
            ids.add(String.valueOf(product.getLong("id")));
        }
        Set<String> lockIds = getLockStringIds(ids, PRODUCT_CONFIGURE);
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject product : products) {
            List<DynamicObject> schemeRows = updateInfo.get(product.getLong("proconfigscheme_id"));
            // Products whose scheme has no snapshot, or that are locked by others, are left
            // untouched and not saved.
            if (schemeRows == null || lockIds.contains(String.valueOf(product.getLong("id")))) {
                continue;
            }
            boolean isUpdate = false;
            for (DynamicObject productRow : product.getDynamicObjectCollection("featureinfo")) {
                long featureTypeId = productRow.getLong("featuretype_id");
                // If several scheme rows share the feature type, each is applied in turn, so the
                // last one decides the result.
                for (DynamicObject schemeRow : schemeRows) {
                    if (schemeRow.getLong("featuretype_id") == featureTypeId) {
                        // The compound OR keeps isUpdate true once any row has changed.
                        isUpdate |= syncFeatures(productRow.getDynamicObjectCollection("subentryentity"),
                                schemeRow.getDynamicObjectCollection("subentryentity"));
                    }
                }
            }
            if (isUpdate) {
                changed.add(product);
            }
        }
        if (!changed.isEmpty()) {
            // All changed products are saved in one batch; nothing is saved when none changed.
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Feature id lists are compared in order, so the same ids in a different order count as a
     * change: [1,2] against [2,1] rewrites the rows.
     */
    private static boolean syncFeatures(DynamicObjectCollection target, DynamicObjectCollection source) {
        List<Long> before = new ArrayList<>();
        target.forEach(row -> before.add(row.getLong("featureid_id")));
        List<Long> after = new ArrayList<>();
        source.forEach(row -> after.add(row.getLong("featureid_id")));
        if (before.equals(after)) {
            return false;
        }
        // The target rows are replaced wholesale; only featureid and featurenumberid are copied
        // from each source row.
        target.clear();
        for (DynamicObject row : source) {
            DynamicObject added = target.addNew();
            added.set("featureid", row.getDynamicObject("featureid"));
            added.set("featurenumberid", row.getString("featurenumberid"));
        }
        return true;
    }
}
