/*
 * Works out book dates for production order entries against closed periods and passes begin book
 * dates on to downstream bills. makeupOrgDates maps each order's org to its accounting org and
 * gets close dates from the costing service. queryBookDateWithCompare takes those maps, and
 * isIntertemporal decides whether a day lies in a closed period. updateXBillAndSBills and
 * handleUnBeginBookDate load component lists and process plans and save them, so unlike the date
 * methods they write to the database.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 工单记账日期服务
 * <p>
 * A book date (开工/关闭记账日期) must lie after the closed period of the order's org: the close
 * date of the accounting org the production org belongs to (view "10"), as the costing
 * application's CalCloseService gives it.
 */
public class OrderBookDateService {

    /** 核算组织视图 */
    private static final String ACCOUNT_VIEW = "10";

    private OrderBookDateService() {
    }

    /**
     * 组织记账日期：for the orders holding the entries, "productOrgAndBookDateMap" maps each
     * production org to the close date of its accounting org, "acctOrgCloseDateMap" each
     * accounting org to its close date. Orgs without a close date are absent.
     */
    public static Map<String, Map<Long, Date>> makeupOrgDates(Set<Long> entryIds, DynamicObject[] manuBills) {
        // Each distinct org is looked up once, even when many orders share it.
        Map<Long, Long> orgToAcctOrg = new HashMap<>(16);
        for (DynamicObject bill : manuBills) {
            Long orgId = MpdmDyObjUtils.getDyObjId(bill.get("org"));
            if (MpdmDyObjUtils.isNotEmptyId(orgId) && !orgToAcctOrg.containsKey(orgId)) {
                // The stored value may be 0 for an org with no accounting parent in that view;
                // such values are dropped when the close dates are queried.
                orgToAcctOrg.put(orgId, OrgUnitServiceHelper.getParentIdBySelfOrOrgUnitView(orgId, ACCOUNT_VIEW));
            }
        }
        // The values are copied into a new set because queryAcctOrgCloseDate removes from its
        // argument, and removing through values() would remove entries from orgToAcctOrg.
        Map<Long, Date> acctOrgCloseDateMap = queryAcctOrgCloseDate(new HashSet<>(orgToAcctOrg.values()));
        Map<Long, Date> productOrgAndBookDateMap = new HashMap<>(16);
        for (Map.Entry<Long, Long> orgAndAcct : orgToAcctOrg.entrySet()) {
            Date closeDate = acctOrgCloseDateMap.get(orgAndAcct.getValue());
            if (closeDate != null) {
                // The production org takes its accounting org's close date, so two orgs under one
                // accounting org get the same date.
                productOrgAndBookDateMap.put(orgAndAcct.getKey(), closeDate);
            }
        }
        Map<String, Map<Long, Date>> dates = new HashMap<>(2);
        dates.put("productOrgAndBookDateMap", productOrgAndBookDateMap);
        dates.put("acctOrgCloseDateMap", acctOrgCloseDateMap);
        return dates;
    }

    /** 核算组织关账日期 */
    @SuppressWarnings("unchecked")
    private static Map<Long, Date> queryAcctOrgCloseDate(Set<Long> acctOrgIds) {
        // This changes the caller's set; id 0 stands for no accounting org and is never sent to
        // the service.
        acctOrgIds.remove(0L);
        if (acctOrgIds.isEmpty()) {
            return new HashMap<>(0);
        }
        // The result is cast without a check and is taken to be keyed by accounting org id; a null
        // reply becomes an empty map.
        Map<Long, Date> closeDates = (Map<Long, Date>) DispatchServiceHelper.invokeBizService("fi", "cal",
                "CalCloseService", "getAcctOrgCloseDate", new Object[]{acctOrgIds});
        return closeDates == null ? new HashMap<>(0) : closeDates;
    }

