/*
 * Runs cycle, copy, admin-org batch and sync roster operations as background tasks and checks the
 * saved rosters and the logs. The param helper builds a log parameter for days of January 2026,
 * and runTask creates the log bill and then starts the task. shifts and log read the resulting
 * database state back as text. setUp reseeds before every case, and the page-size property sets
 * how many files go into each sub-task.
 */
package kd.wtc.wts.business.web.roster.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.Seed;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wts.business.web.roster.RosterDataService;
import kd.wtc.wts.business.web.roster.log.RosterLogService;
import kd.wtc.wts.business.web.roster.syncroster.SyncRosterService;
import kd.wtc.wts.common.enums.roster.RosterOpTypeEnum;
import kd.wtc.wts.common.model.RosterAdminOrgModel;
import kd.wtc.wts.common.model.RosterInfoModel;
import kd.wtc.wts.common.model.roster.copyroster.CopyRosterBO;
import kd.wtc.wts.common.model.roster.cycleroster.CycleRosterBO;
import kd.wtc.wts.common.model.roster.log.RosterAddLogParam;
import kd.wtc.wts.common.model.roster.syncroster.SyncRosterFileModel;
import kd.wtc.wts.common.model.roster.syncroster.SyncRosterFileParam;
import kd.wtc.wts.common.model.roster.syncroster.SyncRosterParam;
import kd.wtc.wts.common.model.roster.syncroster.WorkSchSyncParam;

/**
 * Roster operations run as wts_roster background tasks, in chunks of files. Seeds: 1001 has plan 5:31 6:31
 * 7:32 and actual 5:31, 1002 a locked plan 5:31; the work schedule is 31 on Mon-Fri (5..9) and 33 on 10, 11.
 */
class RosterTaskServiceTest {
    /**
     * System property for the number of files per sub-task; it is cleared after each test.
     */
    private static final String PAGE_SIZE = "kd.wtc.wts.roster.taskPageSize";
    private static final List<Long> FILES = Arrays.asList(1001L, 1002L);

    @BeforeEach
    void setUp() {
        DB.reset();
        Seed.load("seed/roster.txt");
        // Loaded after the roster seed, on top of its rows.
        Seed.load("seed/rostertask.txt");
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(100L);
    }

    @AfterEach
    void tearDown() {
        System.clearProperty(PAGE_SIZE);
    }

    /**
     * Maps a day of the month to a date in January 2026, for example 5 to 2026-01-05.
     */
    private static Date day(int dayOfMonth) {
        return WTCDateUtils.str2Date(String.format("2026-01-%02d", dayOfMonth), "yyyy-MM-dd");
    }

    private static RosterAddLogParam param(List<Long> files, Object info, int start, int end, RosterOpTypeEnum type) {
        // The operate info object is passed through unchanged, so each test hands in the bean that
        // fits its operate type.
        return RosterLogService.getInstance().genRosterLogAddParam(files, info, day(start), day(end), type);
    }

    private static long runTask(RosterAddLogParam param) {
        // The log bill must exist before the task starts, because the task gets the log object;
        // its id is then used to read the log back.
        DynamicObject logDy = RosterLogService.getInstance().addRosterLog(param, false);
        RosterTaskService.getInstance().startRosterTaskBackGround(param, logDy, "roster");
        return logDy.getLong("id");
    }

    /** The current shifts of a file's plan ("0") or actual ("1") rosters by day, e.g. "5:31 6:33". */
    private static String shifts(long fileBoId, String rosterType) {
        // Rows sorted by roster date. The "d" pattern prints the day without a leading zero, so
        // 2026-01-05 with shift 31 becomes "5:31".
        return Arrays.stream(new HRBaseServiceHelper("wts_personroster").query("", new QFilter[]{
                new QFilter("attfilebase", "=", fileBoId), new QFilter("rostertype", "=", rosterType),
                new QFilter("iscurrentversion", "=", "1")}, "rosterdate"))
                .map(dy -> WTCDateUtils.date2Str(dy.getDate("rosterdate"), "d") + ":" + dy.getLong("shift.id"))
                .collect(Collectors.joining(" "));
    }

    private static String counts(DynamicObject dy) {
        // Formatted as "succeeded/failed files succeeded/failed persons".
        return dy.getInt("succeedattfile") + "/" + dy.getInt("failedattfile") + " " + dy.getInt("succeedattperson") + "/"
                + dy.getInt("failedattperson");
    }

