// Stand-in for the host platform: ids from the one sequence the store and ID share.
package kd.bos.servicehelper;

import kd.bos.host.Store;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Store.nextId();
    }
}
