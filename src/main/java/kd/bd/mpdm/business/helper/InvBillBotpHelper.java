/*
 * Gathers the values that pushing down inventory bills fills in: the owner org, the company's base
 * currency and exchange-rate table, and inventory schemes. Each method only reads, through caches
 * or platform service helpers, and returns null or an empty map where nothing is found. The
 * methods are independent, share no state and can be called in any order.
 */
package kd.bd.mpdm.business.helper;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.AcctOrgUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 下推库存单据时的取值：货主、本位币、库存事务
 */
public class InvBillBotpHelper {

    private InvBillBotpHelper() {
    }

    /**
     * 组织对应的货主：the accounting org of the org (viewType names the view the org is taken from,
     * e.g. "05" inventory), loaded as bos_org; null when it has none.
     */
    public static DynamicObject getAccountByOrg(Long orgId, String viewType) {
        // A null id and an id of 0 both mean the org has no accounting org, so nothing is loaded
        // for either.
        Long acctOrgId = AcctOrgUtil.getAcctOrgByMftOrg(orgId);
        if (acctOrgId == null || acctOrgId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(acctOrgId, "bos_org");
    }

    /**
     * 组织所属公司的核算信息（baseCurrencyID 本位币, exRateTableID 汇率表）；无公司或未设置时为空 Map
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        // The empty maps returned here are immutable, so callers must copy them before adding
        // entries.
        if (orgId == null || orgId == 0L) {
            return Collections.emptyMap();
        }
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
        if (company == null || company.get("id") == null) {
            return Collections.emptyMap();
        }
        // The map comes back as getBaseAccountingInfo gives it. Only a null result is replaced, by
        // the immutable empty map, so callers can read keys without a null check.
        Map<String, Long> info = BaseDataServiceHelper.getBaseAccountingInfo((Long) company.get("id"));
        return info == null ? Collections.emptyMap() : info;
    }

    /** 库存事务（含库存类型、库存状态分录），按 id */
    public static Map<Object, DynamicObject> getInvScheme(Set<Long> invSchemeIds) {
        // The result is keyed by scheme id and holds only the listed fields. The ids go straight
        // into the "in" filter, so an id that does not exist is simply missing from the map.
        return BusinessDataServiceHelper.loadFromCache("im_invscheme",
                "id,invtypeentry.invtype,invtypeentry.invtypeisdefault,invstatusentry.invstatus,invstatusentry.invstatusisdefault",
                new QFilter[]{new QFilter("id", "in", invSchemeIds)});
    }
}
