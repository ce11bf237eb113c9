/*
 * Checks that auditing offset schemes rebuilds the operation rule registered for each business
 * entity. A rule's operations are gathered from every enabled scheme of the entity that is audited
 * or being audited. An entity left with no such scheme loses its rule.
 */
package kd.bd.mpdm.opplugin.pmroffset;

import static kd.bd.mpdm.opplugin.Jobs.bill;
import static kd.bd.mpdm.opplugin.Jobs.ref;
import static kd.bd.mpdm.opplugin.Jobs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.OpBizRuleSetWriter;
import kd.bos.host.Host;
import kd.bos.host.Store;

class PMROffSetRegistOpBizRuleOpTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Builds an unsaved scheme whose bizentity refers to an entity object of the given id. It also
     * carries the enable flag, the status, and comma-separated forward and reverse operation
     * lists.
     */
    private static DynamicObject scheme(String entity, String enable, String status, String ops, String reOps) {
        return bill("mpdm_pmroffset", "bizentity", ref("bos_entityobject", "id", entity), "enable", enable, "status", status,
                "bizoperation", ops, "bizreoperation", reOps);
    }

    @Test
    void auditRegistersTheOperationsOfEveryEnabledSchemeOfTheEntityAndDropsEntitiesLeftWithNone() {
        // This scheme is already audited (C) and enabled, so its save operation joins the rule
        // even though it is not part of this audit.
        Store.save(scheme("im_materialreqoutbill", "1", "C", "save", ""));
        // The blank item between commas is dropped, so this scheme adds audit, submit and unaudit.
        DynamicObject audited = scheme("im_materialreqoutbill", "1", "B", "audit, ,submit", "unaudit");
        DynamicObject disabled = scheme("im_mdc_mftproorder", "0", "C", "audit", "unaudit");
        // This existing rule belongs to an entity whose only scheme is disabled; the audit removes
        // it, leaving one rule.
        ref(OpBizRuleSetWriter.ENTITY, "bizentity", "im_mdc_mftproorder", "rule", "ProMatReqOffSet", "operations", "audit");
        run("mpdm_pmroffset", "audit", PMROffSetRegistOpBizRuleOp.class, audited, disabled);
        List<DynamicObject> rules = Store.stored(OpBizRuleSetWriter.ENTITY);
        assertEquals(1, rules.size());
        assertEquals("im_materialreqoutbill", rules.get(0).getString("bizentity"));
        // Splitting on bare commas and comparing exact names shows the stored list has no spaces
        // or blank items.
        Set<String> ops = new HashSet<>(Arrays.asList(rules.get(0).getString("operations").split(",")));
        assertEquals(Set.of("save", "audit", "submit", "unaudit"), ops);
    }
}
