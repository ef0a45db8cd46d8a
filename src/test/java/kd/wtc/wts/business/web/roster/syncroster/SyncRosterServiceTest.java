/*
 * Checks SyncRosterService, which turns work-schedule days into plan-roster changes and saves
 * them. Before each test the database is reset, the roster seed is loaded, user 1 and org 100 are
 * set, and extra rows add files 1001 to 1003. Generated models are printed by show as one
 * "yyMMdd:saveType:shift" entry per day, so each flag combination is checked by its text. Saving
 * calls are checked by reading the current plan rosters back through PLAN_ROSTERS, and the
 * background path also through the roster log table.
 */
package kd.wtc.wts.business.web.roster.syncroster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.Seed;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wts.common.model.RosterInfoModel;
import kd.wtc.wts.common.model.RosterShiftModel;
import kd.wtc.wts.common.model.roster.FailMsgVo;
import kd.wtc.wts.common.model.roster.syncroster.SyncRosterFileModel;
import kd.wtc.wts.common.model.roster.syncroster.SyncRosterFileParam;
import kd.wtc.wts.common.model.roster.syncroster.SyncRosterParam;
import kd.wtc.wts.common.model.roster.syncroster.WorkSchSyncParam;

class SyncRosterServiceTest {
    /**
     * System property for the save batch size of syncRosterData; it is set to "1" in one test and
     * cleared after each test.
     */
    private static final String BATCH_SIZE = "kd.wtc.wts.roster.batchSyncSize";
    /**
     * Current plan rosters as "file yyMMdd shift", ordered by file and day so the joined text is
     * stable.
     */
    private static final String PLAN_ROSTERS = "select fattfilebaseboid, to_char(frosterdate, 'YYMMDD'), fshift from t_wts_personroster "
            + "where frostertype = '0' and fiscurrentversion = '1' order by fattfilebaseboid, frosterdate";
    /**
     * The service singleton shared by both tests.
     */
    private final SyncRosterService service = SyncRosterService.getInstance();

    @BeforeEach
    void seed() {
        // The reset comes first because the second test calls seed() again halfway through to
        // start over from the same rows.
        DB.reset();
        Seed.load("seed/roster.txt");
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(100L);
        // 1001: a plan and an actual roster on 01-04, a day without schedule; 1002: another shift on 01-06 and a
        // day changed by hand on 01-07; 1003: no work schedule.
        Seed.row("wts_personroster id=95 boid=95 attfilebase=1001 rosterdate=2026-01-04 rostertype=0 shift=31 iscurrentversion=1 rostersource=1");
        // An actual roster (type 1) on the same day as the plan roster 95.
        Seed.row("wts_personroster id=96 boid=96 attfilebase=1001 rosterdate=2026-01-04 rostertype=1 shift=31 iscurrentversion=1 rostersource=1");
        Seed.row("wts_personroster id=97 boid=97 attfilebase=1002 rosterdate=2026-01-06 rostertype=0 shift=32 iscurrentversion=1 rostersource=1 workschedule=51 datetype=11");
        Seed.row("wts_personroster id=98 boid=98 attfilebase=1002 rosterdate=2026-01-07 rostertype=0 shift=32 iscurrentversion=1 rostersource=1 workschedule=51 datetype=11 ischange=1");
        // Adds a current attendance file 1003 in org 100, valid up to 2999-12-31. In the expected
        // output it shows up only with an unexecuted failure.
        Seed.row("wtp_attfilebase id=1003 boid=1003 attperson=501 org=100 iscurrentversion=1 usablestatus=0 bsed=2025-01-01 bsled=2999-12-31 startdate=2025-01-01");
    }

    @AfterEach
    void clear() {
        // Clears the batch size so the value "1" cannot carry into another test.
        System.clearProperty(BATCH_SIZE);
    }

    private static Date day(String date) {
        return WTCDateUtils.str2Date(date, "yyyy-MM-dd");
    }

    /** Per file its plan then actual rows as "yyMMdd:saveType:shift", and its unexecuted failures. */
    private static String show(List<RosterShiftModel> models) {
        // For each model it writes the file id, then its plan rows, then its actual rows, then the
        // validate types of its unexecuted failures when that list is not null. Models are joined
        // by spaces. Example: "1003[][][20]" has no rows and a single failure.
        return models.stream().map(model -> model.getRosterPerson().getId() + days(model.getPlanRosterList())
                + days(model.getRealRosterList()) + (model.getUnExeFailMsgVo() == null ? ""
                : model.getUnExeFailMsgVo().stream().map(FailMsgVo::getValidateType).collect(Collectors.toList())))
                .collect(Collectors.joining(" "));
    }

