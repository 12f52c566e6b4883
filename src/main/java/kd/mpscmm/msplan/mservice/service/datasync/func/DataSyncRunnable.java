/*
 * Runs one data-sync version in the background. It reads the version's settings rows, loads and
 * clones each entity type with its saved filter, and sorts the types into a bill set and a
 * basedata set. Bill types are synced first on a single-thread pool, and each bill result can add
 * the basedata types it refers to, so the basedata run that follows also covers them. Every task's
 * outcome is written onto per-settings sub-entries and per-table stats rows of the new history
 * entry, with updates guarded by a lock on the version object. A finally block saves the version
 * and releases its lock, even when the run throws.
 */
package kd.mpscmm.msplan.mservice.service.datasync.func;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.WaitingRejectedHandler;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.datasync.MMCDataSyncService;
import kd.mpscmm.msplan.mservice.service.datasync.model.ICallableResult;
import kd.mpscmm.msplan.mservice.service.datasync.utils.DataSyncUtils;

/**
 * Also serves as the uncaught-exception handler passed with the pool name to the thread factory,
 * so an error escaping a worker thread is logged.
 */
public class DataSyncRunnable implements Runnable, Thread.UncaughtExceptionHandler {

    private static final Log logger = LogFactory.getLog(DataSyncRunnable.class);
    /**
     * Entity types with this name are skipped at submission, so they get no task and no history
     * sub-entries.
     */
    private static final Set<String> EXCLUDE_ENTITIES = newSet("bos_billmainentity");

    /**
     * Parsed filter conditions per entity type. A settings row with no filter text adds a null
     * condition here, and mergeFilters may add types with an empty list.
     */
    private Map<MainEntityType, List<FilterCondition>> filters = new HashMap<>();
    /**
     * Maps each parsed condition back to its settings id and is handed to every task as mapId; as
     * a HashMap, a condition that is already a key has its id replaced.
     */
    private Map<FilterCondition, Long> filterMap = new HashMap<>();
    /**
     * Settings rows grouped by entity type; initHisEntrys creates one history sub-entry per row.
     */
    private final Map<MainEntityType, List<DynamicObject>> settingsMap = new HashMap<>();
    /**
     * History sub-entries per entity type, later stamped with that type's task outcome;
     * initHisEntrys must run for a type before any update method reads its list.
     */
    private final Map<MainEntityType, List<DynamicObject>> hisMap = new HashMap<>();
    private final Set<BillEntityType> bills = new HashSet<>();
    private final Set<BasedataEntityType> basedatas = new HashSet<>();

    /**
     * A single counter instance handed to every task submitted in both the bill and the basedata
     * runs.
     */
    private final AtomicInteger offset = new AtomicInteger();

    private final DynamicObject dataVer;
    private final DynamicObject newHisEntry;
    //同步涉及到的表集合
    private final Map<String, DynamicObject> dataStatsEntrys = new HashMap<>();
    /**
     * Raw filter text per settings id, kept so each history sub-entry can store it both truncated
     * and in full.
     */
    private final Map<Long, String> settingsFilters = new HashMap<>();

    /**
     * Overall outcome for the history entry: it stays S unless a failure sets F or a cancellation
     * sets C, and whichever of those is written last wins.
     */
    private String finalStatus = "S";

    public DataSyncRunnable(DynamicObject dataVer, DynamicObject newHisEntry) {
        this.dataVer = dataVer;
        this.newHisEntry = newHisEntry;
    }

