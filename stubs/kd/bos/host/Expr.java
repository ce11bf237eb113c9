// Stand-in for the host platform: evaluates the small SQL-like expressions DataSets take (filters, case when, concat).
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

public final class Expr {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*('(?:[^']|'')*'|<>|!=|>=|<=|[=<>(),]|-?\\d+(?:\\.\\d+)?|[A-Za-z_][A-Za-z0-9_.]*)");
    private final List<String> tokens = new ArrayList<>();
    private final Function<String, Object> fields;
    private int pos;

    private Expr(String text, Function<String, Object> fields) {
        String s = text.trim();
        Matcher m = TOKEN.matcher(s);
        int at = 0;
        while (at < s.length()) {
            if (!m.find(at) || m.start() != at) {
                throw new IllegalArgumentException("cannot read expression: " + text);
            }
            tokens.add(m.group(1));
            at = m.end();
        }
        this.fields = fields;
    }

    /** The value of the expression, reading field names through fields. */
    public static Object eval(String text, Function<String, Object> fields) {
        Expr e = new Expr(text, fields);
        Object v = e.or();
        if (e.pos < e.tokens.size()) {
            throw new IllegalArgumentException("cannot read expression: " + text);
        }
        return v;
    }

    /** A select item that is an expression ("case when ... end x", "concat(a,'') as x"): {expression, alias}; else null. */
    public static String[] item(String spec) {
        String s = spec.trim();
        if (!s.toLowerCase().startsWith("case ") && !s.contains("(")) {
            return null;
        }
        int cut = s.lastIndexOf(' ');
        String expr = s.substring(0, cut).trim();
        if (expr.toLowerCase().endsWith(" as")) {
            expr = expr.substring(0, expr.length() - 3).trim();
        }
        return new String[]{expr, s.substring(cut + 1)};
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean take(String word) {
        if (peek().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private Object or() {
        Object v = and();
        while (take("or")) {
            Object r = and();
            v = truth(v) || truth(r);
        }
        return v;
    }

    private Object and() {
        Object v = not();
        while (take("and")) {
            Object r = not();
            v = truth(v) && truth(r);
        }
        return v;
    }

    private Object not() {
        if (take("not")) {
            return !truth(not());
        }
        return compare();
    }

    private Object compare() {
        Object a = term();
        if (take("is")) {
            boolean negate = take("not");
            take("null");
            return negate == (a != null);
        }
        String op = peek();
        switch (op) {
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
                pos++;
                Object b = term();
                if (a == null || b == null) {
                    return false;
                }
                int c = QFilter.order(a, b);
                boolean same = QFilter.same(a, b);
                switch (op) {
                    case "=":
                        return same;
                    case "!=":
                    case "<>":
                        return !same;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    default:
                        return c <= 0;
                }
            default:
                return a;
        }
    }

    private Object term() {
        String t = peek();
        pos++;
        if (t.equals("(")) {
            Object v = or();
            take(")");
            return v;
        }
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1).replace("''", "'");
        }
        if (t.matches("-?\\d+")) {
            return Long.valueOf(t);
        }
        if (t.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(t);
        }
        if (t.equalsIgnoreCase("null")) {
            return null;
        }
        if (t.equalsIgnoreCase("case")) {
            Object result = null;
            boolean done = false;
            while (take("when")) {
                boolean cond = truth(or());
                take("then");
                Object v = or();
                if (cond && !done) {
                    result = v;
                    done = true;
                }
            }
            if (take("else")) {
                Object v = or();
                if (!done) {
                    result = v;
                }
            }
            take("end");
            return result;
        }
        if (t.equalsIgnoreCase("concat") && take("(")) {
            StringBuilder sb = new StringBuilder();
            do {
                Object v = or();
                sb.append(v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString());
            } while (take(","));
            take(")");
            return sb.toString();
        }
        return fields.apply(t);
    }

    private static boolean truth(Object v) {
        return Boolean.TRUE.equals(v);
    }
}
