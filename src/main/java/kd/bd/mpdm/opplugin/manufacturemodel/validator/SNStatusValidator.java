/*
 * Checks that, on report entries whose serial numbers carry an inspection status, each mapped
 * quantity field equals the number of serial numbers having the matching status. An mpdm_snsta_map
 * record for the bill entity pairs entry field names (fieldvalue) with status values (snstavalue).
 * preparePropertys adds those fields and sumentry.seq to the set it gets from the superclass.
 * validate collects the bill and entry ids for checkSnStatus, which loads serial numbers from
 * sbs_billsnrelation_mmc and compares the counts entry by entry. Each bill with mismatches gets
 * one error listing the seq of the failing entries.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class SNStatusValidator extends AbstractValidator {


    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        // seq is read in checkSnStatus to name the mismatched entries in the error message.
        fields.add("sumentry.seq");
        // 获取状态字段加载
        DynamicObject snstaMap = BusinessDataServiceHelper.loadSingleFromCache("mpdm_snsta_map",
                "bizentity,billtypeentry.fieldvalue,billtypeentry.snstavalue", new QFilter[]{
                        new QFilter("bizentity.number", "=", this.getValidateContext().getBillEntityType().getName())
                });
        // Without a mapping record only seq is added.
        if (snstaMap != null) {
            DynamicObjectCollection entrys = snstaMap.getDynamicObjectCollection("billtypeentry");
            for (DynamicObject entry : entrys) {
                // Mapping rows with a blank field name add no property.
                if (StringUtils.isNotEmpty(entry.getString("fieldvalue"))) {
                    fields.add("sumentry." + entry.getString("fieldvalue"));
                }
            }
        }
        return super.preparePropertys();
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> reportBillIds = new ArrayList<>(dataEntities.length);
        List<Long> reportEntryIds = new ArrayList<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject report = dataEntity.getDataEntity();
            reportBillIds.add(report.getLong("id"));
            DynamicObjectCollection sumEntry = report.getDynamicObjectCollection("sumentry");
            for (DynamicObject sum : sumEntry) {
                reportEntryIds.add(sum.getLong("id"));
            }
        }

        //序列号管理
        this.checkSnStatus(reportBillIds, reportEntryIds, dataEntities);
    }


    /**
     * 汇报分录录入了序列号状态时，校验分录上各状态字段的数量与对应状态的序列号数量是否一致。
     *
     * @param reportBillIds  汇报单标识集合
     * @param reportEntryIds 汇报单分录标识集合
     * @param dataEntities   扩展实体结构集合
     */
    private void checkSnStatus(List<Long> reportBillIds, List<Long> reportEntryIds, ExtendedDataEntity[] dataEntities) {
        QFilter filter1 = new QFilter("billid", "in", reportBillIds);
        QFilter filter2 = new QFilter("entryid", "in", reportEntryIds);


        // filter1.and(filter2) merges both conditions into filter1; the query returns one row per
        // serial number with its inspecttype.
        DynamicObjectCollection sns = QueryServiceHelper.query("sbs_billsnrelation_mmc",
                "billid,entryid,entryentity.snnumber snnumber,entryentity.inspecttype",
                new QFilter[]{filter1.and(filter2)});
        DynamicObject snstaMap = BusinessDataServiceHelper.loadSingleFromCache("mpdm_snsta_map",
                "bizentity,billtypeentry.fieldvalue,billtypeentry.snstavalue", new QFilter[]{
                        new QFilter("bizentity.number", "=", this.getEntityKey())
                });
        // Nothing to check when the batch has no serial numbers or no status mapping exists for
        // the entity.
        if (sns.isEmpty()) {
            return;
        }
        if (snstaMap == null) {
            return;
        }
        // Groups the serial numbers by billid_entryid, the same key form built for each entry
        // below.
        Map<String, List<DynamicObject>> snObjs = sns.stream().collect(Collectors.groupingBy(item -> {
            return item.getString("billid") + "_" + item.getString("entryid");
        }));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject report = dataEntity.getDataEntity();
            DynamicObjectCollection sumEntry = report.getDynamicObjectCollection("sumentry");
            StringJoiner joiner = new StringJoiner(",");
            for (DynamicObject sum : sumEntry) {
                String key = report.getString("id") + "_" + sum.getString("id");
                if (snObjs.containsKey(key)) {
                    List<DynamicObject> billSns = snObjs.get(key);
                    long inspectTypeCount = billSns.stream().filter(item -> {
                        return StringUtils.isNotEmpty(item.getString("entryentity.inspecttype"));
                    }).count();
                    // Entries where no serial number has any inspecttype are not checked at all.
                    if (inspectTypeCount > 0) {
                        DynamicObjectCollection billTypeMapping = snstaMap.getDynamicObjectCollection("billtypeentry");
                        for (DynamicObject billMapping : billTypeMapping) {
                            String field = billMapping.getString("fieldvalue");
                            String snStav = billMapping.getString("snstavalue");
                            // Mapping rows whose field is not a property of the entry, or that
                            // have no status value, are skipped.
                            if (sum.containsProperty(field) && StringUtils.isNotEmpty(snStav)) {
                                Long count = this.getFieldValue(sum, field);
                                Long snStavCount = billSns.stream().filter(item -> {
                                    return snStav.equals(item.getString("entryentity.inspecttype"));
                                }).count();
                                // For example, a field quantity of 5 against 3 serial numbers with
                                // that status is a mismatch; break stops at the first mismatch, so
                                // each entry is listed at most once.
                                if (!Objects.equals(count, snStavCount)) {
                                    joiner.add(sum.getString("seq"));
                                    break;
                                }
                            }
                        }

                    }
                }
            }
            if (joiner.length() > 0) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("汇报信息行“%1$s”，录入了序列号状态，但是存在相应状态的序列号数量和分录行对应状态数量不匹配。", "SNStatusValidator_1", "bd-mpdm-opplugin", new Object[0]), joiner));
            }


        }

    }


    /**
     * Reads a quantity field as a long: null gives 0, a BigDecimal is truncated (2.5 gives 2), and
     * any other value is parsed from its text, with unparsable text such as "2.5" giving 0.
     */
    private Long getFieldValue(DynamicObject sumEntry, String field) {
        Long v = 0L;
        Object fieldV = sumEntry.get(field);
        if (fieldV == null) {
            return v;
        }
        if (fieldV instanceof BigDecimal) {
            v = ((BigDecimal) fieldV).longValue();
        } else {
            try {
                v = Long.valueOf(fieldV.toString());
            } catch (NumberFormatException e) {
                return v;
            }
        }
        return v;

    }
}
