// Stand-in for the host platform: organization views, read from the stored bos_org_structure rows (view, org, parent).
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {
    /**
     * The organization's parent in the view (by view number), or the organization itself when it
     * stands in the view with no parent; 0 when it is not in the view.
     */
    public static Long getParentIdBySelfOrOrgUnitView(Long orgId, String viewNumber) {
        for (DynamicObject row : Query.find("bos_org_structure",
                new QFilter[]{new QFilter("view", "=", viewNumber), new QFilter("org", "=", orgId)})) {
            long parent = row.getLong("parent_id");
            return parent != 0L ? parent : orgId;
        }
        return 0L;
    }
}
