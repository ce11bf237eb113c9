/*
 * Applies one bulk time or booking-date change to selected production order entries inside the
 * operation transaction. The operation key picks the field: close time, transmit time, begin
 * booking date or close booking date. The new value and the target entry ids come in as operation
 * variables. The prepare step loads the entry fields this work reads, and two validators run
 * before the transaction. For close time a close booking date is recomputed, for transmit time the
 * transaction type may also move the start work time, and for begin booking date the changed ids
 * go to updateXBillAndSBills; all loaded bills are then saved in one update.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import com.alibaba.fastjson.JSONArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bd.mpdm.opplugin.manufacturemodel.validator.OrderModBookDateVal;
import kd.bd.mpdm.opplugin.manufacturemodel.validator.OrderModTimeVal;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 批量修改时间插件
 */
public class OrderModTimeOp extends AbstractOperationServicePlugIn {
    /**
     * Registers the header and entry fields that the transaction step reads or writes, so they are
     * loaded on the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("treeentryentity");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("transactiontype");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("treeentryentity.seq");
        e.getFieldKeys().add("treeentryentity.producttype");
        e.getFieldKeys().add("treeentryentity.closetime");
        e.getFieldKeys().add("treeentryentity.transmittime");
        e.getFieldKeys().add("treeentryentity.beginbookdate");
        e.getFieldKeys().add("treeentryentity.closebookdate");
        e.getFieldKeys().add("treeentryentity.inwardept");
        e.getFieldKeys().add("treeentryentity.bizstatus");
        e.getFieldKeys().add("treeentryentity.taskstatus");
        e.getFieldKeys().add("treeentryentity.planstatus");
        e.getFieldKeys().add("treeentryentity.startworktime");
        e.getFieldKeys().add("treeentryentity.endworktime");
        e.getFieldKeys().add("treeentryentity.transmittime");
        e.getFieldKeys().add("treeentryentity.pid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Both validators are registered here, so they run before beginOperationTransaction
        // changes any entry.
        e.addValidator(new OrderModTimeVal());
        e.addValidator(new OrderModBookDateVal());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String opKey = e.getOperationKey();
        // The variable holds a JSON array of entry id strings; when it is blank nothing is changed
        // or saved.
        String toBeModEntrysIdsStr =  this.getOption().getVariableValue("toBeModEntrysIds");
        if ( StringUtils.isNotBlank( toBeModEntrysIdsStr ) ){
            List<String> toBeModEntrysIds = JSONArray.parseArray(toBeModEntrysIdsStr, String.class);
            Date date = null;
            // An empty or missing value leaves date null, so the chosen time field is cleared and
            // any booking date set from it becomes null.
            String dateValue = this.getOption().getVariableValue("modCloseTimeOp");
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                if(StringUtils.isNotEmpty(dateValue)){
                    date = sf.parse(dateValue);
                }
            } catch (ParseException ex) {
                // A value that does not match the yyyy-MM-dd HH:mm:ss pattern stops the whole
                // operation with a business exception.
                throw new KDBizException(ResManager.loadKDString("生产工单修改关闭时间/下达时间数据转换异常，操作终止。", "OrderModTimeOp_0", "bd-mpdm-opplugin", new Object[0]));
            }
            DynamicObject[] dataEntities = e.getDataEntities();
            // Reads the entity name from the first bill, so at least one data entity is required
            // here.
            String entityName = dataEntities[0].getDataEntityType().getName();

            // Maps each transaction type id to its transmit-begins-work flag, used in the transmit
            // time case.
            Map<Long, Boolean> transactiontypeMap = getTransactiontype(dataEntities);

            Set<Long> entryIds;
            Map<Long,Date> productOrgAndBookDateMap = null;
            // Starts empty and is passed as it is to queryBookDateWithCompare for every close-time
            // entry.
            Map<Long,Date> maxInvOrgAndBookDateMap = new HashMap<>(1);
            boolean bookDateEqualsBizDate = false;
            // Organisation booking dates are only gathered for the close-time and transmit-time
            // keys; Long.parseLong throws on any id that is not numeric.
            if (!bookDateEqualsBizDate &&( StringUtils.equals("modclosetimeop",opKey) || StringUtils.equals("modtransmittimeop",opKey) ) ){
                entryIds =  new HashSet<>(10);
                for (String entryIdStr :toBeModEntrysIds) {
                    entryIds.add(Long.parseLong(entryIdStr));
                }
                DynamicObject[] manuBills = OrderCommonService.queryManuBills(entryIds, billEntityType.getName());
                Map<String, Map<Long, Date>> bookdates = OrderBookDateService.makeupOrgDates(entryIds, manuBills);
                productOrgAndBookDateMap = bookdates.get("productOrgAndBookDateMap");
            }

            // Keyed by entry id, this holds each entry's stored booking date from before the
            // change; it stays empty for the two booking-date keys.
            Map<Long,Date> mainProIdAndBookDateMaps = new HashMap<>(16);
            if ("modclosetimeop".equals(opKey)){
                mainProIdAndBookDateMaps = OrderBookDateService.orderEntryIdAndOldBookDateMap(dataEntities,"closebookdate");
            }else if ("modtransmittimeop".equals(opKey)){
                mainProIdAndBookDateMaps = OrderBookDateService.orderEntryIdAndOldBookDateMap(dataEntities,"beginbookdate");
            }

            // Filled only in the begin booking date case and used after the loop to update related
            // bills.
            Map<Long,Date> orderEntryIdAndBookDateMap = new HashMap<>(dataEntities.length);
            Set<Long> updateEntryids = new HashSet<>(dataEntities.length);
            DynamicObjectCollection dynamicObjectCollection;
            for (DynamicObject manubill : dataEntities) {
                dynamicObjectCollection = manubill.getDynamicObjectCollection("treeentryentity");
                DynamicObject transactiontype = manubill.getDynamicObject("transactiontype");
                // A bill with no transaction type uses id 0, which is not a key in
                // transactiontypeMap, so its start work time is left alone.
                Long transactiontypeId = transactiontype == null ? 0L : transactiontype.getLong("id");
                for (DynamicObject entry : dynamicObjectCollection) {
                    Date oldBookDate = null;
                    String pkValue = entry.getPkValue().toString();
                    // Entries are matched by comparing the primary key's string form with each
                    // requested id; a duplicate id applies the same change again.
                    for (String toBeModEntrysId : toBeModEntrysIds) {
                        if(StringUtils.equals(pkValue,toBeModEntrysId)){
                            DynamicObject matchedEntry = null;
                            switch (opKey){
                                case "modclosetimeop" :
                                    // entryEntity 根据主产品设置对应的关闭日期
                                    oldBookDate = mainProIdAndBookDateMaps.get(entry.getLong("id"));
                                    entry.set("closetime",date);
                                    Date closeBookDate = null;
                                    // The entry found by matchEntryInfo, not necessarily the
                                    // edited one, is what the booking date is worked out from.
                                    matchedEntry = OrderCommonService.matchEntryInfo(entry, dynamicObjectCollection);
                                    closeBookDate = OrderBookDateService.queryBookDateWithCompare(manubill,
                                            matchedEntry, productOrgAndBookDateMap,  maxInvOrgAndBookDateMap,date,
                                            "closebookdate", true, oldBookDate, false);
                                    // When no booking date is found, the old closebookdate is
                                    // kept; otherwise only the date part is stored.
                                    if (null != closeBookDate){
                                        entry.set("closebookdate", DateUtils.getShortDate(closeBookDate));
                                    }
                                    break;
                                case "modtransmittimeop":
                                    entry.set("transmittime", date);
                                    // 事务类型设置了下达即开工时，同步修改开工时间
                                    if (transactiontypeMap.containsKey(transactiontypeId) && transactiontypeMap.get(transactiontypeId) ) {
                                        entry.set("startworktime", date);
                                    }
                                    break;
                                case "modbeginbookdateop":
                                    // The entry keeps only the short date, while the map below
                                    // keeps the full parsed date.
                                    entry.set("beginbookdate", date != null ? DateUtils.getShortDate(date) : null);
                                    Long entryid = entry.getLong("id");
                                    orderEntryIdAndBookDateMap.put(entryid , date);
                                    updateEntryids.add(entryid);
                                    break;
                                case "modclosebookdateop":
                                    entry.set("closebookdate", date != null ? DateUtils.getShortDate(date) : null);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }

            // Related bills are only updated for the begin booking date key and only when at least
            // one entry matched.
            if (StringUtils.equals(opKey,"modbeginbookdateop") && updateEntryids.size() > 0) {
                OrderBookDateService.updateXBillAndSBills(entityName, updateEntryids, orderEntryIdAndBookDateMap);
            }

            // Every loaded bill is saved, including those in which no entry matched.
            SaveServiceHelper.update(dataEntities);
            OperationResult result = this.getOperationResult();
            // The result message is only turned on when the operation has succeeded so far.
            if (result.isSuccess()) {
                result.setShowMessage(true);
            }
        }
    }

    /**
     * Collects the distinct transaction type ids of the bills, looks them up through
     * TransactionTypeQueryHelper.getDataCacheBySet and maps each id to its transmitbeginwork flag;
     * ids the helper does not return are absent from the map.
     */
    private Map<Long, Boolean> getTransactiontype(DynamicObject[] dataEntities) {
        Map<Long, Boolean> transactiontypeMap = new HashMap<>(16);
        Set<Object> transactionIds = new HashSet<>(16);
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObject transactiontype = dynamicObject.getDynamicObject("transactiontype");
            if (transactiontype != null) {
                transactionIds.add(transactiontype.getLong("id"));
            }
        }
        Map<Object, DynamicObject> transactionTypes = TransactionTypeQueryHelper.getDataCacheBySet(transactionIds);
        for (Map.Entry<Object, DynamicObject> entrys : transactionTypes.entrySet()) {
            DynamicObject trans = entrys.getValue();
            transactiontypeMap.put(trans.getLong("id"), trans.getBoolean("transmitbeginwork"));
        }
        return transactiontypeMap;
    }


}
