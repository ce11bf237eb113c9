/*
 * Checks that the serial numbers reported against each manufacturing order entry stay consistent
 * across its operations, for batches of report bills that carry serial numbers. validate collects
 * the batch's bill, entry and order ids. needCheckSN gates the work on whether any serial-number
 * relation row exists for the batch. checkReportOprNotSame then joins every report entry that is
 * not charged off for those order entries with the order entry's base quantity. It groups those
 * entries by order entry and by processseq_oprno, attaches their serial numbers from
 * sbs_billsnrelation, and reports two kinds of error. One is for operations whose serial numbers
 * are not all found in a "full" operation. The other is for operations holding more duplicate
 * serial numbers than their summed rework quantity.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 序列号在操作上唯一校验
 *
 */
public class SNProcessReportValidator  extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> orderBillId = new ArrayList<>(dataEntities.length);
        List<Long> orderEntryId = new ArrayList<>(dataEntities.length);

        List<Long> reportBillIds = new ArrayList<>(dataEntities.length);
        List<Long> reportEntryIds = new ArrayList<>(dataEntities.length);
        // Errors are routed back to entities by bill number through this map, so when two entities
        // share a bill number only the later one is kept.
        Map<String,ExtendedDataEntity> billnoDataEntity = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject report = dataEntity.getDataEntity();
            reportBillIds.add(report.getLong("id"));
            billnoDataEntity.put(report.getString("billno"),dataEntity);
            DynamicObjectCollection sumEntry = report.getDynamicObjectCollection("sumentry");
            for (DynamicObject sum : sumEntry) {
                reportEntryIds.add(sum.getLong("id"));
                String manufactureid = sum.getString("manufactureid");
                DynamicObject manufactureEntryId = sum.getDynamicObject("manufactureentryid");
                // Entries lacking either the order id or the order entry are left out of the order
                // filters, though their ids still count toward needCheckSN.
                if(StringUtils.isNotEmpty(manufactureid) && manufactureEntryId != null) {
                    orderBillId.add(Long.parseLong(manufactureid));
                    orderEntryId.add(manufactureEntryId.getLong("id"));
                }
            }
        }

        //序列号管理
        if(this.needCheckSN(reportBillIds, reportEntryIds)) {
            // Runs only when at least one bill or entry of the batch has a serial-number relation
            // row.
            checkReportOprNotSame(orderBillId, orderEntryId,billnoDataEntity);
        }
    }



    /**
     * 按工单分录和工序归集未冲销汇报单的序列号并校验：
     * 1.各工序的序列号应包含在第一个序列号数量等于工单基本数量的工序的序列号中；
     * 2.同一工序重复的序列号数量不能超过返工基本数量。
     *
     * @param orderBillId      工单标识集合
     * @param orderEntryId     工单分录标识集合
     * @param billnoDataEntity 单据编号与扩展实体的对应关系
     **/
    private void checkReportOprNotSame(List<Long> orderBillId, List<Long> orderEntryId, Map<String,ExtendedDataEntity> billnoDataEntity) {
        List<Long> linkReportBillIds = new ArrayList<>(billnoDataEntity.size());
        List<Long> linkReportEntryIds = new ArrayList<>(billnoDataEntity.size());
        // Order entry key (manufactureid_manufactureentryid) maps to operation key
        // (processseq_oprno), which maps to report keys (billId_entryId).
        Map<String,Map<String,List<String>>> orderEntry_opr_reports = new HashMap(billnoDataEntity.size());
        // Same two-level keys, holding the rework base quantity summed per operation; filled only
        // for sfc_processreportbill.
        Map<String,Map<String,Long>> orderEntry_opr_reworkQty = new HashMap(billnoDataEntity.size());
        Map<String,BigDecimal> orderEntry_baseQty = new HashMap(billnoDataEntity.size());
        // billId_entryId to bill number, used to find the bills that receive error messages.
        Map<String,String> reportId_EntryID_billno = new HashMap(billnoDataEntity.size());


        // manufactureid is compared as text, so the order ids are turned into strings; the order
        // query likewise exposes its id as text (orderid) so the join keys below compare equal.
        List<String> strOrderBillId = orderBillId.stream().map(String::valueOf).collect(Collectors.toList());
        // The filter is on order ids rather than on the batch's bill ids, so reports of this
        // entity already saved against the same orders also take part in the comparison.
        QFilter qFilter = new QFilter("sumentry.manufactureid", "in", strOrderBillId);
        qFilter.and(new QFilter("sumentry.manufactureentryid", "in", orderEntryId));
        String reportQuerysql = "id,billno,billstatus,ischargeoff,sumentry.id,sumentry.manufactureid,sumentry.manufactureentryid,sumentry.processseq,sumentry.oprno,sumentry.ischargeoffed";
        // The rework column is selected only for this entity; for the others the rework map stays
        // empty and every rework quantity later counts as 0.
        if("sfc_processreportbill".equals(this.getEntityKey())){
            reportQuerysql += ",sumentry.checkreworkbaseqty";
        }
        DataSet reportDataSet = ORM.create().queryDataSet(SNProcessReportValidator.class.getName(), this.getEntityKey(), reportQuerysql, qFilter.toArray());
        QFilter orderFilter = new QFilter("id","in",orderBillId);
        orderFilter.and(new QFilter("treeentryentity.id","in",orderEntryId));
        // The order entity is chosen by getOrderType, and each order entry row supplies its
        // baseqty.
        DataSet orderDataSet = ORM.create().queryDataSet(SNProcessReportValidator.class.getName(), this.getOrderType(this.getEntityKey()), "concat(id,'') as orderid,treeentryentity.id orderentryid,treeentryentity.baseqty baseqty", orderFilter.toArray());
        // A left join keeps report rows whose order entry is not found, with a null baseqty;
        // try-with-resources closes the joined dataset.
        try (DataSet reportOrderDataSet = reportDataSet.leftJoin(orderDataSet).on("sumentry.manufactureid", "orderid").on("sumentry.manufactureentryid", "orderentryid").select(reportDataSet.getRowMeta().getFieldNames(), orderDataSet.getRowMeta().getFieldNames()).finish()) {
            while (reportOrderDataSet.hasNext()) {
                Row row = reportOrderDataSet.next();
                Long reportBillId = row.getLong("id");
                Long reportEntryId = row.getLong("sumentry.id");
                String status = row.getString("billstatus");
                boolean ischargeoff = row.getBoolean("ischargeoff");
                boolean ischargeoffed = row.getBoolean("sumentry.ischargeoffed");
                // Rows where either the bill's ischargeoff or the entry's ischargeoffed is true
                // add neither serial numbers nor rework quantity.
                if (ischargeoff || ischargeoffed) {
                    continue;
                }
                reportId_EntryID_billno.put(reportBillId+"_"+reportEntryId,row.getString("billno"));

                linkReportBillIds.add(reportBillId);
                linkReportEntryIds.add(reportEntryId);
                String manufactureid = row.getString("sumentry.manufactureid");
                String manufactureentryid = row.getString("sumentry.manufactureentryid");
                String processseq = row.getString("sumentry.processseq");
                String oprno = row.getString("sumentry.oprno");
                //按照工单和工序序列号、工序归类汇报单、序列号
                Map<String, List<String>> opr_reports = orderEntry_opr_reports.computeIfAbsent(manufactureid + "_" + manufactureentryid, key -> new HashMap<>());
                List<String> reports = opr_reports.computeIfAbsent(processseq + "_" + oprno, key -> new ArrayList<>());
                reports.add(reportBillId + "_" + reportEntryId);
                String baseQty= row.getString("baseqty");
                // When baseQty is null the mapping function returns null and computeIfAbsent
                // stores nothing, so a later row for the same order entry can still supply the
                // quantity.
                orderEntry_baseQty.computeIfAbsent(manufactureid + "_" + manufactureentryid, key -> baseQty == null ? null : new BigDecimal(baseQty));
                //如果是工序汇报，需要将工序从工序获取返工基本数量
                if ("sfc_processreportbill".equals(this.getEntityKey())) {
                    // Only rows whose bill status is "C" contribute their checkreworkbaseqty; it
                    // is truncated to a long, and other rows add 0.
                    Long reworkqty = "C".equalsIgnoreCase(status) && row.getBigDecimal("sumentry.checkreworkbaseqty") != null ? row.getBigDecimal("sumentry.checkreworkbaseqty").longValue() : 0;
                    Map<String, Long> opr_reworkQty = orderEntry_opr_reworkQty.computeIfAbsent(manufactureid + "_" + manufactureentryid, key -> new HashMap<>());
                    // Sums across rows, for example two rows for the same operation with 2 and 3
                    // give 5.
                    Long preReworkQty = opr_reworkQty.computeIfAbsent(processseq + "_" + oprno, key -> 0L);
                    opr_reworkQty.put(processseq + "_" + oprno, preReworkQty + reworkqty);
                }

            }
        }
        Map<String, List<String>> report_Sn = new HashMap(linkReportBillIds.size());

        QFilter snFilter = new QFilter("billid", "in", linkReportBillIds);
        snFilter.and(new QFilter("entryid", "in", linkReportEntryIds));
        // One row per serial number; the billid_entryid key matches the report keys built in the
        // join loop.
        try (DataSet snDataSet = ORM.create().queryDataSet(SNProcessReportValidator.class.getName(), "sbs_billsnrelation", "billid,entryid,entryentity.snnumber", snFilter.toArray())) {
            while (snDataSet.hasNext()) {
                Row row = snDataSet.next();
                String billid = row.getString("billid");
                String entryid = row.getString("entryid");
                String snnumber = row.getString("entryentity.snnumber");
                report_Sn.computeIfAbsent(billid + "_" + entryid, key -> new ArrayList<>()).add(snnumber);
            }
        }
        for (Map.Entry<String, Map<String, List<String>>> entry : orderEntry_opr_reports.entrySet()) {
            BigDecimal baseQty = orderEntry_baseQty.get(entry.getKey());
            Map<String, List<String>> opr_reports = entry.getValue();
            //按照工序和序列号排列
            // Without the order entry there is no base quantity, so no operation counts as full.
            int baseQtyInt = baseQty == null ? -1 : baseQty.intValue();
            Map<String, Long> opr_reworkQty = orderEntry_opr_reworkQty.get(entry.getKey());
            Map<String, List<String>> opr_sn = new HashMap<>(opr_reports.size());
            Set<String> reportBillNos = new HashSet<>(opr_reports.size());
            String firstFullOpr = null;
            for (Map.Entry<String, List<String>> opr_report : opr_reports.entrySet()) {
                String opr = opr_report.getKey();
                List<String> reports = opr_report.getValue();
                List<String> sns = new ArrayList<>(reports.size());
                for (String report : reports) {
                    // A report entry with no serial numbers adds nothing, and its bill number is
                    // not collected, so that bill gets no error from this order entry.
                    if(report_Sn.get(report)!=null) {
                        sns.addAll(report_Sn.get(report));
                        reportBillNos.add(reportId_EntryID_billno.get(report));
                    }
                }
                // The first operation in map iteration whose serial count equals the integer base
                // quantity becomes the reference, for example baseqty 3.00 gives 3, and [A,B,C]
                // qualifies; duplicates count toward the size.
                if (firstFullOpr == null && sns.size()==baseQtyInt) {
                    firstFullOpr = opr;
                }
                opr_sn.put(opr, sns);
            }
            if (firstFullOpr != null) {
                List<String> fistFullOprSn = opr_sn.get(firstFullOpr);
                StringJoiner oprIndex = new StringJoiner(",");
                for (Map.Entry<String, List<String>> opr_sn_entry : opr_sn.entrySet()) {
                    String opr = opr_sn_entry.getKey();
                    // Every operation, the reference one included, must have all its serials
                    // inside the reference set; with reference {A,B,C}, an operation holding [A,D]
                    // is flagged because of D.
                    if (!new HashSet<>(fistFullOprSn).containsAll(opr_sn_entry.getValue())) {
                        oprIndex.add(opr);
                    }
                }
                if (oprIndex.length() > 0) {
                    // Errors go to each bill of the current batch that contributed serial numbers
                    // to any operation of this order entry, not only to the bill of the flagged
                    // operation.
                    for (String reportBillno : reportBillNos) {
                        if(billnoDataEntity.containsKey(reportBillno)) {
                            String[] firstFullOprSp = firstFullOpr.split("_");
                            // One message per operation that is not contained in the full one.
                            for (String opr : oprIndex.toString().split(",")) {
                                String[] oprIndexSp = opr.split("_");
                                // Operation keys that do not split into exactly two parts on "_"
                                // produce no message.
                                if (firstFullOprSp.length == 2 && oprIndexSp.length == 2) {
                                    this.addErrorMessage(billnoDataEntity.get(reportBillno), String.format(ResManager.loadKDString("工序序列“%1$s”工序号“%2$s”的序列号应与工序序列“%3$s”工序号“%4$s”的序列号保持一致。", "SNProcessReportValidator_0", "bd-mpdm-opplugin", new Object[0]), oprIndexSp[0], oprIndexSp[1],firstFullOprSp[0],firstFullOprSp[1]));
                                }
                            }
                        }
                    }
                }
            }
            StringJoiner distinctOprIndex = new StringJoiner(",");
            for (Map.Entry<String, List<String>> opr_sn_entry : opr_sn.entrySet()) {
                String opr = opr_sn_entry.getKey();
                List<String> sns = opr_sn_entry.getValue();
                // Operations without an accumulated rework quantity allow no duplicates.
                Long reworkQty = opr_reworkQty != null ? opr_reworkQty.getOrDefault(opr, 0L) : 0L;
                // Counts duplicates as list size minus distinct size, for example [A,B,A,A] gives
                // 4 - 2 = 2, which is flagged when the rework quantity is 1.
                if (sns.size() - new HashSet<>(sns).size() > reworkQty) {
                    distinctOprIndex.add(opr);
                }
            }
            if (distinctOprIndex.length() > 0) {
                for (String reportBillno : reportBillNos) {
                    if(billnoDataEntity.containsKey(reportBillno)) {
                        for (String opr : distinctOprIndex.toString().split(",")) {
                            String[] oprIndexSp = opr.split("_");
                            this.addErrorMessage(billnoDataEntity.get(reportBillno), String.format(ResManager.loadKDString("工序序列“%1$s”工序号“%2$s”的汇报单，存在重复的序列号。", "SNProcessReportValidator_1", "bd-mpdm-opplugin", new Object[0]), oprIndexSp[0], oprIndexSp[1]));
                        }
                    }
                }
            }

        }

    }


    /**
     * Returns true as soon as any relation row matches both the bill ids and the entry ids; only
     * existence is read.
     */
    private boolean needCheckSN(List<Long> reportBillIds, List<Long> reportEntryIds) {
        QFilter snFilter = new QFilter("billid", "in", reportBillIds);
        snFilter.and(new QFilter("entryid", "in", reportEntryIds));
        try (DataSet snDataSet = ORM.create().queryDataSet(SNProcessReportValidator.class.getName(), "sbs_billsnrelation", "id", snFilter.toArray())) {
            return snDataSet.hasNext();
        }
    }


    /**
     * om_processreport reads om_mftorder orders, and every other report entity reads pom_mftorder.
     */
    private String getOrderType(String reportName) {
        switch (reportName) {
            case "om_processreport":
                return "om_mftorder";
            default:
                return "pom_mftorder";
        }
    }
}
