// Stand-in for the host platform: a page open in a user's session.
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IFormView {
    Object invokeOperation(String operationKey);

    List<Object> getActionResult();

    void sendWebSocketAction(String method, Map<String, Object> args, List<String> userIds);
}
