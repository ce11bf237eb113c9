/*
 * Re-points serial-number archive rows from a process-report line to the production order behind
 * that line when the report is submitted. dealSNMain reads the bill-to-serial relation records for
 * the submitted bills. It maps each report line to its order and order entry, then loads the
 * archive rows currently occupied by those lines. For each serial number, the first archive row is
 * updated to be occupied by the order, with getOrderType choosing the order entity. Any further
 * rows with the same number are deleted, and both writes run in a new transaction.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.mpdm.opplugin.manufacturemodel.validator.SNProcessReportValidator;
import kd.bd.mpdm.opplugin.manufacturemodel.validator.SNStatusValidator;
import kd.bd.mpdm.opplugin.manufacturemodel.validator.SNVadidatorCrack;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class SNHandleCrackOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Both process-report bill types get the crack, process-report and status validators;
        // pom_mftorderreport gets only the status validator.
        if("om_processreport".equals(this.billEntityType.getName())
        || "sfc_processreportbill".equals(this.billEntityType.getName())) {
            e.addValidator(new SNVadidatorCrack());
            e.addValidator(new SNProcessReportValidator());
            e.addValidator(new SNStatusValidator());
        }

        if("pom_mftorderreport".equals(this.billEntityType.getName())) {
            e.addValidator(new SNStatusValidator());
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        // Serial handling applies only to submit on the two process-report types;
        // afterExecuteOperationTransaction makes the same call again once the operation
        // transaction has finished.
        if("submit".equals(operationKey)){
            if("om_processreport".equals(this.billEntityType.getName())
                    || "sfc_processreportbill".equals(this.billEntityType.getName())) {
                dealSNMain(entities);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        if("submit".equals(operationKey)){
            if("om_processreport".equals(this.billEntityType.getName())
                    || "sfc_processreportbill".equals(this.billEntityType.getName())) {
                    dealSNMain(entities);
            }
        }
    }

    /**
     * Expects every bill to have its sumentry collection loaded. If no relation record matches, it
     * returns early and changes nothing in the database.
     */
    private void dealSNMain(DynamicObject[] bills) {
        List<Object> billIds = new ArrayList<>(bills.length);
        List<Object> billEntryIds = new ArrayList<>(bills.length);
        for(DynamicObject bill : bills) {
            billIds.add(bill.getLong("id"));
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("sumentry");
            for(DynamicObject billEntry : billEntrys) {
                billEntryIds.add(billEntry.getLong("id"));
            }
        }

        // The bill and line conditions are separate IN lists joined with and, so a row can match a
        // bill and a line that are not paired; the grouping key below is what pairs them.
        QFilter filter1 = new QFilter("billid", "in", billIds);
        QFilter filter2 = new QFilter("entryid", "in", billEntryIds);
        DynamicObjectCollection sns = QueryServiceHelper.query("sbs_billsnrelation", "billid,entryid,entryentity.snnumber snnumber",
                new QFilter[]{filter1.and(filter2)});
        if(sns.isEmpty()) {
            return;
        }
        //单据id+单据行id -> 序列号
        Map<String, List<DynamicObject>> snObjs = sns.stream().collect(Collectors.groupingBy(k -> k.getString("billid") + "_" + k.getString("entryid")));
        Map<String, Long[]> billEntry_orderID_orderEntryId = new HashMap<>(); //billEntry:[orderID, orderEntryId]
        //报工单下的所有序列号
        List<Object> allSns = new ArrayList<>(snObjs.size());
        for(DynamicObject report : bills) { //遍历报工单
            String billId = report.getString("id");
            DynamicObjectCollection billentry = report.getDynamicObjectCollection("sumentry");
            for(DynamicObject entry : billentry) { //遍历汇总明细页签
                String entryId = entry.getString("id");
                String key = billId+"_"+entryId;
                String manufactureid = entry.getString("manufactureid");
                // A missing order-entry reference becomes an empty string, so the line gets no
                // order mapping; its duplicate archive rows are still deleted below. Both ids must
                // be numeric for Long.valueOf.
                String manufactureentryid = entry.getDynamicObject("manufactureentryid") == null ? "" : entry.getDynamicObject("manufactureentryid").getString("id");
                if(StringUtils.isNotEmpty(manufactureid) && StringUtils.isNotEmpty(manufactureentryid)) {
                    billEntry_orderID_orderEntryId.put(key, new Long[]{Long.valueOf(manufactureid), Long.valueOf(manufactureentryid)});
                }
                List<DynamicObject> snObj = snObjs.get(key);
                if(snObj != null) {
                    // Serial numbers from all lines go into one flat list that feeds the archive
                    // query's number filter.
                    snObj.forEach(k -> allSns.add(k.getString("snnumber")));
                }
            }
        }

        //查询序列号档案-被报工单占用信息
        SqlBuilder querySql = new SqlBuilder();
        // Limits the result to rows occupied by this report type whose bill, line and serial
        // number are among those collected; each of these is an independent IN condition.
        querySql.append("select fid,fnumber,foccupybillid,foccupybillentryid from t_bd_snmainfile where foccupybilltype = ?", new Object[]{billEntityType.getName()});
        querySql.appendIn("and foccupybillid ", billIds);
        querySql.appendIn("and foccupybillentryid ", billEntryIds);
        querySql.appendIn("and fnumber ", allSns);
        Map<String, List<Long>> numberFids = new HashMap<>(snObjs.size());//<序列号,[ids]>
        Map<String, String> numberOccupy = new HashMap<>(snObjs.size());//<序列号,fbilid_fentryiId>
        //可能存在重复的序列号
        try (DataSet dataSet = DB.queryDataSet("", DBRoute.basedata, querySql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                List<Long> fids = numberFids.computeIfAbsent(row.getString("fnumber"), k -> new ArrayList<>());
                fids.add(row.getLong("fid"));
                numberOccupy.put(row.getString("fnumber"), row.getString("foccupybillid") + "_" + row.getString("foccupybillentryid"));
            }
        }
        List<Object[]> updateParams = new ArrayList<>(snObjs.size());
        List<Object> neeedDelIds = new ArrayList<>(snObjs.size());
        // Example: fids [11, 12, 13] for one number update 11 when its occupying line has an order
        // mapping, and always delete 12 and 13.
        for (Map.Entry<String, List<Long>> entry : numberFids.entrySet()) { //遍历序列号占用信息
            String number = entry.getKey();
            List<Long> ids =entry.getValue();
            String occupy = numberOccupy.get(number);
            Long[] orderID_orderEntryId = billEntry_orderID_orderEntryId.get(occupy);
            if(orderID_orderEntryId != null) {
                // The array follows the update statement's placeholders in order: order id, order
                // entry id, order entity name, archive fid.
                updateParams.add(new Object[]{orderID_orderEntryId[0], orderID_orderEntryId[1], getOrderType(billEntityType.getName()), ids.get(0)});
            }
            if(ids.size() > 1) { //需要删除的占用信息
                neeedDelIds.addAll(ids.subList(1, ids.size()));
            }
        }
        // Runs in its own new transaction, separate from the operation's. Any failure rolls back
        // both the update and the delete together, and the exception is rethrown to the operation.
        try (TXHandle tx = TX.requiresNew()) {
            try{
                // Each statement is skipped when it has nothing to do, so neither an empty batch
                // nor an empty IN list is sent.
                if(!updateParams.isEmpty()) {
                    DB.executeBatch(DBRoute.basedata, "update t_bd_snmainfile set foccupybillid=?,foccupybillentryid=?,foccupybilltype=? where fid=?", updateParams);
                }
                if(!neeedDelIds.isEmpty()) {
                    SqlBuilder deleteSql = new SqlBuilder();
                    deleteSql.appendIn("delete from  t_bd_snmainfile  where fid ", neeedDelIds);
                    DB.execute(DBRoute.basedata, deleteSql);
                }
            }catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Only om_processreport maps to om_mftorder; every other name, including
     * sfc_processreportbill, maps to pom_mftorder.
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
