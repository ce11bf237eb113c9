// Stand-in for the host platform: the locks users hold on bills they are editing (network control), kept in memory.
package kd.bos.mutex;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class DataMutex {
    private static final Set<String> LOCKS = new HashSet<>();

    public static synchronized void lock(String entity, String id) {
        LOCKS.add(entity + "#" + id);
    }

    public static synchronized void clear() {
        LOCKS.clear();
    }

    /** Those of the ids of an entity that someone holds a lock on. */
    public static synchronized Set<String> lockedIds(String entity, Set<String> ids) {
        Set<String> locked = new LinkedHashSet<>();
        for (String id : ids) {
            if (LOCKS.contains(entity + "#" + id)) {
                locked.add(id);
            }
        }
        return locked;
    }
}
