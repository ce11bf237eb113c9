/*
 * Thin wrappers over OrgUnitServiceHelper. One resolves an organization's accounting org in the
 * accounting view, and the other finds each organization's owning company.
 */
package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 核算组织工具：业务组织对应的核算组织与所属公司
 */
public class AcctOrgUtil {

    /** 核算视图 */
    private static final String ACCOUNT_VIEW = "10";

    private AcctOrgUtil() {
    }

    /**
     * 生产组织对应的核算组织：its parent in the accounting view, the org itself when it stands there
     * alone, 0 when it is not in that view.
     */
    public static Long getAcctOrgByMftOrg(Long mftOrgId) {
        return OrgUnitServiceHelper.getParentIdBySelfOrOrgUnitView(mftOrgId, ACCOUNT_VIEW);
    }

    /**
     * 批量获取组织所属公司（法人）：org id to company id; orgs without a company are absent.
     */
    public static Map<Long, Long> getBatchCompanyByOrgAndCorporation(Set<Long> orgIds) {
        Map<Long, Long> companyMap = new HashMap<>(16);
        for (Long orgId : orgIds) {
            // The service is called once per org, so the cost grows with the set size, and an
            // empty set returns an empty map.
            Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
            if (company != null && company.get("id") != null) {
                // The id is cast to Long, so the service must return a Long here. Orgs with no
                // company map, or no id in it, are left out.
                companyMap.put(orgId, (Long) company.get("id"));
            }
        }
        return companyMap;
    }
}
