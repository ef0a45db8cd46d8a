/*
 * Checks the read side of RosterDataService against one seeded data set. It covers stored plan and
 * actual rosters, shift versions, holidays, attendance file versions, admin orgs, images, frozen
 * ranges, work schedule days and permission filters. Each map is printed sorted by key, so a whole
 * answer compares as one string. Two switches read by RosterSysParamQueryUtil are turned on
 * through JVM system properties, which that class prefers over its settings file.
 */
package kd.wtc.wts.business.web.roster;

import static kd.wtc.wts.business.web.roster.RosterContextTest.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.Seed;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wts.common.model.RosterInfoModel;
import kd.wtc.wts.common.model.RosterPersonModel;
import kd.wtc.wts.common.model.RosterShiftModel;
import kd.wtc.wts.common.model.ShiftModel;
import kd.wtc.wts.common.model.roster.ShiftInfoVo;
import kd.wtc.wts.common.model.roster.viewmodel.AttFileRosterVO;
import kd.wtc.wts.common.model.roster.viewmodel.RosterWorkSchVO;

class RosterDataServiceReadTest {
    /**
     * RosterSysParamQueryUtil reads these keys on every call, so setting a property takes effect
     * at once. tearDown clears both keys, so the next test falls back to the settings file or the
     * default false.
     */
    private static final String ALONE_CONTROL = "kd.wtc.wts.roster.aloneControlRight";
    private static final String FROZEN = "kd.wtc.wts.roster.enableFrozen";
    private final RosterDataService service = RosterDataService.getInstance();

    @BeforeEach
    void setUp() {
        DB.reset();
        Seed.load("seed/roster.txt");
        Seed.load("seed/rosterread.txt");
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(0L);
        RosterContext.remove();
    }

    @AfterEach
    void tearDown() {
        System.clearProperty(ALONE_CONTROL);
        System.clearProperty(FROZEN);
        RequestContext.get().setCurrUserId(1L);
    }

    /** The map sorted by key, each value turned to text. */
    private static <K, V> String text(Map<K, V> map, Function<V, Object> value) {
        return new TreeMap<>(map).entrySet().stream().map(e -> (e.getKey() instanceof Date
                ? WTCDateUtils.date2Str((Date) e.getKey(), "yyyy-MM-dd") : e.getKey()) + "=" + value.apply(e.getValue()))
                .collect(Collectors.joining(" "));
    }

    private static String ids(Collection<DynamicObject> dys) {
        // A null object prints as "-", which marks an empty plan or actual slot.
        return dys.stream().map(dy -> dy == null ? "-" : String.valueOf(dy.getLong("id"))).collect(Collectors.joining(","));
    }

    /** The ids of the attendance file versions that pass the filter. */
    private static String files(QFilter filter) {
        return ids(Arrays.asList(new HRBaseServiceHelper("wtp_attfilebase").queryOriginalArray("id",
                new QFilter[]{filter}, "id")));
    }

