// Stand-in for the host platform: application parameters, as the start or a test sets them in Host.appParams.
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.host.Host;

public class SystemParamServiceHelper {
    /** The parameters of the application named by appParam (a copy), the organization's over the application's. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        Map<String, Object> params = new LinkedHashMap<>(Host.appParams(appParam.getAppId()));
        params.putAll(Host.appParams(appParam.getAppId() + "@" + appParam.getOrgId()));
        return params;
    }

    /** One parameter of the application for the organization (Host.appParams(appId + "@" + orgId)), else for the application. */
    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        return loadAppParameterFromCache(appParam).get(key);
    }
}