    /** The log bill's status and counts, then each file's detail status, then each sub-task's files and counts. */
    private static String log(long logBillId) {
        // Example "B 1/1 1/1 | 1001:1 1002:2 | 1:2 1/1 1/1": status B, one file succeeded and one
        // failed; detail status 1 for 1001 and 2 for 1002; sub-task page 1 holds 2 files.
        DynamicObject logDy = new HRBaseServiceHelper("wts_rosterlog").queryOne(logBillId);
        QFilter[] ofLog = {new QFilter("rosterlog", "=", logBillId)};
        return logDy.getString("status") + " " + counts(logDy) + " | "
                + Arrays.stream(new HRBaseServiceHelper("wts_rosterlogdetail").query("", ofLog, "attfilebase"))
                .map(dy -> dy.getLong("attfilebase") + ":" + dy.getString("status")).collect(Collectors.joining(" ")) + " | "
                + Arrays.stream(new HRBaseServiceHelper("wts_rostersubtask").query("", ofLog, "pageno"))
                .map(dy -> dy.getInt("pageno") + ":" + dy.getInt("attfilenum") + " " + counts(dy)).collect(Collectors.joining(", "));
    }

    @Test
    void cycleRosterFromTheFormRepeatsTheShiftsAndSkipsLockedDays() {
        CycleRosterBO cycleRosterBO = new CycleRosterBO();
        cycleRosterBO.setStartDate(day(5));
        cycleRosterBO.setEndDate(day(8));
        cycleRosterBO.setRosterType("0");
        // Shifts 32 and 33 repeat over days 5 to 8, giving 32 33 32 33.
        cycleRosterBO.setShiftBoIds(Arrays.asList(32L, 33L));
        RosterAddLogParam param = param(FILES, cycleRosterBO, 5, 8, RosterOpTypeEnum.CYCLE_ROSTER_PERSON);
        DynamicObject logDy = RosterLogService.getInstance().addRosterLog(param, false);
        // Saves directly with the log bill instead of going through runTask, yet the log still
        // gets sub-task and detail rows.
        RosterDataService.getInstance().saveRosterDataWithTask(param, null, null, "cycle", logDy, param.operateType.getCode());
        assertEquals("5:32 6:33 7:32 8:33", shifts(1001L, "0"));
        // 1002's locked 5th keeps 31 while its other days are written, and the file is counted as
        // failed.
        assertEquals("5:31 6:33 7:32 8:33", shifts(1002L, "0"));
        assertEquals("B 1/1 1/1 | 1001:1 1002:2 | 1:2 1/1 1/1", log(logDy.getLong("id")));
        // 1001's detail row is linked to the sub-task on page 1.
        DynamicObject succeeded = new HRBaseServiceHelper("wts_rosterlogdetail").queryOne("", new QFilter("attfilebase", "=", 1001L));
        assertEquals(1, new HRBaseServiceHelper("wts_rostersubtask").queryOne(succeeded.getLong("subtask")).getInt("pageno"));
    }

    @Test
    void copyRosterRepeatsTheSourceDaysOnTheTarget() {
        CopyRosterBO copyRosterBO = new CopyRosterBO();
        copyRosterBO.setSourceAttFileBoId(1001L);
        copyRosterBO.setSourceStartDate(day(5));
        copyRosterBO.setSourceEndDate(day(8));
        copyRosterBO.setStartDate(day(6));
        copyRosterBO.setEndDate(day(11));
        copyRosterBO.setRosterType("0");
        // Copies source 1001 days 5 to 8 onto 1002 days 6 to 11, replacing shifts that already
        // exist.
        copyRosterBO.setReplaceExistShift("1");
        long logBillId = runTask(param(Collections.singletonList(1002L), copyRosterBO, 6, 11, RosterOpTypeEnum.COPY_ROSTER_PERSON));
        // Source 31 31 32 and a day without roster: the 9th keeps its (missing) roster.
        assertEquals("5:31 6:31 7:31 8:32 10:31 11:31", shifts(1002L, "0"));
        // The source file's plan is left unchanged.
        assertEquals("5:31 6:31 7:32", shifts(1001L, "0"));
        assertEquals("B 1/0 1/0 | 1002:1 | 1:1 1/0 1/0", log(logBillId));
    }

