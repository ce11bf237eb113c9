/*
 * Checks state-change requests against the state scheme set up for a bill. It loads the enabled
 * schemes, finds the first rule whose operation matches the request, and then reports the bills
 * that already hold that rule's target state. The result map always carries both the loaded
 * schemes and an error list, and an empty list means every bill may proceed. Nothing is cached
 * between calls.
 */
package kd.bd.mpdm.business.state.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.state.StateService;
import kd.bd.mpdm.common.state.model.StateRuleModel;
import kd.bd.mpdm.common.state.model.StateSchemeModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 状态服务实现。状态方案（mpdm_statescheme）按单据（bill.number）配置，启用（enable=1）的方案有效，
 * 其规则在分录 entryentity：billstate 操作，billfield 状态字段，billstateid 目标状态。
 */
public class StateServiceImpl implements StateService {

    /**
     * This is the form of the state scheme entity that loadSchemes reads.
     */
    public static final String STATE_SCHEME = "mpdm_statescheme";

    @Override
    public Map<String, Object> StateChange(String operationKey, String billNumber, Set<Long> ids) {
        // Both keys are filled before any early return, so callers can always read them.
        Map<String, Object> result = new HashMap<>(4);
        List<Map<String, Object>> errorList = new ArrayList<>(4);
        List<StateSchemeModel> schemes = loadSchemes(billNumber);
        result.put("stateScheme", schemes);
        result.put("errorList", errorList);
        // Only the first enabled scheme that is loaded is consulted, even if several match the
        // bill.
        StateRuleModel rule = schemes.isEmpty() ? null : findRule(schemes.get(0), operationKey);
        if (rule == null) {
            // With no scheme or no matching rule, every requested id goes into a single error. The
            // ids are copied into a new set, so the caller's set is not shared.
            addError(errorList, new LinkedHashSet<>(ids), String.format(ResManager.loadKDString(
                    "单据%1$s没有操作%2$s的状态规则。", "StateServiceImpl_0", "bd-mpdm-business"), billNumber, operationKey));
            return result;
        }
        Set<Long> sameState = new LinkedHashSet<>();
        // A rule without a target state skips the check, so no bill is rejected for its current
        // state.
        if (rule.getBillstateid() != null) {
            // Only the id and the rule's state field are loaded, which keeps the read small.
            DynamicObject[] bills = BusinessDataServiceHelper.load(billNumber, "id," + rule.getBillfield(),
                    new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject bill : bills) {
                // The reference's id is read through the field name plus "_id". Example: billfield
                // "status" with target 7 rejects a bill whose status_id is 7, while a bill at 3
                // passes.
                if (bill.getLong(rule.getBillfield() + "_id") == rule.getBillstateid()) {
                    sameState.add(bill.getLong("id"));
                }
            }
        }
        if (!sameState.isEmpty()) {
            addError(errorList, sameState, ResManager.loadKDString("单据已是目标状态。", "StateServiceImpl_1", "bd-mpdm-business"));
        }
        return result;
    }

    private static void addError(List<Map<String, Object>> errorList, Set<Long> ids, String msg) {
        Map<String, Object> error = new HashMap<>(2);
        error.put("error_ids", ids);
        error.put("error_msg", msg);
        errorList.add(error);
    }

    private static StateRuleModel findRule(StateSchemeModel scheme, String operationKey) {
        for (StateRuleModel rule : scheme.getStateRuleModels().values()) {
            // The operation key is matched without regard to case, and the first rule found in the
            // map's order wins.
            if (operationKey.equalsIgnoreCase(rule.getBillstate())) {
                return rule;
            }
        }
        return null;
    }

    private static List<StateSchemeModel> loadSchemes(String billNumber) {
        // Disabled schemes are filtered out in the query itself.
        QFilter filter = new QFilter("bill.number", "=", billNumber).and("enable", "=", "1");
        List<StateSchemeModel> schemes = new ArrayList<>(1);
        for (DynamicObject scheme : BusinessDataServiceHelper.load(STATE_SCHEME, "id,entryentity", filter.toArray())) {
            StateSchemeModel model = new StateSchemeModel(scheme.getLong("id"));
            for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
                DynamicObject state = row.getDynamicObject("billstateid");
                // Rules are keyed by their entry row id. A row with no target state gives a rule
                // whose target is null.
                model.getStateRuleModels().put(row.getLong("id"), new StateRuleModel(row.getString("billstate"),
                        row.getString("billfield"), state == null ? null : state.getLong("id")));
            }
            schemes.add(model);
        }
        return schemes;
    }
}
