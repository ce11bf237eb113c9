/*
 * Keeps process-route operation entries consistent as each operation runs.
 * beginOperationTransaction dispatches on the operation key: save and submit fill the numeric
 * operation numbers, audit seeds operation 10's inbound quantity and updates order stock, unaudit
 * clears totals, and the donothing_ keys change entry statuses through changeStatus. For those
 * same status keys, endOperationTransaction checks a per-account distributed cache and, when it
 * finds listed order entries, starts a distributed transaction to update the orders. The order
 * type, order name and stock bill type default to production-order values unless option variables
 * override them.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bd.mpdm.common.manuftech.ManuftechUtil;
import kd.bd.mpdm.common.manuftech.utils.ChangeEntryStartOrCompletionTimeUtil;
import kd.bd.mpdm.common.utils.CheckManuOrderUtil;
import kd.bd.mpdm.opplugin.manutemplet.ManuftechUnBeginVerifyCostValidator;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * desc: 工艺路线操作插件
 *
 */
public class TechnicsTplOp extends AbstractOperationServicePlugIn {

    /**
     * 加载所需字段
     *
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        ManuftechUtil.setEntityColumn(e);
    }

    /**
     * 按操作维护工序数据和状态
     *
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        DynamicObject[] bills = e.getDataEntities();
        DynamicObjectCollection oprentrys;
        switch (operateKey) {
            case "save":
                // Save and submit do the same work: setOprNo copies the text numbers into the
                // numeric fields, then oprNoNumVal fills any numeric field that is still 0.
                setOprNo(bills);
                oprNoNumVal(e);
                break;
            case "submit":
                setOprNo(bills);
                oprNoNumVal(e);
                break;
            case "audit":
                String stockBillType = getStockBillType();
                Map<Long, DynamicObject> mftechMap = new HashMap<>(bills.length);
                Set<Long> mftSeqIDSet = new HashSet<>(bills.length);
                for (DynamicObject load : bills) {
                    oprentrys = load.getDynamicObjectCollection("oprentryentity");
                    for (DynamicObject entry : oprentrys) {
                        // 工序号为10的工序:入库量取工序数量
                        if ("10".equals(entry.getString("oprno"))) {
                            entry.set("oprtotalinqty", entry.get("oprqty"));
                            // Only the first entry numbered "10" in each bill is seeded.
                            break;
                        }
                    }
                    // The mftentryseq reference must be populated, because its pk is read without
                    // a null check on the reference itself. Bills are kept out of the stock update
                    // when the pk is null or the order type is pom_mroorder.
                    Long pkvalue = (Long) ((DynamicObject) load.get("mftentryseq")).getPkValue();
                    if ((pkvalue != null) && !getOrderBillType().equals("pom_mroorder")){
                        mftechMap.put(pkvalue, load);
                        mftSeqIDSet.add(pkvalue);
                    }
                }
                // 维护生产工艺路线对应订单的库存
                CheckManuOrderUtil.updateManuStock(stockBillType, mftechMap, mftSeqIDSet);
                break;
            case "unaudit":
                for (DynamicObject load : bills) {
                    oprentrys = load.getDynamicObjectCollection("oprentryentity");
                    for (DynamicObject entry : oprentrys) {
                            // Both running totals are reset to 0 on every operation entry,
                            // whatever its number.
                            entry.set("oprtotalinqty", 0);
                            entry.set("oprtotaloutqty", 0);
                    }
                }
                break;
            case "donothing_cancel":
                // Cancel and uncancel pass an empty status and differ only in the cancel flag.
                // Each un- key passes the same letter as its forward key, and unplan passes B.
                changeStatus("", true, "donothing_cancel", bills);
                break;
            case "donothing_uncancel":
                changeStatus("", false, "donothing_uncancel", bills);
                break;
            case "donothing_confirm":
                changeStatus("C", false, "donothing_confirm", bills);
                break;
            case "donothing_release":
                changeStatus("D", false, "donothing_release", bills);
                break;
            case "donothing_start":
                changeStatus("E", false, "donothing_start", bills);
                break;
            case "donothing_finish":
                changeStatus("F", false, "donothing_finish", bills);
                break;
            case "donothing_closed":
                changeStatus("G", false, "donothing_closed", bills);
                break;
            case "donothing_unconfirm":
                changeStatus("C", false, "donothing_unconfirm", bills);
                break;
            case "donothing_unrelease":
                changeStatus("D", false, "donothing_unrelease", bills);
                break;
            case "donothing_unstart":
                changeStatus("E", false, "donothing_unstart", bills);
                break;
            case "donothing_unfinish":
                changeStatus("F", false, "donothing_unfinish", bills);
                break;
            case "donothing_unplan":
                changeStatus("B", false, "donothing_unplan", bills);
                break;
            default:
                break;
        }
        e.setDataEntities(bills);
    }

    /**
     * 状态变更后,缓存中有开工/取消开工的订单分录时,通过分布式事务更新订单
     *
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntity = e.getDataEntities();
        switch (operationKey) {
            case "donothing_cancel":
            case "donothing_uncancel":
            case "donothing_confirm":
            case "donothing_release":
            case "donothing_start":
            case "donothing_finish":
            case "donothing_closed":
            case "donothing_unconfirm":
            case "donothing_unrelease":
            case "donothing_unstart":
            case "donothing_unfinish":
            case "donothing_unplan":
                String accountId = RequestContext.get().getAccountId();
                // Combining the account id with a fixed suffix gives each account its own cache.
                // Only whether either key holds a non-empty value matters here; the stored text is
                // not parsed.
                String cacheKey = accountId + "bd-mpdm-technicstplop";
                DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                        .getDistributeSessionlessCache(cacheKey);

                String beginWorkOrderEntryIdsStr = (String) cache.get("beginWorkOrderEntryIds");
                String unBeginWorkOrderEntryIdsStr = (String) cache.get("unBeginWorkOrderEntryIds");
                if (StringUtils.isNotEmpty(beginWorkOrderEntryIdsStr) || StringUtils.isNotEmpty(unBeginWorkOrderEntryIdsStr)) {
                    List<String> billnos = Arrays.stream(dataEntity).map(k -> k.getString("billno")).collect(Collectors.toList());
                    String tplEntityName = this.billEntityType.getName();
                    // Example: bills with ids 5 and 9 produce "<entity>#5,<entity>#9", where
                    // <entity> is the bill entity name.
                    StringBuilder bizIdBuilder = new StringBuilder();
                    for(DynamicObject d : dataEntity) {
                        if(bizIdBuilder.length() > 0) {
                            bizIdBuilder.append(",");
                        }
                        bizIdBuilder.append(tplEntityName).append("#").append(d.getLong("id"));
                    }
                    // Hands the entity name, the bill numbers and the comma-joined ids to
                    // KDTXUtils.executeEC, together with the fixed literal arguments and the
                    // service class name.
                    KDTXUtils.executeEC("mfttechnicstpl", "om_update_order", "mmc", "mpdm", "scm",
                            "kd.bd.mpdm.mservice.dtx.BeginWorkBookDateServiceDtxImpl", tplEntityName,billnos, null, bizIdBuilder.toString(), true);
                }
                break;
            default:
                break;

        }
    }

    /**
     * 单据校验
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Both validators are added for every operation key; no filtering by operation happens
        // here.
        e.addValidator(new TechnicsTplValidators());
        e.addValidator(new ManuftechUnBeginVerifyCostValidator());
    }


    /**
     * Does nothing when the operateOption variable is null or empty, when bills is null, or when
     * the order type is pom_mroorder. Otherwise the option is parsed as a JSON array of selected
     * row ids.
     */
    private void changeStatus(String status, boolean cancel, String operateKey, DynamicObject[] bills) {
        String selectRows = this.getOption().getVariableValue("operateOption");

        if (selectRows != null && !"".equals(selectRows) && bills != null && !"pom_mroorder".equals(getOrderBillType())) {
            List<Object> rowIds = JSON.parseArray(selectRows, Object.class);
            String entityName = getOrderBillType();
            String orderName = getOrderBillName();
            // Start or completion times are stamped with the current time for ids that are
            // non-null, non-empty and not the text "null", and each of those must parse as a long.
            // Example: ["12", null, "null"] gives {12}.
            ChangeEntryStartOrCompletionTimeUtil.changeEntryStartOrCompletionTime(new Date(), operateKey, rowIds.stream().filter(x -> StringUtils.isNotEmpty(x + "") && x != null && !"null".equalsIgnoreCase(x + "")).map(x -> Long.parseLong(x + "")).collect(Collectors.toSet()), bills);
            // The status change works from the unfiltered list, skipping only null ids. Each id is
            // applied to the operation entries of every bill.
            for (Object rowId : rowIds) {
                if (null != rowId) {
                    for (DynamicObject technicsBill : bills) {
                        DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
                        CheckManuOrderUtil.changeEntryStatus(entityName, status, cancel, operateKey, rowId, technicsBill, entryCol, orderName);
                    }
                }
            }
        }
    }

