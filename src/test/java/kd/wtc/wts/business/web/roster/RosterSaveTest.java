/*
 * Integration tests of RosterDataService's save paths, run against a database reset and seeded
 * from seed/roster.txt before every test. Each test hands rows or shift models to a save entry
 * point, then reads back what was stored: every version of a boid, the current row of a file, day
 * and type, and the roster log with its detail lines. Every test runs as user 1 in org 100.
 * tearDown switches the test plugins off and removes the RosterContext, so no hook or context
 * carries into the next test. The static helpers row and param are reused by
 * RosterValidateServiceTest.
 */
package kd.wtc.wts.business.web.roster;

import static kd.wtc.wts.business.web.roster.RosterContextTest.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.Seed;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.enums.DateAttribute;
import kd.wtc.wtbs.common.model.common.DateType;
import kd.wtc.wts.business.web.roster.log.RosterLogService;
import kd.wtc.wts.common.enums.roster.RosterOpTypeEnum;
import kd.wtc.wts.common.model.RosterInfoModel;
import kd.wtc.wts.common.model.RosterPersonModel;
import kd.wtc.wts.common.model.RosterShiftModel;
import kd.wtc.wts.common.model.roster.RosterValidateResult;
import kd.wtc.wts.common.model.roster.log.RosterAddLogParam;

class RosterSaveTest {
    /**
     * Static so the static row helper can build empty person roster objects from it; LOG reads the
     * log bill that a save reports through getLogBillId.
     */
    private static final HRBaseServiceHelper ROSTER = new HRBaseServiceHelper("wts_personroster");
    private static final HRBaseServiceHelper LOG = new HRBaseServiceHelper("wts_rosterlog");
    private final RosterDataService service = RosterDataService.getInstance();

    @BeforeEach
    void setUp() {
        // Reset comes before loading the seed, so each test starts from the same stored versions
        // whatever an earlier test saved.
        DB.reset();
        Seed.load("seed/roster.txt");
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(100L);
    }

    @AfterEach
    void tearDown() {
        // JUnit runs this even after a failing test, so a plugin hook set by that test cannot act
        // in the next one.
        RosterTestPlugins.off();
        RosterContext.remove();
    }

    /** A person roster row as the forms build it; date property = date type - 10 (seed). */
    static DynamicObject row(long file, String day, String type, long shift, long dateType, long boId) {
        DynamicObject dy = ROSTER.generateEmptyDynamicObject();
        dy.set("boid", boId);
        dy.set("attfilebase", file);
        // The person follows from the file: 1002 gives 502 and any other file gives 501.
        dy.set("attperson", file == 1002L ? 502L : 501L);
        dy.set("rosterdate", day(day));
        dy.set("rostertype", type);
        dy.set("rostersource", "0");
        dy.set("shift", shift);
        dy.set("datetype", dateType);
        // Type 10 maps to property 0 rather than 10 - 10; otherwise 11 gives 1, 12 gives 2 and 13
        // gives 3.
        dy.set("dateproperty", dateType == 10L ? 0L : dateType - 10);
        return dy;
    }

    static RosterAddLogParam param(RosterOpTypeEnum op, String start, String end, Long... files) {
        // With no files passed, the varargs give an empty list, as the import test relies on; the
        // second argument is always null here.
        return RosterLogService.getInstance().genRosterLogAddParam(Arrays.asList(files), null, day(start), day(end), op);
    }

    /** boid -> its versions, current first: "shift/datetype" each. */
    private static String versions(long boId) {
        // Boolean.compare(b, a) sorts true before false, so the current version leads, e.g. "31/12
        // 31/11" means current shift 31 with type 12, older 31 with 11; stream sorting is stable,
        // so older versions keep query order.
        return Arrays.stream(ROSTER.query("", new QFilter[]{new QFilter("boid", "=", boId)}))
                .sorted((a, b) -> Boolean.compare(b.getBoolean("iscurrentversion"), a.getBoolean("iscurrentversion")))
                .map(dy -> dy.getLong("shift.id") + "/" + dy.getLong("datetype.id")).collect(Collectors.joining(" "));
    }

    private static DynamicObject current(long file, String day, String type) {
        // Only the current version matches, so a day with an old version and a new one still
        // yields a single row.
        return ROSTER.queryOne("", new QFilter[]{new QFilter("attfilebase", "=", file), new QFilter("rosterdate", "=", day(day)),
                new QFilter("rostertype", "=", type), new QFilter("iscurrentversion", "=", Boolean.TRUE)});
    }

    @Test
    void savingRowsKeepsOldVersionsSyncsTheOtherTypeAndLogsTheOutcome() {
        // Rows: an actual on 01-05 (boid 93) changing type 11 to 12, a plan on 01-06 (92) changing
        // shift to 33, a row of file 1002 (94) that is expected to fail, and a row with boid 0 for
        // 01-07.
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(row(1001L, "2026-01-05", "1", 31L, 12L, 93L),
                row(1001L, "2026-01-06", "0", 33L, 12L, 92L), row(1002L, "2026-01-05", "0", 31L, 11L, 94L),
                row(1001L, "2026-01-07", "0", 31L, 11L, 0L)));
        RosterValidateResult result = service.saveRosterDataInOrigin(
                param(RosterOpTypeEnum.TABLE_IMPORT_PERSON, "2026-01-05", "2026-01-07", 1001L, 1002L), rows);

