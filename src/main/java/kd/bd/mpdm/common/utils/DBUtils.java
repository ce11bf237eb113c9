/*
 * Passes a database route and an SQL builder straight to DB.execute and returns its boolean
 * result.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * 数据库执行工具
 */
public class DBUtils {

    private DBUtils() {
    }

    public static boolean execute(DBRoute dbRoute, SqlBuilder sqlBuilder) {
        return DB.execute(dbRoute, sqlBuilder);
    }
}
