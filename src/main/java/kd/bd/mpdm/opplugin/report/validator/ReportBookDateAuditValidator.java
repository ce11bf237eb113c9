/*
 * Rejects audit and unaudit of a report bill when a linked manufacturing order entry is closed
 * and, per OrderBookDateService, its close book date is on or before the accounting org's closing
 * date. validate collects the order entry ids referenced by the bills' sumentry rows. getMftOrder
 * loads those order entries into string maps keyed by entry id. checkBookDate matches each report
 * entry back to its order entry and compares dates. The order entity comes from the report entity
 * key through ReportValidatorUtils, and closing dates for all accounting orgs in the batch are
 * fetched in one service call.
 */
package kd.bd.mpdm.opplugin.report.validator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.common.consts.MmcAppIdConst;
import kd.bd.mpdm.common.mftreport.ReportValidatorUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class ReportBookDateAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The span covers collection, query and checks; try-with-resources closes it even when a
        // check throws.
        try (TraceSpan traceSpan = Tracer.create("ReportBookDateAuditValidator", "validate")){
            String operate = this.getOperateKey();
            Set<Long> manuEntryId = new HashSet<>(16);
            for (final ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject obj = dataEntity.getDataEntity();
                // For manufacturing order reports, a bill whose org has the POM parameter
                // notallowrep set to true adds no ids to the query. checkBookDate still walks that
                // bill, but checks its entries only if another bill in the batch references the
                // same order entry.
                if("pom_mftorderreport".equals(this.getEntityKey())) {
                    AppParam appParam = new AppParam(MmcAppIdConst.APP_POM, (Long) obj.getDynamicObject("org").getPkValue(), 0L);
                    Map<String,Object> parameterMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
                    if(parameterMap.get("notallowrep") != null && (boolean) parameterMap.get("notallowrep")) {
                        continue;
                    }
                }

                for (final DynamicObject entry : obj.getDynamicObjectCollection("sumentry")) {
                    // The order line comes from the manufactureentryid reference when present.
                    // Otherwise it comes from the mftentryid text, which must parse as a long. The
                    // containsProperty checks let entity types that carry only one of these fields
                    // use it.
                    if (entry.containsProperty("manufactureentryid") && entry.get("manufactureentryid") != null) {
                        manuEntryId.add((Long) entry.getDynamicObject("manufactureentryid").getPkValue());
                    } else if (entry.containsProperty("mftentryid") && StringUtils.isNotEmpty(entry.getString("mftentryid"))) {
                        manuEntryId.add(Long.parseLong(entry.getString("mftentryid")));
                    }
                }
            }

            // The query runs for every operation; only audit and unaudit go on to use its result.
            Map<String, Map<String, String>> mftOrder = getMftOrder(manuEntryId,ReportValidatorUtils.getOrderKeyByReportKey(this.getEntityKey()));

            switch (operate) {
                case "audit":
                case "unaudit":
                    checkBookDate(mftOrder, operate);
                    break;
                default:
                    break;
            }
        }
    }

    private void checkBookDate(Map<String, Map<String, String>> mftOrder, String operate) {
        // Collects the distinct accounting orgs so CalCloseService is called once with all of
        // them. The returned map of closing dates per org is passed to queryMaxBookDate for each
        // entry.
        Set<Long> invOrgs = mftOrder.values().stream().map(t -> Long.parseLong(t.get("accountorg"))).collect(Collectors.toSet());
        Map<Long, Date> acctOrgCloseDateMap = (Map<Long, Date>) DispatchServiceHelper.invokeBizService(
                "fi", "cal", "CalCloseService", "getAcctOrgCloseDate",
                new Object[]{invOrgs});
        String localeName = EntityMetadataCache.getDataEntityType(this.getEntityKey()).getDisplayName().getLocaleValue();
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            for (final DynamicObject entry : obj.getDynamicObjectCollection("sumentry")) {
                // Rebuilds the key getMftOrder used: the reference's pk as text, or the raw
                // mftentryid string. An entry with neither keeps the empty key, finds no order and
                // is skipped.
                String orderEntryId = "";
                if (entry.get("manufactureentryid") != null) {
                    orderEntryId = String.valueOf(entry.getDynamicObject("manufactureentryid").getPkValue());
                } else if (StringUtils.isNotEmpty(entry.getString("mftentryid"))) {
                    orderEntryId = entry.getString("mftentryid");
                }
                Map<String, String> manuObj = mftOrder.get(orderEntryId);
                if (manuObj == null) {
                    continue;
                }
                // Only order entries whose bizstatus is "C" are checked; the messages below
                // describe these as closed.
                if (!StringUtils.equals("C", manuObj.get("bizstatus"))) {
                    continue;
                }
                // closebookdate wins when non-empty and closetime is the fallback. If both are
                // empty, the entry fails with its own message instead of a date check.
                String closeBookDate = StringUtils.isNotEmpty(manuObj.get("closebookdate")) ? manuObj.get("closebookdate")
                        : manuObj.get("closetime");
                if (StringUtils.isEmpty(closeBookDate)) {
                    String format = String.format(ResManager.loadKDString(
                            "%1$s“%2$s”第%3$s行对应的工单“%4$s”第%5$s行“工单关闭记账日期”及“关闭日期”均为空，跨期校验失败。", "ReportBookDateAuditValidator_1", "bd-mpdm-opplugin",
                            new Object[0]), localeName, obj.get("billno"), entry.get("seq"),
                            manuObj.get("billno"), manuObj.get("seq"));
                    this.addErrorMessage(dataEntity, format);
                    continue;
                }

                // maxBookDate comes from the order's org, its accounting org, a fresh empty map
                // and the closing dates fetched above. The messages print it as the accounting
                // org's closing date.
                Date maxBookDate = OrderBookDateService.queryMaxBookDate(Long.parseLong(manuObj.get("org")),
                        Long.parseLong(manuObj.get("accountorg")), new HashMap<>(), acctOrgCloseDateMap);
                try {
                    // The stored date text must match this full date-time pattern. Anything else
                    // lands in the ParseException branch and becomes an error naming the report
                    // and order rows.
                    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date compareBookDate = sf.parse(closeBookDate);
                    // When isIntertemporal holds, both dates are printed at day precision and the
                    // wording follows the operation.
                    if (OrderBookDateService.isIntertemporal(compareBookDate, maxBookDate)) {
                        SimpleDateFormat sfDay = new SimpleDateFormat("yyyy-MM-dd");
                        if ("audit".equals(operate)) {
                            String format = String.format(ResManager.loadKDString(
                                    "%1$s“%2$s”第%3$s行对应的工单“%4$s”第%5$s行已关闭，且工单关闭记账日期（%6$s）小于等于核算组织关账日期（%7$s），审核失败。", "ReportBookDateAuditValidator_2", "bd-mpdm-opplugin",
                                    new Object[0]), localeName, obj.get("billno"), entry.get("seq"),
                                    manuObj.get("billno"), manuObj.get("seq"), sfDay.format(compareBookDate), sfDay.format(maxBookDate));
                            this.addErrorMessage(dataEntity, format);
                        } else if ("unaudit".equals(operate)) {
                            String format = String.format(ResManager.loadKDString(
                                    "%1$s“%2$s”第%3$s行对应的工单“%4$s”第%5$s行已关闭，且工单关闭记账日期（%6$s）小于等于核算组织关账日期（%7$s），反审核失败。", "ReportBookDateAuditValidator_3", "bd-mpdm-opplugin",
                                    new Object[0]), localeName, obj.get("billno"), entry.get("seq"),
                                    manuObj.get("billno"), manuObj.get("seq"), sfDay.format(compareBookDate), sfDay.format(maxBookDate));
                            this.addErrorMessage(dataEntity, format);
                        }
                    }
                } catch (ParseException e) {
                    String format = String.format(ResManager.loadKDString(
                            "%1$s“%2$s”第%3$s行对应的工单“%4$s”第%5$s行“工单关闭记账日期”格式转换异常，异常原因：%6$s。", "ReportBookDateAuditValidator_4", "bd-mpdm-opplugin",
                            new Object[0]), localeName, obj.get("billno"), entry.get("seq"),
                            manuObj.get("billno"), manuObj.get("seq"), e.getMessage());
                    this.addErrorMessage(dataEntity, format);
                }
            }
        }
    }

    /**
     * Queries the order's header and tree entry fields for the given entry ids. Each row becomes a
     * map of strings keyed by the order entry id. accountorg is not a queried column: it is looked
     * up per row from the order's org through OrgUnitServiceHelper with view "10", then stored as
     * text for checkBookDate to parse back.
     */
    private Map<String, Map<String, String>> getMftOrder(Set<Long> manuEntryId, String entity) {
        String algoKey = "queryMftOrder";
        String selectFields = "id,billno,org,treeentryentity.id,treeentryentity.bizstatus,treeentryentity.seq,treeentryentity.closebookdate,treeentryentity.closetime";
        Map<String, Map<String, String>> map = new HashMap<>(256);
        QFilter qFilter = new QFilter("treeentryentity.id", "in", manuEntryId);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, new QFilter[]{qFilter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, String> orderRow = new HashMap<>(16);
                orderRow.put("id", row.getString("id"));
                orderRow.put("billno", row.getString("billno"));
                orderRow.put("org", row.getString("org"));
                orderRow.put("accountorg", String.valueOf(OrgUnitServiceHelper.getParentIdBySelfOrOrgUnitView(row.getLong("org"), "10")));
                orderRow.put("treeentryentity.id", row.getString("treeentryentity.id"));
                orderRow.put("bizstatus", row.getString("treeentryentity.bizstatus"));
                orderRow.put("seq", row.getString("treeentryentity.seq"));
                orderRow.put("closebookdate", row.getString("treeentryentity.closebookdate"));
                orderRow.put("closetime", row.getString("treeentryentity.closetime"));
                map.put(row.getString("treeentryentity.id"), orderRow);
            }
        }
        return map;
    }
}
