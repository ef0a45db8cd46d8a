// Stand-in of the platform: given SQL on the embedded database, through JDBC.
package kd.hr.hbp.common.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class HRDBUtil {

    private HRDBUtil() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(DB.query(sql, params));
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        DB.executeBatch(sql, params);
    }
}
