// Stand-in for the host platform: a shared cache region, an in-memory map.
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    /**
     * Values are held only in this process here, not in the platform's shared distributed cache.
     */
    public void put(String key, Object value) {
        values.put(key, value);
    }
}