        // Three of the four rows succeed; only the row of file 1002 fails.
        assertEquals(3, result.getSuccessList().size());
        // The new version becomes current and the old one is kept rather than overwritten.
        assertEquals("31/12 31/11", versions(93L));
        assertEquals("33/12 31/11", versions(92L));
        // the stored plan of the saved actual day takes its date type
        assertEquals("31/12 31/11", versions(91L));
        // The failed row leaves boid 94 with its single stored version.
        assertEquals("31/11", versions(94L));
        assertEquals(31L, current(1001L, "2026-01-07", "0").getLong("shift.id"));
        DynamicObject log = LOG.queryOne(result.getLogBillId());
        // The log counts files, not rows: the three saved rows all belong to file 1001, so one
        // file succeeded and file 1002 failed, with bill status "B".
        assertEquals("B 1 1", log.getString("status") + " " + log.getInt("succeedattfile") + " " + log.getInt("failedattfile"));
        // Detail lines are looked up by the log id and the failed file.
        DynamicObject failed = new HRBaseServiceHelper("wts_rosterlogdetail").queryOne("",
                new QFilter[]{new QFilter("rosterlog", "=", log.getLong("id")), new QFilter("attfilebase", "=", 1002L)});
        assertEquals("2", failed.getString("status"));
        assertTrue(failed.getString("failmsg").contains("排班已锁定"), failed.getString("failmsg"));
    }

    @Test
    void savingModelsRunsThePluginAndAdjustsDateTypesOfRestShifts() {
        // Adjustment 42 has one entry that maps an off shift to date type 12 with property 2; the
        // update attaches it to shift mode 41.
        Seed.row("wtbd_datetypeadj id=42 number=ADJ name=RestDays");
        Seed.row("wtbd_datetypeadjentry id=43 parentid=42 seq=1 offshift=1 todatetype=12 todateproperty=2");
        DB.execute("update t_wtbd_shiftmode set fdatetypeadj = ? where fid = ?", 42L, 41L);
        List<String> seen = new ArrayList<>();
        // The hook records the operation and row count, then turns the second generated row
        // (01-08) into shift 33 before anything is stored.
        RosterTestPlugins.afterGen = event -> {
            seen.add(event.getOperateType() + " " + event.getRosterDataDys().size());
            event.getRosterDataDys().get(1).set("shift", 33L);
        };
        RosterPersonModel person = new RosterPersonModel();
        person.setId("1001");
        person.setAttPersonId("501");
        RosterShiftModel model = new RosterShiftModel(person);
        for (String day : new String[]{"2026-01-07", "2026-01-08"}) {
            RosterInfoModel info = new RosterInfoModel();
            // Both days are plans with save type "2", shift 31 and workday type 11; the date types
            // stored later come from the service, not these inputs.
            info.setSaveType("2");
            info.setRosterDate(day(day));
            info.setRosterType("0");
            info.setRosterSource("0");
            info.setShiftBoId("31");
            info.setDateType(new DateType(11L, "", "", DateAttribute.WORKDAY));
            info.setDateAttribute(DateAttribute.WORKDAY);
            model.getPlanRosterList().add(info);
        }
        RosterAddLogParam param = param(RosterOpTypeEnum.BATCH_ROSTER_PERSON, "2026-01-07", "2026-01-08", 1001L);
        // This path runs with the context built from the same param that the save receives.
        RosterContext.init(param);
        RosterValidateResult result = service.saveRosterData(Collections.singletonList(model), param);

        // The plugin is called exactly once, for the whole batch of two generated rows.
        assertEquals(Collections.singletonList("batchrosterperson 2"), seen);
        assertEquals(2, result.getSuccessList().size());
        DynamicObject work = current(1001L, "2026-01-07", "0");
        DynamicObject rest = current(1001L, "2026-01-08", "0");
        // The work day keeps shift 31, type 11 and property 1 (11 - 10), and is flagged as
        // changed.
        assertEquals("31 11 1 true", work.getLong("shift.id") + " " + work.getLong("datetype.id") + " "
                + work.getLong("dateproperty.id") + " " + work.getBoolean("ischange"));
        // Type 12 and property 2 come from the adjustment entry, applied to the shift the plugin
        // set, so the adjustment sees the rows the plugin returned.
        assertEquals("33 12 2", rest.getLong("shift.id") + " " + rest.getLong("datetype.id") + " " + rest.getLong("dateproperty.id"));
        assertEquals("B", LOG.queryOne(result.getLogBillId()).getString("status"));
    }

    @Test
    void aFailingInsertRollsTheWholeSaveBack() {
        DynamicObject tooLong = row(1001L, "2026-01-07", "0", 31L, 11L, 0L);
        // A holiday value of 2001 characters is expected to make this row's insert fail.
        tooLong.set("holiday", String.join("", Collections.nCopies(2001, "x")));
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(row(1001L, "2026-01-06", "0", 33L, 12L, 92L), tooLong));
        assertThrows(KDBizException.class, () -> service.saveRosterDataInOrigin(
                param(RosterOpTypeEnum.TABLE_IMPORT_PERSON, "2026-01-06", "2026-01-07", 1001L), rows));
        // Boid 92, saved in the same call as the failing row, still has only its seeded version.
        assertEquals("31/11", versions(92L));
        // The table still holds exactly 4 rows, so no row of the failed save remains.
        assertEquals(4, ROSTER.query("id", new QFilter[0]).length);
    }
}
