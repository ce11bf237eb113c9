// Stand-in for the host platform: bill numbers from the code rules held in the store (bos_coderule).
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {
    /**
     * The next number of the enabled code rule of the entity (bos_coderule: bizobject, prefix, length, serial), the
     * rule of the org first; null when the entity has none.
     */
    public static synchronized String getNumber(String entity, DynamicObject bill, String orgId) {
        // The bill is not read: the number is only prefix and zero-padded serial, while platform
        // rules can take segments from bill fields.
        DynamicObject rule = null;
        for (DynamicObject r : Query.find("bos_coderule", new QFilter[]{new QFilter("bizobject", "=", entity)})) {
            if (rule == null || orgId != null && orgId.equals(r.getString("org"))) {
                rule = r;
            }
        }
        if (rule == null) {
            return null;
        }
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        String digits = String.valueOf(serial);
        int length = rule.getInt("length");
        StringBuilder number = new StringBuilder(rule.getString("prefix") == null ? "" : rule.getString("prefix"));
        for (int i = digits.length(); i < length; i++) {
            number.append('0');
        }
        return number.append(digits).toString();
    }
}
