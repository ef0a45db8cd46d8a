/*
 * Builds, for each attendance file, a RosterShiftModel whose plan or real roster rows lay a
 * repeating cycle of shift boids over a date range. It reads from RosterDataService the files'
 * persons and their current rosters of the type, and also their work-schedule days unless holidays
 * are rostered. It then walks each file's days, skips those that need no change, and turns the
 * rest into rows that either carry an existing roster's boid or stand new. The finished list goes
 * through RosterDataService.handleRosterWorkSchInfoData before it is returned. The copy-roster
 * path reaches the same builder with its own cycle.
 */
package kd.wtc.wts.business.web.roster.cycleroster;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wts.business.web.roster.RosterDataService;
import kd.wtc.wts.common.enums.roster.RosterSourceEnum;
import kd.wtc.wts.common.enums.roster.RosterTypeEnum;
import kd.wtc.wts.common.model.RosterInfoModel;
import kd.wtc.wts.common.model.RosterPersonModel;
import kd.wtc.wts.common.model.RosterShiftModel;
import kd.wtc.wts.common.model.roster.RosterBO;
import kd.wtc.wts.common.model.roster.cycleroster.CycleRosterBO;
import kd.wtc.wts.common.model.roster.viewmodel.AttFileRosterVO;
import kd.wtc.wts.common.model.roster.viewmodel.RosterWorkSchVO;

/**
 * Rosters attendance files by a cycle of shifts repeated over a date range.
 */
public class CycleRosterService {
    private static final Log LOG = LogFactory.getLog(CycleRosterService.class);
    private static final CycleRosterService INS = WTCAppContextHelper.getBean(CycleRosterService.class);

    public static CycleRosterService getInstance() {
        return INS;
    }

    /**
     * The cycle's shifts over the range for each file of the BO, existing shifts replaced; a statutory
     * holiday of a file's work schedule is left out unless the BO rosters holidays too.
     */
    public List<RosterShiftModel> getRosterShiftModels(CycleRosterBO cycleRosterBO) {
        // The cycle path always replaces existing shifts; only holiday rostering comes from the
        // BO.
        return genCycleRosterShiftModels(cycleRosterBO.getAttFileBoIds(), cycleRosterBO.getStartDate(), cycleRosterBO.getEndDate(),
                cycleRosterBO.getRosterType(), cycleRosterBO.getShiftBoIds(), true, cycleRosterBO.isRosterHoliday());
    }

