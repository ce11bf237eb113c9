/*
 * Builds bills for the job tests and registers plug-ins on an operation through Host. It runs the
 * operation with OperationServiceHelper, then reads back messages and stored values. bill, row and
 * set fill objects from alternating field/value arguments. ref stores an object at once, while run
 * stores only the bills the Store does not hold yet, just before the operation.
 */
package kd.bd.mpdm.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Bills and operation runs for the job tests. */
public final class Jobs {
    private Jobs() {
    }

    /** Records the fields that the plug-ins of an operation ask to have loaded. */
    public static class FieldProbe extends AbstractOperationServicePlugIn {
        /**
         * Static and shared by every run. Nothing here clears it, so a test that reads it must
         * clear it first.
         */
        public static final List<String> FIELDS = new ArrayList<>();

        @Override
        public void onPreparePropertys(PreparePropertysEventArgs e) {
            // Appends the keys of each loading event as they come, duplicates included.
            FIELDS.addAll(e.getFieldKeys());
        }
    }

    /** A new bill (not yet stored) with the given field/value pairs. */
    public static DynamicObject bill(String entity, Object... kv) {
        // Not saved here; run or an explicit Store.save stores it later.
        return set(Store.newObject(entity), kv);
    }

    /** A stored bill with the given field/value pairs, to be referenced. */
    public static DynamicObject ref(String entity, Object... kv) {
        DynamicObject object = bill(entity, kv);
        Store.save(object);
        return object;
    }

    /** A new row of an entry of a bill. */
    public static DynamicObject row(DynamicObject bill, String entry, Object... kv) {
        // addNew appends the row to the entry's collection, so the row belongs to bill and is
        // saved with it.
        return set(bill.getDynamicObjectCollection(entry).addNew(), kv);
    }

    /** The object with the given field/value pairs set. */
    public static DynamicObject set(DynamicObject object, Object... kv) {
        // kv alternates key and value. An odd count throws ArrayIndexOutOfBoundsException on the
        // last key, and a non-String key throws ClassCastException. A later pair overwrites an
        // earlier one with the same key.
        for (int i = 0; i < kv.length; i += 2) {
            object.set((String) kv[i], kv[i + 1]);
        }
        return object;
    }

    /** Registers the jobs on the operation, stores the bills not stored yet and runs the operation on their ids. */
    public static OperationResult run(String entity, String op, OperateOption option, List<Class<?>> jobs, DynamicObject... bills) {
        // All jobs are registered before any bill is stored or the operation runs.
        jobs.forEach(job -> Host.register(entity, op, job));
        Object[] ids = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            // A key alone is not enough. The bill is reused only when the Store finds a record
            // under that key; otherwise it is saved now and the value Store.save returns becomes
            // its id.
            boolean stored = bills[i].getPkValue() != null && Store.stored(entity, bills[i].getPkValue()) != null;
            ids[i] = stored ? bills[i].getPkValue() : Store.save(bills[i]);
        }
        // ids keep the order of bills.
        return OperationServiceHelper.executeOperate(op, entity, ids, option);
    }

    public static OperationResult run(String entity, String op, Class<?> job, DynamicObject... bills) {
        // Shortcut for a single job with fresh default options.
        return run(entity, op, OperateOption.create(), List.of(job), bills);
    }

    /** Each message of the result as "bill no: message". */
    public static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            // The bill number comes first, so the messages of several bills can be told apart.
            messages.add(info.getBillNo() + ": " + info.getMessage());
        }
        return messages;
    }

    /** The stored value of a field of a bill. */
    public static Object stored(DynamicObject bill, String field) {
        // Loads the record by the bill's type name and key instead of reading the object in hand.
        return Store.load(bill.getDynamicObjectType().getName(), bill.getPkValue()).get(field);
    }
}
