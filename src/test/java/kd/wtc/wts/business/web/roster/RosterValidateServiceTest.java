/*
 * Integration tests of RosterValidateService over the roster and roster-check seeds. Each test
 * builds rows with RosterSaveTest.row and runs one entry point. It compares the outcome as a
 * sorted map from "file/MM-dd/type" to the name of the RosterValidTypeEnum check that stopped the
 * row, and as the sorted keys of the rows left in the success list. Feature switches are system
 * properties, and extension behaviour comes from the RosterTestPlugins statics; tearDown clears
 * all three properties, the plugin hooks and the RosterContext. Two tests run the same rows
 * through both overloads of an entry point and expect identical results.
 */
package kd.wtc.wts.business.web.roster;

import static kd.wtc.wts.business.web.roster.RosterContextTest.day;
import static kd.wtc.wts.business.web.roster.RosterSaveTest.param;
import static kd.wtc.wts.business.web.roster.RosterSaveTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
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
import kd.wtc.wts.common.enums.roster.RosterOpTypeEnum;
import kd.wtc.wts.common.enums.roster.RosterValidTypeEnum;
import kd.wtc.wts.common.model.roster.FailMsgVo;
import kd.wtc.wts.common.model.roster.RosterValidateResult;
import kd.wtc.wts.common.model.roster.log.RosterAddLogParam;

class RosterValidateServiceTest {
    /**
     * Set per test as "true" and cleared in tearDown, so a switch never stays on for the next
     * test.
     */
    private static final String FROZEN = "kd.wtc.wts.roster.enableFrozen";
    private static final String SHIFT_GROUP_AUTH = "kd.wtc.wts.roster.shiftGroupAuth";
    private static final String SW_IN_LOCK = "kd.wtc.wts.roster.allowSwInLock";
    private final RosterValidateService service = RosterValidateService.getInstance();

    @BeforeEach
    void setUp() {
        DB.reset();
        Seed.load("seed/roster.txt");
        // The check seed loads on top of the roster seed, adding the files and shifts these checks
        // need.
        Seed.load("seed/rostercheck.txt");
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(100L);
    }

    @AfterEach
    void tearDown() {
        System.clearProperty(FROZEN);
        System.clearProperty(SHIFT_GROUP_AUTH);
        System.clearProperty(SW_IN_LOCK);
        RosterTestPlugins.off();
        RosterContext.remove();
    }

    /**
     * An ArrayList rather than a fixed-size Arrays.asList view, because validateRosterDysForImport
     * removes failed rows from the list it is given (see the import test), and a fixed-size view
     * would throw UnsupportedOperationException.
     */
    private static List<DynamicObject> rows(DynamicObject... rows) {
        return new ArrayList<>(Arrays.asList(rows));
    }

    /** "file/day/type" -> the check that failed it (fails and warns). */
    private static Map<String, String> checks(RosterValidateResult result) {
        // Fails and warnings land in one map, so a test asserts a check without caring which list
        // it went to.
        return checks(result.getFailList(), result.getWarnList());
    }

    @SafeVarargs
    private static Map<String, String> checks(List<FailMsgVo>... lists) {
        // Maps each check's code to its constant name; toMap would throw IllegalStateException if
        // two constants shared a code.
        Map<String, String> names = Arrays.stream(RosterValidTypeEnum.values())
                .collect(Collectors.toMap(RosterValidTypeEnum::getValidType, Enum::name));
        // rosterDate is a "yyyy-MM-dd" string, so substring(5) keeps "MM-dd", giving keys like
        // "1002/01-09/0". Two checks on one row are joined as "A|B", and the TreeMap makes the key
        // order stable.
        return Arrays.stream(lists).flatMap(List::stream).collect(Collectors.toMap(
                f -> f.getAttFileBaseBoId() + "/" + f.getRosterDate().substring(5) + "/" + f.getRosterType(),
                f -> names.get(f.getValidateType()), (a, b) -> a + "|" + b, TreeMap::new));
    }

    private static String kept(List<DynamicObject> rows) {
        // "%<td" reuses the previous argument, so one date prints as "01-07"; sorting the keys
        // makes the comparison independent of list order.
        return rows.stream().map(dy -> dy.getLong("attfilebase") + "/" + String.format("%tm-%<td", dy.getDate("rosterdate"))
                + "/" + dy.getString("rostertype")).sorted().collect(Collectors.joining(" "));
    }