    /**
     * Lays the cycle of shift boids over [startDate, endDate], its first day on startDate, for each
     * file. A cycle day with shift 0 leaves the day as it is, and so does a day that has the shift
     * already, a day with another shift unless replaceExist, and a statutory holiday unless
     * rosterHoliday. Date types come from the files' work schedules.
     */
    public List<RosterShiftModel> genCycleRosterShiftModels(List<Long> attFileBoIds, Date startDate, Date endDate, String rosterType,
                                                            List<Long> cycleShiftBoIds, boolean replaceExist, boolean rosterHoliday) {
        // An empty file list is not rejected here: it yields an empty result.
        if (cycleShiftBoIds == null || cycleShiftBoIds.isEmpty() || startDate == null || endDate == null) {
            throw new KDBizException(ResManager.loadKDString("缺少排班的班次或日期范围。",
                    "CycleRosterService_0", "wtc-wts-business", new Object[0]));
        }
        // When start is after end the day loops never run and each file gets a model with no rows.
        LocalDate start = WTCDateUtils.toLocalDate(startDate);
        LocalDate end = WTCDateUtils.toLocalDate(endDate);
        RosterDataService rosterDataService = RosterDataService.getInstance();
        Map<Long, RosterPersonModel> rosterPersonMap = rosterDataService.getRosterPersonMap(attFileBoIds);
        Map<Long, Map<LocalDate, AttFileRosterVO>> currRosterInfoMap = rosterDataService.getCurrRosterInfoMap(attFileBoIds, start, end,
                new QFilter("rostertype", "=", rosterType));
        // With rosterHoliday no work schedule is read, so every workSchVO below is null and no day
        // is skipped as a holiday.
        Map<Long, Map<LocalDate, RosterWorkSchVO>> workSchInfoMap = rosterHoliday ? Collections.emptyMap()
                : rosterDataService.getRosterWorkSchInfo(attFileBoIds, start, end);
        List<RosterShiftModel> rosterShiftModels = new ArrayList<>(attFileBoIds.size());
        for (Long attFileBoId : attFileBoIds) {
            RosterPersonModel rosterPerson = rosterPersonMap.get(attFileBoId);
            if (rosterPerson == null) {
                // The file is not current: its rows carry it all the same, and the checks fail them.
                rosterPerson = new RosterPersonModel();
                rosterPerson.setId(String.valueOf(attFileBoId));
            }
            RosterShiftModel rosterShiftModel = new RosterShiftModel(rosterPerson);
            // A rosterType equal to the plan value fills the plan list; any other value fills the
            // real list.
            List<RosterInfoModel> rosterInfoModels = RosterTypeEnum.PLAN.getValue().equals(rosterType)
                    ? rosterShiftModel.getPlanRosterList() : rosterShiftModel.getRealRosterList();
            Map<LocalDate, AttFileRosterVO> currRosterMap = currRosterInfoMap.getOrDefault(attFileBoId, Collections.emptyMap());
            Map<LocalDate, RosterWorkSchVO> workSchVOMap = workSchInfoMap.getOrDefault(attFileBoId, Collections.emptyMap());
            // Restarted per file, so every file's cycle begins on startDate.
            int dayIndex = 0;
            for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1), dayIndex++) {
                // For a cycle of boids 11, 12, 0 over seven days, days 0 to 6 take 11, 12, 0, 11,
                // 12, 0, 11, and the two 0 days are skipped below.
                long shiftBoId = cycleShiftBoIds.get(dayIndex % cycleShiftBoIds.size());
                RosterWorkSchVO workSchVO = workSchVOMap.get(day);
                // && binds tighter than ||: shift 0 always skips, while the holiday test applies
                // only to days with work schedule info.
                if (shiftBoId == 0L || workSchVO != null && isHoliday(workSchVO.getHoliday())) {
                    continue;
                }
                AttFileRosterVO attFileRosterVO = currRosterMap.get(day);
                RosterBO rosterBO = attFileRosterVO == null ? null : attFileRosterVO.getRosterBO(rosterType);
                RosterInfoModel rosterInfoModel = new RosterInfoModel();
                if (rosterBO != null) {
                    // An existing shift equal to the cycle's is skipped. An existing 7 against a
                    // cycle 5 is skipped unless replaceExist. An existing roster with shift 0 is
                    // always filled.
                    if (rosterBO.getShiftBoId() == shiftBoId || rosterBO.getShiftBoId() != 0L && !replaceExist) {
                        continue;
                    }
                    // Save type 1 carries the existing roster's boid and keeps its lock.
                    rosterInfoModel.setSaveType("1");
                    rosterInfoModel.setBoId(String.valueOf(rosterBO.getBoid()));
                    rosterInfoModel.setLock(rosterBO.isLock());
                } else {
                    // Save type 2 is used when the day has no roster of this type; the new row
                    // starts unlocked and not plan-complete.
                    rosterInfoModel.setSaveType("2");
                    rosterInfoModel.setLock(Boolean.FALSE);
                    rosterInfoModel.setPlanComplete(Boolean.FALSE);
                }
                Date rosterDate = WTCDateUtils.toDate(day);
                rosterInfoModel.setHasRoster(Boolean.TRUE);
                rosterInfoModel.setRosterDate(rosterDate);
                rosterInfoModel.setRosterDateStr(HRDateTimeUtils.format(rosterDate, "yyyy-MM-dd"));
                rosterInfoModel.setRosterType(rosterType);
                rosterInfoModel.setRosterSource(RosterSourceEnum.CUSTOMER.getCode());
                rosterInfoModel.setShiftBoId(String.valueOf(shiftBoId));
                rosterInfoModels.add(rosterInfoModel);
            }
            // Added even when it has no rows, so the result holds one model per entry of
            // attFileBoIds, in that order.
            rosterShiftModels.add(rosterShiftModel);
        }
        // Runs once on the whole list, after every file's rows are built.
        rosterDataService.handleRosterWorkSchInfoData(rosterShiftModels);
        LOG.info("CycleRosterService.genCycleRosterShiftModels:files:{},cycleDays:{},{}~{}", attFileBoIds.size(),
                cycleShiftBoIds.size(), start, end);
        return rosterShiftModels;
    }

    /**
     * Any non-blank value other than 0 counts as a holiday.
     */
    private boolean isHoliday(String holiday) {
        return StringUtils.isNotBlank(holiday) && !"0".equals(holiday);
    }
}
