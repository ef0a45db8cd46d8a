/*
 * Checks RosterSyncTask, which fills in missing plan rosters from the work schedule for attendance
 * files that have none on a horizon date, and records the run in roster log and sub-task rows.
 * Before each test the database is reset and seeded, user 1 and org 100 are set, and the sync-year
 * property is set. The test runs the task three times with different admin-org parameters and
 * reads back plan rosters and logs.
 */
package kd.wtc.wts.business.web.roster.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.Seed;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class RosterSyncTaskTest {
    /**
     * System property read by the task; it is set to "0" before each test and cleared after.
     */
    private static final String SYNC_YEAR = "kd.wtc.wts.roster.fileSyncYear";

    @BeforeEach
    void seed() {
        DB.reset();
        Seed.load("seed/roster.txt");
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(100L);
        // The horizon is 2025-12-31: inside the generation window of work schedule 51.
        System.setProperty(SYNC_YEAR, "0");
    }

    @AfterEach
    void clear() {
        // Clears the sync year so "0" cannot reach another test.
        System.clearProperty(SYNC_YEAR);
    }

    /**
     * Each result row becomes its values joined by spaces, and the rows are joined by ", ".
     */
    private static String rows(String sql) {
        return DB.query(sql, null).stream().map(row -> row.values().stream().map(String::valueOf)
                .collect(Collectors.joining(" "))).collect(Collectors.joining(", "));
    }

    @Test
    void filesWithoutPlanRosterAtTheHorizonAreSyncedInTheBackgroundOnce() {
        // Schedule 51 days for 12-30 (shift 31) and 12-31 (shift 32); they are the source of
        // 1001's plan rosters.
        Seed.row("wtbd_workscheduleentryq id=88 fid=51 workdate=2025-12-30 shiftid=31 datetype=11 oridatetype=11 datepropertyid=1 oridatepropertyid=1");
        Seed.row("wtbd_workscheduleentryq id=89 fid=51 workdate=2025-12-31 shiftid=32 datetype=11 oridatetype=11 datepropertyid=1 oridatepropertyid=1");
        // 1002 has its plan roster at the horizon already.
        Seed.row("wts_personroster id=95 boid=95 attfilebase=1002 rosterdate=2025-12-31 rostertype=0 shift=33 iscurrentversion=1 rostersource=1");
        // Every parameter value is passed as a String; "orgIds" and "affiliateadminorgs" are
        // comma-separated ids.
        Map<String, Object> params = new HashMap<>();
        params.put("beginDate", "2025-12-29");
        params.put("orgIds", "100");
        params.put("skipsamedata", "false");
        // Plan rosters before 2026 as "file yyMMdd shift source", ordered by file and day.
        String plans = "select fattfilebaseboid, to_char(frosterdate, 'YYMMDD'), fshift, frostersource from t_wts_personroster "
                + "where frostertype = '0' and frosterdate < '2026-01-01' order by fattfilebaseboid, frosterdate";
        String logs = "select foperatetype, fstatus, fdesc, fattfilenum, fsucceedattfile from t_wts_rosterlog";

        // With only admin org 201 nothing is synced and no log row is written.
        params.put("affiliateadminorgs", "201");
        new RosterSyncTask().execute(RequestContext.get(), params);
        assertEquals(0, new HRBaseServiceHelper("wts_rosterlog").queryOriginalArray("id", new QFilter[0]).length, "no log");

        // Adding org 200 makes 1001 get 12-30 and 12-31 from the schedule, starting from
        // beginDate; 1002 keeps its own 33.
        params.put("affiliateadminorgs", "200,201");
        new RosterSyncTask().execute(RequestContext.get(), params);
        assertEquals("1001 251230 31 1, 1001 251231 32 1, 1002 251231 33 1", rows(plans));
        // A single log row with one file that succeeded, and a single sub-task on page 1.
        assertEquals("7 B 同步计划排班补偿任务 1 1", rows(logs));
        assertEquals("1 1 1", rows("select fpageno, fattfilenum, fsucceedattfile from t_wts_rostersubtask"));

        // A third run adds no log row, because 1001 now has a plan roster at the horizon.
        new RosterSyncTask().execute(RequestContext.get(), params);
        assertEquals("7 B 同步计划排班补偿任务 1 1", rows(logs));
    }
}