    @Test
    void adminOrgBatchAndSyncsSaveEachChunk() {
        // Org 200 covers days 5 to 7, but cells are given only for the 5th and 6th, with shift 32
        // and save type "2".
        RosterAdminOrgModel orgModel = new RosterAdminOrgModel("200", day(5), day(7));
        for (int d = 5; d <= 6; d++) {
            RosterInfoModel cell = new RosterInfoModel();
            cell.setSaveType("2");
            cell.setShiftBoId("32");
            cell.setRosterDate(day(d));
            cell.setRosterDateStr(WTCDateUtils.date2Str(day(d), "yyyy-MM-dd"));
            orgModel.getAdminOrgRosterList().add(cell);
        }
        SyncRosterParam syncRosterParam = new SyncRosterParam();
        syncRosterParam.setStartDate(day(5));
        syncRosterParam.setEndDate(day(11));
        syncRosterParam.setCover(true);
        // The schedule's shifts for days 5 to 11, expected for both files after the sync cases.
        String week = "5:31 6:31 7:31 8:31 9:31 10:33 11:33";
        // Type, operate info, plan of 1001, plan of 1002, actual of 1001, log.
        Object[][] cases = {
                // The org's shift goes to the actual days of its files that have none (1002 is in org 201).
                {RosterOpTypeEnum.BATCH_ROSTER_ADMINORG, new ArrayList<>(Collections.singletonList(orgModel)),
                        "5:31 6:31 7:32", "5:31", "5:31 6:32", "B 2/0 2/0 | 1001:1 1002:1 | 1:2 2/0 2/0"},
                {RosterOpTypeEnum.SYNC_ROSTER_FROM_ROSTERVIEW, syncRosterParam,
                        week, week, "5:31", "B 1/1 1/1 | 1001:1 1002:2 | 1:2 1/1 1/1"},
                {RosterOpTypeEnum.SYNC_ROSTER_FROM_WORKSCH, new WorkSchSyncParam(FILES, Collections.singletonList(51L), day(5), day(11), true),
                        week, week, "5:31", "B 2/0 2/0 | 1001:1 1002:1 | 1:2 2/0 2/0"},
                // From the attendance files' schedule links, one file per chunk: 1002 is linked from the 8th.
                {RosterOpTypeEnum.SYNC_ROSTER_FROM_ATTFILE_AUTO, null,
                        week, "5:31 8:31 9:31 10:33 11:33", "5:31", "B 2/0 2/0 | 1001:1 1002:1 | 1:1 1/0 1/0, 2:1 1/0 1/0"},
        };
        // setUp runs again for each case, so the cases do not see each other's rows.
        for (Object[] c : cases) {
            setUp();
            long logBillId;
            // This case starts through executeAutoSyncRosterByFile instead of runTask and gets the
            // log id from the "taskid" String in resultMap.
            if (c[0] == RosterOpTypeEnum.SYNC_ROSTER_FROM_ATTFILE_AUTO) {
                Map<Long, List<SyncRosterFileModel>> fileModels = new HashMap<>();
                fileModels.put(1001L, Collections.singletonList(new SyncRosterFileModel(100L, 51L, day(5), day(11))));
                // 1002 is linked only from the 8th, so its 6th and 7th go and days 8 to 11 follow
                // the schedule.
                fileModels.put(1002L, Collections.singletonList(new SyncRosterFileModel(100L, 51L, day(8), day(11))));
                SyncRosterFileParam fileParam = new SyncRosterFileParam(fileModels, true, false, -1, true);
                SyncRosterService.getInstance().handleFileSyncRosterParam(fileParam);
                Map<String, Object> resultMap = new HashMap<>();
                // A page size of 1 splits the two files into sub-tasks on pages 1 and 2.
                System.setProperty(PAGE_SIZE, "1");
                SyncRosterService.getInstance().executeAutoSyncRosterByFile(fileParam, resultMap);
                logBillId = Long.parseLong((String) resultMap.get("taskid"));
            } else {
                logBillId = runTask(param(FILES, c[1], 5, 11, (RosterOpTypeEnum) c[0]));
            }
            String result = shifts(1001L, "0") + " / " + shifts(1002L, "0") + " / " + shifts(1001L, "1") + " / " + log(logBillId);
            // The case's operate type is the failure message, so a failing row shows which case it
            // was.
            assertEquals(c[2] + " / " + c[3] + " / " + c[4] + " / " + c[5], result, c[0].toString());
        }
    }

    @Test
    void chunkWhoseGenerationThrowsIsLoggedAsFailed() {
        // One file per sub-task, so each file's failure gets its own chunk.
        System.setProperty(PAGE_SIZE, "1");
        CycleRosterBO noShifts = new CycleRosterBO();
        // Without shifts or dates the generation throws in every chunk; both files fail and each
        // sub-task logs 0/1.
        noShifts.setRosterType("0");
        long logBillId = runTask(param(FILES, noShifts, 5, 8, RosterOpTypeEnum.CYCLE_ROSTER_PERSON));
        assertEquals("B 0/2 0/2 | 1001:2 1002:2 | 1:1 0/1 0/1, 2:1 0/1 0/1", log(logBillId));
        DynamicObject detailDy = new HRBaseServiceHelper("wts_rosterlogdetail").queryOne("", new QFilter("attfilebase", "=", 1002L));
        // The exception message is stored as the file's fail message.
        assertEquals("缺少排班的班次或日期范围。", detailDy.getString("failmsg"));
        // 1002 is the second file, so its detail row is linked to the sub-task on page 2.
        assertEquals(2, new HRBaseServiceHelper("wts_rostersubtask").queryOne(detailDy.getLong("subtask")).getInt("pageno"));
        // 1001's plan is unchanged after the failed run.
        assertEquals("5:31 6:31 7:32", shifts(1001L, "0"));
    }
}
