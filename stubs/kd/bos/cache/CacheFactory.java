// Stand-in for the host platform: the factory of the shared caches, in-memory maps per region.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new LinkedHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }

    /** Empties every region (a fresh host). */
    public synchronized void clear() {
        regions.clear();
    }
}
