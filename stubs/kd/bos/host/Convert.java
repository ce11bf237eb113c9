// Stand-in for the host platform: the conversion engine. Makes target bills from the selected source rows by a plain
// field mapping, runs the conversion plug-ins registered for (source, target) and records the row links.
package kd.bos.host;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public final class Convert {
    /** Header fields the mapping does not carry over: the target gets its own. */
    private static final Set<String> OWN_FIELDS = Set.of("id", "billno", "billstatus", "seq");
    private static final kd.bos.logging.Log LOG = kd.bos.logging.LogFactory.getLog(Convert.class);
    private static final Map<String, Rule> RULES = new LinkedHashMap<>();

    private Convert() {
    }

    /** The conversion rule from a source entity to a target entity: its plug-ins, entry and field mapping. */
    public static final class Rule {
        /** Conversion plug-in class names, in the order they run. */
        public final List<String> plugins = new ArrayList<>();
        /**
         * Source entry key to target entry key (the converted entry not named maps to the same-named entry); the
         * other entries named are copied whole, row by row.
         */
        public final Map<String, String> entries = new LinkedHashMap<>();
        /** Target field ("f" on the header, "entry.f" on a row) to source field ("f", "a.b", "entry.f", "entry.id"). */
        public final Map<String, String> fields = new LinkedHashMap<>();
        /** All selected source bills go into one target bill. */
        public boolean merge;
    }

    public static synchronized Rule rule(String source, String target) {
        return RULES.computeIfAbsent(source + "->" + target, k -> new Rule());
    }

    static synchronized void reset() {
        RULES.clear();
    }

    /** One source bill and the rows selected of it. */
    private static final class Source {
        final DynamicObject bill;
        final String entryKey;
        final List<DynamicObject> rows = new ArrayList<>();
        final SourceBillReport report;

        Source(DynamicObject bill, String entryKey, SourceBillReport report) {
            this.bill = bill;
            this.entryKey = entryKey;
            this.report = report;
        }
    }

    public static ConvertOperationResult push(PushArgs args) {
        String src = args.getSourceEntityNumber();
        String tgt = args.getTargetEntityNumber();
        Rule rule = rule(src, tgt);
        ConvertOperationResult result = new ConvertOperationResult();
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String name : rule.plugins) {
            AbstractConvertPlugIn p = (AbstractConvertPlugIn) Host.newInstance(name);
            p.initialize((BillEntityType) Store.type(src), (BillEntityType) Store.type(tgt));
            plugins.add(p);
        }
        List<Source> sources = select(src, args.getSelectedRows(), rule, result);
        ExtendedDataEntitySet set = new ExtendedDataEntitySet(tgt);
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        Map<DynamicObject, Object[]> rowSources = new IdentityHashMap<>();
        try {
            InitVariableEventArgs init = new InitVariableEventArgs(args);
            plugins.forEach(p -> p.initVariable(init));
            AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs();
            plugins.forEach(p -> p.afterBuildQueryParemeter(query));
            if (!query.getSrcFields().isEmpty()) {
                LOG.info("source fields the plug-ins of " + src + " -> " + tgt + " have asked for: " + query.getSrcFields());
            }

            DynamicObject target = null;
            List<DynamicObject> targetSources = null;
            for (Source s : sources) {
                if (target == null || !rule.merge) {
                    target = newTarget(tgt, s.bill, rule);
                    targetSources = new ArrayList<>();
                    set.add(target, targetSources, true);
                }
                for (Map.Entry<String, String> other : rule.entries.entrySet()) {
                    if (!other.getKey().equals(s.entryKey) && s.bill.getValues().get(other.getKey()) instanceof DynamicObjectCollection) {
                        for (DynamicObject row : s.bill.getDynamicObjectCollection(other.getKey())) {
                            newRow(target, other.getValue(), row);
                        }
                    }
                }
                String tgtEntry = s.entryKey == null ? null : rule.entries.getOrDefault(s.entryKey, s.entryKey);
                List<DynamicObject> rows = s.entryKey == null ? List.of(s.bill) : s.rows;
                for (DynamicObject row : rows) {
                    DynamicObject flat = flatRow(s, row, fldProperties);
                    targetSources.add(flat);
                    if (tgtEntry == null) {
                        continue;
                    }
                    DynamicObject targetRow = newRow(target, tgtEntry, row);
                    targetRow.set("srcbillentity", src);
                    targetRow.set("srcbillid", s.bill.getPkValue());
                    targetRow.set("srcbillentryid", row.getPkValue());
                    targetRow.set("srcbillnumber", s.bill.get("billno"));
                    for (Map.Entry<String, String> f : rule.fields.entrySet()) {
                        if (f.getKey().startsWith(tgtEntry + ".")) {
                            targetRow.set(f.getKey().substring(tgtEntry.length() + 1), sourceValue(s, row, f.getValue()));
                        }
                    }
                    set.add(targetRow, new ArrayList<>(List.of(flat)), false);
                    rowSources.put(targetRow, new Object[]{s, row});
                }
            }
            AfterFieldMappingEventArgs mapped = new AfterFieldMappingEventArgs(set, fldProperties);
            plugins.forEach(p -> p.afterFieldMapping(mapped));
            AfterConvertEventArgs converted = new AfterConvertEventArgs(set, fldProperties);
            plugins.forEach(p -> p.afterConvert(converted));
        } catch (RuntimeException ex) {
            if (!(ex instanceof KDBizException)) {
                System.err.println("[ERROR] conversion " + src + " -> " + tgt + " failed:");
                ex.printStackTrace();
            }
            String message = ex.getMessage() == null ? ex.toString() : ex.getMessage();
            result.setSuccess(false);
            result.setMessage(message);
            sources.forEach(s -> s.report.getFailMessages().add(message));
            return result;
        }
        for (DynamicObject bill : set.getBills()) {
            result.getTargetDataEntities().add(bill);
            recordLinks(bill, rowSources);
        }
        return result;
    }

    /** The selected source bills, each with its selected entry rows (or all rows of its converted entry). */
    private static List<Source> select(String src, List<ListSelectedRow> selected, Rule rule, ConvertOperationResult result) {
        Map<Object, Source> byId = new LinkedHashMap<>();
        Map<Object, SourceBillReport> reports = new LinkedHashMap<>();
        for (ListSelectedRow row : selected) {
            Object id = Store.key(row.getPrimaryKeyValue());
            if (reports.containsKey(id) && !byId.containsKey(id)) {
                continue;
            }
            Source s = byId.get(id);
            if (s == null) {
                DynamicObject bill = Store.load(src, id);
                SourceBillReport report = new SourceBillReport(id, bill == null ? null : bill.getString("billno"));
                reports.put(id, report);
                result.getBillReports().add(report);
                if (bill == null) {
                    report.getFailMessages().add("source bill " + id + " of " + src + " not found");
                    result.setSuccess(false);
                    continue;
                }
                String entryKey = row.getEntryEntityKey() != null ? row.getEntryEntityKey() : mainEntry(bill, rule);
                s = new Source(bill, entryKey, report);
                byId.put(id, s);
                if (entryKey != null && row.getEntryPrimaryKeyValue() == null) {
                    s.rows.addAll(bill.getDynamicObjectCollection(entryKey));
                }
            }
            if (row.getEntryPrimaryKeyValue() != null && s.entryKey != null) {
                Object entryId = Store.key(row.getEntryPrimaryKeyValue());
                DynamicObject found = null;
                for (DynamicObject r : s.bill.getDynamicObjectCollection(s.entryKey)) {
                    if (entryId.equals(Store.key(r.getPkValue()))) {
                        found = r;
                    }
                }
                if (found == null) {
                    s.report.getFailMessages().add("entry row " + entryId + " of " + s.entryKey + " not found");
                    result.setSuccess(false);
                } else if (!s.rows.contains(found)) {
                    s.rows.add(found);
                }
            }
        }
        return new ArrayList<>(byId.values());
    }

    /** The entry converted row by row: the first one the rule maps, else the bill's first entry, else none. */
    private static String mainEntry(DynamicObject bill, Rule rule) {
        String first = null;
        for (Map.Entry<String, Object> e : bill.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection && !(e.getValue() instanceof MulBasedataDynamicObjectCollection)) {
                if (rule.entries.containsKey(e.getKey())) {
                    return e.getKey();
                }
                if (first == null) {
                    first = e.getKey();
                }
            }
        }
        return first;
    }

    private static DynamicObject newTarget(String tgt, DynamicObject srcBill, Rule rule) {
        DynamicObject target = Store.newObject(tgt);
        target.set("id", Store.nextId());
        copyFields(srcBill, target);
        target.set("billstatus", "A");
        for (Map.Entry<String, String> f : rule.fields.entrySet()) {
            if (!f.getKey().contains(".")) {
                target.set(f.getKey(), srcBill.get(f.getValue()));
            }
        }
        return target;
    }

    /** A new row of the target's entry, with the same-named fields of the source row. */
    private static DynamicObject newRow(DynamicObject target, String entry, DynamicObject from) {
        DynamicObjectCollection rows = target.getDynamicObjectCollection(entry);
        DynamicObject row = rows.addNew();
        row.set("id", Store.nextId());
        copyFields(from, row);
        row.set("seq", rows.size());
        return row;
    }

    /** Same-named fields, entries and the target's own fields left out. */
    private static void copyFields(DynamicObject from, DynamicObject to) {
        for (Map.Entry<String, Object> e : Store.copy(from).getValues().entrySet()) {
            boolean entry = e.getValue() instanceof DynamicObjectCollection && !(e.getValue() instanceof MulBasedataDynamicObjectCollection);
            if (!entry && !OWN_FIELDS.contains(e.getKey())) {
                to.set(e.getKey(), e.getValue());
            }
        }
    }

    private static Object sourceValue(Source s, DynamicObject row, String key) {
        if (s.entryKey != null && key.startsWith(s.entryKey + ".")) {
            return row.get(key.substring(s.entryKey.length() + 1));
        }
        return s.bill.get(key);
    }

    /**
     * A source row as the plug-ins read it ("ConvertSource"): the header's fields by their keys and the entry row's
     * fields by "entry.key" (and by "key" where the header has none); references give their ids.
     */
    private static DynamicObject flatRow(Source s, DynamicObject row, Map<String, DynamicProperty> fldProperties) {
        DynamicObjectType type = Store.type(s.bill.getDynamicObjectType().getName() + ".ConvertSource");
        DynamicObject flat = new DynamicObject(type);
        for (Map.Entry<String, Object> e : s.bill.getValues().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                flat.set(e.getKey(), plainValue(e.getValue()));
                fldProperties.computeIfAbsent(e.getKey(), DynamicProperty::new);
            }
        }
        if (row != s.bill) {
            for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
                if (!(e.getValue() instanceof DynamicObjectCollection)) {
                    String key = s.entryKey + "." + e.getKey();
                    flat.set(key, plainValue(e.getValue()));
                    DynamicProperty p = fldProperties.computeIfAbsent(key, DynamicProperty::new);
                    if (!s.bill.getValues().containsKey(e.getKey())) {
                        fldProperties.putIfAbsent(e.getKey(), p);
                    }
                }
            }
        }
        return flat;
    }

    private static Object plainValue(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** Stores a link per target row to the source row it came from (a target made from a header links to it). */
    private static void recordLinks(DynamicObject bill, Map<DynamicObject, Object[]> rowSources) {
        for (Map.Entry<String, Object> e : bill.getValues().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                Object[] from = rowSources.get(row);
                if (from == null) {
                    continue;
                }
                Source s = (Source) from[0];
                DynamicObject link = Store.newObject(BFTrackerServiceHelper.LINK_ENTITY);
                link.set("sbillentity", s.bill.getDynamicObjectType().getName());
                link.set("sentrykey", s.entryKey);
                link.set("sbillid", s.bill.getPkValue());
                link.set("sentryid", ((DynamicObject) from[1]).getPkValue());
                link.set("tbillentity", bill.getDynamicObjectType().getName());
                link.set("tentrykey", e.getKey());
                link.set("tbillid", bill.getPkValue());
                link.set("tentryid", row.getPkValue());
                link.set("seq", row.get("seq"));
                Store.save(link);
            }
        }
    }
}