    @Test
    void rosterAndShiftReads() {
        // Each file maps to days, and each day to a plan and actual pair. File 1001 has both rows
        // on 01-05 (91 and 93) but only plan 92 on 01-06, and file 1002 has only plan 94.
        Map<Long, Map<Date, DynamicObject[]>> rosters = service.queryRosterDataMap(Arrays.asList(1001L, 1002L),
                day("2026-01-05"), day("2026-01-06"), null);
        assertEquals("1001=2026-01-05=91,93 2026-01-06=92,- 1002=2026-01-05=94,-", text(rosters, days -> text(days,
                dys -> ids(Arrays.asList(dys)))));
        // The extra filter keeps only locked rows, so file 1001 is absent from the keys rather
        // than mapped to an empty map.
        assertEquals("[1002]", service.queryRosterDataMap(Arrays.asList(1001L, 1002L), day("2026-01-05"),
                day("2026-01-06"), new QFilter("islock", "=", true)).keySet().toString());
        // Only days with a stored roster become keys: 05, 06 and 10 out of the range 05 to 10.
        Map<LocalDate, AttFileRosterVO> info = service.getCurrRosterInfoMap(Collections.singletonList(1001L),
                LocalDate.of(2026, 1, 5), LocalDate.of(2026, 1, 10), null).get(1001L);
        assertEquals("[2026-01-05, 2026-01-06, 2026-01-10]", info.keySet().toString());
        AttFileRosterVO vo = info.get(LocalDate.of(2026, 1, 5));
        assertEquals("91 93 31 11", vo.getPlanRosterData().getBoid() + " " + vo.getActualRosterData().getBoid() + " "
                + vo.getPlanRosterData().getShiftBoId() + " " + vo.getActualRosterData().getDateType().getId());
        // The plan of 01-10 is marked HOLIDAY, while its original date type stays 12.
        assertEquals("HOLIDAY 12", info.get(LocalDate.of(2026, 1, 10)).getPlanRosterData().getDateProp() + " "
                + info.get(LocalDate.of(2026, 1, 10)).getPlanRosterData().getOriginDateType().getId());
        List<DynamicObject> plans = Arrays.asList(service.getPersonRoster(
                new QFilter("attfilebase", "=", 1001L).and("rostertype", "=", "0")));
        // The rows are sorted by id, because the order getPersonRoster returns them in is not part
        // of the check.
        assertEquals("91,92,95", ids(plans.stream().sorted((a, b) -> Long.compare(a.getLong("id"), b.getLong("id")))
                .collect(Collectors.toList())));
        // The copy has id 0 but keeps bo id 91 and its source's file, person, shift, schedule and
        // date type references.
        DynamicObject copy = service.genPersonRoster(plans.subList(0, 1)).get(0);
        assertEquals("0 91 1001 501 31 51 11", copy.getLong("id") + " " + copy.getLong("boid") + " "
                + copy.getLong("attfilebase.id") + " " + copy.getLong("attperson.id") + " " + copy.getLong("shift.id")
                + " " + copy.getLong("workschedule.id") + " " + copy.getLong("datetype.id"));
        // Key 34 maps to a model with bo id 31 named DayOld, while key 31 gives the name Day.
        assertEquals("31=31:Day 34=31:DayOld", text(service.getRosterShiftBOMap(Arrays.asList(31L, 34L)),
                m -> m.getBoId() + ":" + m.getName()));
        // For shift 31, 2019-07-01 resolves to DayOld and 2020-02-01 to Day. Shift 32 has no
        // version on 2019-07-01, where getVersionModelByDate gives null, hence the Optional.
        assertEquals("31=DayOld/Day 32=null/Night", text(service.getRosterShiftBOHisVersionMap(Arrays.asList(31L, 32L),
                day("2019-06-01"), day("2020-06-30")), h -> Optional.ofNullable(h.getVersionModelByDate(day("2019-07-01")))
                .map(ShiftModel::getName).orElse(null) + "/" + h.getVersionModelByDate(day("2020-02-01")).getName()));
        List<ShiftInfoVo> shifts = service.queryShiftHisInfoByBoId(new HashSet<>(Arrays.asList(31L, 32L, 33L)));
        // Three bo ids give four rows, because shift 31 has two versions.
        assertEquals(4, shifts.size());
        Map<Long, List<ShiftInfoVo>> byBoid = shifts.stream().collect(Collectors.groupingBy(ShiftInfoVo::getBoid));
        // The version picked for 2019-07-01 also carries that date as its roster date.
        ShiftInfoVo old = service.getShiftVersionInfo(byBoid.get(31L), day("2019-07-01"));
        assertEquals("DayOld 28800 61200", old.getName() + " " + old.getStartTime() + " " + old.getEndTime());
        assertEquals(day("2019-07-01"), old.getRosterDate());
        ShiftInfoVo night = service.getShiftVersionInfo(byBoid.get(32L), day("2026-01-05"));
        assertEquals("79200 108000", night.getStartTime() + " " + night.getEndTime());
        assertEquals("true 0", byBoid.get(33L).get(0).isOffNonPlan() + " " + byBoid.get(33L).get(0).getEndTime());
        // A date before every version of shift 31 gives null.
        assertNull(service.getShiftVersionInfo(byBoid.get(31L), day("2018-07-01")));
        // Both shifts report 2020-01-01 as their earliest effective date, paired with the names
        // Day and Night.
        assertEquals("31=(" + day("2020-01-01") + ", Day) 32=(" + day("2020-01-01") + ", Night)",
                text(service.getShiftEarliestEffDate(new HashSet<>(Arrays.asList(31L, 32L))), Object::toString));
        assertEquals("21=NewYear", text(service.queryHolidayNameMap(Arrays.asList(21L, 22L)), name -> name));
    }

