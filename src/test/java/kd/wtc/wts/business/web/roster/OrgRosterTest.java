/*
 * Exercises the admin org roster flow for orgs 200 and 201 over 2026-01-05 to 2026-01-11. One test
 * validates the cells, saves the successful ones and reads them back. The other turns org cells
 * into member rosters and saves those. Both check shifts and history versions in the stored rows.
 * A cell is written as "date shift saveType" with an optional fourth token that is either "lock"
 * or a bo id.
 */
package kd.wtc.wts.business.web.roster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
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
import kd.wtc.wts.business.web.roster.log.RosterLogService;
import kd.wtc.wts.common.enums.roster.RosterOpTypeEnum;
import kd.wtc.wts.common.model.RosterAdminOrgModel;
import kd.wtc.wts.common.model.RosterInfoModel;
import kd.wtc.wts.common.model.RosterPersonModel;
import kd.wtc.wts.common.model.RosterShiftModel;
import kd.wtc.wts.common.model.roster.RosterOrgValidateResult;
import kd.wtc.wts.common.model.roster.RosterValidateResult;
import kd.wtc.wts.common.model.roster.log.RosterAddLogParam;

class OrgRosterTest {
    private static final Date START = d("2026-01-05");
    private static final Date END = d("2026-01-11");

    @AfterEach
    void tearDown() {
        // Clears the roster context that the second test initialises, so it cannot carry into a
        // later test.
        RosterContext.remove();
    }

    @BeforeEach
    void setUp() {
        DB.reset();
        Seed.load("seed/roster.txt");
        Seed.load("seed/orgroster.txt");
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(100L);
    }

    private static Date d(String day) {
        return WTCDateUtils.str2Date(day, "yyyy-MM-dd");
    }

    /**
     * Each cell sets only its dates, shift, save type, lock flag and bo id; the org model's own
     * range is always START to END.
     */
    private static RosterAdminOrgModel org(long adminOrgId, String... cells) {
        RosterAdminOrgModel model = new RosterAdminOrgModel(String.valueOf(adminOrgId), START, END);
        for (String cell : cells) {
            String[] p = cell.split(" ");
            RosterInfoModel info = new RosterInfoModel();
            info.setRosterDate(d(p[0]));
            info.setRosterDateStr(p[0]);
            info.setShiftBoId(p[1]);
            info.setSaveType(p[2]);
            info.setLock(p.length > 3 && p[3].equals("lock"));
            // A fourth token other than "lock" becomes the bo id, and a lock cell gets no bo id.
            // For example, "2026-01-09 32 1 303" gives bo id 303 and no lock.
            info.setBoId(p.length > 3 && !p[3].equals("lock") ? p[3] : null);
            model.getAdminOrgRosterList().add(info);
        }
        return model;
    }

    /**
     * Lists every version of one bo id, ordered by iscurrentversion and then id, which puts old
     * versions first in the expected strings. A current version prints its own id, an old one
     * prints "old", and each is followed by its shift.
     */
    private static String versions(String entity, long boId) {
        return Arrays.stream(new HRBaseServiceHelper(entity).queryOriginalArray("id,shift,iscurrentversion",
                        new QFilter[]{new QFilter("boid", "=", boId)}, "iscurrentversion,id"))
                .map(dy -> (dy.getBoolean("iscurrentversion") ? String.valueOf(dy.getLong("id")) : "old") + " "
                        + dy.getLong("shift"))
                .collect(Collectors.joining(", "));
    }

