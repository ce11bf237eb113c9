/*
 * Runs the route_model_save operation on pdm_route routes. It asks the framework to load the route
 * attribute, process type, material and creating-org fields. Just before the transaction it
 * refreshes each route's attribute through RefreshRouteAttrHelper, then sends a BI metric labelled
 * with the number of entities.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import kd.bd.mpdm.business.route.RefreshRouteAttrHelper;
import kd.bd.mpdm.common.metrics.IntellExceBizMetricsHelper;
import kd.bd.mpdm.common.metrics.IntellExceBizMetricsRecord;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * <p> 工艺路线-模块化-保存单据
 */
public class ProcessRouteModelSaveOp extends AbstractOperationServicePlugIn {

    /**
     * 实体名称
     */
    private static final String ENTITY_NAME = "pdm_route";

    /**
     * 操作编号
     */
    private static final String OP_NUMBER = "route_model_save";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("routeattr");
        e.getFieldKeys().add("processtype");
        e.getFieldKeys().add("material_id");
        e.getFieldKeys().add("createorg_id");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // 添加BI保存切面指标
        IntellExceBizMetricsRecord record = new IntellExceBizMetricsRecord();
        record.setEntity(ENTITY_NAME);
        record.setNumber(OP_NUMBER);
        // The start time is taken before the refresh, so the reported duration covers that
        // refresh.
        record.recordStartTime();

        RefreshRouteAttrHelper.refreshRouteAttr(e.getDataEntities());

        // A null entity array counts as zero, so the metric is still sent.
        int idCount = e.getDataEntities() != null ? e.getDataEntities().length : 0;
        record.setIdcount(String.valueOf(idCount));
        IntellExceBizMetricsHelper.bizMetrics(record.getStartTime(), ENTITY_NAME, record.getLabels());
    }
}
