/*
 * Runs after a bill operation's transaction and sends the affected order bills to the sfc service,
 * which releases or unreleases their process plans and creates or deletes them.
 * endOperationTransaction handles transmit and untransmit for the selected entries first, then
 * passes every bill to createManftechBill. That method uses the operation key to split the bills
 * into inner and ordinary orders and registers a distributed transaction branch for each group
 * through KDTXUtils.executeEC. Each registration stores the business id under BUSINESSKEY.
 * afterExecuteOperationTransaction reads that id back and turns any failed branch into a
 * KDBizException.
 */
package kd.bd.mpdm.opplugin.manuftech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftorder.OrderMergeHelper;
import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bd.mpdm.common.mftorder.entity.OrderManuftechTypeInfo;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.opplugin.manutemplet.AtomServiceUtilsOp;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 调用sfc生成工序计划
 */
public class CreateManftechBill extends AbstractOperationServicePlugIn {
    /**
     * 日志打印
     */
    private final static Log logger = LogFactory.getLog(CreateManftechBill.class);
    /**
     * Option variable that holds the distributed transaction business id, written when a branch is
     * registered and read back in afterExecuteOperationTransaction.
     */
    private static final String BUSINESSKEY = "orderTechnicsService_kdtx_bid";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads asyncstatussfc as well, so the bill entities handed to the later events carry this
        // field.
        e.getFieldKeys().add("asyncstatussfc");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        /** 获取操作按钮标识 */
        String option = getOption().getVariableValue("operateKey");
        DynamicObject[] objs = e.getDataEntities();
        // With no bills there is nothing to release or register, so the transaction type lookup
        // and the creation step are both skipped.
        if (objs.length == 0) {
            return;
        }
        // Ids are collected only for transmit and untransmit, the only operations that use the
        // transaction type map, so for any other operation the set stays empty.
        Set<Object> transactionTypeIds = new HashSet<>(16);

        if (option.equals("transmit") || option.equals("untransmit")) {
            for (int i = 0; i < objs.length; i++) {
                DynamicObject obj = objs[i];
                if (obj.getDynamicObject("transactiontype") != null) {
                    transactionTypeIds.add(obj.getDynamicObject("transactiontype").getPkValue());
                }
            }
        }
        // Full transaction type objects keyed by primary key; autoDoRelease reads isreleasetechnis
        // from these objects rather than from the reference on the bill.
        Map<Object, DynamicObject> transactionTypeMap = TransactionTypeQueryHelper.getDataCacheBySet(transactionTypeIds);

        Set<String> orderEntryids = new HashSet<>();
        // operateoption carries the selected rows; without it orderEntryids stays empty, so no
        // entry of any bill matches in autoDoRelease.
        if (getOption().containsVariable("operateoption")) {
            String selectRowStr = getOption().getVariableValue("operateoption");
            logger.info("selectRowStr:" + selectRowStr);
            orderEntryids = AtomServiceUtilsOp.getBillSelectRowInfoSet(selectRowStr);
        }
        //按选中行下达或撤销下达工序计划
        for (int i = 0; i < objs.length; i++) {
            DynamicObject obj = objs[i];
            DynamicObject transaction = obj.getDynamicObject("transactiontype");
            // Bills without a transaction type are skipped for release but still reach
            // createManftechBill below.
            if (transaction == null) {
                continue;
            }
            // Only transmit and untransmit trigger release; every other operation key falls
            // through the switch without any release call.
            switch (option) {
                case "transmit":
                    autoDoRelease(orderEntryids, obj, transactionTypeMap.get(transaction.getPkValue()), "autoDoRelease");
                    break;
                case "untransmit":
                    autoDoRelease(orderEntryids, obj, transactionTypeMap.get(transaction.getPkValue()), "autoDoUnRelease");
                    break;
            }
        }

