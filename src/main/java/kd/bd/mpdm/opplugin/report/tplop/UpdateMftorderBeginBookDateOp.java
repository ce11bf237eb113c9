/*
 * On the audit operation only, at the end of the operation transaction, collects the billno and id
 * of every bill in it. It passes them, with the entity name, to KDTXUtils.executeEC under fixed
 * scene keys and the service class ReportOrderBookDateServiceImpl. Any other operation key does
 * nothing.
 */
package kd.bd.mpdm.opplugin.report.tplop;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;

public class UpdateMftorderBeginBookDateOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataArray = e.getDataEntities();
        String operationKey = e.getOperationKey();
        // Bill numbers are collected for every operation key but are used only in the audit
        // branch.
        List<String> billnos = Arrays.stream(dataArray).map(k->k.getString("billno")).collect(Collectors.toList());
        String entityName = this.billEntityType.getName();
        if ("audit".equals(operationKey)) {
            CommonParam commonParam = new CommonParam();
            List<Long> ids = Arrays.stream(dataArray).map(k->k.getLong("id")).collect(Collectors.toList());
            commonParam.put("ids", ids);
            commonParam.put("entityName", entityName);
            // Builds a comma-separated bizId of entity#id pairs. For example, entity
            // "pom_mftorderreport" with ids 11 and 12 gives
            // "pom_mftorderreport#11,pom_mftorderreport#12".
            StringBuilder bizIdBuilder = new StringBuilder();
            for(Long id : ids){
                if(bizIdBuilder.length() > 0){
                    bizIdBuilder.append(",");
                }
                bizIdBuilder.append(entityName).append("#").append(id);
            }
            // The ids and entity name are sent both in commonParam and as separate arguments,
            // together with the bill numbers and the bizId string. The last argument, true, is
            // passed as is.
            KDTXUtils.executeEC(
                "mpdm_processreporttpl",
                "audit_updateOrder_beginbookdate",
                "bd",
                "mpdm",
                "scm",
                "kd.bd.mpdm.mservice.dtx.ReportOrderBookDateServiceImpl",
                entityName,
                billnos,
                commonParam,
                bizIdBuilder.toString(),
                true
            );
        }
    }
}
