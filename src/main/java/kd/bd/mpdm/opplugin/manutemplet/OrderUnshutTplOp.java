/*
 * Operation plugin for unshut on work orders. It adds quantity and close-date fields to the loaded
 * data and registers the split-quantity validator and the cost-object validator. After the
 * transaction, it clears closebookdate on selected rows and their direct children, then saves the
 * bills.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrderUnshutTplOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("baseqty");
        e.getFieldKeys().add("planbaseqty");
        e.getFieldKeys().add("totalsplitbaseqty");
        e.getFieldKeys().add("closebookdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Both validators read the same operateOption selection that the end-of-transaction step
        // uses.
        e.getValidators().add(new OrderUnshutTplValidator());
        e.getValidators().add(new OrderUnshutVerifyCostValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Runs only for the unshut operation key.
        if ("unshut".equals(e.getOperationKey())) {
            String selectRowStr = this.getOption().getVariableValue("operateOption");
            Map<String, List<String>> selectRowMap = AtomServiceUtilsOp.getBillSelectRowInfoMap(selectRowStr);
            Set<Long> updateEntryIds = new HashSet<>();
            for (DynamicObject object : dataEntities) {
                Set<Long> billEntryIds = AtomServiceUtilsOp.findBillEntryIds(selectRowMap, object.getString("billno"));
                for (DynamicObject treeEntry : object.getDynamicObjectCollection("treeentryentity")) {
                    long entryId = treeEntry.getLong("id");
                    long entryPid = treeEntry.getLong("pid");
                    // Uses the same row rule as the cost validator: the row itself or its pid must
                    // be selected.
                    if (billEntryIds.contains(entryId) || billEntryIds.contains(entryPid)) {
                            // The cleared date stays in memory only until the save below.
                            treeEntry.set("closebookdate", null);
                        updateEntryIds.add(entryId);
                    }
                }
            }
            // updateEntryIds only serves as a flag here; if no row was cleared, nothing is saved.
            if (updateEntryIds.size() > 0) {
                // Saves every bill of the operation, including those without cleared rows.
                SaveServiceHelper.update(dataEntities);
            }
        }
    }
}