    @Test
    void attFileAndWorkScheduleReads() {
        List<Long> all = Arrays.asList(1001L, 1002L, 1003L);
        // File 1003 is missing from the file, person and person id maps, matching the null that
        // getAttFileBoDy gives for it in RosterContextTest.
        assertEquals("1001=LiLei/Sales 1002=HanMeimei/Service", text(service.getAttFileDys(all),
                dy -> dy.getString("attperson.name") + "/" + dy.getString("affiliateadminorg.name")));
        assertEquals("1001=501/200 1002=502/201", text(service.getRosterPersonMap(all),
                (RosterPersonModel p) -> p.getAttPersonId() + "/" + p.getAffiliateAdminOrgId()));
        assertEquals("1001=501 1002=502", text(service.queryAttPersonIds(all), id -> id));
        // In June 2024, file 1001 resolves to version 1011, whose admin org is 201.
        assertEquals("1001=1011/201", text(service.queryAttFileVersionMap("id,affiliateadminorg",
                Arrays.asList(1001L), day("2024-06-01"), day("2024-06-30")), dy -> dy.getLong("id") + "/"
                + dy.getLong("affiliateadminorg")));
        // the two versions of 1001 in the range do not push file 1012 out of the result
        Seed.row("wtp_attfilebase id=1012 boid=1012 attperson=502 org=100 iscurrentversion=1 datastatus=1 usablestatus=0 bsed=2024-01-01 bsled=2999-12-31");
        assertEquals("1001=1011 1012=1012", text(service.queryAttFileVersionMap("id", Arrays.asList(1001L, 1012L),
                day("2024-12-01"), day("2025-01-31")), dy -> dy.getLong("id")));
        // With false, both versions in range come back, 1011 and then 1001.
        assertEquals("1001=1011,1001", text(service.getAttFileVersionsMap(Arrays.asList(1001L), day("2024-12-01"),
                day("2025-01-31"), false), RosterDataServiceReadTest::ids));
        // For user 2 with true, only version 1011 remains, and file 1002 drops out entirely.
        RequestContext.get().setCurrUserId(2L);
        assertEquals("1001=1011", text(service.getAttFileVersionsMap(Arrays.asList(1001L, 1002L), day("2024-12-01"),
                day("2025-01-31"), true), RosterDataServiceReadTest::ids));
        RequestContext.get().setCurrUserId(1L);
        // Keys are bo ids and values are the given file ids, so version 1011 maps back to its bo
        // 1001.
        assertEquals("{1001=1011, 1002=1002}", service.queryAttFileBoIdsByFileIds(Arrays.asList(1002L, 1011L)).toString());
        // For admin org 201 with org argument 0, the files are 1002 and 1003. With org 100, 1001
        // is among the files; with org 110, there are none.
        assertEquals("[1002, 1003]", service.queryAdminOrgIds(Collections.singletonList(201L), 0L).stream().sorted()
                .collect(Collectors.toList()).toString());
        assertEquals("[1001]", service.queryAdminOrgIds(Arrays.asList(200L, 201L), 100L).stream().filter(id -> id == 1001L)
                .collect(Collectors.toList()).toString());
        assertEquals("[]", service.queryAdminOrgIds(Arrays.asList(200L, 201L), 110L).toString());
        assertEquals("501=img/501.png 502=null", text(service.queryPersonImgMap(Arrays.asList(501L, 502L)), img -> img));
        // Unknown org 299 is dropped, and 201's name joins Sales and Service with an underscore.
        assertEquals("200=Sales 201=Sales_Service", text(service.getAdminOrgLongNameMap(Arrays.asList(201L, 200L, 299L)),
                name -> name));
        // With the frozen switch off, the map is empty. Once the switch is on, file 1001 shows one
        // range, 2025-12-01 to 2025-12-31.
        assertEquals("", text(service.queryAttFileFrozenData(all), scope -> scope));
        System.setProperty(FROZEN, "true");
        assertEquals("1001={" + day("2025-12-01") + "=" + day("2025-12-31") + "}",
                text(service.queryAttFileFrozenData(all), Object::toString));
        // Reading schedule 51 for 01-09 to 01-12 yields days 09, 10 and 11 only; Saturday 01-10
        // has shift 33, date type 12 and RESTDAY.
        Map<LocalDate, RosterWorkSchVO> ws51 = service.getWorkSchInfoMap(Collections.singletonList(51L),
                LocalDate.of(2026, 1, 9), LocalDate.of(2026, 1, 12)).get(51L);
        assertEquals("[2026-01-09, 2026-01-10, 2026-01-11]", ws51.keySet().toString());
        RosterWorkSchVO sat = ws51.get(LocalDate.of(2026, 1, 10));
        assertEquals("33 12 RESTDAY", sat.getShiftId() + " " + sat.getDateType().getId() + " " + sat.getDateProp());
        // File 1003, which has no schedule days in range, keeps its key with an empty map.
        assertEquals("1001=[2026-01-10, 2026-01-11] 1003=[]", text(service.getRosterWorkSchInfo(Arrays.asList(1001L, 1003L),
                LocalDate.of(2026, 1, 10), LocalDate.of(2026, 1, 12)), days -> new TreeMap<>(days).keySet()));
        // File 1001's first schedule link is 51 with date type adjustment 0; file 1003's is 52
        // with 45, the schedule RosterContextTest adjusts for 1003.
        assertEquals("1001=51/0 1003=52/45", text(service.getAttFileWsDyMap(Arrays.asList(1001L, 1003L),
                LocalDate.of(2026, 1, 1), LocalDate.of(2026, 1, 31)), links -> links.get(0).getLong("ws.id") + "/"
                + links.get(0).getLong("ws.shiftmode.datetypeadj")));
        // empty date types: plans from the schedule, actual days from the stored plan first
        RosterPersonModel person = new RosterPersonModel();
        person.setId("1001");
        RosterShiftModel line = new RosterShiftModel(person);
        line.getPlanRosterList().add(model("2026-01-07", "0"));
        line.getRealRosterList().add(model("2026-01-10", "1"));
        line.getRealRosterList().add(model("2026-01-11", "1"));
        line.getRealRosterList().add(model("2026-01-12", "1"));
        service.handleRosterWorkSchInfoData(Collections.singletonList(line));
        // The plan for 01-07 takes type 11 from the schedule. Among the actual days, 01-10 takes
        // 13 from the stored plan, 01-11 takes 12 from the schedule, and 01-12, which has neither,
        // stays null.
        assertEquals("11 13 12 null", line.getPlanRosterList().get(0).getDateType().getId() + " " + line.getRealRosterList()
                .stream().map(m -> String.valueOf(m.getDateType() == null ? null : m.getDateType().getId()))
                .collect(Collectors.joining(" ")));
    }

