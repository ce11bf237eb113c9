/*
 * Reads one application parameter as text from the platform's cached parameter map for a form.
 */
package kd.bd.mpdm.common.utils;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 制造系统参数：按参数表单（如 mmcconfig）读取参数值。
 */
public class ManuSysParameterUtil {

    private ManuSysParameterUtil() {
    }

    /**
     * 参数表单 formId 中参数 key 的值（文本）；未设置时为 defaultVal。
     */
    public static String getParamCacheVal(String formId, String key, String defaultVal) {
        // Each call loads the whole cached map for the form and then reads a single key.
        Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(formId, 0L, 0L));
        Object value = params.get(key);
        // Non-text values are turned into text with toString, so Boolean true gives "true".
        return value == null ? defaultVal : value.toString();
    }
}
