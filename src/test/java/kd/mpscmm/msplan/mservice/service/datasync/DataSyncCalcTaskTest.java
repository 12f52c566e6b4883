/*
 * Checks a data-sync run driven by a JSON script resource that runScript executes once before all
 * tests. Every test reads the last step's result, which is the list of versions with their history
 * entries. history() picks one version's entries, newest first, and tables() turns an entry's
 * table rows into "new table, recorded count, actual count" strings. The actual count comes from a
 * live COUNT(*) on the scm route. StopV4 is an H2 trigger that, on its first firing, clears V4's
 * registration and then blocks.
 */
package kd.mpscmm.msplan.mservice.service.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.h2.api.Trigger;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.runner.ScriptRunner;

@SuppressWarnings("unchecked")
class DataSyncCalcTaskTest {

    /**
     * Filled once by runScript and only read afterwards, so the tests depend on the script's
     * outcome and not on each other.
     */
    private static List<Object> steps;

    /**
     * The first read of a bill table in V4's run cancels V4 (its registration is cleared) and outlasts the
     * sync's 5-second wait, so the sync aborts while the other setting's task is still queued.
     */
    public static class StopV4 implements Trigger {
        /**
         * Static, so only the first firing across all trigger instances cancels and sleeps;
         * getAndSet ensures that happens once even if two rows fire together.
         */
        private static final AtomicBoolean ARMED = new AtomicBoolean(true);

        @Override
        public void fire(Connection conn, Object[] oldRow, Object[] newRow) {
            if (ARMED.getAndSet(false)) {
                MMCDataSyncService.releasLock(1234567890104L);
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @BeforeAll
    static void runScript() throws Exception {
        steps = ScriptRunner.run(new String(DataSyncCalcTaskTest.class.getResourceAsStream("/datasync/datasync.json")
                .readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The history entries of a version, newest first. */
    private static List<Map<String, Object>> history(String number) {
        // The last step's result holds every version; the unchecked casts are why the class
        // suppresses the warning.
        List<Map<String, Object>> versions = (List<Map<String, Object>>) ((Map<String, Object>) steps.get(steps.size() - 1)).get("result");
        // findFirst().get() throws NoSuchElementException when no version has the number, which
        // fails the calling test.
        return (List<Map<String, Object>>) versions.stream().filter(v -> number.equals(v.get("number"))).findFirst().get().get("hisentity");
    }

    private static List<Map<String, Object>> rows(Map<String, Object> entry, String entry2) {
        return (List<Map<String, Object>>) entry.get(entry2);
    }

    private static int count(Object table) {
        // Returns -1 if the result set has no row; the table name is placed straight into the SQL
        // text.
        return DB.query(DBRoute.of("scm"), "SELECT COUNT(*) FROM " + table, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    /** Per source table: "new table, recorded count, rows in the new table". */
    private static Map<String, String> tables(Map<String, Object> hisEntry) {
        // toMap throws on a repeated source table, so each source may appear once per entry. A
        // value looks like "<new table>,2,2", which is why the tests check only the suffix.
        return rows(hisEntry, "tblsubentryentity").stream().collect(Collectors.toMap(t -> (String) t.get("syncentity"),
                t -> t.get("tablename") + "," + t.get("datacount") + "," + count(t.get("tablename"))));
    }

    @Test
    void syncCopiesTheFilteredBillsWithTheirBasedataThenReusesThatRun() {
        List<Map<String, Object>> his = history("V1");
        assertEquals(2, his.size());
        // Entries are newest first, so index 1 is the first run and index 0 the run that reused
        // it.
        Map<String, Object> first = his.get(1);
        Map<String, Object> reuse = his.get(0);
        // Status, active flag and run number are joined with "|" so one assertion checks all
        // three.
        assertEquals("S|B|V1_1", first.get("syncstatus") + "|" + first.get("activestatus") + "|" + first.get("sycnno"));
        Map<String, String> copied = tables(first);
        assertEquals(4, copied.size());
        // bills B1 and B2 (status C), their 3 entries and 3 sub-entries; the materials they refer to (the whole table)
        assertTrue(copied.get("scm.501.t_test_dsbill").endsWith(",2,2"), copied.toString());
        assertTrue(copied.get("scm.501.t_test_dsbill_e").endsWith(",3,3"), copied.toString());
        assertTrue(copied.get("scm.501.t_test_dsbill_s").endsWith(",3,3"), copied.toString());
        int materials = count("t_bd_material");
        // Materials are copied as a whole table, so the recorded and actual counts both equal the
        // current size of t_bd_material.
        assertTrue(copied.get("scm.0.t_bd_material").endsWith("," + materials + "," + materials), copied.toString());
        Map<String, Object> log = rows(first, "subentryentity").get(0);
        assertEquals("S", log.get("hisstatus"));
        assertEquals(2, ((Number) log.get("dealrows")).intValue());
        // issync off: the second run takes over the active run's tables and counts, copying nothing
        assertEquals("S|A|V1_2", reuse.get("syncstatus") + "|" + reuse.get("activestatus") + "|" + reuse.get("sycnno"));
        assertEquals("V1_1", rows(reuse, "subentryentity").get(0).get("datasource"));
        Map<String, String> reused = tables(reuse);
        // The reusing run has no material row, so it is removed before the maps are compared;
        // equality then means the same new tables with the same counts.
        copied.remove("scm.0.t_bd_material");
        assertEquals(copied, reused);
    }

    @Test
    void aboveTheBatchSizeTheBillsAreCopiedByBatchTaskEvents() {
        // Same counts as V1; only the copy path differs.
        Map<String, String> copied = tables(history("V2").get(0));
        assertTrue(copied.get("scm.501.t_test_dsbill").endsWith(",2,2"), copied.toString());
        assertTrue(copied.get("scm.501.t_test_dsbill_e").endsWith(",3,3"), copied.toString());
        assertTrue(copied.get("scm.501.t_test_dsbill_s").endsWith(",3,3"), copied.toString());
        int materials = count("t_bd_material");
        assertTrue(copied.get("scm.0.t_bd_material").endsWith("," + materials + "," + materials), copied.toString());
    }

    @Test
    void aFailingSettingFailsTheRunWithItsMessage() {
        Map<String, Object> failed = history("V3").get(0);
        assertEquals("F|B", failed.get("syncstatus") + "|" + failed.get("activestatus"));
        assertEquals("F", rows(failed, "subentryentity").get(0).get("hisstatus"));
        // Picks the test_dsbill row, whose log detail must name the missing "nosuch" object.
        Map<String, Object> error = rows(failed, "tblsubentryentity").stream().filter(t -> "test_dsbill".equals(t.get("syncentity")))
                .findFirst().get();
        assertTrue(((String) error.get("logdetail")).contains("nosuch"), (String) error.get("logdetail"));
    }

    @Test
    void aSettingLeftQueuedWhenTheVersionIsCancelledIsMarkedCancelled() {
        // Sorted so the two settings may finish in any order: one cancelled ("C") and one failed
        // ("F").
        List<Object> status = rows(history("V4").get(0), "subentryentity").stream().map(l -> l.get("hisstatus"))
                .sorted().toList();
        assertEquals(List.of("C", "F"), status);
    }
}
