// Stand-in for the platform's basedata helper: presetting a control org's use range records (entity, table, data id, org) rows in t_bd_userange;
// the basedata an org may use are those it created (no filter for no org or an entity without a creating org).
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;

public class BaseDataServiceHelper {

    public static UpgradeResult presetCtrlOrgUseRangData(String dbKey, String entityNumber, String tableName,
            Map<Long, Long> dataOrgMap, boolean isTreeType) {
        DBRoute route = DBRoute.of(dbKey);
        DB.execute(route, "CREATE TABLE IF NOT EXISTS t_bd_userange (fentity VARCHAR(100), ftable VARCHAR(100),"
                + " fdataid BIGINT, forgid BIGINT, fistree BOOLEAN, PRIMARY KEY (fentity, fdataid, forgid))");
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<Long, Long> e : dataOrgMap.entrySet()) {
            rows.add(new Object[]{entityNumber, tableName, e.getKey(), e.getValue(), isTreeType});
        }
        DB.executeBatch(route, "MERGE INTO t_bd_userange KEY (fentity, fdataid, forgid) VALUES (?, ?, ?, ?, ?)", rows);
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(entityNumber + ": " + rows.size() + " use-range rows preset");
        return result;
    }

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return orgId == null || EntityMetadataCache.getDataEntityType(entityNumber).getProperty("createorg") == null ? null
                : new QFilter("createorg", "=", orgId);
    }
}