    /**
     * Arguments alternate key, value; an odd count would fail with ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> expect(String... pairs) {
        Map<String, String> map = new TreeMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Nested maps are rebuilt as TreeMaps with string keys, so toString lists files, days and
     * types in sorted order ("actual" before "plan") whatever HashMap order the service used.
     */
    private static Object sorted(Object value) {
        return value instanceof Map ? ((Map<?, ?>) value).entrySet().stream().collect(Collectors.toMap(
                e -> String.valueOf(e.getKey()), e -> sorted(e.getValue()), (a, b) -> a, TreeMap::new)) : value;
    }

    @Test
    void theChainFailsEachRowAtItsOwnCheckAndKeepsTheOthers() {
        // Frozen checking and shift-group permission are both on for this chain.
        System.setProperty(FROZEN, "true");
        System.setProperty(SHIFT_GROUP_AUTH, "true");
        // The extension rejects only the plan ("plan") of file 1002 on 2026-01-09.
        RosterTestPlugins.ext = Collections.singletonMap(1002L, Collections.singletonMap("2026-01-09",
                Collections.singletonMap("plan", "ext says no")));
        Map<String, Long> shiftVids = new HashMap<>();
        // The hours hook copies the day-to-shift-vid map of file 1002 and fails its 2026-01-10
        // row.
        RosterTestPlugins.hours = event -> {
            shiftVids.putAll(event.getFileAndRosterDateWithShiftVid().get(1002L));
            event.getResult().put(1002L, Collections.singletonMap("2026-01-10", "too long"));
        };
        // Eighteen rows, each built to trip one check; the range and the param cover all six files
        // from 2024-12-31 to 2026-01-11.
        RosterValidateResult result = service.validRosterDy(rows(
                row(1001L, "2026-01-09", "0", 31L, 11L, 0L), row(1006L, "2026-01-06", "0", 31L, 11L, 0L),
                row(1001L, "2024-12-31", "0", 31L, 11L, 0L), row(1003L, "2026-01-07", "0", 31L, 11L, 0L),
                row(1004L, "2026-01-06", "0", 31L, 11L, 0L), row(1005L, "2026-01-06", "0", 31L, 11L, 0L),
                row(1001L, "2026-01-06", "1", 31L, 10L, 0L), row(1002L, "2026-01-05", "0", 32L, 11L, 94L),
                row(1002L, "2026-01-06", "0", 32L, 11L, 95L), row(1001L, "2026-01-07", "0", 32L, 11L, 0L),
                row(1001L, "2026-01-08", "0", 34L, 11L, 0L), row(1002L, "2026-01-08", "1", 32L, 11L, 0L),
                row(1002L, "2026-01-09", "0", 32L, 11L, 0L), row(1002L, "2026-01-10", "0", 32L, 11L, 0L),
                row(1002L, "2026-01-07", "1", 35L, 11L, 0L), row(1001L, "2026-01-07", "1", 31L, 11L, 0L),
                row(1002L, "2026-01-11", "1", 32L, 12L, 0L), row(1002L, "2026-01-09", "1", 32L, 11L, 0L)),
                day("2024-12-31"), day("2026-01-11"),
                param(RosterOpTypeEnum.BATCH_ROSTER_PERSON, "2024-12-31", "2026-01-11", 1001L, 1002L, 1003L, 1004L, 1005L, 1006L), 0L);

        // Fifteen failed keys plus three kept rows account for all eighteen inputs, so each row is
        // stopped by one check at most and none is counted twice.
        assertEquals(expect("1001/01-09/0", "FROZEN_VALID", "1006/01-06/0", "CONCURRENT_VALID",
                "1001/12-31/0", "ROSTER_BEFORE_ATTFILE_EFFDATE_VALID", "1003/01-07/0", "ATTFILE_STATUS_VALID",
                "1004/01-06/0", "ATTFILE_USE_STATUTS_DISCARD", "1005/01-06/0", "ATTFILE_PERM_VALID",
                "1001/01-06/1", "DATETYPE_AND_DATEATTR_VALID", "1002/01-05/0", "LOCK_STATUS_VALID",
                "1002/01-06/0", "COMPLETE_STATUS_VALID", "1001/01-07/0", "SHIFT_GROUP_FILE_PERM_VALID",
                "1001/01-08/0", "SHIFT_FIRST_BSED_VALID", "1002/01-08/1", "SWS_BILL_IN_AUDIT",
                "1002/01-09/0", "VALIDATE_EXT", "1002/01-10/0", "VALIDATE_HOURS_EXT",
                "1002/01-07/1", "SHIFT_OVERLAP_VALID"), checks(result));
        // the plugin's plan message on 1002/01-09 leaves the actual row of that day
        assertEquals("1001/01-07/1 1002/01-09/1 1002/01-11/1", kept(result.getSuccessList()));
        // Keyed by check code; when a check fails several rows, the first message wins.
        Map<String, String> messages = result.getFailList().stream()
                .collect(Collectors.toMap(f -> f.getValidateType(), f -> String.valueOf(f.getFailMsg()), (a, b) -> a));
        assertEquals("ext says no", messages.get(RosterValidTypeEnum.VALIDATE_EXT.getValidType()));
        assertEquals("too long", messages.get(RosterValidTypeEnum.VALIDATE_HOURS_EXT.getValidType()));
        // The shift-group message starts with the shift's number and name.
        assertTrue(messages.get(RosterValidTypeEnum.SHIFT_GROUP_FILE_PERM_VALID.getValidType()).startsWith("S02 Night:"));
        // For 01-10 the event carried shift 32, the boid on that row.
        assertEquals(Long.valueOf(32L), shiftVids.get("2026-01-10"));
    }

