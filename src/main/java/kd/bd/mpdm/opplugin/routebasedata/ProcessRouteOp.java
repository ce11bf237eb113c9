/*
 * Sets audit and disable stamps on routes, fills default validity dates and renumbers operation
 * rows on save or submit, and records BI timing metrics. onAddValidators registers two validators
 * and sends a validation metric at once. beforeExecuteOperationTransaction builds a total metric
 * and keeps it in a ThreadLocal. afterExecuteOperationTransaction sends that metric and clears it,
 * so both hooks must run on the same thread in that order. beginOperationTransaction handles each
 * entity according to the operation key.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import java.util.Date;

import kd.bd.mpdm.common.bomcache.BomUtils;
import kd.bd.mpdm.common.metrics.IntellExceBizMetricsHelper;
import kd.bd.mpdm.common.metrics.IntellExceBizMetricsRecord;
import kd.bd.mpdm.common.route.ProcessRouteComparatorImpl;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>
 * 工艺路线新增 暂无维度的单据保存验证操作插件处理类
 */
public class ProcessRouteOp extends AbstractOperationServicePlugIn {

    /**
     * 每次操作的指标为一个线程，并且从开始操作到操作执行结束，顺序执行的
     */
    private static final ThreadLocal<IntellExceBizMetricsRecord> METRICS_RECORD = new ThreadLocal<>();

    /**
     * 实体名称
     */
    private static final String ENTITY_NAME = "pdm_route";

    /**
     * 操作编号-总计用
     */
    private static final String OP_NUMBER = "route_op_total";

