// Stand-in for the host platform: localized texts; the stand-in gives the default text.
package kd.bos.dataentity.resource;

public class ResManager {
    /**
     * resourceId and project are ignored here.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args != null && args.length > 0 && text.contains("{0}")) {
            return java.text.MessageFormat.format(text, args);
        }
        if (args != null && args.length > 0) {
            return String.format(text, args);
        }
        return text;
    }
}