    @Test
    void validateInTypesRunsTheChosenChecksAndSwapBillsTakeTheStoredIdentity() {
        // Row 01-06 has type 13, which the holiday check rejects; row 01-07 fails the date-type
        // check and the 1002 row is locked.
        List<DynamicObject> rows = rows(row(1001L, "2026-01-05", "0", 31L, 11L, 0L), row(1001L, "2026-01-06", "0", 31L, 13L, 0L),
                row(1001L, "2026-01-07", "0", 31L, 11L, 0L), row(1002L, "2026-01-05", "0", 32L, 11L, 0L));
        RosterAddLogParam batch = param(RosterOpTypeEnum.BATCH_ROSTER_PERSON, "2026-01-05", "2026-01-07", 1001L, 1002L);
        RosterContext.init(batch);
        // validateInTypes runs with the context initialized and has it removed afterwards, before
        // the second call runs without one.
        RosterValidateResult all = service.validateInTypes(new ArrayList<>(rows), batch, null);
        RosterContext.remove();
        assertEquals(expect("1001/01-06/0", "HOLIDAY_VALID", "1001/01-07/0", "DATETYPE_AND_DATEATTR_VALID",
                "1002/01-05/0", "LOCK_STATUS_VALID"), checks(all));

        // Allowing swap shifts in locked rosters lets the 1002 row through; the ignore list drops
        // the holiday check for this param only.
        System.setProperty(SW_IN_LOCK, "true");
        RosterAddLogParam swap = param(RosterOpTypeEnum.SW_SHIFT_BILL, "2026-01-05", "2026-01-07", 1001L, 1002L);
        swap.getIgnoreValidaTypes().add(RosterValidTypeEnum.HOLIDAY_VALID.getValidType());
        RosterValidateResult result = service.validRosterDy(rows, day("2026-01-05"), day("2026-01-07"), swap, 0L);
        // Only the date-type failure on 01-07 remains.
        assertEquals(expect("1001/01-07/0", "DATETYPE_AND_DATEATTR_VALID"), checks(result));
        assertEquals("1001/01-05/0 1001/01-06/0 1002/01-05/0", kept(result.getSuccessList()));
        // The kept rows were built with boid 0 but come back with the stored boids of their days.
        assertEquals("91 92 94", result.getSuccessList().stream().map(dy -> String.valueOf(dy.getLong("boid")))
                .sorted().collect(Collectors.joining(" ")));
    }

