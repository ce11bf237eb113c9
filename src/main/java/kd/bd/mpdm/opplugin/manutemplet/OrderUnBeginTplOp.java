/*
 * Operation plugin for un-begin on work orders. It adds quantity and begin-date fields to the
 * loaded data and registers the cost-object validator. After the transaction, it hands the
 * selected entry ids to OrderBookDateService.handleUnBeginBookDate.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class OrderUnBeginTplOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("baseqty");
        e.getFieldKeys().add("totalsplitbaseqty");
        e.getFieldKeys().add("beginbookdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new OrderUnBeginVerifyCostValidator());

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Runs only for the unbeginwork operation key.
        if ("unbeginwork".equals(e.getOperationKey())) {
            String selectRowStr = this.getOption().getVariableValue("operateOption");
            Map<String, List<String>> selectRowMap = AtomServiceUtilsOp.getBillSelectRowInfoMap(selectRowStr);
            String entityName = "";
            Set<Long> updateEntryIds = new HashSet<>();
            for (DynamicObject object : dataEntities) {
                // The entity name is taken from the last bill, and the service receives one name
                // for the whole batch.
                entityName = object.getDataEntityType().getName();
                // Only ids recorded in the selection are collected; child rows are not added by
                // pid here, unlike in the validator.
                updateEntryIds.addAll(AtomServiceUtilsOp.findBillEntryIds(selectRowMap, object.getString("billno")));
            }
            // Skips the service call when no selected rows matched any bill number.
            if (updateEntryIds.size() > 0) {
                OrderBookDateService.handleUnBeginBookDate(entityName, updateEntryIds);
            }
        }
    }
}
