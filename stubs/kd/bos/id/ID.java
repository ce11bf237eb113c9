// Stand-in for the host platform: new ids from the store's one sequence.
package kd.bos.id;

import kd.bos.host.Store;

public class ID {
    public static long genLongId() {
        return Store.nextId();
    }
}
