// Stand-in for the host platform: runs SQL on the in-memory H2 database.
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.host.Db;

public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        // algoKey and route are ignored; the platform picks the database by its DBRoute.
        return Db.query(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return Db.query(sql.getSQL(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Db.execute(sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        Db.execute(sql.getSQL(), sql.getParams());
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Db.executeBatch(sql, params);
    }
}
