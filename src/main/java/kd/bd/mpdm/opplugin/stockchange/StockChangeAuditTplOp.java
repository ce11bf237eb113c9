/*
 * Applies audited component-list change bills to the component lists they target.
 * beginOperationTransaction loads stock lists, manufacturing info and change logs into three
 * instance maps. For each change entry, type A appends a new stock entry and type B overwrites
 * configured fields of a matching entry and recomputes its quantities. The stock lists are then
 * saved, and use quantities are recalculated for those that are not initial bills.
 * endOperationTransaction reads the same maps, so begin has to run first on the same instance: it
 * writes stock entry ids and references back onto the change entries, rebuilds the source links,
 * marks the change logs, saves, and fires an auditCalMaterial event for the affected orders.
 */
package kd.bd.mpdm.opplugin.stockchange;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.botp.BotpLink;
import kd.bd.mpdm.common.botp.BotpLinkRow;
import kd.bd.mpdm.common.botp.SimpleBotpLinkFixUtils;
import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.stockchange.utils.ChangeConfigUtils;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bd.mpdm.common.utils.StockUpdateQtyUtils;
import kd.bd.mpdm.opplugin.stockchange.validator.StockChangeAuditValidator;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class StockChangeAuditTplOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(StockChangeAuditTplOp.class);

    /**
     * Stock lists keyed by stock number. They are filled in beginOperationTransaction and read
     * again in endOperationTransaction, so both phases work on the same already-modified
     * instances.
     */
    Map<String, DynamicObject> stockNoDymMap = new HashMap<>(16);
    /**
     * Manufacturing info keyed by the production order entry pk as a string. updateMftStockEntry
     * reads it, and a missing key skips the update.
     */
    Map<String, DynamicObject> manftechMap = new HashMap<>(16);
    /**
     * Change log records keyed by the change entry pk as a string. Both phases write into them,
     * and endOperationTransaction updates them all.
     */
    Map<String,DynamicObject> stockChangeLogMap = new HashMap<>(16);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requests the entry, link and order fields that the transaction phases read from the
        // change bills, so those reads see loaded values.
        List<String> filds = e.getFieldKeys();
        filds.add("stockentry");
        filds.add("id");
        filds.add("reason");
        filds.add("createtime");
        filds.add("creator");
        filds.add("stockentry.entryidf");
        filds.add("stockentry.entryorderentryid");
        filds.add("stockentry.stockentry_lk");
        filds.add("stockentry.stockentry_lk_stableid");
        filds.add("stockentry.stockentry_lk_sbillid");
        filds.add("stockentry.stockentry_lk_sid");
        filds.add("stockentry.stockno");
        filds.add("stockentry.stockid");
        filds.add("stockentry.productno");
        filds.add("stockentry.materielmasterid");
        filds.add("stockentry.entryorderentryid");
        filds.add("stockentry.stockentryid");
        filds.add("stockentry.stockentryseq");
        filds.add("stockentry.seq");
        filds.add("stockentry.sourcetype");
        filds.add("orderentryid.supplier");
        filds.add("stockentry.pid");
        filds.add("isinitbill");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new StockChangeAuditValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] stockChangeBills = e.getDataEntities();
        logger.info("组件清单变更单审核beginOperationTransaction");

        // The entity name of the first bill is used for the whole batch, so all bills are treated
        // as one type.
        String stockChangeName = stockChangeBills[0].getDataEntityType().getName();

        //组装组件清单map
        stockNoDymMap = StockChangeUtils.getStockNoDymMap(stockChangeBills, stockChangeName);
        //组装制造清单map
        manftechMap = StockChangeUtils.getManftechMap(stockChangeBills, stockChangeName);
        //组装组件变更过程单map
        stockChangeLogMap = StockChangeUtils.getStockChangeLogMap(stockChangeBills,stockChangeName);

        //更新组件清单
        Map<String,List<DynamicObject>> addStockMap = new HashMap<>(16);
        // Collects the pks of stock entries overwritten by type B rows, which calStockUseQty
        // receives below.
        List<Long> modifyStockEntryIds = new ArrayList<>(stockChangeBills.length);
        //变更组件清单
        for (int i = 0; i < stockChangeBills.length; i++) {
            DynamicObject stockChangeBill = stockChangeBills[i];
            DynamicObjectCollection entryCol = stockChangeBill.getDynamicObjectCollection("stockentry");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject stockChangeEntry = entryCol.get(j);
                //变更组件清单
                changeManuBillAfterAudit(stockChangeEntry, stockChangeName, addStockMap, modifyStockEntryIds);
            }

        }
        // Only stock lists that gained entries get setPStockEntryId. Each stock object is the
        // instance held in stockNoDymMap, so these changes are persisted by the save of the map
        // values below.
        if (!addStockMap.isEmpty()) {
            List<DynamicObject> saveBomStocks = new ArrayList<>(16);
            for (Map.Entry<String, List<DynamicObject>> stocks : addStockMap.entrySet()) {
                DynamicObject stock = stockNoDymMap.get(stocks.getKey());
                List<DynamicObject> stockEntryList = stocks.getValue();

                CreateStockByBomUtils.setPStockEntryId(stock, stockEntryList);
                saveBomStocks.add(stock);
            }
        }


        if (!stockNoDymMap.isEmpty()) {
            Collection<DynamicObject> values = stockNoDymMap.values();
            DynamicObject[] originStocks = values.toArray(new DynamicObject[values.size()]);
            // Initial bills (isinitbill true) are still saved, but they skip both quantity
            // recalculations.
            List<DynamicObject> notInitStocks = Arrays.stream(originStocks).filter(k -> !k.getBoolean("isinitbill"))
                    .collect(Collectors.toList());
            //实时更新后续使用数量、剩余可发数量
            if (!notInitStocks.isEmpty()) {
                //实时更新后续使用数量、剩余可发数量
                StockUpdateQtyUtils.calStockUseQty(notInitStocks.toArray(new DynamicObject[]{}), modifyStockEntryIds);
            }
            // Saves every stock list held in the map, including initial ones and ones no entry
            // touched.
            SaveServiceHelper.save(originStocks);

            if (!notInitStocks.isEmpty()) {
                //更新使用数量、剩余可发数量
                StockUpdateQtyUtils.calUseQtyByOrderEntryId(notInitStocks.toArray(new DynamicObject[]{}));
            }
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        DynamicObject[] stockChangeBills = e.getDataEntities();

        String stockChangeName = stockChangeBills[0].getDataEntityType().getName();
        // Stock and order entity names are both derived from the change bill's entity name.
        String stockName = StockChangeUtils.getEntityName(3, EntityNameUtils.STOCK, stockChangeName);
        final String orderName = StockChangeUtils.getEntityName(3, EntityNameUtils.ORDER, stockChangeName);
        final Set<String> orderEntryIds = new HashSet<>(20);
        final Set<Object> orderEntryPks = new HashSet<>(20);
        final Set<String> orderIds = new HashSet<>(20);
        // Clears the stock thread-local held by StockChangeUtils before the F7 map is built.
        StockChangeUtils.removeStockThreadLocal();
        //组装组件清单F7Map
        Map<Object, DynamicObject> stockF7Map = StockChangeUtils.getStockF7Map(stockChangeBills, stockName);

        // One link set from change entries to stock entries. Each row added below ties a change
        // entry, the target, to a stock entry, the source.
        BotpLink botpLink = new BotpLink(stockChangeName, "stockentry", stockName, "stockentry");
        List<BotpLinkRow> botpLinks = new ArrayList<>(stockChangeBills.length);

        //审核后回填组件清单分录并组装关联关系
        for (int i = 0; i < stockChangeBills.length; i++) {
            DynamicObject stockChangeBill = stockChangeBills[i];
            DynamicObjectCollection entryCol = stockChangeBill.getDynamicObjectCollection("stockentry");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject stockChangeEntry = entryCol.get(j);
                //审计后记录相关单据id
                orderEntryIds.add(stockChangeEntry.getDynamicObject("entryorderentryid").getPkValue().toString());
                orderEntryPks.add(stockChangeEntry.getDynamicObject("entryorderentryid").getPkValue());

                //回填组件清单Id
                String stockNo = stockChangeEntry.getString("stockno");
                String stockid = stockChangeEntry.getString("stockid");
                if(StringUtils.isEmpty(stockNo)){
                    continue;
                }
                DynamicObject stockBill = stockNoDymMap.get(stockNo);
                // stockentryseq is 1-based, so seq 3 selects index 2 of the stock entries. For
                // type A rows it is set in changeBillForNew. A null or non-numeric value throws
                // NumberFormatException.
                int stockentryseq = Integer.parseInt(stockChangeEntry.getString("stockentryseq"));


                // stockBill comes from the map filled in beginOperationTransaction, so a stock
                // number absent from it throws NullPointerException.
                DynamicObject stockEntry = stockBill.getDynamicObjectCollection("stockentry").get(stockentryseq - 1);
                //赋值组件清单分录id
                stockChangeEntry.set("stockentryid",stockEntry.getPkValue());
                //赋值组件清单
                stockChangeEntry.set("entryidf", stockF7Map.get(Long.parseLong(stockChangeEntry.getString("stockentryid"))));


                // Source bill id is parsed from stockid, which must be a valid long. Seq is the
                // row's position within its own bill, j + 1.
                BotpLinkRow linkRow = new BotpLinkRow();
                linkRow.setTid(stockChangeEntry.getLong("id"));
                linkRow.setTbillId(stockChangeBill.getLong("id"));
                linkRow.setSid(stockEntry.getLong("id"));
                linkRow.setSbillId(Long.parseLong(stockid));
                linkRow.setSeq(j + 1);
                botpLinks.add(linkRow);
            }

            // 更新 过程单
            //查找过程单
            for (DynamicObject stockChangeEntry : entryCol) {
                changeChangeLogStatus(stockChangeEntry);
            }
        }

        botpLink.setEntryLinkRows(botpLinks);

        // Writes the collected link rows before the bills are saved.
        SimpleBotpLinkFixUtils.fixBotpLink(Collections.singletonList(botpLink), true);

        // 处理附件字段（多选基础资料）
        dealAttachmentField(stockChangeBills);

        // Persists the stockentryid and entryidf values written above.
        SaveServiceHelper.save(stockChangeBills);
        if (!stockChangeLogMap.isEmpty()) {
            Collection<DynamicObject> values = stockChangeLogMap.values();
            // Change logs are written with update, carrying the billstatus and entryidf values set
            // in both phases.
            SaveServiceHelper.update(values.toArray(new DynamicObject[values.size()]));
        }

        if (CollectionUtils.isNotEmpty(orderEntryPks)) {
            // Finds the orders whose tree entries match the collected order entry pks.
            QFilter filter = new QFilter("treeentryentity.id", "in", orderEntryPks);

            DataSet result = QueryServiceHelper.queryDataSet("Query" + "OrderIds", orderName, "id", new QFilter[]{filter}, "");
            // primaryError records a failure in the read loop, so a later close failure is
            // attached to it as suppressed instead of replacing it. With no earlier error, a close
            // failure propagates.
            Throwable primaryError = null;
            try {
                while(result.hasNext()) {
                    Row row = result.next();
                    orderIds.add(row.get("id").toString());
                }
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (result != null) {
                    if (primaryError != null) {
                        try {
                            result.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        result.close();
                    }
                }
            }
        }

        // 触发物料计算订阅
        String appId = "pom";
        // Defaults to pom with modetype 1. Entity names starting with om switch to om with
        // modetype 2.
        String modetype = "1";
        if (stockChangeName.startsWith("om")) {
            appId = "om";
            modetype = "2";
        }

        // The event fires only if at least one order entry id was collected and the query found at
        // least one order.
        if(!orderEntryIds.isEmpty() && !orderIds.isEmpty()){
            Map<String, Object> calparam = new HashMap<>();
            calparam.put("orderentryids", orderEntryIds);
            calparam.put("orderids", orderIds);
            calparam.put("operate", "audit");
            calparam.put("iscloseorder", "1");
            calparam.put("modetype", modetype);
            calparam.put("isautocal", "0");
            calparam.put("isautoflag", "0");
            calparam.put("appId", appId);
            // The id sets are serialized as JSON arrays inside the parameter object.
            String jsonString = JSON.toJSONString(calparam);
            EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
        }



    }

    /**
     * Finds the multi-basedata properties on the first bill's entry type, then gives every row of
     * those fields, on all bills, a newly generated fpkid. Rows without an fpkid property are left
     * as they are.
     */
    private void dealAttachmentField(DynamicObject[] stockChangeBills) {
        List<String> attachmentFields = new ArrayList<>();
        if (stockChangeBills != null && stockChangeBills.length > 0) {
            DynamicObjectCollection entrys = stockChangeBills[0].getDynamicObjectCollection("stockentry");
            DataEntityPropertyCollection properties = entrys.getDynamicObjectType().getProperties();
            properties.forEach(property -> {
                if (property instanceof MulBasedataProp) {
                    attachmentFields.add(property.getName());
                }
            });
        }

        if (!attachmentFields.isEmpty()) {
            for (DynamicObject stockChangeBill : stockChangeBills) {
                DynamicObjectCollection entrys = stockChangeBill.getDynamicObjectCollection("stockentry");
                for (DynamicObject entry : entrys) {
                    for (String attachmentField : attachmentFields) {
                        DynamicObjectCollection multiCollection = entry.getDynamicObjectCollection(attachmentField);
                        for (DynamicObject baseData : multiCollection) {
                            if (baseData.containsProperty("fpkid")) {
                                baseData.set("fpkid", ID.genLongId());
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * 获取错误详细信息
     */
    public static String getErrDetail(OperationResult optResult) {
        // Concatenates the result message, if present, with each error or validation message, with
        // no separator. For example, message "A" with infos "B" and "C" gives "ABC".
        StringBuilder errDetail = new StringBuilder();
        if (optResult.getMessage() != null) {
            errDetail.append(optResult.getMessage());
        }
        for (final IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage());
        }
        return errDetail.toString();
    }

    //更新过程单状态
    private void changeChangeLogStatus(DynamicObject stockChangeEntry) {
        // A change entry pk missing from stockChangeLogMap gives a null record, and the set below
        // then throws.
        String stockChangeEntryId = stockChangeEntry.getPkValue().toString();
        DynamicObject dynamicObject = stockChangeLogMap.get(stockChangeEntryId);
        //状态为C（已执行）
        dynamicObject.set("billstatus", "C");
    }

    /**
     * 根据不同的变更类型，处理组件清单
     */
    private void changeManuBillAfterAudit(DynamicObject stockChangeEntry, String stockChangeName, Map<String, List<DynamicObject>> addStockMap, List<Long> modifyStockEntryIds) {
        // Type A adds a stock entry and type B modifies an existing one. Any other value leaves
        // the stock lists untouched.
        String changeType = stockChangeEntry.getString("entrychangetype");
        if (StringUtils.equals("A", changeType)) {
            changeBillForNew(stockChangeEntry, stockChangeName, addStockMap);
        } else if (StringUtils.equals("B", changeType)) {
            changeBillForChange(stockChangeEntry, modifyStockEntryIds);
        }

    }

    private void changeBillForChange(DynamicObject stockChangeEntry, List<Long> modifyStockEntryIds) {
        String stockNo = stockChangeEntry.getString("stockno");
        String stockEntryid = stockChangeEntry.getString("stockentryid");
        // Rows missing either the stock number or the target stock entry id are skipped.
        if(StringUtils.isEmpty(stockNo) || StringUtils.isEmpty(stockEntryid)){
            return;
        }
        // Unlike changeBillForNew, there is no null check here, so a stock number absent from the
        // map throws.
        DynamicObject stockBill = stockNoDymMap.get(stockNo);
        DynamicObjectCollection entryCol = stockBill.getDynamicObjectCollection("stockentry");
        String stockName = stockBill.getDataEntityType().getName();

        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject stockBillEntry = entryCol.get(i);
            // The pk is compared as a string against stockentryid. Each match is recorded,
            // overwritten and refreshed with manufacturing info. The pk is cast to Long for the
            // list.
            if (StringUtils.equals(stockBillEntry.getPkValue().toString(), stockEntryid)) {
                modifyStockEntryIds.add((Long)stockBillEntry.getPkValue());
                updateStockEntry(stockBillEntry, stockChangeEntry, stockName);
                //更新制造订单对应的组件清单信息
                updateMftStockEntry(stockBill, stockBillEntry);
            }
        }

    }

    private void updateStockEntry(DynamicObject stockBillEntry, DynamicObject stockChangeEntry, String stockName) {
        DynamicObject materialOld = stockBillEntry.getDynamicObject("materialid");
        DynamicObject materialNew = stockChangeEntry.getDynamicObject("materialid");
        // Fields are copied only when both entries have a material and it is the same material.
        // Otherwise the entry and its quantities stay unchanged.
        if(materialOld == null || materialNew == null){
            return;
        }
        if(!materialOld.getPkValue().equals(materialNew.getPkValue())){
            return;
        }
        //组件变更-子单据
        String[] fields = ChangeConfigUtils.getEntryFields(StockChangeUtils.getEntityName(EntityNameUtils.STOCK, 3, stockName), "b");
        for (int i = 0; i < fields.length; i++) {
            String propertyName = fields[i];
            Object newValue = stockChangeEntry.get(propertyName);
            // Multi-basedata values go through dealMulBasedata, so the stock entry receives cloned
            // rows with new ids.
            newValue = dealMulBasedata(newValue, stockBillEntry.getDataEntityType().getProperties().get(propertyName));
            stockBillEntry.set(propertyName, newValue);
        }
        reCalQty(stockBillEntry, stockChangeEntry);


    }


    /**
     * 处理多种基础资料字段
     */
    private Object dealMulBasedata(Object newValue, IDataEntityProperty propType) {
        // Only non-null values of multi-basedata properties are rebuilt. Each row is cloned and
        // gets a new FPKID, or a new PKID if FPKID is absent. An empty collection returns the
        // original object, and other values pass through unchanged.
        if (propType instanceof MulBasedataProp) {
            if (newValue != null) {
                MulBasedataDynamicObjectCollection newCollection = new MulBasedataDynamicObjectCollection();
                MulBasedataDynamicObjectCollection mulBasedataDynamicObjectCollection = (MulBasedataDynamicObjectCollection) newValue;
                mulBasedataDynamicObjectCollection.forEach(k -> {
                    DynamicObject newEntry = (DynamicObject) OrmUtils.clone(k, false, true);
                    if (newEntry.containsProperty("FPKID")) {
                        newEntry.set("FPKID", ID.genLongId());
                    } else if (newEntry.containsProperty("PKID")) {
                        newEntry.set("PKID", ID.genLongId());
                    }
                    newCollection.add(newEntry);
                });
                if (!newCollection.isEmpty()) {
                    return newCollection;
                }
            }
        }
        return newValue;
    }


    private void reCalQty(DynamicObject stockBillEntry, DynamicObject stockChangeEntry) {
        // When either side allows negatives, the issued quantity is taken from the change entry.
        // Otherwise the stock entry keeps its own actissueqty.
        if(stockBillEntry.getBoolean("iscannegative") || stockChangeEntry.getBoolean("iscannegative")){
            stockBillEntry.set("actissueqty", stockChangeEntry.get("actissueqty"));
        }
        BigDecimal actissueqty = stockBillEntry.getBigDecimal("actissueqty");
        BigDecimal rejectedqty = stockBillEntry.getBigDecimal("rejectedqty");
        BigDecimal feedingqty = stockBillEntry.getBigDecimal("feedingqty");

        BigDecimal demandqty = stockChangeEntry.getBigDecimal("demandqty");
        BigDecimal extraratioqty = stockChangeEntry.getBigDecimal("extraratioqty");

        // Net issued = issued - rejected + fed; for example, 10 - 2 + 1 = 9. A null quantity on
        // either entry throws.
        BigDecimal calQty = actissueqty.subtract(rejectedqty).add(feedingqty);

        // unissueqty can go negative: demand 8 - 9 = -1. cansendqty is floored at zero: 12 - 9 =
        // 3, but 8 - 9 gives 0.
        stockBillEntry.set("unissueqty", demandqty.subtract(calQty));
        stockBillEntry.set("cansendqty",extraratioqty.subtract(calQty).compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : extraratioqty.subtract(calQty));
    }

    private void changeBillForNew(DynamicObject stockChangeEntry, String stockChangeName, Map<String,List<DynamicObject>> addStockMap) {
        String stockNo = stockChangeEntry.getString("stockno");
        if(StringUtils.isEmpty(stockNo)){
            return;
        }

        // Stock numbers not present in the map are skipped silently.
        DynamicObject stock = stockNoDymMap.get(stockNo);

        if(stock == null){
            return;
        }
        DynamicObjectCollection stockEntryCol = stock.getDynamicObjectCollection("stockentry");
        DynamicObjectType dynamicObjectType = stockEntryCol.getDynamicObjectType();
        // The new entry uses the stock list's own entry type and is filled from every stock entry
        // field listed for this change entity. The multi-basedata check uses the change entry's
        // property.
        DynamicObject stockEntry = dynamicObjectType.createInstance();
        Set<String> stockFields = StockChangeUtils.getAllStockEentryFields(stockChangeName);
        for (String stockField : stockFields) {
            Object newValue = stockChangeEntry.get(stockField);
            newValue = dealMulBasedata(newValue, stockChangeEntry.getDataEntityType().getProperties().get(stockField));
            stockEntry.set(stockField, newValue);
        }

        stockEntry.set("pid", stockChangeEntry.get("pid"));
        // Next sequence after the existing entries: a list with 4 entries gives seq 5. It is
        // computed before the entry is added below.
        int seq = stockEntryCol.size() + 1;
        IDataEntityType type = stockEntry.getDataEntityType();
        DBRoute rt = new DBRoute(type.getDBRouteKey());
        SequenceReader seqReader = new SequenceReader(rt);
        // Assigns the pk from the sequence on the entry type's DB route, so the pk exists before
        // it is copied to the change entry.
        seqReader.autoSetPrimaryKey(new DynamicObject[]{stockEntry}, type);

        stockEntry.set("seq", seq);
        stockEntry.set("sourcetype", stockChangeEntry.get("sourcetype"));
        // Fills the new stock entry with manufacturing info. The same update is applied to the
        // change entry further down.
        updateMftStockEntry(stock, stockEntry);

        stockEntryCol.add(stockEntry);


        int changeSeq = (Integer) stockChangeEntry.get("seq");
        // Change entries with seq below 1 get neither the new pk and seq written back nor a change
        // log update, but the stock entry is still added.
        if (changeSeq >= 1) {
           //自动回填新增的组件清单分录，前提组件变更单的序号不小于1

            stockChangeEntry.set("stockentryid", stockEntry.getPkValue());
            stockChangeEntry.set("stockentryseq", seq);
            updateMftStockEntry(stock, stockChangeEntry);
            // The new stock entry pk becomes entryidf on the log keyed by this change entry's pk.
            updateChangeLog(stockEntry.getPkValue(), stockChangeEntry.getPkValue());
        }

        List<DynamicObject> addstockEntryList = addStockMap.get(stockNo);

        // Groups the new entries per stock number for setPStockEntryId in
        // beginOperationTransaction.
        if (addstockEntryList == null) {
            addstockEntryList = new ArrayList<>(16);
        }

        addstockEntryList.add(stockEntry);
        addStockMap.put(stockNo, addstockEntryList);
    }

    //更新组件变更log记录表里面对应 字段
    private void updateChangeLog(Object stockEntryId, Object xstockEntryId) {
        DynamicObject stockLog = stockChangeLogMap.get(xstockEntryId.toString());
        // A change entry with no log record is left without an update.
        if (stockLog != null) {
            stockLog.set("entryidf", stockEntryId);
        }
    }

    /**
     * 按生产订单分录对应的制造信息更新组件清单分录
     */
    private void updateMftStockEntry(DynamicObject stock, DynamicObject stockEntry) {
        // The key is the stock list's production order entry pk. A stock with no orderentryid
        // throws NullPointerException, while a missing manftech only skips the update.
        DynamicObject manftech = manftechMap.get(stock.getDynamicObject("orderentryid").getPkValue().toString());

        if(manftech != null){
            MPDMMftGenStocksUtils.updateMftStockEntry(stockEntry,manftech);
        }
    }

    private boolean checkHasStockBotpLink(DynamicObjectCollection linkRows, Long sTableId) {
        if (linkRows == null || linkRows.isEmpty()) {
            return false;
        }

        for (DynamicObject linkRow : linkRows) {
            Long existSTableId = linkRow.getLong("stockentry_lk_stableid");
            if (existSTableId != null && existSTableId.equals(sTableId)) {
                return true;
            }

        }

        return false;
    }

}