    /**
     * desc 对字段序号字段进行赋值，防止出现始终为0的情况
     *
     * @param bills
     */
    private void setOprNo(DynamicObject[] bills) {
        for (DynamicObject load : bills) {
            for (DynamicObject entry : load.getDynamicObjectCollection("oprentryentity")) {
                // Copies the text numbers into the numeric fields with getInt; oprNoNumVal
                // afterwards fills any that are still 0 from a parsed integer.
                entry.set("oprparentnum", entry.getInt("oprparent"));
                entry.set("oprnonum", entry.getInt("oprno"));
            }
        }
    }

    /**
     * Defaults to pom_mftorder unless the operation option carries orderBillType; both audit and
     * changeStatus skip their order work when this is pom_mroorder.
     */
    protected String getOrderBillType() {
        String name = "pom_mftorder";
        if (this.getOption().containsVariable("orderBillType")) {
            name = this.getOption().getVariableValue("orderBillType");
        }
        return name;
    }

    protected String getOrderBillName() {

        // A localized default name, replaced by the orderBillName option variable when that
        // variable is present.
        String name = ResManager.loadKDString("生产工单", "TechnicsTplOp_0", "bd-mpdm-opplugin");
        if (this.getOption().containsVariable("orderBillName")) {
            name = this.getOption().getVariableValue("orderBillName");
        }
        return name;
    }

