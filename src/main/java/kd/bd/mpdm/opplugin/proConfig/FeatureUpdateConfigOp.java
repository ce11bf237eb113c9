/*
 * Before the operation's transaction runs, this plugin pushes feature data from the submitted
 * entities into linked configuration schemes, and then into linked products.
 * ProductConfigUtils.getDataInfo builds a map from feature type id to a map of feature key to
 * feature object. Scheme ids are handled in batches of up to 1000: locked schemes are skipped,
 * each scheme's feature sub-entries are rebuilt, and only changed schemes are saved. Each scheme
 * batch also fills the shared updateInfo map through beginGetDefInfo. The product step reads
 * updateInfo afterwards, so it must run after all scheme batches.
 */
package kd.bd.mpdm.opplugin.proConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.productConfig.ProductConfigUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FeatureUpdateConfigOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(FeatureUpdateConfigOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Makes sure id and each entry row's featurenum are loaded on the data entities that
        // beforeExecuteOperationTransaction later passes to ProductConfigUtils.getDataInfo.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.featurenum");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Map<Long, Map<Long, DynamicObject>> featureMap = ProductConfigUtils.getDataInfo(dataEntities);
        // An accumulator shared by both steps: every scheme batch adds to it, and the product step
        // reads only its keys and its contents.
        Map<Long, List<DynamicObject>> updateInfo = new HashMap<>(16);


        // Must run first, because updateProductconfigureFeatureInfo depends on the updateInfo that
        // this call fills.
        updateProconfigSchemesFeatureInfo(featureMap, updateInfo);

        updateProductconfigureFeatureInfo(updateInfo);
    }

    private void updateProconfigSchemesFeatureInfo(Map<Long, Map<Long, DynamicObject>> featureMap, Map<Long, List<DynamicObject>> updateInfo) {
        // 根据获得的特征类别去获得所有的关联的配置方案
        log.warn("begin getProconfigSchemeInfoIds " + new Date() + " featureMap.keySet().size = " + featureMap.size());
        // Looks up the schemes linked to any of the feature types found in the submitted entities.
        Set<Long> proConfigSchemeIds = ProductConfigUtils.getProconfigSchemeInfoIds(featureMap.keySet());
        log.warn("end getProconfigSchemeInfoIds " + new Date());
        int i = 0;

        // A set of exactly 1000 ids goes to the else branch as a single call. For 2500 ids, the
        // loop sends batches of 1000 and 1000, and the block after the loop sends the remaining
        // 500.
        if(proConfigSchemeIds.size() > 1000){
            // 1000 一次
            Iterator<Long> iterator = proConfigSchemeIds.iterator();
            Set<Long> schemeIds = new HashSet<>(1000);
            while(iterator.hasNext()){
                Long next = iterator.next();
                schemeIds.add(next);
                if(schemeIds.size() == 1000){
                    log.warn("begin for the " + i + " execute batchUpdateProconfigSchemesFeatureInfo " + new Date());
                    batchUpdateProconfigSchemesFeatureInfo(schemeIds, updateInfo, featureMap);
                    log.warn("end for the " + i + " execute batchUpdateProconfigSchemesFeatureInfo " + new Date());
                    // The same set is reused for the next batch, so it is cleared only after the
                    // batch call has returned.
                    schemeIds.clear();
                }
            }

            if(!schemeIds.isEmpty()){
                log.warn("begin for the " + i + " execute batchUpdateProconfigSchemesFeatureInfo " + new Date());
                batchUpdateProconfigSchemesFeatureInfo(schemeIds, updateInfo, featureMap);
                log.warn("end for the " + i + " execute batchUpdateProconfigSchemesFeatureInfo " + new Date());
            }
        }else{
            log.warn("begin for the " + i + " execute batchUpdateProconfigSchemesFeatureInfo " + new Date());
            batchUpdateProconfigSchemesFeatureInfo(proConfigSchemeIds, updateInfo, featureMap);
            log.warn("end for the " + i + " execute batchUpdateProconfigSchemesFeatureInfo " + new Date());
        }

        log.warn("end execute batchUpdateProconfigSchemesFeatureInfo " + new Date());
    }

    /**
     * Loads one batch of schemes, edits their feature sub-entries in memory, and collects the
     * schemes that changed. It then hands every loaded scheme, changed or not and locked or not,
     * to beginGetDefInfo before saving only the changed ones.
     */
    private void batchUpdateProconfigSchemesFeatureInfo(Set<Long> proConfigSchemeIds, Map<Long, List<DynamicObject>> updateInfo, Map<Long, Map<Long, DynamicObject>> featureMap) {
        DynamicObject[] dataEntity = ProductConfigUtils.getProconfigSchemeInfo(proConfigSchemeIds);


        Set<String> proSchemeIds = Arrays.stream(dataEntity).map(t -> String.valueOf(t.getLong("id"))).collect(Collectors.toSet());
        // Lock ids come back as strings, which is why the scheme ids are turned into strings above
        // and in the check below.
        Set<String> lockIds = ProductConfigUtils.getLockStringIds(proSchemeIds, "pdm_proconfigscheme");

        List<DynamicObject> needUpdateObjs = new ArrayList<>(16);
        // 判断是否要更新配置方案，被锁定的方案跳过
        for (DynamicObject data : dataEntity) {
            long schemeId = data.getLong("id");
            if(lockIds.contains(String.valueOf(schemeId))){
                continue;
            }
            DynamicObjectCollection featureinfo = data.getDynamicObjectCollection("featureinfo");
            boolean isUpdate = false;
            for (DynamicObject feature : featureinfo) {
                DynamicObject featuretype = feature.getDynamicObject("featuretype");
                if (featuretype == null) {
                    continue;
                }
                long featureTypeId = featuretype.getLong("id");

                DynamicObjectCollection subentryentity = feature.getDynamicObjectCollection("subentryentity");

                Map<Long, DynamicObject> map = featureMap.get(featureTypeId);
                // Feature types that do not come from the submitted entities are left untouched.
                if (map == null) {
                    continue;
                }

                // If a feature type has no features, all of its sub-entries are removed. This
                // counts as a change only when there was at least one row to remove.
                if (map.isEmpty()) {
                    if (!subentryentity.isEmpty()) {
                        isUpdate = true;
                        subentryentity.clear();
                    }
                    continue;
                }

                // A new set is made for each feature row. productBeginDelete receives it, and
                // productBeginAdd skips any key recorded in it, so rows for those keys are not
                // added twice.
                Set<Long> hasUsedIds = new HashSet<>(16);
                // The non-short-circuit | makes productBeginDelete run even after an earlier row
                // has already set isUpdate to true.
                isUpdate = isUpdate | ProductConfigUtils.productBeginDelete(subentryentity, map, hasUsedIds);
                boolean isAdd = productBeginAdd(subentryentity, map, hasUsedIds);
                isUpdate = isUpdate | isAdd;
            }
            if (isUpdate) {
                needUpdateObjs.add(data);
            }
        }

        ProductConfigUtils.beginGetDefInfo(dataEntity, updateInfo);

        if(!needUpdateObjs.isEmpty()){
            SaveServiceHelper.save(needUpdateObjs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Appends one sub-entry for each map entry whose key is not in hasUsedIds, storing the feature
     * object and its key as a string. Example: keys {5, 7} with hasUsedIds {5} add one row with
     * featurenumberid "7" and return true.
     */
    private boolean productBeginAdd(DynamicObjectCollection subentryentity, Map<Long, DynamicObject> map, Set<Long> hasUsedIds) {
        boolean isUpdate = false;
        Set<Map.Entry<Long, DynamicObject>> entries = map.entrySet();
        for (Map.Entry<Long, DynamicObject> entry : entries) {
            Long key = entry.getKey();
            if (hasUsedIds.contains(key)) {
                continue;
            }
            DynamicObject dynamicObject = entry.getValue();

            DynamicObject addNew = subentryentity.addNew();
            addNew.set("featureid", dynamicObject);
            addNew.set("featurenumberid", String.valueOf(key));
            isUpdate = true;
        }
        return isUpdate;
    }

    /**
     * Finds the products linked to the keys of updateInfo and updates them in batches of up to
     * 1000. Unlike the scheme step, an empty id set makes no call. Example: 1500 ids run batch 0
     * with 1000 ids and batch 1 with 500, since i counts the full batches.
     */
    private void updateProductconfigureFeatureInfo(Map<Long, List<DynamicObject>> updateInfo) {
        // 定义关联产品的集合
        log.warn("begin getProductInfoIds " + new Date() + " updateInfo.keySet().size = " + updateInfo.size());
        Set<Long> productIds = ProductConfigUtils.getProductInfoIds(updateInfo.keySet());
        log.warn("end getProductInfoIds " + new Date());
        int i = 0;
        log.warn("begin updateProductconfigureFeatureInfo " + new Date());
        log.warn("updateProductconfigureFeatureInfo productIds.size() " + productIds.size());
        if(productIds.size() > 1000){
            Iterator<Long> iterator = productIds.iterator();
            Set<Long> productIdsOnce = new HashSet<>(1000);
            while(iterator.hasNext()){
                Long next = iterator.next();
                productIdsOnce.add(next);
                if(productIdsOnce.size() == 1000){
                    log.warn("begin for the " + i + " execute batchUpdateProductconfigureFeatureInfo" + new Date());
                    ProductConfigUtils.batchUpdateProductconfigureFeatureInfo(productIdsOnce, updateInfo);
                    log.warn("end for the " + i + " execute batchUpdateProductconfigureFeatureInfo" + new Date());
                    i++;
                    productIdsOnce.clear();
                }
            }

            if(!productIdsOnce.isEmpty()){
                log.warn("begin for the " + i + " execute batchUpdateProductconfigureFeatureInfo" + new Date());
                ProductConfigUtils.batchUpdateProductconfigureFeatureInfo(productIdsOnce, updateInfo);
                log.warn("end for the " + i + " execute batchUpdateProductconfigureFeatureInfo" + new Date());
            }
        }else if(!productIds.isEmpty()){
            log.warn("begin for the " + i + " execute batchUpdateProductconfigureFeatureInfo" + new Date());
            ProductConfigUtils.batchUpdateProductconfigureFeatureInfo(productIds, updateInfo);
            log.warn("end for the " + i + " execute batchUpdateProductconfigureFeatureInfo" + new Date());
        }

        log.warn("end updateProductconfigureFeatureInfo " + new Date());
    }

}
