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

    /** The view number of a bos_org_structure row: its "view" as text, or the number of the view it refers to. */
    private static String viewOf(DynamicObject row) {
        Object v = row.get("view");
        return v instanceof DynamicObject ? ((DynamicObject) v).getString("number") : v == null ? null : v.toString();
    }

    private static java.util.List<DynamicObject> rows(String viewNumber) {
        java.util.List<DynamicObject> rows = new java.util.ArrayList<>();
        for (DynamicObject row : Query.find("bos_org_structure", null)) {
            if (viewNumber == null || viewNumber.isEmpty() || viewNumber.equals(viewOf(row))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The organizations below orgId in the view's tree, nearest first. */
    private static java.util.List<Long> below(String viewNumber, Long orgId) {
        java.util.List<Long> found = new java.util.ArrayList<>();
        java.util.List<Long> level = java.util.Collections.singletonList(orgId);
        while (!level.isEmpty()) {
            java.util.List<Long> next = new java.util.ArrayList<>();
            for (DynamicObject row : rows(viewNumber)) {
                Long org = row.getLong("org_id");
                if (level.contains(row.getLong("parent_id")) && !found.contains(org) && !org.equals(orgId)) {
                    found.add(org);
                    next.add(org);
                }
            }
            level = next;
        }
        return found;
    }

    /** The organizations of the view "to" that stand below orgId (with orgId itself first when includeSelf and it is in that view). */
    public static java.util.List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        // fromViewType is never read here; only the "to" view's tree is walked.
        java.util.List<Long> found = new java.util.ArrayList<>();
        if (includeSelf && rows(toViewType).stream().anyMatch(r -> orgId.equals(r.getLong("org_id")))) {
            found.add(orgId);
        }
        found.addAll(below(toViewType, orgId));
        return found;
    }

    /** Every organization standing in the view. */
    public static java.util.List<Long> getAllOrgByViewNumber(String viewNumber, boolean onlyEnable) {
        // onlyEnable is ignored: disabled organizations come back too, whereas the platform leaves
        // them out when it is true.
        java.util.List<Long> found = new java.util.ArrayList<>();
        for (DynamicObject row : rows(viewNumber)) {
            if (!found.contains(row.getLong("org_id"))) {
                found.add(row.getLong("org_id"));
            }
        }
        return found;
    }

    /** The administrative units (departments) below the given organizations in the administrative view. */
    public static java.util.List<Long> getAdminOrgRelation(java.util.List<Long> orgIds, boolean includeSub) {
        java.util.List<Long> found = new java.util.ArrayList<>();
        for (Long orgId : orgIds) {
            java.util.List<Long> depts = below(kd.bos.servicehelper.org.model.OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId);
            for (Long dept : includeSub ? depts : depts.subList(0, Math.min(1, depts.size()))) {
                if (!found.contains(dept)) {
                    found.add(dept);
                }
            }
        }
        return found;
    }

    /**
     * The organizations of the "to" view that the organization reaches in the "from" view: "toorg" gives those whose
     * parent in the "from" view is the organization, "fromorg" its parent there; either way only those also standing in
     * the "to" view.
     */
    public static java.util.List<Long> getBizRelationOrgIds(kd.bos.org.model.OrgRelationParam param) {
        java.util.List<Long> found = new java.util.ArrayList<>();
        java.util.List<DynamicObject> to = rows(param.getToViewType());
        for (DynamicObject row : rows(param.getFromViewType())) {
            boolean down = !"fromorg".equals(param.getDirectViewType());
            Long related = down ? row.getLong("org_id") : row.getLong("parent_id");
            Long anchor = down ? row.getLong("parent_id") : row.getLong("org_id");
            if (param.getOrgId().equals(anchor) && related != 0L && !found.contains(related)
                    && to.stream().anyMatch(r -> related.equals(r.getLong("org_id")))) {
                found.add(related);
            }
        }
        return found;
    }

    /**
     * The company of an organization: the organization itself or the nearest above it in the accounting view that is
     * marked a company (bos_org.fiscompany); null when there is none.
     */
    public static java.util.Map<String, Object> getCompanyByOrg(Long orgId, boolean includeSelf, boolean onlyEnable) {
        // includeSelf and onlyEnable are ignored: the organization itself is always checked first,
        // and disabled companies are returned too.
        java.util.Set<Long> seen = new java.util.HashSet<>();
        Long current = orgId;
        while (current != null && current != 0L && seen.add(current)) {
            DynamicObject org = kd.bos.host.Store.stored("bos_org", current);
            if (org != null && org.getBoolean("fiscompany")) {
                java.util.Map<String, Object> company = new java.util.HashMap<>();
                company.put("id", current);
                company.put("number", org.getString("number"));
                company.put("name", org.get("name"));
                return company;
            }
            Long parent = getParentIdBySelfOrOrgUnitView(current,
                    kd.bos.servicehelper.org.model.OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
            current = parent.equals(current) ? null : parent;
        }
        return null;
    }
}
