// Stand-in for the platform's list of privacy columns: the rows of t_bas_privacycolumn (fcolumn, ftable) when that table
// exists, as lower-case column name to table.
package kd.bos.base.sql.formplugin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DataBaseSystemTableInfo {

    public static Map<String, String> getTableColumnMap() {
        Map<String, String> map = new HashMap<>();
        DBRoute route = DBRoute.of("sys");
        if (DB.exitsTable(route, "t_bas_privacycolumn")) {
            DB.query(route, "SELECT fcolumn, ftable FROM t_bas_privacycolumn", rs -> {
                while (rs.next()) {
                    map.put(rs.getString(1).toLowerCase(Locale.ENGLISH), rs.getString(2));
                }
                return null;
            });
        }
        return map;
    }
}
