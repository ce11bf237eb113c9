// Stand-in for the host platform: makes console loggers (errors and warnings to stderr, the rest when -Dhost.log=info).
package kd.bos.logging;

public class LogFactory {
    private static final boolean INFO = "info".equals(System.getProperty("host.log"));

    public static Log getLog(Class<?> cls) {
        return getLog(cls.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void write(String level, String msg, Object[] args, Throwable t) {
                String text = msg;
                if (args != null) {
                    for (Object a : args) {
                        if (a instanceof Throwable && t == null) {
                            t = (Throwable) a;
                        }
                        int i = text == null ? -1 : text.indexOf("{}");
                        if (i >= 0) {
                            text = text.substring(0, i) + a + text.substring(i + 2);
                        }
                    }
                }
                System.err.println("[" + level + "] " + name + ": " + text);
                if (t != null) {
                    System.err.println("    " + t);
                }
            }

            @Override public void info(String msg) { if (INFO) write("INFO", msg, null, null); }
            @Override public void info(String msg, Object... args) { if (INFO) write("INFO", msg, args, null); }
            @Override public void warn(String msg) { write("WARN", msg, null, null); }
            @Override public void warn(String msg, Object... args) { write("WARN", msg, args, null); }
            @Override public void error(String msg) { write("ERROR", msg, null, null); }
            @Override public void error(String msg, Object... args) { write("ERROR", msg, args, null); }
            @Override public void error(String msg, Throwable t) { write("ERROR", msg, null, t); }
            // Debug messages are always dropped in this stub, whatever the level setting, while
            // the platform's logger writes them when debug logging is on.
            @Override public void debug(String msg) { }
        };
    }
}
