// Stand-in for the host platform: writes which operations of an entity run a business rule; kept as bos_opbizruleset records in the store.
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class OpBizRuleSetWriter {
    public static final String ENTITY = "bos_opbizruleset";

    public static void deleteOpBizRuleSet(String entityNumber, String ruleName) {
        QFilter f = new QFilter("bizentity", "=", entityNumber).and("rule", "=", ruleName);
        for (DynamicObject o : Query.find(ENTITY, new QFilter[]{f})) {
            Store.remove(ENTITY, o.getPkValue());
        }
    }

    public static void saveOpBizRuleSet(String entityNumber, String ruleName, List<String> operations) {
        deleteOpBizRuleSet(entityNumber, ruleName);
        DynamicObject o = Store.newObject(ENTITY);
        o.set("bizentity", entityNumber);
        o.set("rule", ruleName);
        o.set("operations", String.join(",", operations));
        Store.save(o);
    }
}
