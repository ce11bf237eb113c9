/*
 * Checks, on submit, that every bill set to expand by BOM has a BOM expansion definition, and that
 * the definition has at least one entry row. It makes two passes over the data entities. The first
 * pass collects the ids of the definitions the bills refer to, and one batch load puts those
 * definitions, with their entry rows, into a map. The second pass checks each bill against that
 * map. The entity key decides which field gives the feed mode and which label goes into the error
 * message.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 校验按BOM展开时“BOM展开定义”及其BOM类型必录
 */
public class TranscationProductSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // A set, so bills that share a definition add its id only once to the batch load.
        Set<Long> bomexpandConfigSet = new HashSet<>(16);
        // Maps a definition id to the definition loaded with its entry rows; it stays empty when
        // no bill has a definition.
        Map<Long,DynamicObject> bomexpandConfigMap = new HashMap<>(16);
        //提交数据时，先统一收集bom展开配置，放入到集合中
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject bomexpandconfig = bill.getDynamicObject("bomexpandconfig");
            if (bomexpandconfig != null) {
                bomexpandConfigSet.add((Long) bomexpandconfig.getPkValue());
            }
        }
        //然后一次性查询所有配置，查询后把数据放入到map中用于下面的循环中使用
        if (!bomexpandConfigSet.isEmpty()){
            DynamicObject[] expandconfigs = BusinessDataServiceHelper.load("mpdm_bomexpandconfig", "number,entryentity,entryentity.bomtype",
                    new QFilter[] { new QFilter("id", "in", bomexpandConfigSet) });
            for (DynamicObject expandconfig : expandconfigs) {
                bomexpandConfigMap.put((Long) expandconfig.getPkValue(),expandconfig);
            }
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // "A" is the mode that means expand by BOM; with this default, entity keys other than
            // the two below are always checked, and their message has an empty label.
            String stockmaterials = "A";
            String feedname = "";
            if ("mpdm_transactproduct".equals(this.entityKey)) {
                stockmaterials = bill.getString("stockmaterials");
                feedname =ResManager.loadKDString("用料清单", "TranscationProductSubmitValidator_0", "bd-mpdm-opplugin" , new Object[0]);
            } else if ("mpdm_transactout".equals(this.entityKey)) {
                stockmaterials = bill.getString("feedtype");
                feedname = ResManager.loadKDString("投料方式", "TranscationProductSubmitValidator_1", "bd-mpdm-opplugin" , new Object[0]);
            }
            DynamicObject bomexpandconfig = bill.getDynamicObject("bomexpandconfig");
            // Only bills whose mode is exactly "A" are checked; any other mode, null included,
            // passes.
            if ("A".equals(stockmaterials)) {
                if (bomexpandconfig == null) {//按BOM展开时，若bomexpandconfig为空即报错
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("“%1$s”为按BOM展开，“BOM展开定义”必录。",
                                    "TranscationProductSubmitValidator_2", "bd-mpdm-opplugin" , new Object[0]),
                                    feedname));
                } else {
                    // Takes the definition from the batch load, because only the loaded copy
                    // carries its entry rows with bomtype.
                    DynamicObject bomExpandConfig = bomexpandConfigMap.get((Long) bomexpandconfig.getPkValue());
                    DynamicObjectCollection entryentity = bomExpandConfig.getDynamicObjectCollection("entryentity");
                    // A null or empty entry collection means no BOM type was entered, and this
                    // gets its own message.
                    if ((entryentity == null || entryentity.isEmpty())) {
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("“%1$s”为按BOM展开，“BOM展开定义”中的BOM类型必录。",
                                        "TranscationProductSubmitValidator_3", "bd-mpdm-opplugin" , new Object[0]),
                                        feedname));
                    }

                }
            }
        }
    }
}
