// Stand-in for the host platform: JSON helpers (on fastjson).
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static <T> T cast(String json, Class<T> cls) throws IOException {
        return JSON.parseObject(json, cls);
    }
}
