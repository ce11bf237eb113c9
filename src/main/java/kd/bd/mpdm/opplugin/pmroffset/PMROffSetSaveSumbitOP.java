/*
 * Before the save or submit transaction, builds a config JSON for each offset scheme with
 * PMROffSetSchemeResolver.buildConfigJson and stores it in configjson_tag. onPreparePropertys
 * loads the header fields and the entryentity row fields so the resolver can read them from the
 * operation's objects. Any resolver exception becomes a KDBizException and stops the operation.
 */
package kd.bd.mpdm.opplugin.pmroffset;

import java.util.List;

import kd.bd.mpdm.business.pmroffset.PMROffSetSchemeResolver;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 冲减配置方案保存提交操作插件
 * 在 beginOperationTransaction 中解析配置并写入 JSON 到 configjson_tag
 *
 */
public class PMROffSetSaveSumbitOP extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(PMROffSetSaveSumbitOP.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The entryentity-prefixed keys load fields of the child rows; the other keys are header
        // fields.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bizentity");
        fieldKeys.add("bizexeqtyfield");
        fieldKeys.add("bizrequiretypefield");
        fieldKeys.add("bizorder");
        fieldKeys.add("osentity");
        fieldKeys.add("osorder");
        fieldKeys.add("ospassqtyfield");
        fieldKeys.add("osquareqfield");
        fieldKeys.add("osrequiretypefield");
        fieldKeys.add("oswbsfield");
        fieldKeys.add("osbdprojectfield");
        fieldKeys.add("entryentity.bizentitykey");
        fieldKeys.add("entryentity.osentitykey");
        fieldKeys.add("entryentity.comparesymbol");
        fieldKeys.add("configjson_tag");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty batch returns without touching any scheme.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Each scheme is resolved separately. A failure is logged and fails the operation, so no
        // scheme is saved with a stale configjson_tag.
        for (DynamicObject schemeObj : dataEntities) {
            try {
                String configJson = PMROffSetSchemeResolver.buildConfigJson(schemeObj);
                // A null or empty result leaves the scheme's current configjson_tag unchanged
                // rather than clearing it.
                if (configJson != null && !configJson.isEmpty()) {
                    schemeObj.set("configjson_tag", configJson);
                    logger.info("冲减方案配置解析完成, schemeId={}", schemeObj.getLong("id"));
                }
            } catch (Exception ex) {
                logger.error("冲减方案配置解析异常, schemeId={}", schemeObj.getLong("id"), ex);
                // The user sees the localized prefix followed by the original exception's message.
                // The full exception is kept only in the error log.
                throw new KDBizException(ResManager.loadKDString("冲减方案配置解析异常：", "PMROffSetSaveSumbitOP_0", "bd-mpdm-opplugin") + ex.getMessage());
            }
        }
    }
}
