/*
 * Undoes backflush picking for chosen report entries once the host operation's transaction has
 * run, and only for bill types keyed in entityMap. The entry ids come as a JSON array in the
 * "unBackFlushEntryPks" option. Only ids that match loaded sumentry rows are kept, and they are
 * used to load the im_mdc_mftproorder documents whose billentry.srcbillentryid points at them.
 * delBackFlush links each document to its report entry, to a "billno@@seq" label and to an order
 * entry id. unBackFlush then unaudits and deletes the documents in batches and records failures by
 * report entry id. Entries that did not fail go to the status update service and then to
 * batchBackFlushClose, and the list page is refreshed. The gathered failures are thrown last,
 * after the services for the successful entries have already been called.
 */
package kd.bd.mpdm.opplugin.report.tplop;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.opplugin.report.validator.BackFlushCloseValidator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang.StringUtils;

public class MftorderRptUnBackFlushOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(MftorderRptUnBackFlushOp.class);

    /**
     * Only the keys are read, through containsKey; each value equals its key. Adding an entity
     * name here turns the unbackflush on for that bill type.
     */
    public static Map<String, String> entityMap = new HashMap<>();

    static {
        entityMap.put("sfc_processreportbill", "sfc_processreportbill");
        entityMap.put("pom_mftorderreport", "pom_mftorderreport");
        entityMap.put("prop_mftorderreport", "prop_mftorderreport");
        entityMap.put("prop_processreportbill", "prop_processreportbill");
    }

    /**
     * Loads every entry and header field that afterExecuteOperationTransaction and delBackFlush
     * read from the data entities: the entry pk, mftentryid, manufactureentryid, seq and billno.
     * Without them those reads would find no loaded value.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("sumentry");
        fieldKeys.add("sumentry.mftentryid");
        fieldKeys.add("sumentry.completbsqty");
        fieldKeys.add("sumentry.seq");
        fieldKeys.add("sumentry.manufactureentryid");
        fieldKeys.add("sumentry.backflushstatus");
        fieldKeys.add("billno");
        fieldKeys.add("bookdate");
    }

    /**
     * BackFlushCloseValidator is added to the validators for this operation, and they run before
     * the transaction.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 添加倒冲状态校验器
        e.addValidator(new BackFlushCloseValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // Returns silently for any bill type that is not in entityMap, so no option parsing and no
        // document lookup happen.
        String entityName = this.billEntityType.getName();
        if(!entityMap.containsKey(entityName)){
            return;
        }

        // 获取需反倒冲的报工单分录id
        String unBackFlushEntryPks = this.getOption().getVariableValue("unBackFlushEntryPks");

        // A blank or missing option means no unbackflush was asked for, and the method does
        // nothing.
        if (StringUtils.isNotBlank(unBackFlushEntryPks)) {
            logger.info(String.format("MftorderRptUnBackFlushOp：beginOperationTransaction->start:[unBackFlushEntryPks:%s]", unBackFlushEntryPks));
            // entryPks报工单id并根据id从领料单中获取到报工单相关的id
            List<Long> mftOrderRptEntryPkValues = JSONArray.parseArray(unBackFlushEntryPks, Long.class);
            // 去重
            Set<Long> opEntryValues = new HashSet<>(mftOrderRptEntryPkValues);
            // Keeps only the requested ids that are also sumentry pks of the bills in this
            // operation. For example, a request of [5,7,7] with rows 5 and 9 gives {5}.
            Set<Long> unbackSet = new HashSet<>(opEntryValues.size());
            DynamicObject[] dataEntities = e.getDataEntities();
            for(DynamicObject data:  dataEntities){
                DynamicObjectCollection entryColl = data.getDynamicObjectCollection("sumentry");
                for(DynamicObject row : entryColl){
                    // The cast assumes the entry pk is a Long.
                    Long pkValue = (Long)row.getPkValue();
                    if(opEntryValues.contains(pkValue)){
                        unbackSet.add(pkValue);
                    }
                }
            }
            // 查询领料单是否存在 并且获取领料单编码
            if (!unbackSet.isEmpty()) {
                // Matches documents through their entry's source entry id, so one report entry can
                // bring back several documents.
                QFilter qfilter = new QFilter("billentry.srcbillentryid", "in", unbackSet);
                // 查询id,编码,srcbillid
                DynamicObject[] mftProOrders = BusinessDataServiceHelper.load("im_mdc_mftproorder", "id,billno,"
                    + "billentry.srcbillid,billentry.srcbillentryid", new QFilter[]{qfilter});
                // If none of the kept entries has a document pointing at it, the whole operation
                // fails with a message saying none of the rows were backflushed.
                if (null == mftProOrders || mftProOrders.length <= 0) {
                    throw new KDBizException(ResManager.loadKDString("当前所选数据行都未倒冲，不支持反倒冲。",
                        "MftorderRptUnBackFlushOp_0","bd-mpdm-opplugin", new Object[0]));
                }
                logger.info("反倒冲开始，领料单数量---" + mftProOrders.length);
                // The same data entities are passed on, so delBackFlush searches only the bills of
                // this operation.
                delBackFlush(entityName, mftProOrders, e.getDataEntities());
            }
        }
    }

    // 获取错误详情
    private String getErrDetail(OperationResult optResult) {
        // Joins the result's main message and every error or validation message, with no
        // separator, and keeps at most the first 1000 characters.
        StringBuilder errDetail = new StringBuilder();
        errDetail.append(optResult.getMessage() != null ? optResult.getMessage() : "");
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage());
        }
        String errorstr = errDetail.toString();
        if (errorstr.length() > 1000) {
            errorstr = errorstr.substring(0, 1000);
        }
        return errorstr;
    }

    /**
     * 反审核并删除倒冲领料单，回写报工单分录倒冲状态并调用倒冲关闭接口
     */
    private void delBackFlush(String entityName, DynamicObject[] mftProOrders, DynamicObject[] mftOrderReportBills) {


        // 反倒冲参数，报工单分录id为key,生产订单分录id为value
        Map<Object, Object> bfParam = new HashMap<>(16);

        // 默认为B（派工分录）
        String sourcebillentry = "B";

        // Document id to document billno, used only to name a document in delete failure messages.
        Map<Long, String> proOrderNoMap = new HashMap<>(16);

        // Document id to the report entry id it came from, so unaudit and delete failures, which
        // come back by document id, can be reported by report entry.
        Map<Long, Long> proidAndRptentryIdMap = new HashMap<>(16);
        // Report entry id to a "billno@@seq" label, which dealErrorInfo splits back into the bill
        // number and the row number.
        Map<Long, String> rptentryIdAndBillnoSeqMap = new HashMap<>(16);
        // Report entry id to order entry id. It also marks which report entries were matched to a
        // document, and only those can succeed later.
        Map<Long, Long> orderIdMap = new HashMap<>(16);

        // 领料单id
        List<Object> unbackFlushList = new ArrayList<>(mftProOrders.length);
        for (DynamicObject mftProOrder : mftProOrders) {
            // These defaults are reset for each document and are only put into the maps when a
            // matching report entry is found.
            long mftOrderEntryId = 0L;
            int seq = 0;
            String billNo = "";

            long mftOrderRptEntryIdInProOrder = 0;

            Long proId = mftProOrder.getLong("id");
            String probillno = mftProOrder.getString("billno");
            // Every loaded document is unaudited and deleted, even one with no matching report
            // entry; a failure for such a document is keyed by null in the result maps.
            unbackFlushList.add(proId);
            proOrderNoMap.put(proId, probillno);
            DynamicObjectCollection mftProOrderEntrys = mftProOrder.getDynamicObjectCollection("billentry");
            if (null != mftProOrderEntrys && mftProOrderEntrys.size() > 0) {
                // Only the first billentry row's srcbillentryid is used to find the report entry.
                DynamicObject mftProOrderEntry = mftProOrderEntrys.get(0);
                mftOrderRptEntryIdInProOrder = mftProOrderEntry.getLong("srcbillentryid");
                for (DynamicObject mftOrderReportBill : mftOrderReportBills) {
                    DynamicObjectCollection mftOrderReportEntrys = mftOrderReportBill.getDynamicObjectCollection("sumentry");
                    for (DynamicObject mftOrderReportEntry : mftOrderReportEntrys) {
                        // The pk goes through toString so it compares as a long whatever its boxed
                        // type.
                        long mftOrderRptEntryIdTemp = Long.parseLong(mftOrderReportEntry.getPkValue().toString());
                        if (mftOrderRptEntryIdTemp != mftOrderRptEntryIdInProOrder) {
                            // 获取本次实际报工对应的领料单对应的报工单
                            continue;
                        }
                        // 若为生产报工单，则来源分录id为生产订单id，否为生产订单选单id
                        if (StringUtils.equals(entityName, "pom_mftorderreport")
                            ||  StringUtils.equals(entityName, "prop_mftorderreport") ) {
                            // 单据类型的标记为B（派工分录）和C（生产订单分录）
                            mftOrderEntryId = mftOrderReportEntry.getLong("mftentryid");
                        } else {
                            // sourcebillentry is one value for the whole call. The mftorderreport
                            // types keep B and use mftentryid, while the process report bills
                            // switch to C and use the id of manufactureentryid.
                            sourcebillentry = "C";
                            mftOrderEntryId = mftOrderReportEntry.getDynamicObject("manufactureentryid").getLong("id");
                        }
                        seq = mftOrderReportEntry.getInt("seq");
                        billNo = mftOrderReportBill.getString("billno");

                        // For example, bill "R001" with seq 3 gives "R001@@3".
                        String key = billNo + "@@" + seq;
                        rptentryIdAndBillnoSeqMap.put(mftOrderRptEntryIdInProOrder, key);

                        proidAndRptentryIdMap.put(proId, mftOrderRptEntryIdInProOrder);
                        orderIdMap.put(mftOrderRptEntryIdInProOrder, mftOrderEntryId);
                        // Stops only the inner entry loop; the loop over the other bills still
                        // runs for this document.
                        break;
                    }
                }
            }
        }
        // 反审核领料单并进行删除操作
        Map<String, Map<Long, String>> unBackFlush = unBackFlush(unbackFlushList, proOrderNoMap, proidAndRptentryIdMap);
        logger.info("反倒冲结果---" + unBackFlush);
        // 获取到最终的错误信息
        Map<Long, String> unauditMap = unBackFlush.get("unaudit");
        Map<Long, String> deleteMap = unBackFlush.get("delete");

        // Collects the report entry ids whose document failed to unaudit or to delete, so those
        // entries are left out of the status update and close calls.
        Set<Long> errorIdSet = new HashSet<>();
        StringBuilder sb = new StringBuilder();
        dealErrorInfo(sb, unauditMap, errorIdSet, rptentryIdAndBillnoSeqMap);
        dealErrorInfo(sb, deleteMap, errorIdSet, rptentryIdAndBillnoSeqMap);

        // 反倒冲backFlushStatus

        List<Object> orderReportBillEntryIds = new ArrayList<>(16);
        // Builds the success list: entries that were matched to a document and had no failure.
        // bfParam maps each of them to its order entry id.
        for (DynamicObject mftOrderReportBill : mftOrderReportBills) {
            DynamicObjectCollection mftOrderReportEntrys = mftOrderReportBill.getDynamicObjectCollection("sumentry");
            for (DynamicObject mftOrderReportEntry : mftOrderReportEntrys) {
                Long mftOrderRptEntryIdTemp = Long.parseLong(mftOrderReportEntry.getPkValue().toString());
                if(!errorIdSet.contains(mftOrderRptEntryIdTemp) && orderIdMap.containsKey(mftOrderRptEntryIdTemp)){
                    orderReportBillEntryIds.add(mftOrderRptEntryIdTemp);
                    bfParam.put(mftOrderRptEntryIdTemp, orderIdMap.get(mftOrderRptEntryIdTemp));
                }
            }
        }

        if(!orderReportBillEntryIds.isEmpty()){
            // Passes the successful report entry ids and the entity name to scmc/im
            // MdcBackFlushUpdateBFStatusService.updateBFStatusByEntryId.
            DispatchServiceHelper.invokeBizService("scmc", "im", "MdcBackFlushUpdateBFStatusService", "updateBFStatusByEntryId",
                new Object[]{orderReportBillEntryIds, this.billEntityType.getName()});

            //刷新列表，返回页面id
            if (this.getOption().containsVariable("pageid"))
            {
                // The page is refreshed only after the status update, and only when a pageid
                // option was passed.
                String pageid = this.getOption().getVariableValue("pageid");
                refreshListView(pageid);
            }
        }

        //生产报工回调领料单关闭接口
        if (bfParam.size() > 0) {
            try {
                logger.info(String.format("MftorderRptUnBackFlushOp：unBackFlush->invokeBizService->start:[bfParam:%s]", bfParam.toString()));
                // Only prop_mftorderreport switches to prop_mftstock; the other three entity names
                // pass pom_mftstock.
                String stockentity = "pom_mftstock";
                // prop_mftorderreport 对应的收料表为 prop_mftstock
                if("prop_mftorderreport".equals(this.billEntityType.getName())){
                    stockentity = "prop_mftstock";
                }

                DispatchServiceHelper.invokeBizService("scmc", "im", "MdcCheckMftorderService", "batchBackFlushClose",
                        new Object[]{bfParam, sourcebillentry, stockentity});
                logger.info("MftorderRptUnBackFlushOp：unBackFlush->invokeBizService->end:");
            } catch (Exception ex) {
                // Wraps any failure of the close call in a KDBizException that keeps the cause. It
                // uses the exception's message, or toString when the message is null.
                throw new KDBizException(new ErrorCode("MftorderRptUnBackFlushOp", String
                        .format(ResManager.loadKDString("库存生成倒冲关闭方法接口[scmc.im.MdcCheckMftorderService->batchBackFlushClose]调用失败，原因：%1$s",
                            "MftorderRptUnBackFlushOp_6","bd-mpdm-opplugin", new Object[0]),
                            (ex.getMessage() != null ? ex.getMessage() : ex.toString()))), ex);
            }
        }

        // 进行错误抛出
        if (!errorIdSet.isEmpty()) {
            // Thrown last. Successful entries have by then already been sent to both services, and
            // sb holds one line per failed entry that has a label.
            throw new KDBizException(sb.toString());
        }
    }

    /**
     * For each failed report entry it appends a line with the bill number, the row number and the
     * error text. Ids with no label, such as the null key, add no text but still go into
     * errorIdSet.
     */
    private void dealErrorInfo(StringBuilder sb, Map<Long, String> unauditMap, Set<Long> errorIdSet, Map<Long, String> rptentryIdAndBillnoSeqMap) {
        if (unauditMap != null && !unauditMap.isEmpty()) {
            for (Map.Entry<Long, String> unauditTemp : unauditMap.entrySet()) {
                Long rptentryId = unauditTemp.getKey();
                String rptError = rptentryIdAndBillnoSeqMap.get(rptentryId);
                if(rptError != null){
                    String[] split = rptError.split("@@");
                    String errorstr = String.format(ResManager.loadKDString("%1$s:第%2$s行分录反倒冲失败：%3$s",
                        "MftorderRptUnBackFlushOp_5","bd-mpdm-opplugin", new Object[0]), split[0], split[1], unauditTemp.getValue());
                    sb.append(errorstr);
                    sb.append("\n");
                }
                errorIdSet.add(rptentryId);
            }
        }
    }

    /**
     * resultMap starts with "delete" and "unaudit" both null; unauditProorderData creates and
     * merges each map only when a batch has failures of that kind.
     */
    private Map<String, Map<Long, String>> unBackFlush(List<Object> proidSet, Map<Long, String> proOrderNoMap,
                                                       Map<Long, Long> proidAndRptentryIdMap) {
        // 执行返回的结果Map
        Map<String, Map<Long, String>> resultMap = new HashMap<>(2);
        // 删除
        resultMap.put("delete", null);
        // 反审核
        resultMap.put("unaudit", null);

        // The batch size can be overridden by this system property, which must hold a positive
        // integer; otherwise 200 documents are handled per batch.
        String unbackflushnum = System.getProperty("kd.mmc.fhgk.backflush.unbackflushnum");
        int unbackflushbatch = 200;
        if (!StringUtils.isEmpty(unbackflushnum)) {
            unbackflushbatch = Integer.parseInt(unbackflushnum);
        }
        List<List<Object>> subList = subList(proidSet, unbackflushbatch);
        // Each batch is unaudited and deleted on its own, so a failure in one batch does not stop
        // the batches after it.
        for (List<Object> batchList : subList) {
            unauditProorderData(batchList, proOrderNoMap, proidAndRptentryIdMap, resultMap);
        }

        logger.info("MftorderRptUnBackFlushOp：unBackFlush ----resultMap---" + resultMap);
        return resultMap;
    }

    private void refreshListView(String pageid) {
            // Does nothing if the page is no longer held in the current session.
            if (!SessionManager.getCurrent().existView(pageid)) {
                return;
            }
            SessionManager.getCurrent().setRequestThread(false);
            IFormView formView = SessionManager.getCurrent().getView(pageid);
            // Runs refresh on the page's view and pushes the resulting actions over the web socket
            // to the current user only; nothing is sent if the refresh gave no actions.
            formView.invokeOperation("refresh");
            List<Object> acts = formView.getActionResult();
            if (!acts.isEmpty()) {
                Map<String, Object> arg = new HashMap<>();
                arg.put("pageId", pageid);
                arg.put("actions", acts);
                // push refresh action
                formView.sendWebSocketAction("sendDynamicFormAction", arg,
                    Collections.singletonList(String.valueOf(RequestContext.get().getCurrUserId())));
            }
    }

    private void unauditProorderData(List<Object> proidSet, Map<Long, String> proOrderNoMap,
                                     Map<Long, Long> proidAndRptentryIdMap, Map<String, Map<Long, String>> resultMap) {
        // 忽略警告，忽略交互，不启用严格校验
        OperateOption auditOption = OperateOption.create();
        // The unaudit ignores warnings and interaction and runs without strict validation. The
        // later delete uses default options.
        auditOption.setVariableValue("ignorewarn", String.valueOf(true));
        auditOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        auditOption.setVariableValue("strictvalidation", String.valueOf(false));
        //执行反审核，先反审核在进行删除
        logger.info(
            "MftorderRptUnBackFlushOp：unBackFlush->unAudit->start:mftProOrderPKList.size():" + proidSet.size() + "----" + proidSet);
        OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", "im_mdc_mftproorder",
            proidSet.toArray(), auditOption);
        // Any document id in the batch that is missing from this list counts as an unaudit
        // failure.
        List<Object> successPkIds = unAuditResult.getSuccessPkIds();

        //校验是否全部反审核预期结束，存在失败则进行提示
        if (successPkIds.size() < proidSet.size()) {
            // 复制一份，避免修改分批视图影响其他批次
            List<Object> failIds = new ArrayList<>(proidSet);
            // What is left are the document ids that failed to unaudit.
            failIds.removeAll(successPkIds);
            Map<Long, String> unauditMap = new HashMap<>(16);
            for (Object deleteid : failIds) {
                Long errorid = Long.valueOf(deleteid.toString());
                Long reportentryid = proidAndRptentryIdMap.get(errorid);
                // Each failed document gets the same text, which is the detail of the whole result
                // and not of that document alone.
                String errorStr = String.format(
                    ResManager.loadKDString("反审核倒冲领料单失败，%1$s", "MftorderRptUnBackFlushOp_9","bd-mpdm-opplugin", new Object[0]),
                    getErrDetail(unAuditResult));
                // Keyed by report entry id, so when two documents come from one entry, the later
                // one's message replaces the earlier.
                unauditMap.put(reportentryid, errorStr);
            }
            logger.info("MftorderRptUnBackFlushOp：unBackFlush->unaudit--error" + failIds.size());
            // Merges into the map from earlier batches instead of replacing it.
            Map<Long, String> map = resultMap.get("unaudit");
            if (map == null) {
                map = new HashMap<>(16);
            }
            map.putAll(unauditMap);
            resultMap.put("unaudit", map);
        }

        //删除反审核成功的领料单
        if (successPkIds.size() > 0) {
            logger.info(
                "MftorderRptUnBackFlushOp：unBackFlush->delete->start:mftProOrderPKList.size()" + successPkIds.size());
            OperationResult delResult = OperationServiceHelper
                .executeOperate("delete", "im_mdc_mftproorder", successPkIds.toArray(), OperateOption.create());
            List<Object> deleteSuccessList = delResult.getSuccessPkIds();
            if (deleteSuccessList.size() < successPkIds.size()) {
                // After this removal, successPkIds holds only the documents that were unaudited
                // but failed to delete.
                successPkIds.removeAll(deleteSuccessList);
                logger.info("MftorderRptUnBackFlushOp：unBackFlush->delete--error" + successPkIds.size());
                Map<Long, String> deleteMap = new HashMap<>(16);
                for (Object deleteid : successPkIds) {
                    Long errorid = Long.valueOf(deleteid.toString());
                    String errorStr = String.format(ResManager.loadKDString("删除倒冲领料单%1$s失败。",
                        "MftorderRptUnBackFlushOp_8","bd-mpdm-opplugin", new Object[0]), proOrderNoMap.get(errorid));
                    Long reportentryid = proidAndRptentryIdMap.get(errorid);
                    deleteMap.put(reportentryid, errorStr);
                }
                Map<Long, String> map = resultMap.get("delete");
                if (map == null) {
                    map = new HashMap<>(16);
                }
                map.putAll(deleteMap);
                resultMap.put("delete", map);
            }
        }
    }

    /**
     * Splits the list into consecutive subList views of num items, and the views are backed by
     * target. For example, 450 items with num 200 give [0,200), [200,400) and [400,450). With 400
     * items a last empty view [400,400) is also added.
     */
    public static <T> List<List<T>> subList(List<T> target, int num) {
        List<List<T>> listArr = new ArrayList<>(10);
        if (target.size() > num) {
            int number = target.size() / num;
            for (int i = 1; i <= number; i++) {
                List<T> subList = target.subList(num * (i - 1), num * i);
                listArr.add(subList);
            }
            List<T> subList = target.subList(num * number, target.size());
            listArr.add(subList);

        } else {
            // A list no longer than num comes back as one batch, the list itself.
            listArr.add(target);
        }
        return listArr;
    }

}