    private static String days(List<RosterInfoModel> rows) {
        // A null shift adds no ":shift" suffix, as in "260104:-2".
        return rows.stream().map(row -> WTCDateUtils.date2Str(row.getRosterDate(), "yyMMdd") + ":" + row.getSaveType()
                + (row.getShiftBoId() == null ? "" : ":" + row.getShiftBoId())).collect(Collectors.toList()).toString();
    }

    private static String rows(String sql) {
        // Each result row becomes its values joined by spaces, and the rows are joined by ", ".
        return DB.query(sql, null).stream().map(row -> row.values().stream().map(String::valueOf)
                .collect(Collectors.joining(" "))).collect(Collectors.joining(", "));
    }

    @Test
    void syncFromWorkSchedulesHonoursTheFlagsAndSavesInBatches() {
        SyncRosterParam param = new SyncRosterParam();
        param.setAttFileBoIds(Arrays.asList(1001L, 1002L, 1003L));
        param.setStartDate(day("2026-01-04"));
        param.setEndDate(day("2026-01-08"));
        // deleteNoSch removes a plan roster on a day the schedule lacks, and skipSameData leaves
        // out days that equal the schedule.
        param.setDeleteNoSch(true);
        param.setSkipSameData(true);
        // Days equal to the schedule and the day changed by hand are left; the actual roster of 01-04 is not
        // read (the plan rosters are queried alone), so only its plan roster is removed.
        assertEquals("1001[260104:-2, 260107:2:31, 260108:2:31][] 1002[260106:3:31, 260108:2:31][] 1003[][][20]",
                show(service.getSyncRosterData(param)));
        // With cover on and skipping off, days equal to the schedule and 1002's hand-changed 01-07
        // come back with save type 3. The regex cuts off 1003's part, so only two files are
        // compared.
        param.setCover(true);
        param.setSkipSameData(false);
        assertEquals("1001[260104:-2, 260105:3:31, 260106:3:31, 260107:2:31, 260108:2:31][] 1002[260105:3:31, 260106:3:31, "
                + "260107:3:31, 260108:2:31][]", show(service.getSyncRosterData(param)).replaceAll(" 1003.*", ""));
        // With incremental update on and deleteNoSch off, only 01-07 and 01-08 remain for 1001 and
        // only 01-08 for 1002, and the removal on 01-04 goes.
        param.setIncUpdate(true);
        param.setDeleteNoSch(false);
        assertEquals("1001[260107:2:31, 260108:2:31][] 1002[260108:2:31][]",
                show(service.getSyncRosterData(param)).replaceAll(" 1003.*", ""));

        // Generating by schedule 51 gives the first result's days minus 1001's removal on 01-04,
        // and 1003 does not appear.
        assertEquals("1001[260107:2:31, 260108:2:31][] 1002[260106:3:31, 260108:2:31][]", show(service.genWorkSchSyncData(
                new WorkSchSyncParam(Arrays.asList(1001L, 1002L, 1003L), Collections.singleton(51L), day("2026-01-04"),
                        day("2026-01-08"), false))));
        // Sorted because the order of the returned collection is not part of the check; 1003 has
        // no schedule in the window.
        assertEquals(Arrays.asList(1001L, 1002L), service.getHasWorkSchFileIds(day("2026-12-01"), day("2027-01-31"),
                Arrays.asList(1001L, 1002L, 1003L)).stream().sorted().collect(Collectors.toList()));
        // A null file list gives an empty set.
        assertEquals(Collections.emptySet(), service.getHasWorkSchFileIds(day("2027-01-01"), day("2027-01-31"), null));
        // The key and value of the tuple are the first and last date of schedule 51.
        Tuple<Date, Date> range = service.getDateRange(Collections.singleton(51L));
        assertEquals(Arrays.asList(day("2025-01-01"), day("2026-12-31")), Arrays.asList(range.getKey(), range.getValue()));

        // A batch size of 1 makes the save below run file by file.
        System.setProperty(BATCH_SIZE, "1");
        Map<Long, Long> fileWorkSchMap = new HashMap<>();
        fileWorkSchMap.put(1001L, 51L);
        fileWorkSchMap.put(1002L, 51L);
        // Each file is mapped to schedule 51. The rows read back run to 01-11 with shift 33 on the
        // 10th and 11th, and 1002 keeps its own 32 on 01-06 and 01-07.
        service.syncRosterData(fileWorkSchMap);
        // Each file gets the schedule's days it had no plan roster on; existing days stay as they were.
        assertEquals("1001 260104 31, 1001 260105 31, 1001 260106 31, 1001 260107 31, 1001 260108 31, 1001 260109 31, "
                + "1001 260110 33, 1001 260111 33, 1002 260105 31, 1002 260106 32, 1002 260107 32, 1002 260108 31, "
                + "1002 260109 31, 1002 260110 33, 1002 260111 33", rows(PLAN_ROSTERS));
    }

