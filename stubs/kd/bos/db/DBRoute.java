package kd.bos.db;

/** Stand-in for the platform's DBRoute: names a database route; every route reaches the one embedded database. */
public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
