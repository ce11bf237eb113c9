// Stand-in for the host platform: text helpers (the same as kd.bos.util.StringUtils).
package kd.bos.dataentity.utils;

public class StringUtils extends kd.bos.util.StringUtils {
}
