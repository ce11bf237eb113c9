/*
 * Blocks unaudit and unbackflush on four report bill types when a summary entry is itself
 * backflush-closed, or when a closed backflush stock record points at that entry. validate first
 * filters by operation and entity. It then calls existBomClose once for the whole batch, so the
 * stock table is queried a single time. Finally it walks each bill's entries and collects 1-based
 * row numbers into two comma lists. At most one error is added per bill.
 */
package kd.bd.mpdm.opplugin.report.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 反审核/取消倒冲时校验：分录行已倒冲关闭，或分录存在倒冲关闭的组件，则不允许操作
 **/
public class BackFlushCloseValidator extends AbstractValidator {

    /**
     * Maps each handled entity key to the name of its entry collection. Every current key maps to
     * "sumentry".
     */
    private static final Map<String, String> ENTITY_ENTRYNAME = new HashMap<>();
    /**
     * Value of an entry's backflushstatus that marks the row itself as closed.
     */
    private static final String CLOSE_BACKFLUSH = "CLOSE";


    static {
        ENTITY_ENTRYNAME.put("pom_mftorderreport", "sumentry");
        ENTITY_ENTRYNAME.put("sfc_processreportbill", "sumentry");
        ENTITY_ENTRYNAME.put("prop_mftorderreport", "sumentry");
        ENTITY_ENTRYNAME.put("prop_processreportbill", "sumentry");

    }

    @Override
    public Set<String> preparePropertys() {
        // Adds backflushstatus to the loaded properties so validate can read it from each entry.
        Set<String> propertys = super.preparePropertys();
        propertys.add("backflushstatus");
        return propertys;
    }

    @Override
    public void validate() {

        String operationKey = this.getOperateKey();
        if (!"unaudit".equals(operationKey)
            && !"unbackflush".equals(operationKey)) {
            return;
        }
        String opName = this.getOperationName();
        String entityKey = this.getEntityKey();
        // Entity keys missing from ENTITY_ENTRYNAME have no entry name, so they pass unchecked.
        if (!ENTITY_ENTRYNAME.containsKey(this.getEntityKey())) {
            return;
        }
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        String entryName = ENTITY_ENTRYNAME.get(entityKey);
        // 查询存在倒冲关闭组件的分录
        Map<Long, Boolean> bomClose = existBomClose(extendedDataEntities, entryName);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            StringJoiner closedRows = new StringJoiner(",");

            // 存在子件明细倒冲关闭的
            StringJoiner closedComponentRows = new StringJoiner(",");

            DynamicObjectCollection entryCol = entity.getDynamicObjectCollection(entryName);
            for (int i = 0; i < entryCol.size(); i++) {
                // 倒冲状态
                if (CLOSE_BACKFLUSH.equals(entryCol.get(i).getString("backflushstatus"))) {
                    closedRows.add(String.valueOf(i + 1));
                    continue;
                }
                // bomClose values are always true, so only the presence of the entry id marks a
                // closed component.
                if (bomClose.containsKey(entryCol.get(i).getLong("id"))) {
                    closedComponentRows.add(String.valueOf(i + 1));
                }
            }
            String errMsg = "";

            // Rows hold 1-based positions: closed entries at indexes 0 and 2 give "1,3" in the
            // message. The continue means a bill with self-closed rows never also gets the
            // component message.
            if (closedRows.length() > 0) {
                errMsg =
                    String.format(
                        ResManager.loadKDString("第“%1$s”行分录已经倒冲关闭，不允许%2$s。",
                            "BackFlushCloseValidator_m0", "bd-mpdm-opplugin", new Object[0]),
                        closedRows, opName);
                this.addErrorMessage(extendedDataEntity, errMsg);
                continue;
            }
            if (closedComponentRows.length() > 0) {
                errMsg =
                    String.format(
                        ResManager.loadKDString("第“%1$s”行分录存在倒冲关闭的组件，不允许%2$s。",
                            "BackFlushCloseValidator_m1", "bd-mpdm-opplugin", new Object[0]),
                        closedComponentRows, opName);
                this.addErrorMessage(extendedDataEntity, errMsg);
            }
        }

    }


    /**
     * Gathers the id of every entry of every bill into one list. It then runs a single query on
     * im_mdc_backflushstock for records whose sourcebillentryid is in that list and whose bfstatus
     * is CLOSED. Several closed records for one entry collapse into one key mapped to true.
     */
    private Map<Long, Boolean> existBomClose(ExtendedDataEntity[] extendedDataEntities, String entryName) {
        Map<Long, Boolean> bomClose = new HashMap<>();
        List<Long> sourceBillEntryids = new ArrayList<>(extendedDataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryCol = entity.getDynamicObjectCollection(entryName);
            for (DynamicObject dynamicObject : entryCol) {
                sourceBillEntryids.add(dynamicObject.getLong("id"));
            }
        }

        QFilter filter =
            new QFilter("sourcebillentryid", "in", sourceBillEntryids);
        filter.and(new QFilter("bfstatus", "=", "CLOSED"));

        DynamicObjectCollection bomCloseCol =
            QueryServiceHelper.query("im_mdc_backflushstock",
                "sourcebillentryid,bfstatus",
                new QFilter[]{filter});
        for (DynamicObject record : bomCloseCol) {
            bomClose.put(record.getLong("sourcebillentryid"), true);

        }
        return bomClose;
    }
}