    @Test
    void validateRostersChecksScheduleFileAndCompletionInBothForms() {
        System.setProperty(FROZEN, "true");
        // Both forms must give the same three failures, so the map is built once outside the loop.
        Map<String, String> expected = expect("1001/01-09/0", "FROZEN_VALID", "1001/01-12/0", "DATETYPE_AND_DATEATTR_VALID",
                "1002/01-06/0", "COMPLETE_STATUS_VALID");
        // Rows are rebuilt on every pass, so the second form starts from unvalidated rows.
        for (int form = 0; form < 2; form++) {
            List<DynamicObject> rows = rows(row(1001L, "2026-01-05", "0", 31L, 11L, 0L), row(1001L, "2026-01-09", "0", 31L, 11L, 0L),
                    row(1001L, "2026-01-12", "0", 31L, 11L, 0L), row(1002L, "2026-01-06", "0", 32L, 11L, 0L));
            RosterValidateResult result = form == 0
                    ? service.validateRosters(rows, day("2026-01-05"), day("2026-01-12"), RosterOpTypeEnum.COPY_ROSTER_PERSON)
                    : service.validateRosters(rows, param(RosterOpTypeEnum.COPY_ROSTER_PERSON, "2026-01-05", "2026-01-12", 1001L, 1002L));
            assertEquals(expected, checks(result));
            assertEquals("1001/01-05/0", kept(result.getSuccessList()));
        }
        // A range whose start (01-06) falls after its end (01-05) is rejected with KDBizException.
        assertThrows(KDBizException.class, () -> service.validateRosters(rows(row(1001L, "2026-01-05", "0", 31L, 11L, 0L)),
                param(RosterOpTypeEnum.COPY_ROSTER_PERSON, "2026-01-06", "2026-01-05", 1001L)));
        // The failed call leaves no RosterContext initialized behind it.
        assertFalse(RosterContext.isInit());
    }

    @Test
    void validRosterForAdjustChecksFrozenFileAndDateTypeInBothForms() {
        System.setProperty(FROZEN, "true");
        // The context is set up for files 1001 and 1004 over the range before either form runs;
        // tearDown removes it.
        RosterContext.init(Arrays.asList(1001L, 1004L), day("2026-01-05"), day("2026-01-09"));
        for (int form = 0; form < 2; form++) {
            List<DynamicObject> rows = rows(row(1001L, "2026-01-05", "0", 31L, 11L, 0L), row(1001L, "2026-01-09", "0", 31L, 11L, 0L),
                    row(1001L, "2026-01-06", "0", 31L, 10L, 0L), row(1004L, "2026-01-06", "0", 31L, 11L, 0L));
            RosterValidateResult result = form == 0
                    ? service.validRosterForAdjust(rows, day("2026-01-05"), day("2026-01-09"), RosterOpTypeEnum.SYNC_ROSTER_FROM_ROSTERVIEW)
                    : service.validRosterForAdjust(rows, param(RosterOpTypeEnum.SYNC_ROSTER_FROM_ROSTERVIEW, "2026-01-05", "2026-01-09", 1001L, 1004L));
            assertEquals(expect("1001/01-09/0", "FROZEN_VALID", "1001/01-06/0", "DATETYPE_AND_DATEATTR_VALID",
                    "1004/01-06/0", "ATTFILE_USE_STATUTS_DISCARD"), checks(result));
            // The warning list is expected to be non-empty, with message level "1" on its first
            // entry.
            assertEquals("1", result.getWarnList().get(0).getMsgLevel());
            assertEquals("1001/01-05/0", kept(result.getSuccessList()));
        }
    }

