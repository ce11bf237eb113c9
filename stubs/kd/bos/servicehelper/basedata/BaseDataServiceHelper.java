// Stand-in for the host platform: base data lookups on the in-memory store.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /**
     * The base data an organization may use: created by it, assigned to it (useorg), or held by no
     * organization at all.
     */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId).or("useorg", "=", orgId)
                .or(QFilter.isNull("createorg").and(QFilter.isNull("useorg")));
    }

    /**
     * The accounting info of a company (its base currency and exchange-rate table), from the stored
     * bd_accountingsys_base rows (baseacctorg, basecurrrency, exratetable), null where not set; empty when it has none.
     */
    public static java.util.Map<String, Long> getBaseAccountingInfo(Long acctOrgId) {
        java.util.Map<String, Long> info = new java.util.HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.host.Query.find("bd_accountingsys_base",
                new QFilter[]{new QFilter("baseacctorg", "=", acctOrgId)})) {
            info.put("baseCurrencyID", row.getLong("basecurrrency_id") == 0L ? null : row.getLong("basecurrrency_id"));
            info.put("exRateTableID", row.getLong("exratetable_id") == 0L ? null : row.getLong("exratetable_id"));
        }
        return info;
    }

    /**
     * The conversion of a material between two units, from the stored bd_measureunitconv rows
     * (material, srcunit, desunit, numerator, denominator): the material's own row first, then a row for
     * no material; equal units convert 1:1; null when there is none.
     */
    public static kd.bos.dataentity.entity.DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        kd.bos.dataentity.entity.DynamicObject general = null;
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.host.Query.find("bd_measureunitconv",
                new QFilter[]{new QFilter("srcunit", "=", srcUnitId), new QFilter("desunit", "=", desUnitId)})) {
            if (materialId != null && materialId.equals(row.getLong("material_id"))) {
                return kd.bos.host.Store.copy(row);
            }
            if (row.getLong("material_id") == 0L && general == null) {
                general = kd.bos.host.Store.copy(row);
            }
        }
        if (general == null && srcUnitId != null && srcUnitId.equals(desUnitId)) {
            general = kd.bos.host.Store.newObject("bd_measureunitconv");
            general.set("numerator", 1);
            general.set("denominator", 1);
        }
        return general;
    }
}
