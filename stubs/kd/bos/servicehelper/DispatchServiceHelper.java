// Stand-in for the host platform: calls other applications' services through the handlers the start or a test registers.
package kd.bos.servicehelper;

import java.util.function.Function;

import kd.bos.exception.KDBizException;
import kd.bos.host.Host;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        // cloudId and appId don't route the call here, unlike the platform.
        String key = serviceName + "." + methodName;
        Host.recordCall(key, params);
        Function<Object[], Object> handler = Host.service(key);
        if (handler == null) {
            throw new KDBizException("no service " + key + " of " + cloudId + "/" + appId + " is reachable");
        }
        return handler.apply(params);
    }
}