    @Override
    public void run() {
        try {
            // reload entity types & query settings
            DynamicObjectCollection settingsList = dataVer.getDynamicObjectCollection("entryentity");
            for (DynamicObject settings : settingsList) {
                settings = settings.getDynamicObject("settings");
                DynamicObject et = settings.getDynamicObject("entitytype");
                String etStr = et.getString("number");
                MainEntityType mainType;
                // Any failure while resolving or cloning the type skips this settings row, so that
                // type gets no filter, no task and no history sub-entry.
                try {
                    mainType = MetadataServiceHelper.getDataEntityType(etStr);
                    mainType = (MainEntityType) mainType.clone();
                } catch (CloneNotSupportedException e) {
                    logger.error(String.format("mmc-datasync, clone-not-supported, mt: %s", etStr), e);
                    continue;
                } catch (Throwable e) {
                    logger.error(String.format("mmc-datasync, unknown-entity-type: %s, class: null", etStr), e);
                    continue;
                }

                Long id = settings.getLong("id");
                // The filter text is read by id from the stored settings record, not from the row
                // held in the version.
                String filterStr = BusinessDataServiceHelper.loadSingle(id, "msplan_ds_settings", "id, filtervalue_tag").getString("filtervalue_tag");
                settingsFilters.put(id, filterStr);
                // Empty filter text yields a null condition, which is still stored and later
                // submitted like any other condition.
                FilterCondition f = parseFilter(mainType, filterStr);
                filterMap.put(f, id);

                if (filters.get(mainType) != null) {
                    filters.get(mainType).add(f);
                } else {
                    List<FilterCondition> list = new ArrayList<>();
                    list.add(f);
                    filters.put(mainType, list);
                }
                // Types that are neither basedata nor bill are only logged: they keep their
                // filters and settings but are never executed.
                if (mainType instanceof BasedataEntityType) {
                    BasedataEntityType bt = (BasedataEntityType) mainType;
                    basedatas.add(bt);
                } else if (mainType instanceof BillEntityType) {
                    BillEntityType bt = (BillEntityType) mainType;
                    bills.add(bt);
                } else {
                    logger.warn(String.format("mmc-datasync, unknown-entity-type: %s, class: %s", etStr, mainType.getClass()));
                }

                List<DynamicObject> list = settingsMap.get(mainType);
                if (list == null) {
                    settingsMap.put(mainType, list = new ArrayList<>());
                }
                list.add(settings);
            }

            // Bills must run before basedata. Each bill result passes its relations to
            // mergeFilters, which can add types to the basedata set that the second execute call
            // iterates. The bill lambda drops the shared stats map, while the basedata constructor
            // receives all six arguments.
            Long versionId = dataVer.getLong("id");

            // execute data sync # bill
            execute(versionId, bills, "bill", (type, ver, filters, offset, creates, param) -> new BillEntitySyncCallable(type, ver, filters, offset, param), result -> mergeFilters(result.getRelations()));

            // execute data sync # basedata
            execute(versionId, basedatas, "metadata", BasedataEntitySyncCallable::new, result -> {
            });

            // update end
            newHisEntry.set("syncstatus", finalStatus);
            // one success, then stop others
            if ("S".equals(finalStatus)) {
                // On success the new entry becomes active. Scanning the history rows from the
                // second one, the first row still marked A is set to B.
                newHisEntry.set("activestatus", "A");
                DynamicObjectCollection hisEntrys = dataVer.getDynamicObjectCollection("hisentity");
                for (int i = 1; i < hisEntrys.size(); i++) {
                    DynamicObject e = hisEntrys.get(i);
                    String status = e.getString("activestatus");
                    if ("A".equals(status)) {
                        e.set("activestatus", "B");
                        break;
                    }
                }
            } else {
                // A failed or cancelled run leaves the new entry inactive.
                newHisEntry.set("activestatus", "B");
            }
        } catch (Throwable e) {
            // error
            newHisEntry.set("syncstatus", "F");
            newHisEntry.set("activestatus", "B");
            // A message over 255 characters is cut to its first 254, so a 300-character message
            // keeps 254; the full stack trace goes to synclog_tag.
            String msgTag = "msg: " + e.getMessage();
            // Message length is 255
            if (msgTag.length() > 255) {
                msgTag = msgTag.substring(0, 254);
            }
            newHisEntry.set("synclog", msgTag);
            newHisEntry.set("synclog_tag", DataSyncUtils.getStackTrace(e));
        } finally {
            // record end time
            newHisEntry.set("finishdatetime", System.currentTimeMillis());
            // Runs whether the sync finished or threw, so the finish time and status are saved
            // before the version lock is released.
            BusinessDataWriter.save(dataVer.getDataEntityType(), new Object[]{dataVer});
            // remove lock for ver
            MMCDataSyncService.releasLock(dataVer.getLong("id"));
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        logger.error("mmc-datasync, uncaught-error, thread: " + t.getName(), e);
    }

    /**
     * Runs one batch of entity types. It submits their sync tasks to a single-thread pool, waits
     * for the pool while checking whether the version still exists, then records each task's
     * outcome and passes successful results to the resolver.
     */
    private <P extends MainEntityType, V extends ICallableResult> void
    execute(Long versionId, Set<P> metas, String typeWord, TaskCreator<P, V> creator, TaskResolver<V> resolver) {
        // If the version no longer exists, nothing is submitted. Each type still gets history
        // sub-entries, all marked cancelled, which also sets finalStatus to C.
        if (!MMCDataSyncService.exist(versionId)) {
            for (P bt : metas) {
                initHisEntrys(newHisEntry, bt);
                updateCancelHisEntry(newHisEntry, bt);
            }
            return;
        }
        // init thread pool
        String poolName = String.format("MMC-%s-DataSync-Executor-%s", typeWord, dataVer.getString("number"));
        // With one core thread and one maximum thread, tasks run one at a time in queue order. The
        // queue holds up to threadpool.fix.maxqueue.size tasks, with a default of 100000.
        int poolSize = 1;
        int maxSize = 1;
        ExecutorService executor = ThreadLifeCycleManager.wrapExecutorService(new ThreadPoolExecutor(poolSize, maxSize,
                // free threads will be disposed after 0 ms
                0L, TimeUnit.MILLISECONDS,
                // bounded buffer, capacity configurable by system property
                new LinkedBlockingQueue<>(Integer.getInteger("threadpool.fix.maxqueue.size", 10_0000)),
                new ContextAwareableThreadFactory(poolName, this),
                // re call blocking when queue is full
                new WaitingRejectedHandler()));

        // execute and wait
        Map<P, List<Future<V>>> futures = new HashMap<>(metas.size());
        for (P bt : metas) {
            if (EXCLUDE_ENTITIES.contains(bt.getName())) {
                continue;
            }

            initHisEntrys(newHisEntry, bt);

            List<FilterCondition> typeFilters = filters.get(bt);
            // A type with no filters or with one filter gets a single task with that array; for
            // example, a type added by mergeFilters has an empty list and is synced with zero
            // conditions. With several filters, each filter gets its own task, and all of them
            // share the history entry, offset and stats map.
            if (CollectionUtils.isEmpty(typeFilters) || typeFilters.size() == 1) {
                // one entity and one filter
                Future<V> result = executor.submit(creator.createTask(bt, newHisEntry, typeFilters == null ? new FilterCondition[0] : typeFilters.toArray(new FilterCondition[0]), offset, dataStatsEntrys, filterMap));
                List<Future<V>> typeFutures = futures.computeIfAbsent(bt, k -> new ArrayList<>(1));
                typeFutures.add(result);
            } else {
                // one entity and multi-filter
                for (int i = 0; i < typeFilters.size(); i++) {
                    FilterCondition filter = typeFilters.get(i);
                    Future<V> result = executor.submit(creator.createTask(bt, newHisEntry, new FilterCondition[]{filter}, offset, dataStatsEntrys, filterMap));
                    List<Future<V>> typeFutures = futures.computeIfAbsent(bt, k -> new ArrayList<>(1));
                    typeFutures.add(result);
                }
            }
        }
        // shutdown refuses new submissions but lets queued tasks finish.
        executor.shutdown();
        int seconds = 0;
        // wait until terminated
        try {
            // Polls every 5 seconds and logs a warning at each whole minute (60 s, 120 s). If the
            // version disappears, shutdownNow interrupts the running task and drops queued ones,
            // and the loop below records those as cancelled.
            while (!executor.awaitTermination(5L, TimeUnit.SECONDS)) {
                seconds += 5;
                if (seconds % 60 == 0) {
                    logger.warn(String.format("mmc-datasync, %s executor not finished after %s seconds", typeWord, seconds));
                }

                // check abort
                if (!MMCDataSyncService.exist(versionId)) {
                    executor.shutdownNow();
                }
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // restore the interrupt flag
            Thread.currentThread().interrupt();
        }

        // resolve result
        // for bills, check the relations and filter next time
        // for global-general, check the stats & error
        for (Map.Entry<P, List<Future<V>>> entry : futures.entrySet()) {
            P bt = entry.getKey();
            for (Future<V> future : entry.getValue()) {
                // A future counts only if it is done and not cancelled. An exception from get, or
                // an error carried on the result, marks the type failed; if get threw, result
                // stays null, which updateTableRecords tolerates.
                if (future.isDone() && !future.isCancelled()) {
                    V result = null;
                    Throwable e;
                    try {
                        result = future.get();
                        e = result.getError();
                    } catch (Throwable ex) {
                        e = ex;
                    }
                    if (e != null) {
                        // Each future writes onto all of its type's sub-entries, so when a type
                        // has several filters, the future processed last decides their status.
                        updateFailHisEntry(newHisEntry, bt, result, e);
                    } else {
                        resolver.resolveTask(result);
                        updateSuccessHisEntry(newHisEntry, bt, result);
                    }
                } else {
                    // cancelled, or dropped from the queue on abort: the contained tasks has not been started
                    updateCancelHisEntry(newHisEntry, bt);
                }
            }
            // After each type, if the new entry's parent collection has more than one row, rows
            // with an empty or D activestatus are removed unless they share the new entry's
            // sycnno.
            DynamicObject parent = (DynamicObject) newHisEntry.getParent();
            DynamicObjectCollection entrys = parent.getDynamicObjectCollection(newHisEntry.getDataEntityType().getName());
            if (entrys.size() > 1) {
                entrys.removeIf(e -> (StringUtils.isEmpty(e.getString("activestatus")) || Objects.equals("D", e.get("activestatus"))) && !Objects.equals(e.get("sycnno"), newHisEntry.get("sycnno")));
            }

        }
    }

    /**
     * Creates one sub-entry under the new history entry per settings row of the type and records
     * them in hisMap. A type without settings, such as one added by mergeFilters, gets an empty
     * list so later updates still find an entry.
     */
    private void initHisEntrys(DynamicObject newHisEntry, MainEntityType bt) {
        synchronized (dataVer) {
            List<DynamicObject> settingList = settingsMap.get(bt);
            if (settingList == null) {
                hisMap.put(bt, new ArrayList<>());
                return;
            }
            // 获取缓存数据
            DynamicObjectCollection hisentitys = dataVer.getDynamicObjectCollection("hisentity");
            // sysndetail_tag holds a JSON map from settings id to a history entry id. When that id
            // matches another history row, that row's sycnno replaces the default data-source
            // text.
            String tagJson = this.newHisEntry.getString("sysndetail_tag");
            Map<String, Object> tagMap;
            if (StringUtils.isEmpty(tagJson)) {
                tagMap = new HashMap<>(2);
            } else {
                tagMap = SerializationUtils.fromJsonString(tagJson, Map.class);
            }
            dataVer.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection subs = newHisEntry.getDynamicObjectCollection("subentryentity");
            for (DynamicObject settings : settingList) {
                DynamicObject logEntry = (DynamicObject) subs.getDynamicObjectType().createInstance();
                logEntry.set("datasource", ResManager.loadKDString("最新数据", "DataSyncRunnable_01", "mpscmm-msplan-mservice", new Object[0]));
                if (tagMap.containsKey(settings.getPkValue().toString())) {
                    Object hisentryid = tagMap.get(settings.getPkValue().toString());
                    String sycnno = hisentitys.stream().filter(h -> !Objects.equals(h.getPkValue(), this.newHisEntry.getPkValue()) && Objects.equals(h.get("id"), hisentryid)).findFirst().map(h -> h.getString("sycnno")).orElse("");
                    if (StringUtils.isNotEmpty(sycnno)) {
                        logEntry.set("datasource", sycnno);
                    }
                }
                logEntry.set("hissettings", settings);
                logEntry.set("hisstatus", "A");
                logEntry.set("hisstarttime", new Timestamp(System.currentTimeMillis()));

                logEntry.set("hismainentity", settings.getDynamicObject("entitytype"));

                String filterStr = settingsFilters.get(settings.getLong("id"));
                // Filter and column texts are stored cut to 254 characters, with the full text in
                // the _tag field; a missing filter stays null.
                logEntry.set("hisfilter", filterStr == null ? null : filterStr.substring(0, Math.min(filterStr.length(), 254)));
                logEntry.set("hisfilter_tag", filterStr);

                DynamicObjectCollection fields = settings.getDynamicObjectCollection("entryentity");
                List<String> list = new ArrayList<>();
                for (DynamicObject row : fields) {
                    String key = row.getString("field");
                    list.add(key);
                }
                // Field keys are stored as a JSON array, so fields a and b give ["a","b"].
                String allTags = JSON.toJSONString(list);
                logEntry.set("hiscols", allTags.substring(0, Math.min(254, allTags.length())));
                logEntry.set("hiscols_tag", allTags);

                subs.add(logEntry);

                List<DynamicObject> entrys = hisMap.get(bt);
                if (entrys == null) {
                    hisMap.put(bt, entrys = new ArrayList<>());
                }
                entrys.add(logEntry);
            }
        }
    }

    /**
     * Marks every sub-entry of the type successful and copies the row count the result reports for
     * its settings id. Sub-entries without settings look up id 0, and those with no reported count
     * keep their previous value.
     */
    private void updateSuccessHisEntry(DynamicObject newHisEntry, MainEntityType bt, ICallableResult result) {
        synchronized (dataVer) {
            List<DynamicObject> entrys = hisMap.get(bt);
            for (DynamicObject logEntry : entrys) {
                logEntry.set("hisfinishtime", new Timestamp(System.currentTimeMillis()));
                logEntry.set("hisstatus", "S");
                long settingId = logEntry.getDynamicObject("hissettings") == null ? 0 : logEntry.getDynamicObject("hissettings").getLong("id");
                if (result.getSyncRows().containsKey(settingId)) {
                    logEntry.set("dealrows", result.getSyncRows().get(settingId));
                }
            }

            updateTableRecords(result);
        }
    }

    /**
     * Merges a result's table list into the stats rows: one row per synced entity key, shared
     * through dataStatsEntrys with the tasks that received it. tablename is overwritten and
     * datacount accumulates; counts are looked up by the new table name, not the key, so a row at
     * 100 plus a count of 50 becomes 150, and a missing count adds 0.
     */
    private void updateTableRecords(ICallableResult result) {
        if (result == null) {
            return;
        }
        //同步存储的表名
        Map<String, String> tables = result.getTableNames();
        if (tables == null) {
            return;
        }
        //表名、行数
        Map<String, Integer> rowCounts = result.getRowCounts();
        DynamicObjectCollection subs = newHisEntry.getDynamicObjectCollection("tblsubentryentity");
        for (Map.Entry<String, String> entry : tables.entrySet()) {
            String key = entry.getKey();
            DynamicObject logEntry = dataStatsEntrys.get(key);
            if (logEntry == null) {
                dataStatsEntrys.put(key, logEntry = (DynamicObject) subs.getDynamicObjectType().createInstance());
                subs.add(logEntry);
            }
            logEntry.set("syncentity", key);
            String newTableName = entry.getValue();
            logEntry.set("tablename", newTableName);
            int last = logEntry.getInt("datacount");
            Integer rc = rowCounts != null && rowCounts.containsKey(newTableName) ? rowCounts.get(newTableName) : 0;
            logEntry.set("datacount", last + rc);
        }
    }

    /**
     * Sets finalStatus to F and marks every sub-entry of the type failed with zero rows. It writes
     * the error onto the stats row keyed by the entity name, creating that row if needed. The
     * message is cut as in run, and the result's tables are still merged when a result exists.
     */
    private void updateFailHisEntry(DynamicObject newHisEntry, MainEntityType bt, ICallableResult result, Throwable e) {
        synchronized (dataVer) {
            finalStatus = "F";
            List<DynamicObject> entrys = hisMap.get(bt);
            for (DynamicObject logEntry : entrys) {
                logEntry.set("hisfinishtime", new Timestamp(System.currentTimeMillis()));
                logEntry.set("hisstatus", "F");
                logEntry.set("dealrows", BigDecimal.ZERO);
            }
            DynamicObjectCollection subs = newHisEntry.getDynamicObjectCollection("tblsubentryentity");
            String key = bt.getName();
            DynamicObject logEntry = dataStatsEntrys.get(key);
            if (logEntry == null) {
                dataStatsEntrys.put(key, logEntry = (DynamicObject) subs.getDynamicObjectType().createInstance());
                subs.add(logEntry);
            }
            logEntry.set("syncentity", key.equals(bt.getName()) ? key : bt.getName() + "." + key);

            String msgTag = "msg: " + e.getMessage();
            // Message length is 255
            if (msgTag.length() > 255) {
                msgTag = msgTag.substring(0, 254);
            }
            logEntry.set("logdetail", msgTag);
            logEntry.set("logdetail_tag", DataSyncUtils.getStackTrace(e));
            updateTableRecords(result);
        }
    }

    /**
     * Sets finalStatus to C and marks the type's sub-entries cancelled, without touching row
     * counts or stats.
     */
    private void updateCancelHisEntry(DynamicObject newHisEntry, MainEntityType bt) {
        synchronized (dataVer) {
            finalStatus = "C";
            List<DynamicObject> entrys = hisMap.get(bt);
            for (DynamicObject logEntry : entrys) {
                logEntry.set("hisfinishtime", new Timestamp(System.currentTimeMillis()));
                logEntry.set("hisstatus", "C");
            }
        }
    }

    /**
     * For each basedata type with at least one related value that has no filters yet, registers an
     * empty filter list and adds the type to basedatas, so the next execute call syncs it with no
     * condition. The related values themselves are not stored here.
     */
    private void mergeFilters(Map<BasedataEntityType, Set<Object>> relations) {
        for (Map.Entry<BasedataEntityType, Set<Object>> entry : relations.entrySet()) {
            BasedataEntityType key = entry.getKey();
            Set<Object> val = entry.getValue();
            if (val == null || val.isEmpty()) {
                continue;
            }
            List<FilterCondition> list = filters.get(key);
            if (list == null) {
                list = new ArrayList<>();
                filters.put(key, list);
                basedatas.add(key);
            }
        }
    }

    /**
     * Returns null for empty text; otherwise deserializes the stored JSON into a FilterCondition.
     * mainType is not used.
     */
    private FilterCondition parseFilter(MainEntityType mainType, String filterContent) {
        if (StringUtils.isEmpty(filterContent)) {
            return null;
        }
        return SerializationUtils.fromJsonString(filterContent, FilterCondition.class);
    }

    /**
     * Turns a stored condition into a query filter for the given type, giving the builder new time
     * and user service instances before building.
     */
    public static QFilter parse2QFilter(MainEntityType mainType, FilterCondition condition) {
        FilterBuilder fb = new FilterBuilder(mainType, condition);
        TimeService timeService = new TimeService();
        fb.setTimeService(timeService);
        UserService userService = new UserService();
        fb.setUserService(userService);
        fb.buildFilter(false);
        return fb.getQFilter();
    }

    public static Set<String> newSet(String... args) {
        return new HashSet<>(Arrays.asList(args));
    }

    @FunctionalInterface
    private interface TaskCreator<P extends MainEntityType, T extends ICallableResult> {
        /**
         * Builds the task for one type and its filters; the arguments follow the basedata
         * callable's constructor order, and mapId receives filterMap.
         */
        Callable<T> createTask(P type, DynamicObject ver, FilterCondition[] filters, AtomicInteger offset, Map<String, DynamicObject> creates, Map mapId);
    }

    @FunctionalInterface
    private interface TaskResolver<T> {
        /**
         * Receives each successful result before that type's history sub-entries are marked
         * successful.
         */
        void resolveTask(T result);
    }
}
