/*
 * Registers a conversion plug-in and an entry-to-entry mapping for the source type of the given
 * bills, saves the bills, and pushes them to a target type as selected rows. The push result feeds
 * target and rows, which read the first target bill and one of its entries. stored only saves a
 * bill so that other bills can refer to it.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/** Pushes stored source bills through a conversion plug-in, entry mapped to entry. */
final class Pushes {
    private Pushes() {
    }

    static ConvertOperationResult push(String target, Class<?> plugin, String srcEntry, String tgtEntry, DynamicObject... bills) {
        // The source type comes from the first bill, so at least one bill is needed and every bill
        // is taken to share that type.
        String source = bills[0].getDynamicObjectType().getName();
        Host.registerConvert(source, target, plugin);
        Host.convertEntry(source, target, srcEntry, tgtEntry);
        List<ListSelectedRow> rows = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // Each bill is saved before the push, and the value Store.save returns is what the
            // selected row points at.
            rows.add(new ListSelectedRow(Store.save(bill)));
        }
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(source);
        args.setTargetEntityNumber(target);
        args.setSelectedRows(rows);
        return ConvertServiceHelper.push(args);
    }

    /** The bill, stored (to be referenced). */
    static DynamicObject stored(DynamicObject bill) {
        Store.save(bill);
        return bill;
    }

    /** The first target bill of a push. */
    static DynamicObject target(ConvertOperationResult result) {
        return result.getTargetDataEntities().get(0);
    }

    /** The rows of the first target bill's entry. */
    static List<DynamicObject> rows(ConvertOperationResult result, String entry) {
        return target(result).getDynamicObjectCollection(entry);
    }
}