    @Test
    void syncFromAttendanceFilesSynchronouslyAndInTheBackground() {
        // A plan roster dated after the schedule's last day, 2026-12-31.
        Seed.row("wts_personroster id=99 boid=99 attfilebase=1001 rosterdate=2027-01-04 rostertype=0 shift=31 iscurrentversion=1 rostersource=1 workschedule=51");
        // A LinkedHashMap keeps 1001 before 1002 in the printed output.
        Map<Long, List<SyncRosterFileModel>> modelMap = new LinkedHashMap<>();
        modelMap.put(1001L, Collections.singletonList(new SyncRosterFileModel(100L, 51L, day("2026-01-04"), day("2999-12-31"))));
        modelMap.put(1002L, Collections.singletonList(new SyncRosterFileModel(100L, 51L, day("2026-01-06"), day("2026-01-09"))));
        // asyncParam below differs only in the second argument, and unCover only in the third.
        SyncRosterFileParam param = new SyncRosterFileParam(modelMap, false, false, -1, true);
        // Must run before generating: it fills the min start, the max end and each model's
        // workSchGenEndDate. 1001's end of 2999-12-31 is cut to the schedule's 2026-12-31.
        service.handleFileSyncRosterParam(param);
        assertEquals(Arrays.asList(day("2026-01-04"), day("2999-12-31"), day("2026-12-31")), Arrays.asList(
                param.getMinStartDate(), param.getMaxEndDate(), modelMap.get(1001L).get(0).getWorkSchGenEndDate()));
        // 1001 follows the schedule to its generation end and loses the roster after it; 1002's other shifts are
        // overwritten, even the day changed by hand (unCover keeps every existing day).
        assertEquals("1001[260107:2:31, 260108:2:31, 260109:2:31, 260110:2:33, 260111:2:33, 270104:-2][] "
                + "1002[260106:3:31, 260107:3:31, 260108:2:31, 260109:2:31][]", show(service.genFileSyncRosterData(param)));
        SyncRosterFileParam unCover = new SyncRosterFileParam(modelMap, false, true, -1, true);
        // With the third argument true, 1002 keeps its existing 01-06 and 01-07, so only 01-08 and
        // 01-09 are generated.
        service.handleFileSyncRosterParam(unCover);
        assertEquals("1001[260107:2:31, 260108:2:31, 260109:2:31, 260110:2:33, 260111:2:33, 270104:-2][] 1002[260108:2:31, 260109:2:31][]",
                show(service.genFileSyncRosterData(unCover)));

        Map<String, Object> resultMap = new HashMap<>();
        // The synchronous run writes the rows itself and leaves resultMap empty. 1001's 2027-01-04
        // row stays current with shift 0.
        service.executeAutoSyncRosterByFile(param, resultMap);
        String synced = rows(PLAN_ROSTERS);
        assertEquals("1001 260104 31, 1001 260105 31, 1001 260106 31, 1001 260107 31, 1001 260108 31, 1001 260109 31, "
                + "1001 260110 33, 1001 260111 33, 1001 270104 0, 1002 260105 31, 1002 260106 31, 1002 260107 31, "
                + "1002 260108 31, 1002 260109 31", synced);
        assertEquals(Collections.emptyMap(), resultMap);

        // Reseeding wipes the rows saved above, so the background run has to produce them again.
        seed();
        Seed.row("wts_personroster id=99 boid=99 attfilebase=1001 rosterdate=2027-01-04 rostertype=0 shift=31 iscurrentversion=1 rostersource=1 workschedule=51");
        SyncRosterFileParam asyncParam = new SyncRosterFileParam(modelMap, true, false, -1, true);
        service.handleFileSyncRosterParam(asyncParam);
        // The background run gives the same plan rosters and puts "taskid" in resultMap, which
        // matches the fid of the roster log row.
        service.executeAutoSyncRosterByFile(asyncParam, resultMap);
        assertEquals(synced, rows(PLAN_ROSTERS));
        assertEquals(resultMap.get("taskid") + " 10 B 2 2 2", rows(
                "select fid, foperatetype, fstatus, fsource, fattfilenum, fsucceedattfile from t_wts_rosterlog"));
    }
}
