/*
 * Holds a state scheme id together with its rules, keyed by rule row id.
 */
package kd.bd.mpdm.common.state.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 状态方案：一张单据的状态规则，按规则行 id 保存，保持方案中的顺序。
 */
public class StateSchemeModel {

    private final Long id;
    /**
     * The map is insertion-ordered, so rules iterate in the order they were added. The getter
     * exposes this live map, and callers fill it directly.
     */
    private final Map<Long, StateRuleModel> stateRuleModels = new LinkedHashMap<>();

    public StateSchemeModel(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public Map<Long, StateRuleModel> getStateRuleModels() {
        return stateRuleModels;
    }
}