    /**
     * 修改前的记账日期：entry id to the value of the book date field on the entries as given.
     */
    public static Map<Long, Date> orderEntryIdAndOldBookDateMap(DynamicObject[] bills, String bookDateField) {
        Map<Long, Date> oldDates = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("treeentryentity")) {
                // Every entry is recorded, with null values kept; an entry id seen twice keeps the
                // later value.
                oldDates.put(entry.getLong("id"), entry.getDate(bookDateField));
            }
        }
        return oldDates;
    }

    /**
     * 计算记账日期：the book date for a time set on an entry of the bill (null when the time is
     * null). It is the day of the time, or, when compareOrgDate and that day is not after the
     * latest closed date (the production org's date and, for the close book date, the inventory
     * date of the entry's in-warehouse org), the first day after that date. An old book date in a
     * closed period is kept; with keepLater a later old book date is kept too.
     */
    public static Date queryBookDateWithCompare(DynamicObject bill, DynamicObject entry,
            Map<Long, Date> productOrgAndBookDateMap, Map<Long, Date> maxInvOrgAndBookDateMap, Date date,
            String bookDateField, boolean compareOrgDate, Date oldBookDate, boolean keepLater) {
        if (date == null) {
            return null;
        }
        // For example, with a closed date of day 10: a time on day 10 gives day 11, and a time on
        // day 12 gives day 12. An old date of day 9 is returned as it is. With keepLater, an old
        // date of day 15 beats a time on day 12.
        Date bookDate = DateUtils.getShortDate(date);
        Date maxBookDate = null;
        if (compareOrgDate) {
            Long orgId = MpdmDyObjUtils.getDyObjId(bill.get("org"));
            maxBookDate = productOrgAndBookDateMap == null ? null : productOrgAndBookDateMap.get(orgId);
            // Only the close book date also checks the in-warehouse org's inventory date, and the
            // later of the two dates applies.
            if ("closebookdate".equals(bookDateField) && maxInvOrgAndBookDateMap != null && entry != null) {
                maxBookDate = later(maxBookDate, maxInvOrgAndBookDateMap.get(MpdmDyObjUtils.getDyObjId(entry.get("inwarorg"))));
            }
        }
        // The old book date is checked before any move, so an old date that is already closed, or
        // a later one under keepLater, is returned unchanged.
        if (oldBookDate != null && (isIntertemporal(oldBookDate, maxBookDate) || keepLater && oldBookDate.after(bookDate))) {
            return oldBookDate;
        }
        if (isIntertemporal(bookDate, maxBookDate)) {
            Calendar cal = Calendar.getInstance();
            // The result is the day after the closed date; maxBookDate cannot be null here,
            // because isIntertemporal returns false for null.
            cal.setTime(DateUtils.getShortDate(maxBookDate));
            cal.add(Calendar.DAY_OF_MONTH, 1);
            bookDate = cal.getTime();
        }
        return bookDate;
    }

    /**
     * 工单与核算组织的最大关账日期：the later of the production org's book date and its
     * accounting org's close date; null when neither is known.
     */
    public static Date queryMaxBookDate(Long orgId, Long accountOrgId, Map<Long, Date> productOrgAndBookDateMap,
            Map<Long, Date> acctOrgCloseDateMap) {
        Date orgDate = productOrgAndBookDateMap == null ? null : productOrgAndBookDateMap.get(orgId);
        Date acctDate = acctOrgCloseDateMap == null ? null : acctOrgCloseDateMap.get(accountOrgId);
        return later(orgDate, acctDate);
    }

    /**
     * 是否跨期：the book date falls on or before the closed date (compared by day); never when
     * either is null.
     */
    public static boolean isIntertemporal(Date bookDate, Date maxBookDate) {
        if (bookDate == null || maxBookDate == null) {
            return false;
        }
        // Comparing with !after makes the closed day itself count as closed.
        return !DateUtils.getShortDate(bookDate).after(DateUtils.getShortDate(maxBookDate));
    }

    /**
     * Either date may be null; when both are equal, b is returned.
     */
    private static Date later(Date a, Date b) {
        if (a == null) {
            return b;
        }
        return b == null || a.after(b) ? a : b;
    }

    /**
     * 同步开工记账日期到下游单据：sets beginbookdate on the component lists (S bills, by
     * orderentryid) and the process plans (X bills, by mftentryseq) of the order entries.
     */
    public static void updateXBillAndSBills(String orderEntityName, Set<Long> entryIds, Map<Long, Date> entryIdAndBookDateMap) {
        // The stock entity comes from swapping "mftorder" for "mftstock" in the name, for example
        // pom_mftorder to pom_mftstock. Process plans are om_mfttechnics for om_mftorder and
        // sfc_manftech for every other order entity.
        String stockEntityName = orderEntityName.replace("mftorder", "mftstock");
        String techEntityName = "om_mftorder".equals(orderEntityName) ? "om_mfttechnics" : "sfc_manftech";
        // Component lists point to the order entry through orderentryid and process plans through
        // mftentryseq, so both are filtered by the same entry ids.
        updateBookDate(stockEntityName, "orderentryid", entryIds, entryIdAndBookDateMap);
        updateBookDate(techEntityName, "mftentryseq", entryIds, entryIdAndBookDateMap);
    }

    /**
     * 反开工清除开工记账日期：clears beginbookdate on the given entries of the orders and on their
     * component lists and process plans.
     */
    public static void handleUnBeginBookDate(String orderEntityName, Set<Long> entryIds) {
        // Only the orders holding the entries are loaded, and within them only the listed entries
        // are cleared.
        DynamicObject[] orders = BusinessDataServiceHelper.load(orderEntityName,
                "id,treeentryentity.id,treeentryentity.beginbookdate", new QFilter("treeentryentity.id", "in", entryIds).toArray());
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                if (entryIds.contains(entry.getLong("id"))) {
                    entry.set("beginbookdate", null);
                }
            }
        }
        // The orders are saved before the downstream bills are cleared.
        SaveServiceHelper.update(orders);
        Map<Long, Date> cleared = new HashMap<>(entryIds.size());
        // A map of null values makes updateBookDate clear beginbookdate, because it tests with
        // containsKey.
        entryIds.forEach(id -> cleared.put(id, null));
        updateXBillAndSBills(orderEntityName, entryIds, cleared);
    }

    private static void updateBookDate(String entityName, String entryField, Set<Long> entryIds, Map<Long, Date> bookDates) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, "id,beginbookdate," + entryField,
                new QFilter(entryField, "in", entryIds).toArray());
        List<DynamicObject> changed = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            Long entryId = MpdmDyObjUtils.getDyObjId(bill.get(entryField));
            // containsKey rather than a null check, so that a null date clears the field instead
            // of being skipped.
            if (bookDates.containsKey(entryId)) {
                Date date = bookDates.get(entryId);
                bill.set("beginbookdate", date == null ? null : DateUtils.getShortDate(date));
                changed.add(bill);
            }
        }
        // Nothing is saved when no loaded bill matched an entry id.
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
    }
}
