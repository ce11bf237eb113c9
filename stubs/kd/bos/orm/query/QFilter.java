// Stand-in for the host platform: a filter on property paths, joined with and/or, evaluated on stored objects.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Whether the filter holds, given a resolver that gives every value a property path takes
     * (a path into an entry gives one value per row: the filter holds when any of them matches).
     */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = "1".equals(property) || property == null ? matchConstant() : matchAny(resolver.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean matchConstant() {
        return compare(1L, value);
    }

    private boolean matchAny(List<Object> values) {
        if (values.isEmpty()) {
            values = java.util.Collections.singletonList(null);
        }
        for (Object v : values) {
            if (compare(v, value)) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(Object value, Object expected) {
        Object actual = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        switch (cp) {
            case "=":
                return same(actual, expected);
            case "!=":
            case "<>":
                return !same(actual, expected);
            case ">":
                return order(actual, expected) > 0;
            case ">=":
                return order(actual, expected) >= 0;
            case "<":
                return actual != null && order(actual, expected) < 0;
            case "<=":
                return actual != null && order(actual, expected) <= 0;
            case "in":
                return values(expected).stream().anyMatch(e -> same(actual, e));
            case "not in":
                return values(expected).stream().noneMatch(e -> same(actual, e));
            case "like":
                return like(actual, expected);
            case "not like":
                return !like(actual, expected);
            case "is null":
                return actual == null || "".equals(actual.toString().trim());
            case "is not null":
                return actual != null && !"".equals(actual.toString().trim());
            default:
                throw new IllegalArgumentException("compare not supported: " + cp);
        }
    }

    private static boolean like(Object actual, Object pattern) {
        if (actual == null || pattern == null) {
            return false;
        }
        // Only "%" becomes a wildcard here and every other character is matched literally, unlike
        // SQL LIKE, where "_" also matches any single character.
        String regex = Arrays.stream(pattern.toString().split("%", -1)).map(Pattern::quote)
                .reduce((a, b) -> a + ".*" + b).orElse("");
        return Pattern.compile(regex, Pattern.DOTALL).matcher(actual.toString()).matches();
    }

    private static List<Object> values(Object expected) {
        List<Object> list = new ArrayList<>();
        if (expected instanceof Collection) {
            list.addAll((Collection<?>) expected);
        } else if (expected instanceof Object[]) {
            list.addAll(Arrays.asList((Object[]) expected));
        } else if (expected != null && expected.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(expected);
            for (int i = 0; i < n; i++) {
                list.add(java.lang.reflect.Array.get(expected, i));
            }
        } else {
            list.add(expected);
        }
        return list;
    }

    /** Equality across the Java types that ids, numbers, flags and texts come in. */
    public static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            // An empty reference or number is stored as 0, so it equals a filter value of 0.
            Object other = a == null ? b : a;
            return other == null || other instanceof Number && new BigDecimal(other.toString()).signum() == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = DynamicObject.toDate(a);
            Date db = DynamicObject.toDate(b);
            return da.getTime() == db.getTime();
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int order(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date || b instanceof Date) {
            return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.append(')').toString();
    }
}