    @Test
    void orgRosterIsValidatedPerOrgAndSavedAsHistoryVersions() {
        List<RosterAdminOrgModel> models = Arrays.asList(
                org(200, "2026-01-05 35 2", "2026-01-06 31 2", "2026-01-07 31 1 lock", "2026-01-10 31 2",
                        "2026-01-11 33 2", "2026-01-08 31 0"),
                org(201, "2026-01-08 34 2", "2026-01-09 32 1 303"));
        RosterOrgValidateResult result = RosterValidateService.getInstance().validateOrgRoster(models,
                Arrays.asList(200L, 201L), START, END);

        // Eight cells are sent, and seven come back in getAllDataList.
        assertEquals(7, result.getAllDataList().size());
        // Org 200 fails on the locked 01-07 cell, on 01-05 and 01-06 overlapping each other in
        // both directions, and on 01-10 overlapping 01-09, a day not among the cells sent. Org 201
        // fails on 01-08 because shift Late is not in effect. The TreeMap fixes the key order for
        // the comparison.
        assertEquals("{200=[Sales: 2026-01-07的排班已锁定。, "
                + "Sales: 2026-01-05的班次与2026-01-06的班次时间重叠。, "
                + "Sales: 2026-01-06的班次与2026-01-05的班次时间重叠。, "
                + "Sales: 2026-01-10的班次与2026-01-09的班次时间重叠。], "
                + "201=[Service: 2026-01-08的班次Late未生效。]}",
                new TreeMap<>(result.getFailMsgMap()).toString());

        RosterDataService.getInstance().saveAdminOrgRoster(result.getSuccessList());
        Map<Long, Map<Date, DynamicObject>> stored = RosterDataService.getInstance()
                .queryOrgRosterData(Arrays.asList(200L, 201L), START, END);
        // Org 200 keeps 07=31, 09=35 and 11=33, and org 201 keeps 09=32. The failed days and the
        // save type 0 cell on 01-08 leave no row, and 09=35 was not among the cells sent.
        assertEquals("{200={07=31, 09=35, 11=33}, 201={09=32}}", new TreeMap<>(stored).entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue().values().stream()
                        .map(dy -> WTCDateUtils.date2Str(dy.getDate("rosterdate"), "dd") + "=" + dy.getLong("shift"))
                        .collect(Collectors.joining(", ", "{", "}")))
                .collect(Collectors.joining(", ", "{", "}")));
        // Updating bo id 303 keeps shift 31 as an old version and makes 303 the current version,
        // with shift 32.
        assertEquals("old 31, 303 32", versions("wts_orgroster", 303L));
    }

    @Test
    void orgCellsBecomeMembersRosters() {
        // Cell 01-07 has shift 0 and is paired with a delete entry for shift 31 on the same date.
        RosterAdminOrgModel org200 = org(200, "2026-01-05 33 1", "2026-01-06 31 2", "2026-01-07 0 1", "2026-01-08 31 0");
        org200.getDelAdminOrgRosterMap().put("2026-01-07", "31");
        List<RosterAdminOrgModel> models = Arrays.asList(org200, org(201, "2026-01-05 32 2"));
        RosterAddLogParam param = RosterLogService.getInstance().genRosterLogAddParam(Arrays.asList(1001L, 1002L), models,
                START, END, RosterOpTypeEnum.BATCH_ROSTER_ADMINORG);
        RosterContext.init(param);
        // People are grouped by affiliated admin org, the key each org's cells are matched
        // against; RosterDataServiceReadTest shows file 1001 in org 200 and file 1002 in org 201.
        Map<Long, List<RosterPersonModel>> persons = RosterDataService.getInstance()
                .getRosterPersonMap(param.attFileBaseIds).values().stream()
                .collect(Collectors.groupingBy(RosterPersonModel::getAffiliateAdminOrgId));
        List<RosterShiftModel> lines = RosterDataService.getInstance().getRosterShiftModels(models,
                Arrays.asList(200L, 201L), START, END, persons);
        // Org 200's cells reach file 1001 as 01-06 with shift 31 and 01-07 with shift 0 and save
        // type 3. The 01-05 and 01-08 cells do not appear, and org 201's cell reaches file 1002
        // unchanged.
        assertEquals("1001 [2026-01-06 31 2, 2026-01-07 0 3], 1002 [2026-01-05 32 2]", lines.stream()
                .sorted(Comparator.comparing(line -> line.getRosterPerson().getId()))
                .map(line -> line.getRosterPerson().getId() + " " + line.getRealRosterList().stream()
                        .map(i -> i.getRosterDateStr() + " " + i.getShiftBoId() + " " + i.getSaveType())
                        .collect(Collectors.toList()))
                .collect(Collectors.joining(", ")));

        RosterValidateResult result = RosterDataService.getInstance().saveRosterData(lines, param);
        assertEquals(3, result.getSuccessList().size());
        // Among current rows of roster type 1, file 1001 on 01-05 still has shift 31 with roster
        // source 1. The three saved cells have source 2, and the 01-07 cell has shift 0.
        assertEquals("1001 05 31 1, 1001 06 31 2, 1001 07 0 2, 1002 05 32 2", Arrays.stream(new HRBaseServiceHelper(
                        "wts_personroster").queryOriginalArray("attfilebase,rosterdate,shift,rostersource", new QFilter[]{
                        new QFilter("rostertype", "=", "1"), new QFilter("iscurrentversion", "=", true)}, "attfilebase,rosterdate"))
                .map(dy -> dy.getLong("attfilebase") + " " + WTCDateUtils.date2Str(dy.getDate("rosterdate"), "dd") + " "
                        + dy.getLong("shift") + " " + dy.getString("rostersource"))
                .collect(Collectors.joining(", ")));
        // Bo id 95 keeps shift 31 as an old version, and its current version, id 95, now has shift
        // 0.
        assertEquals("old 31, 95 0", versions("wts_personroster", 95L));
    }
}
