// Stand-in of a neighbouring module: reads and saves of person rosters and work-schedule days.
package kd.wtc.wtbs.business.web;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.history.service.WTCCommonHisService;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class WTCRosterService {

    private static final String PERSON_ROSTER = "wts_personroster";
    private static final String WORK_SCH_ENTRY_PROPS = "fid,workdate,shiftid,holidayid,datetype datetype.id,"
            + "datepropertyid datepropertyid.id,oridatetype oridatetype.id,oridatepropertyid oridatepropertyid.id";

    private WTCRosterService() {
    }

    /**
     * One row per file, day and roster type, in the order given; of rows sharing them the one
     * modified last stays. A row without file and day counts by its id.
     */
    public static DynamicObject[] getDistinctDys(DynamicObject[] rosterDys) {
        Map<String, DynamicObject> distinct = new LinkedHashMap<>(rosterDys.length * 2);
        for (DynamicObject rosterDy : rosterDys) {
            long fileBoId = WTCDynamicObjectUtils.getBaseDataId(rosterDy, "attfilebase");
            fileBoId = fileBoId == 0L ? rosterDy.getLong("attfilebase.id") : fileBoId;
            Date rosterDate = rosterDy.getDate("rosterdate");
            String key = fileBoId == 0L || rosterDate == null ? "id" + rosterDy.getPkValue()
                    : fileBoId + WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd") + rosterDy.getString("rostertype");
            DynamicObject kept = distinct.get(key);
            if (kept == null || !isBefore(rosterDy.getDate("modifytime"), kept.getDate("modifytime"))) {
                distinct.put(key, rosterDy);
            }
        }
        return distinct.values().toArray(new DynamicObject[0]);
    }

    private static boolean isBefore(Date date, Date other) {
        return other != null && (date == null || date.before(other));
    }

    /** Saves person rosters as history versions: each becomes the current version of its boid. */
    public static void saveRosterData(DynamicObject[] rosterDys) {
        if (rosterDys.length > 0) {
            WTCCommonHisService.saveNotTimeHisModelData(rosterDys, PERSON_ROSTER);
        }
    }

    /** Current person rosters of the files on the days of [startDate, endDate], and the extra filter. */
    public static DynamicObject[] getPersonRosterWithFilter(String selectProps, Collection<Long> attFileBoIds,
            Date startDate, Date endDate, QFilter qFilter) {
        QFilter filter = new QFilter("attfilebase", "in", attFileBoIds).and("rosterdate", ">=", startDate)
                .and("rosterdate", "<=", endDate).and(WTCHisServiceHelper.isCurrentVersion(true));
        return getDistinctDys(new HRBaseServiceHelper(PERSON_ROSTER).query(selectProps == null ? "" : selectProps,
                new QFilter[]{filter, qFilter}));
    }

    /** The days of the work schedules in [startDate, endDate], keyed by schedule id + "yyyy-MM-dd". */
    public static Map<String, DynamicObject> getWorkScheduleEntryMap(Date startDate, Date endDate,
            Set<Long> workScheduleIds) {
        QFilter filter = new QFilter("fid", "in", workScheduleIds).and("workdate", ">=", startDate)
                .and("workdate", "<=", endDate);
        Map<String, DynamicObject> entryMap = new HashMap<>();
        for (DynamicObject entry : new HRBaseServiceHelper("wtbd_workscheduleentryq")
                .queryOriginalArray(WORK_SCH_ENTRY_PROPS, filter.toArray(), "workdate")) {
            entryMap.put(entry.getLong("fid") + WTCDateUtils.date2Str(entry.getDate("workdate"), "yyyy-MM-dd"), entry);
        }
        return entryMap;
    }
}