    protected String getStockBillType() {
        // The stock bill entity handed to CheckManuOrderUtil.updateManuStock on audit; it can be
        // overridden through the stockBillType option.
        String name = "pom_mftstock";
        if (this.getOption().containsVariable("stockBillType")) {
            name = this.getOption().getVariableValue("stockBillType");
        }
        return name;
    }
    /**
     * 数值工序号为0时,按文本工序号补齐
     */
    private void oprNoNumVal(BeginOperationTransactionArgs e){
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection oprEntryEntities = dataEntity.getDynamicObjectCollection("oprentryentity");
            for (DynamicObject oprEntryEntity : oprEntryEntities) {
                String oprParent = oprEntryEntity.getString("oprparent");
                String oprNo = oprEntryEntity.getString("oprno");
                int oprParentNum = oprEntryEntity.getInt("oprparentnum");
                int oprNoNum = oprEntryEntity.getInt("oprnonum");

                // A numeric field is filled only while it is still 0 and its text passes
                // isInteger. Example: oprno "20" with oprnonum 0 sets 20, while "20A" is left
                // unchanged.
                if(StringUtils.isNotEmpty(oprParent) && isInteger(oprParent) && oprParentNum == 0){
                    oprEntryEntity.set("oprparentnum",Integer.parseInt(oprParent));
                }
                if(StringUtils.isNotEmpty(oprNo) && isInteger(oprNo) && oprNoNum == 0){
                    oprEntryEntity.set("oprnonum",Integer.parseInt(oprNo));
                }

            }

        }
    }
    /**
     * After trimming, accepts an optional leading minus followed by one or more characters that
     * Character.isDigit accepts, which includes non-ASCII digits. A lone "-", empty text, "+5" and
     * "1.0" all return false.
     */
    private boolean isInteger(String str) {
        if (str == null) {
            return false;
        }

        // 去除前后空格
        str = str.trim();
        if (str.isEmpty()) {
            return false;
        }

        int startIndex = 0;
        // 处理负号
        if (str.charAt(0) == '-') {
            if (str.length() == 1) {
                return false;
            }
            startIndex = 1;
        }

        // 检查剩余字符是否都是数字
        for (int i = startIndex; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
