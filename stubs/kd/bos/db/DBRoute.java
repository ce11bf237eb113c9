// Stand-in for the host platform: the database a statement runs on (one H2 database here).
package kd.bos.db;

public class DBRoute {
    public static final DBRoute basedata = new DBRoute("sys");

    /** Every route key leads to the one database. */
    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
