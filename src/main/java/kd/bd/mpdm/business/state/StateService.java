package kd.bd.mpdm.business.state;

import java.util.Map;
import java.util.Set;

/**
 * 状态服务
 */
public interface StateService {

    /**
     * 检查单据能否执行状态操作。结果 "stateScheme" 为单据的状态方案（List&lt;StateSchemeModel&gt;），
     * "errorList" 为不能执行的单据（每项 "error_ids" 为 Set&lt;Long&gt;，"error_msg" 为原因）。
     */
    Map<String, Object> StateChange(String operationKey, String billNumber, Set<Long> ids);
}