        // Runs for every operation after the release loop; createManftechBill checks the operation
        // key itself, so for transmit it reaches the default case and registers nothing.
        createManftechBill(objs, billEntityType.getName());
    }

    //生成工序计划
    private void createManftechBill(DynamicObject[] objs, String billEntityType) {
        if (objs.length == 0) {
            return;
        }
        // One business id is shared by the ordinary and the inner branch registered in this call,
        // so a single check after the operation covers both.
        Long businessId = ID.genLongId();
        //操作标识
        String option = getOption().getVariableValue("operateKey");
        //如果操作标识为save保存,submit提交,audit审核
        switch (option) {
            case "save":
            case "submit":
            case "audit":
                // Merged-order filtering applies only to pom_mftorder bills; other entities go
                // straight to the split.
                if (StringUtils.equals("pom_mftorder", billEntityType)) {
                    //过滤掉来源于合并生产订单的单据
                    Set<String> mergeOrderNos = new HashSet<>(16);
                    List<DynamicObject> passCheckObjs = new ArrayList<>(10);
                    for (DynamicObject manubill : objs) {
                        // Every bill is kept at first and dropped later if it matches, and all
                        // source bill numbers go into one set so a single query covers all bills.
                        passCheckObjs.add(manubill);
                        DynamicObjectCollection orderEntrys = manubill.getDynamicObjectCollection("treeentryentity");
                        for (DynamicObject orderEntry : orderEntrys) {
                            if (orderEntry.get("sourcebillnumber") != null) {
                                mergeOrderNos.add(orderEntry.getString("sourcebillnumber"));
                            }
                        }
                    }
                    // A bill is dropped when any entry's sourcebillnumber is in the returned set.
                    Set<String> existsMergeOrderids = OrderMergeHelper.queryMergeOrder(mergeOrderNos);
                    for (DynamicObject manubill : objs) {
                        DynamicObjectCollection orderEntrys = manubill.getDynamicObjectCollection("treeentryentity");
                        //存在合并生产订单不去生成工序计划
                        for (DynamicObject orderEntry : orderEntrys) {
                            if (orderEntry.get("sourcebillnumber") != null
                                    && existsMergeOrderids.contains(orderEntry.getString("sourcebillnumber"))) {
                                passCheckObjs.remove(manubill);
                                // One matching entry is enough to exclude the bill, so the
                                // remaining entries are not checked.
                                break;
                            }
                        }
                    }
                    // objs is reassigned so the rest of this case sees only the bills that passed.
                    objs = passCheckObjs.toArray(new DynamicObject[passCheckObjs.size()]);
                }
                List<DynamicObject> innerOrder = new ArrayList<>(10);
                List<DynamicObject> order = new ArrayList<>(10);
                Set<Long> isGenTechnisIds = getIsGenTechnisIds();
                for (int i = 0; i < objs.length; i++) {
                    DynamicObject obj = objs[i];
                    //事务类型为工序类型且需生成工序计划时，按分录是否带来源订单工序行区分内部订单
                    if (obj.getDynamicObject("transactiontype") != null && obj.getDynamicObject("transactiontype").getBoolean("isprocedure")
                            && isGenTechnisIds.contains(obj.getDynamicObject("transactiontype").getLong("id"))) {
                        // A bill counts as inner when at least one entry has both oprentryid and
                        // srcorderentryid above zero; containsProperty guards entries that lack
                        // oprentryid. Example: entries (0, 5) and (7, 9) give one match, so the
                        // bill goes to innerOrder.
                        Set<DynamicObject> collect = obj.getDynamicObjectCollection("treeentryentity").stream()
                                .filter(x -> x.containsProperty("oprentryid") && x.getLong("oprentryid") > 0 && x.getLong("srcorderentryid") > 0)
                                .collect(Collectors.toSet());
                        // Bills whose transaction type is not a process type, or is not in
                        // isGenTechnisIds, go into neither list and get no process plan.
                        if (CollectionUtils.isEmpty(collect)) {
                            order.add(obj);
                        } else {
                            innerOrder.add(obj);
                        }
                    }
                }
                if (CollectionUtils.isNotEmpty(order)) {
                    // Save, submit and audit all pass "audit" as the operation to the service.
                    registerCreateOrderTechnicsDtxService(false, billEntityType, order, "audit", businessId);
                }
                if (CollectionUtils.isNotEmpty(innerOrder)) {
                    registerCreateOrderTechnicsDtxService(true, billEntityType, innerOrder, "audit", businessId);
                }
                break;
            case "delete":
                // Delete registers every bill as non-inner, without the merge or transaction type
                // checks.
                registerCreateOrderTechnicsDtxService(false, billEntityType, Arrays.asList(objs), "delete", businessId);
                break;
            default:
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        //处理事务执行后的事件处理
        if (getOption().containsVariable(BUSINESSKEY)) {
            String businessKey = getOption().getVariableValue(BUSINESSKEY);
            List<String> targetBranchCode = new ArrayList<>(8);
            targetBranchCode.add("createInnerTechnicsBill");
            targetBranchCode.add("createMftOrderTechnicsBill");
            //检测分布式事务分支的执行结果
            String errorMsg = KDTXUtils.checkFailBranch(businessKey, targetBranchCode);
            if (StringUtils.isNotEmpty(errorMsg)) {
                throw new KDBizException(errorMsg);
            }
        }
    }

    /**
     * Collects the ids of mpdm_transactproduct rows whose isgentechnis is '1'; try-with-resources
     * closes the DataSet even when reading fails.
     */
    private Set<Long> getIsGenTechnisIds() {
        Set<Long> isGenTechnisIds = new HashSet<>(16);
        String algoKey = "kd.bd.mpdm.opplugin.manuftech.CreateManftechBill.getIsGenTechnisIds";
        DataSet dataset = QueryServiceHelper.queryDataSet(algoKey, "mpdm_transactproduct", "id",
                new QFilter("isgentechnis", "=", '1').toArray(), null);
        try (DataSet ds = dataset) {
            for (Row row : ds) {
                isGenTechnisIds.add(row.getLong("id"));
            }
        }
        return isGenTechnisIds;
    }

    private void registerCreateOrderTechnicsDtxService(boolean inner, String entityName, List<DynamicObject> order, String operation, Long businessId) {
        // ids and billnos follow the order of the input list, so position i in each refers to the
        // same bill.
        List<Long> ids = order.stream().map(k -> k.getLong("id")).collect(Collectors.toList());
        List<String> billnos = order.stream().map(k -> k.getString("billno")).collect(Collectors.toList());
        CommonParam commonParam = new CommonParam();
        commonParam.put("ids", ids);
        commonParam.put("entityName", entityName);
        commonParam.put("operation", operation);
        // For delete the service also gets entry ids, as a flat list and grouped by bill primary
        // key, plus each bill's number. Example: bill 10 with billno A and entries 101 and 102
        // gives entryIds [101, 102], idMapping {10: [101, 102]} and billnoMapping {10: A}.
        if (StringUtils.equals(operation, "delete")) {
            List<Object> entryIds = new ArrayList<>();
            Map<Object, String> billnoMapping = new HashMap<>(order.size());
            Map<Object, List<Object>> idMapping = new HashMap<>(16);
            for (DynamicObject bill : order) {
                Object pkValue = bill.getPkValue();
                String billno = bill.getString("billno");
                billnoMapping.put(pkValue, billno);
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entry : entrys) {
                    entryIds.add(entry.getPkValue());
                    List<Object> objects = idMapping.get(pkValue);
                    if (objects == null) {
                        objects = new ArrayList<>();
                        idMapping.put(pkValue, objects);
                    }
                    objects.add(entry.getPkValue());
                }
            }
            commonParam.put("entryIds", entryIds);
            commonParam.put("billnoMapping", billnoMapping);
            commonParam.put("idMapping", idMapping);
        }
        // The branch codes used here, createInnerTechnicsBill and createMftOrderTechnicsBill, are
        // the same ones afterExecuteOperationTransaction checks, so a new branch code must be
        // added in both places.
        if (inner) {
            //注册分布式事务：orderTechnicsService 业务流标识 createInnerTechnicsBill EC事务分支标识
            KDTXUtils.executeEC(
                    "orderTechnicsService",
                    "createInnerTechnicsBill",
                    "mmc",
                    "sfc",
                    "scm",
                    "kd.mmc.sfc.mservice.dtx.CreateInnerTechnicBillServiceImpl",
                    entityName,
                    billnos,
                    commonParam,
                    buildBizId(businessId, entityName, ids),
                    false
            );
        } else {
            //注册分布式事务：orderTechnicsService 业务流标识 createMftOrderTechnicsBill EC事务分支标识
            KDTXUtils.executeEC(
                    "orderTechnicsService",
                    "createMftOrderTechnicsBill",
                    "mmc",
                    "sfc",
                    "scm",
                    "kd.mmc.sfc.mservice.dtx.CreateMftTechnicBillServiceImpl",
                    entityName,
                    billnos,
                    commonParam,
                    buildBizId(businessId, entityName, ids),
                    false
            );
        }
        //记录当前分布式事务ID
        getOption().setVariableValue(BUSINESSKEY, String.valueOf(businessId));
    }

    /**
     * Puts the business id first, then ",entity#id" for each bill. Example: businessId 900,
     * pom_mftorder, ids [1, 2] gives "900,pom_mftorder#1,pom_mftorder#2"; empty ids give just
     * "900".
     */
    private String buildBizId(Long businessId, String entityName, List<Long> ids) {
        StringBuilder bizIdBuilder = new StringBuilder(String.valueOf(businessId));
        for (Long id : ids) {
            bizIdBuilder.append(",").append(entityName).append("#").append(id);
        }
        return bizIdBuilder.toString();
    }

    /**
     * 调用sfc生成工序计划服务
     */
    private ErrorCode createMftOrderTechnicsBill(DynamicObject[] object, String option) {
        // Calls the sfc service directly, not through a distributed branch; any Throwable is
        // logged and rethrown as KDBizException carrying only its message.
        logger.info("开始调用sfc生成工序计划服务 ");
        ErrorCode ec = null;
        try {
            ec = (ErrorCode) DispatchServiceHelper.invokeBizService("mmc", "sfc",
                    "MftOrderTechnicsService", "createMftOrderTechnicsBill", new Object[]{object, option});
            logger.info("调用sfc生成工序计划服务结束 ");
            return ec;
        } catch (Throwable throwable) {
            logger.error("调用工序计划生成服务出现异常" + throwable.getMessage(), throwable);
            throw new KDBizException(throwable.getMessage());
        }
    }

    /**
     * 调用sfc判断是否满足删除条件服务
     */
    private ErrorCode deleteMftOrderTechnicsBill(DynamicObject[] object, String option) {
        // Unlike the create call, exceptions here are logged and swallowed, so the caller gets
        // null in that case.
        ErrorCode ec = null;
        try {
            logger.info("开始调用sfc判断是否存满足删除条件服务 ");
            ec = (ErrorCode) DispatchServiceHelper.invokeBizService("mmc", "sfc",
                    "MftOrderTechnicsService", "createMftOrderTechnicsBill", new Object[]{object, "delete"});
            logger.info("调用sfc判断是否存满足删除条件服务结束 ");
        } catch (Exception ex) {
            logger.error("调用工序计划删除服务出现异常" + ex.getMessage(), ex);
        }
        return ec;
    }

    /**
     * 调用sfc工序计划下达/撤消下达
     */
    private void autoDoRelease(Set<String> orderEntryids, DynamicObject obj, DynamicObject transaction, String function) {
        // Default target entity; it is replaced by the target name from OrderManuftechTypeInfo
        // once release is allowed.
        String manuftechType = "sfc_manftech";
        // Returns without work when the bill or transaction type is missing, or when the
        // transaction type does not have isreleasetechnis set.
        if (obj == null || transaction == null || !transaction.getBoolean("isreleasetechnis")) {
            return;
        } else {
            OrderManuftechTypeInfo orderManuftechTypeInfo = new OrderManuftechTypeInfo(obj.getDataEntityType().getName());
            manuftechType = orderManuftechTypeInfo.getTarname();
        }
        List<Long> idList = new ArrayList<>();
        for (DynamicObject order : obj.getDynamicObjectCollection("treeentryentity")) {
            // Entries are matched by the string form of their primary key against the selected
            // ids, and the key is cast to Long when added.
            String entryid = order.getPkValue().toString();
            if (orderEntryids.contains(entryid)) {
                idList.add((Long) order.getPkValue());
            }
        }
        // Loads only process plans linked to the selected entries through mftentryseq, restricted
        // by the second filter to operation rows whose oprinvalid is '0'.
        QFilter qfilter = new QFilter("mftentryseq", "in", idList);
        QFilter qfilter1 = new QFilter("oprentryentity.oprinvalid", "=", '0');
        String selectProperties = "id,oprentryentity,mftentryseq,billno,billstatus,modifier,modifytime," +
                "oprentryentity.id,oprentryentity.oprinvalid,oprentryentity.oprparent,oprentryentity.oprno," +
                "oprentryentity.oprstatus,oprentryentity.oprmodifytime,oprentryentity.oprmodifier";
        DynamicObject[] manuftechs = BusinessDataServiceHelper.load(manuftechType, selectProperties, new QFilter[]{qfilter, qfilter1});
        for (DynamicObject manuftech : manuftechs) {
            // Plans are released one at a time; the first error throws and stops the rest.
            doRelease(manuftech, function);
        }
    }


    private void doRelease(DynamicObject object, String function) {
        logger.info("开始调用sfc自动下达工序计划服务 ");
        // The service returns error messages; null or an empty list means success.
        List<String> returnList = (List) DispatchServiceHelper.invokeBizService("mmc", "sfc",
                "MftOrderTechnicsService", function, new Object[]{object});
        if (returnList != null && returnList.size() > 0) {
            StringBuilder errorInfo = new StringBuilder();
            // Joins the messages with a newline between them and none after the last. Example:
            // ["a", "b"] gives "a\nb".
            for (int i = 0; i < returnList.size(); i++) {
                errorInfo.append(returnList.get(i));
                if (i != returnList.size() - 1) {
                    errorInfo.append("\n");
                }
            }
            //操作失败，对工序计划进行操作发生错误：%s
            throw new KDBizException(new ErrorCode("CreateManftechBill_doRelease", String.format(ResManager.loadKDString("操作失败，对工序计划进行操作发生错误：%s", "CreateManftechBill_0", "bd-mpdm-opplugin", new Object[0]), errorInfo)), new Object[0]);
        } else {
            logger.info("调用sfc自动下达工序计划服务结束 ");
        }
    }
}
