/*
 * Copies snapshot rows for a set of ids from old tables into new ones, one SQL description at a
 * time, and reports progress. For each map it first counts old-table rows that match the id clause
 * and are not yet in the new table. It appends that count to a cache list named after the new
 * table, in the cache for the sync number, and refreshes the version's step log. It then inserts
 * those same rows.
 */
package kd.mpscmm.msplan.mservice.service.datasync.func;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTaskEvent;
import kd.mpscmm.msplan.mservice.service.datasync.MMCDataSyncService;

public class SnapInsertTaskEvent implements BatchTaskEvent {

    @Override
    public void execute(Map params) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache((String) params.get("sycnno"));
        Set<Object> ids = (Set<Object>) params.get("ids");
        List<Map<String, String>> maps = (List<Map<String, String>>) params.get("sqls");
        String dbRouteKey = (String) params.get("dbRoute");
        String placeHolder = (String) params.get("placeHolder");
        Long versionId = (Long) params.get("versionid");
        String btname = (String) params.get("btname");
        for (Map<String, String> map : maps) {
            String querySql = map.get("querySql");
            String insertSql = map.get("insertSql");
            String tableName = map.get("tableName");
            String relationKey = map.get("relationKey");
            String oldTableName = map.get("oldtableName");

            StringBuilder rcQuery = new StringBuilder();
            rcQuery.append("select count(1) from ").append(oldTableName);
            rcQuery.append(String.format(placeHolder, relationKey));
            rcQuery.append(" and ").append(relationKey).append(" not in (select ").append(relationKey).append(" from ").append(tableName).append(')');

            // The count runs before the insert because afterwards those rows would already be in
            // the target table and excluded by the not-in clause; for example, 10 matching ids
            // with 4 already copied records 6.
            try (DataSet rcDs = DB.queryDataSet(getClass().getName(), DBRoute.of(dbRouteKey), rcQuery.toString(), ids.toArray())) {
                if (rcDs.hasNext()) {
                    Integer rc = rcDs.next().getInteger(0);
                    cache.addList(tableName, new String[]{rc.toString()});
                    MMCDataSyncService.refreshStepLogString(versionId, String.format(ResManager.loadKDString("正在同步“%1$s”实体数据，已同步数据行数：“%2$s”。",
                            "AbstractEntitySyncCallable_4", "mpscmm-msplan-mservice", new Object[0]), btname, rc));
                }
            }


            StringBuilder subQuery = new StringBuilder();
            subQuery.append(querySql);
            subQuery.append(String.format(placeHolder, relationKey));
            subQuery.append(" and ").append(relationKey).append(" not in (select ").append(relationKey).append(" from ").append(tableName).append(')');
            // insertSql is a format pattern that receives the whole select. The ids fill the
            // parameters of the placeholder clause, which must open a where clause because "and"
            // follows it.
            insertSql = String.format(insertSql, subQuery.toString());
            DB.execute(DBRoute.of(dbRouteKey), insertSql, ids.toArray());
        }
    }
}
