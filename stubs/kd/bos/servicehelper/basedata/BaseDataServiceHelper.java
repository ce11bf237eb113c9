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
}
