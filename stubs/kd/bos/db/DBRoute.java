// Stand-in for the host platform: the database a statement runs on (one H2 database here).
package kd.bos.db;

public class DBRoute {
    public static final DBRoute basedata = new DBRoute("sys");
    public static final DBRoute base = new DBRoute("sys");
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