    /**
     * Only the date and roster type are set, so the date type is left null for
     * handleRosterWorkSchInfoData to fill.
     */
    private static RosterInfoModel model(String date, String rosterType) {
        RosterInfoModel model = new RosterInfoModel();
        model.setRosterDate(day(date));
        model.setRosterType(rosterType);
        return model;
    }

    @Test
    void permissionFilters() {
        FormShowParameter form = new FormShowParameter();
        form.setCheckRightAppId("wts");
        // User 1 gets a null auth filter, yet the form filter passes all four file rows.
        assertNull(service.getAttFileAuthQFilter());
        assertEquals("1001,1002,1003,1011", files(service.getRosterFileRightQFilter(form)));
        assertEquals("true", String.valueOf(service.getRosterPermResult().hasAllOrgPerm()));
        // With request org 0 the default org is 100; once the request org is 110, that org is
        // returned.
        assertEquals(100L, service.getDefaultOrgId());
        RequestContext.get().setOrgId(110L);
        assertEquals(110L, service.getDefaultOrgId());
        RequestContext.get().setOrgId(0L);
        // user 2: files of org 110 named F1001 (the old version); alone control: numbers F1002, F1003 in every org
        RequestContext.get().setCurrUserId(2L);
        assertEquals("1011", files(service.getAttFileAuthQFilter()));
        // A null parameter map gives user 2 the same single file as the plain auth filter.
        assertEquals("1011", files(service.getRosterFileRightQFilter((Map<String, String>) null)));
        assertEquals("[110] 110", service.getRosterPermResult(form).getHasPermOrgs() + " " + service.getDefaultOrgId(form));
        System.setProperty(ALONE_CONTROL, "true");
        // Alone control switches user 2's form and map filters to files 1002 and 1003. The
        // form-based permission result then reports all orgs with default 100, while the
        // no-argument result stays [110] with default 110.
        assertEquals("1002,1003", files(service.getRosterFileRightQFilter(form)));
        assertEquals("1002,1003", files(service.getRosterFileRightQFilter(Collections.emptyMap())));
        assertEquals("true 100", service.getRosterPermResult(form).hasAllOrgPerm() + " " + service.getDefaultOrgId(form));
        assertEquals("[110] 110", service.getRosterPermResult().getHasPermOrgs() + " " + service.getDefaultOrgId());
        // The usable filter leaves out file 1003. With the prefix "attfilebase", the same filter
        // applies to person rosters, and for person 502 only row 94 passes.
        assertEquals("1001,1002,1011", files(service.getAttFileUsableQFilter("")));
        assertEquals("94", ids(Arrays.asList(new HRBaseServiceHelper("wts_personroster").queryOriginalArray("id",
                new QFilter[]{service.getAttFileUsableQFilter("attfilebase"), new QFilter("attperson", "=", 502L)}))));
    }
}
