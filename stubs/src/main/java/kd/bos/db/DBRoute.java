// Stand-in of the platform: a database route; every route reaches the one embedded database.
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }
}