    @Test
    void overlappingShiftsFailAgainstStoredAndNextNewDays() {
        // The stored versions of boid 95 act as the existing rows that new days may overlap.
        DynamicObject[] existing = new HRBaseServiceHelper("wts_personroster").query("", new QFilter[]{new QFilter("boid", "=", 95L)});
        RosterValidateResult result = new RosterValidateResult(rows(row(1002L, "2026-01-07", "1", 35L, 11L, 0L),
                row(1002L, "2026-01-09", "1", 32L, 11L, 0L), row(1002L, "2026-01-10", "1", 35L, 11L, 0L),
                row(1002L, "2026-01-11", "1", 31L, 12L, 0L)), new ArrayList<>());
        // The shift history for 31, 32 and 35 is passed in; the second case below passes null
        // instead.
        service.validShiftOverLap(result, existing, new ArrayList<>(),
                RosterDataService.getInstance().queryShiftHisInfoByBoId(new HashSet<>(Arrays.asList(31L, 32L, 35L))));
        // a pair of new days is reported on its first day; the second leaves the success list too
        assertEquals(expect("1002/01-07/1", "SHIFT_OVERLAP_VALID", "1002/01-09/1", "SHIFT_OVERLAP_VALID"), checks(result));
        // Only 01-11 survives: 01-07 hits a stored day, and the 01-09/01-10 pair both leave the
        // list.
        assertEquals("1002/01-11/1", kept(result.getSuccessList()));

        // a 24-hour shift on the day the clocks go forward (23 hours) runs into the same shift stored on the next day
        Seed.row("wtbd_shift id=36 boid=36 number=S06 name=AllDay shiftstart=0 shiftend=0 referencestartday=0 referenceendday=1"
                + " iscurrentversion=1 datastatus=1 bsed=2020-01-01 bsled=2999-12-31");
        // The default zone is saved and restored in finally, so the rest of the run keeps its zone
        // even if the assertion fails.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            result = new RosterValidateResult(rows(row(1002L, "2026-03-08", "1", 36L, 11L, 0L)), new ArrayList<>());
            // The stored side here is a built row, not a queried one.
            service.validShiftOverLap(result, new DynamicObject[]{row(1002L, "2026-03-09", "1", 36L, 11L, 0L)}, new ArrayList<>(), null);
            assertEquals(expect("1002/03-08/1", "SHIFT_OVERLAP_VALID"), checks(result));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void excludeExistRosterDataDropsDaysWithACurrentPlan() {
        // A non-current plan for 1001 on 01-07 that, as the result shows, does not count as an
        // existing plan.
        Seed.row("wts_personroster id=98 boid=98 attfilebase=1001 attperson=501 rosterdate=2026-01-07 rostertype=0 shift=31 iscurrentversion=0 datastatus=2");
        RosterValidateResult result = new RosterValidateResult(rows(row(1001L, "2026-01-05", "1", 31L, 11L, 0L),
                row(1001L, "2026-01-07", "1", 31L, 11L, 0L), row(1002L, "2026-01-06", "1", 32L, 11L, 0L)), new ArrayList<>());
        // 01-05 of 1001 and 01-06 of 1002 have current plans in the seed and are dropped, so only
        // 01-07 is returned.
        assertEquals("1001/01-07/1", kept(service.excludeExistRosterData(result)));
        // The result's own success list is left with all three rows; the filtered rows come back
        // as a separate list.
        assertEquals(3, result.getSuccessList().size());
    }

    @Test
    void fileAndOperationHelpers() {
        List<DynamicObject> rows = rows(row(1003L, "2026-01-06", "0", 31L, 11L, 0L), row(1003L, "2026-01-07", "0", 31L, 11L, 0L),
                row(1001L, "2026-01-07", "0", 31L, 11L, 0L));
        // Only file 1003 is in the map; the 1001 row is kept, and of 1003 only 01-06 survives.
        Map<Long, DynamicObject> files = RosterDataService.getInstance().getAttFileDys(Collections.singleton(1003L));
        assertEquals("1001/01-07/0 1003/01-06/0", kept(service.getNormalAttStatusRosterDys(rows, files)));
        // Every version of file 1005; permission is refused on 01-07 and granted from 01-08.
        List<DynamicObject> versions = Arrays.asList(new HRBaseServiceHelper("wtp_attfilebase").query("",
                new QFilter[]{new QFilter("boid", "=", 1005L)}));
        assertFalse(service.hasRosterDateAttFileBasePerm(versions, day("2026-01-07")));
        assertTrue(service.hasRosterDateAttFileBasePerm(versions, day("2026-01-08")));
        // "unlockorgroster" counts as a batch operation, "save" does not.
        assertTrue(service.isBatchOperate("unlockorgroster"));
        assertFalse(service.isBatchOperate("save"));
        FailMsgVo stopped = new FailMsgVo();
        stopped.setValidateType(RosterValidTypeEnum.ATTFILE_STATUS_VALID.getValidType());
        FailMsgVo noRight = new FailMsgVo();
        noRight.setValidateType(RosterValidTypeEnum.ATTFILE_PERM_VALID.getValidType());
        assertTrue(service.isUnEffectFileMsg(stopped));
        assertFalse(service.isUnEffectFileMsg(noRight));
        // A null message returns false rather than throwing.
        assertFalse(service.isUnEffectFileMsg(null));
    }

    @Test
    void importTakesStoredShiftsAndScheduleDateTypesAndFailsAMismatchedHoliday() {
        // Shift 0 marks a day that still needs a shift; the type is cleared on 01-05 and 01-08 so
        // it has to be filled in.
        List<DynamicObject> table = rows(row(1001L, "2026-01-05", "0", 0L, 11L, 0L), row(1001L, "2026-01-07", "0", 0L, 11L, 0L),
                row(1001L, "2026-01-08", "0", 31L, 11L, 0L), row(1001L, "2026-01-09", "0", 31L, 13L, 0L));
        table.get(0).set("datetype", null);
        table.get(2).set("datetype", null);
        // The param names no files; the rows alone tell the import which files to check.
        List<FailMsgVo> fails = service.validateRosterDysForImport(param(RosterOpTypeEnum.TABLE_IMPORT_PERSON, "2026-01-05", "2026-01-09"), table);
        // 01-07 has neither a shift nor, as the result shows, a stored one to take, so it fails as
        // NO_ROSTER_INFO; type 13 on 01-09 fails the holiday check.
        assertEquals(expect("1001/01-07/0", "NO_ROSTER_INFO", "1001/01-09/0", "HOLIDAY_VALID"), checks(fails));
        // Failed rows are removed from the list in place, so the indices below refer to the
        // shortened list.
        assertEquals("1001/01-05/0 1001/01-08/0", kept(table));
        DynamicObject stored = table.get(0);
        DynamicObject scheduled = table.get(1);
        // Index 0 (01-05) took the stored shift 31, boid 91 and type 11, and is flagged as
        // changed.
        assertEquals("31 91 11 true", stored.getLong("shift") + " " + stored.getLong("boid") + " "
                + stored.getLong("datetype") + " " + stored.getBoolean("ischange"));
        // Index 1 is now 01-08: its type and property come from the schedule (11 and 1), the
        // original type is recorded as 11, and boid stays 0.
        assertEquals("11 1 11 0", scheduled.getLong("datetype") + " " + scheduled.getLong("dateproperty") + " "
                + scheduled.getLong("orgindatetype") + " " + scheduled.getLong("boid"));

        // In list import the 1002 01-05 row fails the lock check, and the 01-07 row with shift 0
        // is not failed.
        List<DynamicObject> list = rows(row(1002L, "2026-01-05", "0", 32L, 11L, 0L), row(1002L, "2026-01-07", "0", 0L, 11L, 0L));
        fails = service.validateRosterDysForImport(param(RosterOpTypeEnum.LIST_IMPORT_PERSON, "2026-01-05", "2026-01-07"), list);
        assertEquals(expect("1002/01-05/0", "LOCK_STATUS_VALID"), checks(fails));
        // After the locked row is removed, index 0 is the 01-07 row: list import keeps shift 0
        // rather than filling it, yet marks the row as changed.
        assertEquals("0 true", list.get(0).getLong("shift") + " " + list.get(0).getBoolean("ischange"));
    }

    @Test
    void extPluginMessagesAreMergedPerFileDateAndType() {
        // The two extensions overlap on 1001 and 2026-01-05 with different types, so the merge has
        // to join their inner maps.
        Map<String, Map<String, String>> first = new HashMap<>();
        first.put("2026-01-05", new HashMap<>(Collections.singletonMap("plan", "A")));
        Map<String, Map<String, String>> second = new HashMap<>();
        second.put("2026-01-05", new HashMap<>(Collections.singletonMap("actual", "B")));
        second.put("2026-01-06", new HashMap<>(Collections.singletonMap("plan", "C")));
        RosterTestPlugins.ext = new HashMap<>(Collections.singletonMap(1001L, first));
        RosterTestPlugins.secondExt = new HashMap<>(Collections.singletonMap(1001L, second));
        // Put goes on the HashMap copy; the singleton map passed in is immutable.
        RosterTestPlugins.secondExt.put(1002L, Collections.singletonMap("2026-01-05", Collections.singletonMap("plan", "D")));
        List<Long> files = Arrays.asList(1001L, 1002L);
        // sorted makes the expected string independent of the hash order of the merged maps.
        assertEquals("{1001={2026-01-05={actual=B, plan=A}, 2026-01-06={plan=C}}, 1002={2026-01-05={plan=D}}}",
                sorted(service.validateRosterForExt(files, day("2026-01-05"), day("2026-01-06"))).toString());

        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // This loader hides every META-INF/services resource, so no extension is found during the
        // next call.
        thread.setContextClassLoader(new ClassLoader(loader) {
            @Override
            public Enumeration<URL> getResources(String name) throws IOException {
                return name.startsWith("META-INF/services/") ? Collections.emptyEnumeration() : super.getResources(name);
            }
        });
        try {
            // With no extension found, the result is an empty map rather than null.
            assertTrue(service.validateRosterForExt(files, day("2026-01-05"), day("2026-01-06")).isEmpty());
        } finally {
            thread.setContextClassLoader(loader);
        }
    }
}
