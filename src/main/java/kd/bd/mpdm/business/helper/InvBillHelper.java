/*
 * Maps production orgs to their accounting orgs, used as settlement orgs.
 */
package kd.bd.mpdm.business.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.AcctOrgUtil;

/**
 * 库存单据相关查询
 */
public class InvBillHelper {

    private InvBillHelper() {
    }

    /**
     * 生产组织对应的结算组织（其核算组织）：production org id to settlement org id; orgs without an
     * accounting org are absent.
     */
    public static Map<Long, Long> getSettleOrgMapByMftOrg(Set<Long> mftOrgIds) {
        Map<Long, Long> settleOrgMap = new HashMap<>(16);
        // mftOrgIds is iterated directly, so it must not be null.
        for (Long mftOrgId : mftOrgIds) {
            Long acctOrgId = AcctOrgUtil.getAcctOrgByMftOrg(mftOrgId);
            // Null and 0 both mean no accounting org; such orgs are left out of the map rather
            // than mapped to 0.
            if (acctOrgId != null && acctOrgId != 0L) {
                settleOrgMap.put(mftOrgId, acctOrgId);
            }
        }
        return settleOrgMap;
    }
}
