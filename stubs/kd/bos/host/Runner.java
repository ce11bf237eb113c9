// Stand-in for the host platform: the start. Reads a JSON input (stored bills, SQL rows, other applications'
// answers, app parameters, and the operation or conversion to run), runs it as the host does, and prints the
// result and then the bills and tables afterwards as JSON.
package kd.bos.host;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Runner {
    private static final String DATE = "\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?";
    /** Fields that the input's "decimals" names: decimal fields on the host, whatever number the input writes. */
    private static final java.util.Set<String> DECIMALS = new java.util.HashSet<>();

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Runner input.json");
            System.exit(2);
        }
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
                Feature.OrderedField);
        System.out.println(JSON.toJSONString(run(input), SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteNonStringKeyAsString));
    }

    /** Loads the input into the host, runs what it names and gives the output. */
    public static Map<String, Object> run(JSONObject input) {
        load(input);
        Map<String, Object> out = new LinkedHashMap<>();
        JSONObject op = input.getJSONObject("operation");
        if (op != null) {
            out.put("result", describe(runOperation(op)));
        }
        JSONObject conversion = input.getJSONObject("conversion");
        if (conversion != null) {
            out.put("conversion", runConversion(conversion));
        }
        out.put("bills", dumpStore());
        JSONObject tables = input.getJSONObject("tables");
        if (tables != null) {
            Map<String, Object> tableRows = new LinkedHashMap<>();
            for (String table : tables.keySet()) {
                tableRows.put(table, dumpTable(table));
            }
            out.put("tables", tableRows);
        }
        if (!kd.bos.mq.MQFactory.get().queues().isEmpty()) {
            Map<String, Object> queues = new LinkedHashMap<>();
            kd.bos.mq.MQFactory.get().queues().forEach((q, msgs) -> queues.put(q, JSON.toJSON(msgs)));
            out.put("queues", queues);
        }
        if (!Host.calls().isEmpty()) {
            List<Object> calls = new ArrayList<>();
            for (Object[] c : Host.calls()) {
                Map<String, Object> call = new LinkedHashMap<>();
                call.put("service", c[0]);
                call.put("args", plain(c[1]));
                calls.add(call);
            }
            out.put("calls", calls);
        }
        return out;
    }

    /** Puts the input's metadata, bills, rows, services and parameters into the host. */
    public static void load(JSONObject input) {
        JSONObject meta = input.getJSONObject("metadata");
        if (meta != null) {
            for (String entity : meta.keySet()) {
                JSONObject given = meta.getJSONObject(entity);
                MainEntityType type = Store.type(entity);
                type.setAppId(given.getString("appId"));
                type.setDisplayName(given.getString("displayName"));
                type.setVersionControl(given.getString("versionControl"));
                type.setMainOrg(given.getString("mainOrg"));
                if (given.getString("alias") != null) {
                    type.setAlias(given.getString("alias"));
                }
            }
        }
        JSONObject context = input.getJSONObject("context");
        if (context != null) {
            if (context.containsKey("userId")) {
                RequestContext.get().setCurrUserId(context.getLongValue("userId"));
            }
        }
        JSONArray decimals = input.getJSONArray("decimals");
        if (decimals != null) {
            decimals.forEach(f -> DECIMALS.add(f.toString()));
        }
        JSONObject store = input.getJSONObject("store");
        List<DynamicObject> made = new ArrayList<>();
        if (store != null) {
            for (String entity : store.keySet()) {
                for (Object bill : store.getJSONArray(entity)) {
                    DynamicObject object = Store.newObject(entity);
                    fill(object, (JSONObject) bill);
                    if (Store.key(object.getPkValue()) instanceof Long) {
                        Store.seedSequence(DynamicObject.toLong(object.getPkValue()));
                    }
                    made.add(object);
                }
            }
            for (DynamicObject object : made) {
                Store.save(object);
            }
            for (DynamicObject object : made) {
                resolveRefs(Store.stored(object.getDynamicObjectType().getName(), object.getPkValue()));
            }
        }
        JSONObject tables = input.getJSONObject("tables");
        if (tables != null) {
            for (String table : tables.keySet()) {
                for (Object row : tables.getJSONArray(table)) {
                    JSONObject r = (JSONObject) row;
                    List<String> cols = new ArrayList<>(r.keySet());
                    Object[] params = cols.stream().map(c -> value(r.get(c))).toArray();
                    String sql = "insert into " + table + " (" + String.join(",", cols) + ") values ("
                            + String.join(",", java.util.Collections.nCopies(cols.size(), "?")) + ")";
                    Db.execute(sql, params);
                }
            }
        }
        JSONObject services = input.getJSONObject("services");
        if (services != null) {
            for (String key : services.keySet()) {
                Object given = services.get(key);
                if (given instanceof JSONObject && ((JSONObject) given).size() == 1 && ((JSONObject) given).containsKey("$arg")) {
                    int index = ((JSONObject) given).getIntValue("$arg");
                    Host.service(key, a -> a[index]);
                    continue;
                }
                Object answer = answer(given);
                Host.service(key, a -> answer);
            }
        }
        JSONObject params = input.getJSONObject("appParams");
        if (params != null) {
            for (String app : params.keySet()) {
                Host.appParams(app).putAll(params.getJSONObject(app));
            }
        }
        // plug-ins and validators that the host's metadata sets on other operations: "entity.key": [class names]
        JSONObject registry = input.getJSONObject("registry");
        if (registry != null) {
            for (String key : registry.keySet()) {
                int dot = key.lastIndexOf('.');
                registry.getJSONArray(key).forEach(c -> Host.register(key.substring(0, dot), key.substring(dot + 1), c.toString()));
            }
        }
        // conversion rules used by operations that push: "source->target": {"entries": {...}, "fields": {...}}
        JSONObject rules = input.getJSONObject("rules");
        if (rules != null) {
            for (String key : rules.keySet()) {
                String[] sourceAndTarget = key.split("->");
                map(Convert.rule(sourceAndTarget[0].trim(), sourceAndTarget[1].trim()), rules.getJSONObject(key));
            }
        }
    }

    private static OperationResult runOperation(JSONObject op) {
        String entity = op.getString("entity");
        String key = op.getString("key");
        if (op.getString("name") != null) {
            Host.operationName(entity, key, op.getString("name"));
        }
        for (String listKey : new String[]{"plugins", "validators"}) {
            JSONArray classes = op.getJSONArray(listKey);
            if (classes != null) {
                for (Object c : classes) {
                    Host.register(entity, key, c.toString());
                }
            }
        }
        OperateOption option = OperateOption.create();
        JSONObject vars = op.getJSONObject("option");
        if (vars != null) {
            vars.forEach((k, v) -> option.setVariableValue(k, v == null ? null : v.toString()));
        }
        JSONArray ids = op.getJSONArray("ids");
        return OperationServiceHelper.executeOperate(key, entity, ids == null ? new Object[0] : ids.toArray(), option);
    }

    /** Pushes the source bills (ids, or entry rows {id, entry, entryId}) to the target through the plug-ins named. */
    private static Map<String, Object> runConversion(JSONObject conv) {
        String source = conv.getString("source");
        String target = conv.getString("target");
        Convert.Rule rule = Convert.rule(source, target);
        JSONArray plugins = conv.getJSONArray("plugins");
        if (plugins != null) {
            plugins.forEach(c -> rule.plugins.add(c.toString()));
        }
        map(rule, conv);
        rule.merge = conv.getBooleanValue("merge");
        kd.bos.entity.botp.runtime.PushArgs args = new kd.bos.entity.botp.runtime.PushArgs();
        args.setSourceEntityNumber(source);
        args.setTargetEntityNumber(target);
        JSONObject params = conv.getJSONObject("customParams");
        if (params != null) {
            params.forEach((k, v) -> args.getCustomParams().put(k, String.valueOf(v)));
        }
        List<kd.bos.entity.datamodel.ListSelectedRow> rows = new ArrayList<>();
        JSONArray ids = conv.getJSONArray("ids");
        if (ids != null) {
            ids.forEach(id -> rows.add(new kd.bos.entity.datamodel.ListSelectedRow(value(id))));
        }
        JSONArray selected = conv.getJSONArray("rows");
        if (selected != null) {
            for (Object r : selected) {
                JSONObject sel = (JSONObject) r;
                kd.bos.entity.datamodel.ListSelectedRow row = new kd.bos.entity.datamodel.ListSelectedRow(value(sel.get("id")));
                row.setEntryEntityKey(sel.getString("entry"));
                row.setEntryPrimaryKeyValue(value(sel.get("entryId")));
                rows.add(row);
            }
        }
        args.setSelectedRows(rows);
        kd.bos.entity.botp.runtime.ConvertOperationResult result = kd.bos.servicehelper.botp.ConvertServiceHelper.push(args);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", result.isSuccess());
        if (result.getMessage() != null) {
            m.put("message", result.getMessage());
        }
        List<Object> reports = new ArrayList<>();
        result.getBillReports().forEach(r -> reports.add(r.toString()));
        m.put("reports", reports);
        List<Object> targets = new ArrayList<>();
        result.getTargetDataEntities().forEach(t -> targets.add(dump(t, true)));
        m.put("targets", targets);
        return m;
    }

    /** Adds the entry mapping ("entries") and field mapping ("fields") given to a conversion rule. */
    private static void map(Convert.Rule rule, JSONObject conf) {
        for (String part : new String[]{"entries", "fields"}) {
            JSONObject m = conf.getJSONObject(part);
            if (m != null) {
                m.forEach((k, v) -> ("entries".equals(part) ? rule.entries : rule.fields).put(k, v.toString()));
            }
        }
    }

    private static void fill(DynamicObject o, JSONObject json) {
        for (String name : json.keySet()) {
            Object v = json.get(name);
            if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).stream().allMatch(Runner::isRef)) {
                MulBasedataDynamicObjectCollection refs = new MulBasedataDynamicObjectCollection(
                        o.getDynamicObjectType().getEntryType(name), o);
                for (Object r : (JSONArray) v) {
                    DynamicObject row = new DynamicObject(refs.getDynamicObjectType());
                    row.set("fbasedataid", refOf((JSONObject) r));
                    refs.add(row);
                }
                o.set(name, refs);
            } else if (v instanceof JSONArray && ((JSONArray) v).stream().allMatch(e -> e instanceof JSONObject)) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(name);
                for (Object r : (JSONArray) v) {
                    fill(rows.addNew(), (JSONObject) r);
                }
            } else if (isRef(v)) {
                o.set(name, refOf((JSONObject) v));
            } else if (DECIMALS.contains(name) && v instanceof Number) {
                o.set(name, new BigDecimal(v.toString()));
            } else {
                // a row's seq is an int field on the host
                o.set(name, "seq".equals(name) && v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : value(v));
            }
        }
    }

    private static boolean isRef(Object v) {
        return v instanceof JSONObject && ((JSONObject) v).containsKey("$ref");
    }

    /** A reference held until the stored object it names is loaded. */
    private static DynamicObject refOf(JSONObject ref) {
        DynamicObject o = Store.newObject(ref.getString("$ref"));
        o.set("id", value(ref.get("id")));
        return o;
    }

    private static void resolveRefs(DynamicObject o) {
        for (Map.Entry<String, Object> e : new ArrayList<>(o.getValues().entrySet())) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    resolveRefs(row);
                }
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject stored = Store.stored(ref.getDynamicObjectType().getName(), ref.getPkValue());
                if (stored != null) {
                    o.getValues().put(e.getKey(), stored);
                }
            }
        }
    }

    /** A service's answer as Java values: numeric keys become Long ids, dates become dates. */
    private static Object answer(Object v) {
        if (v instanceof JSONObject) {
            Map<Object, Object> m = new LinkedHashMap<>();
            ((JSONObject) v).forEach((k, e) -> m.put(Store.key(k), answer(e)));
            return m;
        }
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            ((JSONArray) v).forEach(e -> l.add(answer(e)));
            return l;
        }
        return value(v);
    }

    private static Object value(Object v) {
        if (v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        }
        if (v instanceof BigDecimal) {
            return v;
        }
        if (v instanceof String && ((String) v).matches(DATE)) {
            return DynamicObject.toDate(v);
        }
        return v;
    }

    /** Every stored bill, per entity, as JSON. */
    public static Map<String, Object> dumpStore() {
        Map<String, Object> all = new LinkedHashMap<>();
        for (String entity : Store.entities()) {
            List<Object> bills = new ArrayList<>();
            for (DynamicObject o : Store.stored(entity)) {
                bills.add(dump(o, true));
            }
            if (!bills.isEmpty()) {
                all.put(entity, bills);
            }
        }
        return all;
    }

    public static Object dump(DynamicObject o, boolean owned) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (!owned) {
            Object parent = o.getParent();
            m.put("$ref", parent instanceof DynamicObject ? ((DynamicObject) parent).getDynamicObjectType().getName() + "."
                    + o.getDynamicObjectType().getName() : o.getDynamicObjectType().getName());
            m.put("id", o.getPkValue());
            return m;
        }
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof MulBasedataDynamicObjectCollection) {
                List<Object> refs = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    Object ref = row.get("fbasedataid");
                    refs.add(ref instanceof DynamicObject ? dump((DynamicObject) ref, false) : ref);
                }
                m.put(e.getKey(), refs);
            } else if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(dump(row, true));
                }
                m.put(e.getKey(), rows);
            } else if (v instanceof DynamicObject) {
                m.put(e.getKey(), dump((DynamicObject) v, ((DynamicObject) v).getParent() == o));
            } else {
                m.put(e.getKey(), plain(v));
            }
        }
        return m;
    }

    private static Object plain(Object v) {
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof DynamicObject) {
            return dump((DynamicObject) v, false);
        }
        if (v instanceof Object[]) {
            v = java.util.Arrays.asList((Object[]) v);
        }
        if (v instanceof java.util.Collection) {
            List<Object> l = new ArrayList<>();
            for (Object e : (java.util.Collection<?>) v) {
                l.add(plain(e));
            }
            return l;
        }
        return v;
    }

    private static List<Object> dumpTable(String table) {
        List<Object> rows = new ArrayList<>();
        try (DataSet ds = Db.query("select * from " + table, null)) {
            String[] names = ds.getRowMeta().getFieldNames();
            for (Row r : ds) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int i = 0; i < names.length; i++) {
                    m.put(names[i], plain(r.get(i)));
                }
                rows.add(m);
            }
        }
        return rows;
    }

    /** The result as printed: success, success ids, each message with its bill no. */
    public static Map<String, Object> describe(OperationResult result) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", result.isSuccess());
        m.put("successPkIds", result.getSuccessPkIds());
        if (result.getMessage() != null) {
            m.put("message", result.getMessage());
        }
        List<Object> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            Map<String, Object> message = new LinkedHashMap<>();
            String billNo = info.getBillNo();
            if (billNo == null && info.getPkValue() != null) {
                billNo = result.getBillNos().get(Store.key(info.getPkValue()));
            }
            message.put("billNo", billNo);
            message.put("pk", info.getPkValue());
            message.put("level", String.valueOf(info.getLevel()));
            message.put("message", info.getMessage());
            messages.add(message);
        }
        m.put("messages", messages);
        return m;
    }
}
