// Stand-in for the host platform: its registry of plug-ins and validators per operation, and the services the start or a test sets.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class Host {
    private static final Map<String, List<String>> OPERATION_CLASSES = new LinkedHashMap<>();
    private static final Map<String, Function<Object[], Object>> SERVICES = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> APP_PARAMS = new LinkedHashMap<>();
    private static final List<Object[]> CALLS = new ArrayList<>();
    private static final Map<String, String> OPERATION_NAMES = new LinkedHashMap<>();

    private Host() {
    }

    /** Empties the store, the database tables, the services and the request context: a fresh host. */
    public static void reset() {
        Store.reset();
        Db.reset();
        kd.bos.context.RequestContext.reset();
        kd.bos.mq.MQFactory.get().clear();
        kd.bos.mutex.DataMutex.clear();
        kd.bos.cache.CacheFactory.getCommonCacheFactory().clear();
    }

    /** Forgets every registration, service, parameter and recorded call. */
    public static synchronized void resetServices() {
        OPERATION_CLASSES.clear();
        SERVICES.clear();
        APP_PARAMS.clear();
        CALLS.clear();
        OPERATION_NAMES.clear();
        Convert.reset();
    }

    /** Registers a conversion plug-in on the conversion from a source entity to a target entity. */
    public static void registerConvert(String source, String target, String className) {
        Convert.rule(source, target).plugins.add(className);
    }

    public static void registerConvert(String source, String target, Class<?> cls) {
        registerConvert(source, target, cls.getName());
    }

    /** Maps a source entry to a target entry in the conversion from source to target. */
    public static void convertEntry(String source, String target, String sourceEntry, String targetEntry) {
        Convert.rule(source, target).entries.put(sourceEntry, targetEntry);
    }

    /** Sets the name an operation of an entity is shown under (its metadata). */
    public static synchronized void operationName(String entity, String operationKey, String name) {
        OPERATION_NAMES.put(entity + "#" + operationKey, name);
    }

    /** The name an operation is shown under; its key when none is set. */
    public static synchronized String operationName(String entity, String operationKey) {
        return OPERATION_NAMES.getOrDefault(entity + "#" + operationKey, operationKey);
    }

    /** Registers a plug-in or validator class on an operation of an entity. */
    public static synchronized void register(String entity, String operationKey, String className) {
        OPERATION_CLASSES.computeIfAbsent(entity + "#" + operationKey, k -> new ArrayList<>()).add(className);
    }

    public static void register(String entity, String operationKey, Class<?> cls) {
        register(entity, operationKey, cls.getName());
    }

    public static synchronized List<Object> create(String entity, String operationKey) {
        List<Object> made = new ArrayList<>();
        for (String name : OPERATION_CLASSES.getOrDefault(entity + "#" + operationKey, new ArrayList<>())) {
            made.add(newInstance(name));
        }
        return made;
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** Sets the handler of another application's service method (service + "." + method). */
    public static synchronized void service(String serviceAndMethod, Function<Object[], Object> handler) {
        SERVICES.put(serviceAndMethod, handler);
    }

    public static synchronized Function<Object[], Object> service(String serviceAndMethod) {
        return SERVICES.get(serviceAndMethod);
    }

    /** Records a call to another application, as service.method and its arguments. */
    public static synchronized void recordCall(String serviceAndMethod, Object[] args) {
        CALLS.add(new Object[]{serviceAndMethod, args});
    }

    public static synchronized List<Object[]> calls() {
        return new ArrayList<>(CALLS);
    }

    /** The parameters of an application (per app id or form id), as the start or a test sets them. */
    public static synchronized Map<String, Object> appParams(String app) {
        return APP_PARAMS.computeIfAbsent(app, k -> new LinkedHashMap<>());
    }
}