    /**
     * 操作编号-验证用
     */
    private static final String OP_NUMBER_VALIDATE = "route_op_validate";

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {

        // These are the header fields that the audit, unaudit, enable and disable branches of
        // beginOperationTransaction write.
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("audittime");
        e.getFieldKeys().add("canceler");
        e.getFieldKeys().add("canceltime");

        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("processtype");
        e.getFieldKeys().add("ismainprocess");
        e.getFieldKeys().add("bomversion");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("auxproperty");
        e.getFieldKeys().add("materialgroup");
        e.getFieldKeys().add("unit");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("routereplace");
        e.getFieldKeys().add("routeversion");
        e.getFieldKeys().add("configcode");
        e.getFieldKeys().add("wbs");
        e.getFieldKeys().add("routereplaceentity");
        e.getFieldKeys().add("routereplaceid");
        e.getFieldKeys().add("routereplacenum");
        e.getFieldKeys().add("routereplacename");
        // The processentry fields include seq, entryvaliddate, entryinvaliddate and srcopentryid,
        // which sort, setValidDateValue and setSrcOpEntryidValue write.
        e.getFieldKeys().add("entryentity.processseq");
        e.getFieldKeys().add("entryentity.processseqname");
        e.getFieldKeys().add("entryentity.processseqtype");
        e.getFieldKeys().add("entryentity.reference");
        e.getFieldKeys().add("entryentity.output");
        e.getFieldKeys().add("entryentity.input");
        e.getFieldKeys().add("entryentity.relation");
        e.getFieldKeys().add("processentry");
        e.getFieldKeys().add("processentry.seq");
        e.getFieldKeys().add("processentry.parent");
        e.getFieldKeys().add("processentry.operationno");
        e.getFieldKeys().add("processentry.machiningtype");
        e.getFieldKeys().add("processentry.purchaseorg");
        e.getFieldKeys().add("processentry.productionorg");
        e.getFieldKeys().add("processentry.workcenter");
        e.getFieldKeys().add("processentry.productionworkshop");
        e.getFieldKeys().add("processentry.operation");
        e.getFieldKeys().add("processentry.operationdesc");
        e.getFieldKeys().add("processentry.oprctrlstrategy");
        e.getFieldKeys().add("processentry.upperratio");
        e.getFieldKeys().add("processentry.floorratio");
        e.getFieldKeys().add("processentry.basebatchqty");
        e.getFieldKeys().add("processentry.headqty");
        e.getFieldKeys().add("processentry.headunit");
        e.getFieldKeys().add("processentry.operationqty");
        e.getFieldKeys().add("processentry.operationunit");
        e.getFieldKeys().add("processentry.issplit");
        e.getFieldKeys().add("processentry.splitqty");
        e.getFieldKeys().add("processentry.minworktime");
        e.getFieldKeys().add("processentry.isprocessoverlap");
        e.getFieldKeys().add("processentry.minoverlaptime");
        e.getFieldKeys().add("processentry.overlapqty");
        e.getFieldKeys().add("processentry.settlementunit");
        e.getFieldKeys().add("processentry.settlementcoefficient");
        e.getFieldKeys().add("processentry.supplier");
        e.getFieldKeys().add("processentry.entrymaterial");
        e.getFieldKeys().add("processentry.entryvaliddate");
        e.getFieldKeys().add("processentry.entryinvaliddate");
        e.getFieldKeys().add("subentryentity");
        e.getFieldKeys().add("subentryentity.resource");
        e.getFieldKeys().add("actentryentity");
        e.getFieldKeys().add("actentryentity.processstage");
        e.getFieldKeys().add("actentryentity.standardformula");
        e.getFieldKeys().add("actentryentity.standardformula1");
        e.getFieldKeys().add("actentryentity.baseqty");
        e.getFieldKeys().add("actentryentity.activity");

        e.getFieldKeys().add("processentry.overlapunit");

        // 插队修改后存入srcopentryid字段
        e.getFieldKeys().add("processentry.srcopentryid");
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {

        DynamicObject[] datas = e.getDataEntities();
        // The current user is loaded once per call and shared by every entity; a non-numeric user
        // id makes parseLong throw before any entity is touched.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userId, "bos_user");

        for (int i = 0; i < datas.length; i++) {
            final DynamicObject obj = datas[i];
            // The key is the same for the whole batch; any key not listed here leaves the entity
            // unchanged.
            switch (e.getOperationKey()) {
                case "audit":
                    obj.set("auditor", userObj);
                    obj.set("audittime", new Date());
                    // Audit also fills srcopentryid on rows that do not yet have one.
                    setSrcOpEntryidValue(obj);
                    break;
                case "unaudit":
                    // Unaudit and enable clear the stamps that audit and disable set.
                    obj.set("auditor", null);
                    obj.set("audittime", null);
                    break;
                case "enable":
                    obj.set("canceler", null);
                    obj.set("canceltime", null);
                    break;
                case "disable":
                    obj.set("canceler", userObj);
                    obj.set("canceltime", new Date());
                    break;
                case "save":
                case "submit":
                    // Dates are defaulted first; sorting then reorders the rows and rewrites their
                    // seq.
                    setValidDateValue(obj);
                    sort(obj);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Sorts processentry with ProcessRouteComparatorImpl and renumbers seq by position. For
     * example, three rows the comparator puts in the order B, A, C get seq 1, 2 and 3, whatever
     * their old values were.
     */
    private void sort(DynamicObject obj) {

        // ECO路线不排序
        if (isEcoRoute(obj)) {
            return;
        }

        DynamicObjectCollection objCol = obj.getDynamicObjectCollection("processentry");
        objCol.sort(new ProcessRouteComparatorImpl());

        for (int i = 0; i < objCol.size(); i++) {
            // seq starts at 1, so it matches the row's position after sorting plus one.
            objCol.get(i).set("seq", i + 1);
        }
    }

    /**
     * Returns true only when the entity type name equals pdm_ecoroute exactly.
     */
    public boolean isEcoRoute(DynamicObject route) {

        return "pdm_ecoroute".equals(route.getDataEntityType().getName());
    }

    /**
     * Fills only empty dates and keeps any date already set. A missing valid date gets the current
     * time, which is one value shared by every row in the call. A missing invalid date gets
     * BomUtils.getEndDate().
     */
    public void setValidDateValue(DynamicObject obj) {

        DynamicObjectCollection processentry = obj.getDynamicObjectCollection("processentry");
        Date currentDate = new Date();
        Date endDate = BomUtils.getEndDate();
        for (DynamicObject processEntryDO : processentry) {
            if (processEntryDO.get("entryvaliddate") == null) {
                processEntryDO.set("entryvaliddate", currentDate);
            }
            if (processEntryDO.get("entryinvaliddate") == null) {
                processEntryDO.set("entryinvaliddate", endDate);
            }

        }
    }

    /**
     * Copies each processentry row's own primary key into srcopentryid when that field is null or
     * 0. Rows that already have a non-zero value keep it.
     */
    public void setSrcOpEntryidValue(DynamicObject obj) {

        DynamicObjectCollection processentry = obj.getDynamicObjectCollection("processentry");
        for (DynamicObject processEntryDO : processentry) {
            // Returning here ends the loop, so the rows after this one are skipped as well.
            if (!processEntryDO.containsProperty("srcopentryid")) {
                return;
            }
            Long srcOpEntryId = processEntryDO.getLong("srcopentryid");
            // A value of 0 is treated like no value, so a row holding 0 gets its own key.
            if (srcOpEntryId != null && !srcOpEntryId.equals(0L)) {
                continue;
            }
            processEntryDO.set("srcopentryid", processEntryDO.getPkValue());

        }
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // 添加BI保存切面指标
        IntellExceBizMetricsRecord validateRecord = new IntellExceBizMetricsRecord();
        validateRecord.setEntity(ENTITY_NAME);
        validateRecord.setNumber(OP_NUMBER_VALIDATE);
        validateRecord.recordStartTime();

        // ProcessRouteSetVersionValueValidator is added ahead of anything the base hook adds, and
        // ProcessRouteValidator is added after it.
        e.addValidator(new ProcessRouteSetVersionValueValidator());
        super.onAddValidators(e);
        // 添加操作传入验证器
        e.addValidator(new ProcessRouteValidator());

        // 设置数量
        validateRecord.setIdcount(String.valueOf(e.getDataEntities() != null ? e.getDataEntities().length : 0));
        // The metric is sent here with the start time taken above, before this method returns.
        IntellExceBizMetricsHelper.bizMetrics(validateRecord.getStartTime(), ENTITY_NAME, validateRecord.getLabels());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) { // 添加BI保存切面指标
        // The total metric's start time is taken here, but the metric is sent only in
        // afterExecuteOperationTransaction, so its span covers the transaction between the two
        // hooks.
        IntellExceBizMetricsRecord record = new IntellExceBizMetricsRecord();
        record.setEntity(ENTITY_NAME);
        record.setNumber(OP_NUMBER);
        record.recordStartTime();

        // 设置数量
        int idCount = e.getDataEntities() != null ? e.getDataEntities().length : 0;
        record.setIdcount(String.valueOf(idCount));

        // 保存到线程
        METRICS_RECORD.set(record);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        super.afterExecuteOperationTransaction(e);

        // The finally block clears the record even when sending throws, so a reused thread cannot
        // carry a stale record into a later operation.
        try {
            // 获取线程数据
            IntellExceBizMetricsRecord record = METRICS_RECORD.get();

            // 判空并输出指标
            if (record != null) {
                // The record is null when beforeExecuteOperationTransaction did not store one on
                // this thread; in that case no total metric is sent.
                IntellExceBizMetricsHelper.bizMetrics(record.getStartTime(), ENTITY_NAME, record.getLabels());
            }

        } finally {
            // 清除线程数据
            METRICS_RECORD.remove();
        }

    }

}
