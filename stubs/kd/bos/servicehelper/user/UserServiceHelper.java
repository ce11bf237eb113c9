// Stand-in for the host platform: the users, answered from the request context and the store.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The current user (bos_user) as stored; selectProperties only names what the caller reads. */
    public static kd.bos.dataentity.entity.DynamicObject getCurrentUser(String selectProperties) {
        long userId = getCurrentUserId();
        kd.bos.dataentity.entity.DynamicObject user = kd.bos.host.Store.load("bos_user", userId);
        if (user == null) {
            user = kd.bos.host.Store.newObject("bos_user");
            user.set("id", userId);
        }
        return user;
    }

    /** The user's departments (bos_user entryentity.dpt), the main-job ones first. */
    public static java.util.List<Long> getUserDepartment(Long userId, Boolean includePartJob) {
        java.util.List<Long> main = new java.util.ArrayList<>();
        java.util.List<Long> part = new java.util.ArrayList<>();
        kd.bos.dataentity.entity.DynamicObject user = kd.bos.host.Store.stored("bos_user", userId);
        if (user != null) {
            for (kd.bos.dataentity.entity.DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                if (row.getLong("dpt_id") != 0L) {
                    (row.getBoolean("ispartjob") ? part : main).add(row.getLong("dpt_id"));
                }
            }
        }
        if (Boolean.TRUE.equals(includePartJob)) {
            main.addAll(part);
        }
        return main;
    }

    public static java.util.List<Long> getUserDepartments(Long userId, Boolean includePartJob, Boolean onlyEnable) {
        // onlyEnable is ignored here; the platform leaves out disabled departments when it is
        // true.
        return getUserDepartment(userId, includePartJob);
    }
}
