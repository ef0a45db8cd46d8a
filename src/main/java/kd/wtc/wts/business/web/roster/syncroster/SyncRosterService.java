/*
 * Builds plan-roster (rostertype "0") change sets for attendance files from the work-schedule
 * entries they are bound to, and saves them where a method does its own saving. getSyncRosterData,
 * genWorkSchSyncData and genFileSyncRosterData each walk every file day by day and compare the
 * schedule entry for the day with the roster already stored. From that comparison they emit
 * RosterInfoModel rows: inserts with save type "2", updates with save type "3", and removals with
 * save type "-2", gathered per file in a RosterShiftModel. The work-schedule and file-driven paths
 * read existing rosters through the thread-bound RosterContext, which must be initialised for the
 * files and the date range before they run. handleFileSyncRosterParam must fill the file
 * parameter's dates before executeAutoSyncRosterByFile or genFileSyncRosterData use it.
 */
package kd.wtc.wts.business.web.roster.syncroster;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.WTCRosterService;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wts.business.web.roster.RosterContext;
import kd.wtc.wts.business.web.roster.RosterDataService;
import kd.wtc.wts.business.web.roster.RosterValidateService;
import kd.wtc.wts.business.web.roster.log.RosterLogService;
import kd.wtc.wts.business.web.roster.task.RosterTaskService;
import kd.wtc.wts.common.constants.roster.RosterKDString;
import kd.wtc.wts.common.enums.roster.RosterOpTypeEnum;
import kd.wtc.wts.common.enums.roster.RosterSourceEnum;
import kd.wtc.wts.common.enums.roster.RosterTypeEnum;
import kd.wtc.wts.common.enums.roster.RosterValidTypeEnum;
import kd.wtc.wts.common.model.RosterInfoModel;
import kd.wtc.wts.common.model.RosterPersonModel;
import kd.wtc.wts.common.model.RosterShiftModel;
import kd.wtc.wts.common.model.RosterSyncModel;
import kd.wtc.wts.common.model.roster.FailMsgVo;
import kd.wtc.wts.common.model.roster.RosterBO;
import kd.wtc.wts.common.model.roster.RosterValidateResult;
import kd.wtc.wts.common.model.roster.log.RosterAddLogParam;
import kd.wtc.wts.common.model.roster.syncroster.SyncRosterFileModel;
import kd.wtc.wts.common.model.roster.syncroster.SyncRosterFileParam;
import kd.wtc.wts.common.model.roster.syncroster.SyncRosterParam;
import kd.wtc.wts.common.model.roster.syncroster.WorkSchSyncParam;
import kd.wtc.wts.common.model.roster.viewmodel.AttFileRosterVO;
import kd.wtc.wts.common.model.roster.viewmodel.RosterWorkSchVO;
import kd.wtc.wts.common.util.RosterSysParamQueryUtil;

/**
 * @see 考勤表同步排班数据
 */
public class SyncRosterService {

    /**
	 * 日志
	 */
	private static final Log LOG = LogFactory.getLog(SyncRosterService.class);
	/**
	 * 实例
	 */
	private static final SyncRosterService INS =
            WTCAppContextHelper.getBean(SyncRosterService.class.getName(), SyncRosterService.class);

	/**
	 * Returns the instance looked up from the application context when the class loads, so callers
	 * share one stateless service.
	 */
	public static SyncRosterService getInstance() {
		return INS;
	}
    /**
     * Shared helper on the personal roster entity, used only to create empty roster objects in
     * genPersonRoster.
     */
    private static final HRBaseServiceHelper ROSTERHELPER = new HRBaseServiceHelper("wts_personroster");
    /**
     * Fields of the attendance file that getRosterSyncModel reads; a field removed here makes that
     * method's getLong or getDate lookups fail.
     */
    private static final String SELECT_ATTFILE_PROPERTY = "id,attperson,boid,bsed,bsled,startdate";

    /**
     * @see 获取考勤表关联的工作日程中的班次排班数据
     */
    public List<RosterShiftModel> getSyncRosterData(SyncRosterParam syncRosterParam) {
        // Walks every day of the closed range [startDate, endDate] for each requested file and
        // compares the work-schedule entry with the existing plan roster. A day with an entry
        // becomes an insert or an update unless a flag says to skip it. When isDeleteNoSch is set,
        // a day without an entry produces removals of the existing plan and actual rosters.
        LOG.info("SyncRosterService.getSyncRosterData.params:{},{},{}", syncRosterParam.getStartDate(),
                syncRosterParam.getEndDate(), syncRosterParam.isCover());

        // Sized for one RosterShiftModel per file, because every requested file gets a model,
        // including files with no linked work schedule.
        List<RosterShiftModel> rosterDataList = Lists.newArrayListWithCapacity(syncRosterParam.getAttFileBoIds().size());
        LocalDate startLocalDate = WTCDateUtils.toLocalDate(syncRosterParam.getStartDate());
        LocalDate endLocalDate = WTCDateUtils.toLocalDate(syncRosterParam.getEndDate());
        //已经排班数据
        Map<Long, Map<LocalDate, AttFileRosterVO>> currRosterInfoMap = RosterDataService.getInstance()
                .getCurrRosterInfoMap(syncRosterParam.getAttFileBoIds(), startLocalDate, endLocalDate,
                        new QFilter("rostertype", "=", "0"));
        //排班工作日程班次信息
        Map<Long, Map<LocalDate, RosterWorkSchVO>> rosterWorkSchInfoMap = RosterDataService.getInstance()
                .getRosterWorkSchInfo(syncRosterParam.getAttFileBoIds(), startLocalDate, endLocalDate);
        //考勤表信息
        Map<Long, RosterPersonModel> rosterPersonMap = RosterDataService.getInstance()
                .getRosterPersonMap(syncRosterParam.getAttFileBoIds());
        // The loop bound is the raw end timestamp, so a day is visited only while the calendar
        // time is at or before it, including its time of day.
        long endTime = syncRosterParam.getEndDate().getTime();
        // One Calendar is reused for all files; it is reset to the start date for each file before
        // that file's day loop.
        Calendar calendar = Calendar.getInstance();
        for (Long attFileBoId : syncRosterParam.getAttFileBoIds()) {
            // The model is added before any check, so a file whose schedule map is missing still
            // appears in the result and carries only a failure message.
            RosterShiftModel rosterShiftModel = new RosterShiftModel(rosterPersonMap.get(attFileBoId));
            rosterDataList.add(rosterShiftModel);
            // May be null when the file has no plan roster in the range; the day loop treats that
            // the same as having no roster on every day.
            Map<LocalDate, AttFileRosterVO> oldDataMap = currRosterInfoMap.get(attFileBoId);
            Map<LocalDate, RosterWorkSchVO> workSchVOMap = rosterWorkSchInfoMap.get(attFileBoId);
            // A file with no linked work-schedule data gets a single NOT_RELATED_WORKSCH failure
            // message, and none of its days are processed.
            if (workSchVOMap == null) {
                FailMsgVo failMsgVo = new FailMsgVo();
                failMsgVo.setRosterType(RosterTypeEnum.PLAN.getValue());
                failMsgVo.setValidateType(RosterValidTypeEnum.NOT_RELATED_WORKSCH.getValidType());
                failMsgVo.setFailMsg(RosterKDString.TIP_NOT_RELATED_WORKSCH.loadKDString());
                rosterShiftModel.setUnExeFailMsgVo(Collections.singletonList(failMsgVo));
                continue;
            }
            calendar.setTime(syncRosterParam.getStartDate());
            for (; calendar.getTimeInMillis() <= endTime; calendar.add(Calendar.DAY_OF_YEAR, 1)) {
                LocalDate currDate = WTCDateUtils.getLocalDateByCalendarIns(calendar);
                // Existing roster for the day: the plan part is compared with the schedule, and
                // the actual part is read only when removing.
                AttFileRosterVO attFileRosterVO = oldDataMap != null ? oldDataMap.get(currDate) : null;
                RosterWorkSchVO rosterWorkSchVO = workSchVOMap.get(currDate);
                if (rosterWorkSchVO != null) {
                    RosterInfoModel rosterInfoModel = new RosterInfoModel();
                    // An existing plan roster turns the row into an update (save type "3") that
                    // keeps the stored boid and lock flag. It can still be dropped by the
                    // incremental, cover and same-data checks that follow.
                    if (attFileRosterVO != null && attFileRosterVO.getPlanRosterData() != null) {
                        RosterBO planRosterData = attFileRosterVO.getPlanRosterData();
                        // In incremental mode only days whose plan roster has no shift (shift id
                        // 0) are filled, so any day that already has a shift is left as it is.
                        if (syncRosterParam.isIncUpdate() && planRosterData.getShiftBoId() != 0) {
                            continue;
                        }
                        rosterInfoModel.setBoId(String.valueOf(planRosterData.getBoid()));
                        rosterInfoModel.setSaveType("3");
                        rosterInfoModel.setLock(planRosterData.isLock());
                        // Without cover, a plan roster flagged as changing is left alone. With
                        // cover set, it is overwritten and the new row clears the flag through
                        // setChanging(false).
                        if (!syncRosterParam.isCover() && planRosterData.isChanging()) {
                            continue;
                        }
                        // Drops days where the work schedule, shift, date type and holiday all
                        // match already, so unchanged days send no rows.
                        if (syncRosterParam.isSkipSameData()
                                && this.isSameRoster(rosterWorkSchVO, planRosterData)) {
                            continue;
                        }
                    } else {
                        // No plan roster yet: the row is an insert (save type "2") that starts
                        // unlocked and not plan-complete.
                        rosterInfoModel.setSaveType("2");
                        rosterInfoModel.setLock(Boolean.FALSE);
                        rosterInfoModel.setPlanComplete(Boolean.FALSE);
                    }
                    // Every row emitted from here carries the day's schedule values, and its
                    // source is set to SCHEDULE, whether it inserts or updates.
                    rosterInfoModel.setHasRoster(Boolean.TRUE);
                    Date date = calendar.getTime();
                    rosterInfoModel.setRosterDate(date);
                    rosterInfoModel.setRosterDateStr(HRDateTimeUtils.format(date, "yyyy-MM-dd"));
                    rosterInfoModel.setRosterType("0");
                    rosterInfoModel.setRosterSource(RosterSourceEnum.SCHEDULE.getCode());
                    rosterInfoModel.setHoliday(rosterWorkSchVO.getHoliday());
                    rosterInfoModel.setDateType(rosterWorkSchVO.getDateType());
                    rosterInfoModel.setDateAttribute(rosterWorkSchVO.getDateProp());
                    rosterInfoModel.setShiftBoId(String.valueOf(rosterWorkSchVO.getShiftId()));
                    rosterInfoModel.setChanging(false);
                    rosterInfoModel.setWorkSchId(String.valueOf(rosterWorkSchVO.getWorkSchId()));
                    rosterInfoModel.setOriginDateType(rosterWorkSchVO.getOriginDateType());
                    rosterInfoModel.setOriginDateProp(rosterWorkSchVO.getOriginDateProp());
                    rosterShiftModel.getPlanRosterList().add(rosterInfoModel);
                } else {
                    // Removal happens only when isDeleteNoSch is set and the day has no schedule
                    // entry. Existing rosters whose source is already RM, or whose shift id is 0,
                    // are left untouched, so running the sync again does not emit the same
                    // removals twice.
                    if (syncRosterParam.isDeleteNoSch()) {
                        if (attFileRosterVO != null
                                && attFileRosterVO.getPlanRosterData() != null
                                && !RosterSourceEnum.RM.getCode().equals(attFileRosterVO.getPlanRosterData().getRosterSource())
                                && attFileRosterVO.getPlanRosterData().getShiftBoId() != 0L) {
                            RosterInfoModel rosterInfoModel = new RosterInfoModel();
                            // The removal row takes the stored roster's date and boid, and its
                            // source is RM, the value the guard above checks.
                            rosterInfoModel.setSaveType("-2");
                            rosterInfoModel.setRosterDate(attFileRosterVO.getPlanRosterData().getRosterDate());
                            rosterInfoModel.setRosterType("0");
                            rosterInfoModel.setRosterSource(RosterSourceEnum.RM.getCode());
                            rosterInfoModel.setBoId(String.valueOf(attFileRosterVO.getPlanRosterData().getBoid()));
                            rosterShiftModel.getPlanRosterList().add(rosterInfoModel);
                        }
                        // The actual roster (rostertype "1") is checked independently of the plan
                        // roster, and its removal row goes into the real roster list.
                        if (attFileRosterVO != null
                                && attFileRosterVO.getActualRosterData() != null
                                && !RosterSourceEnum.RM.getCode().equals(attFileRosterVO.getActualRosterData().getRosterSource())
                                && attFileRosterVO.getActualRosterData().getShiftBoId() != 0L) {
                            RosterInfoModel rosterInfoModel = new RosterInfoModel();
                            rosterInfoModel.setSaveType("-2");
                            rosterInfoModel.setRosterDate(attFileRosterVO.getActualRosterData().getRosterDate());
                            rosterInfoModel.setRosterType("1");
                            rosterInfoModel.setRosterSource(RosterSourceEnum.RM.getCode());
                            rosterInfoModel.setBoId(String.valueOf(attFileRosterVO.getActualRosterData().getBoid()));
                            rosterShiftModel.getRealRosterList().add(rosterInfoModel);
                        }
                    }
                }
            }
        }
        return rosterDataList;
    }

    /**
     * True only when the schedule entry and the stored plan roster match on work schedule, shift,
     * date type id and holiday. A date type that is null on either side always counts as
     * different, so such days are never skipped as the same.
     */
    private boolean isSameRoster(RosterWorkSchVO rosterWorkSchVO, RosterBO planRosterData) {
        boolean isSameWsAndShift = HRObjectUtils.equals(rosterWorkSchVO.getWorkSchId(), planRosterData.getWorkSchId())
                && HRObjectUtils.equals(rosterWorkSchVO.getShiftId(), planRosterData.getShiftBoId());
        boolean isSameDateType = rosterWorkSchVO.getDateType() != null && planRosterData.getDateType() != null
                && HRObjectUtils.equals(rosterWorkSchVO.getDateType().getId(), planRosterData.getDateType().getId());
        boolean isSameHoliday = HRObjectUtils.equals(rosterWorkSchVO.getHoliday(), planRosterData.getHoliday());
        return isSameWsAndShift && isSameDateType && isSameHoliday;
    }

    /**
     * @see 判断周期内存在排班的考勤表数据BoId
     */
    public Set<Long> getHasWorkSchFileIds(Date startDate, Date endDate, Collection<Long> attFileBoIds) {
        // Dotted paths into the work-schedule reference of each file-schedule row, giving that
        // schedule's generation window.
        String genStartDateField = AttFileScheduleEnum.WS.getKey() + '.' + "floorgendate";
        String genEndDateField = AttFileScheduleEnum.WS.getKey() + '.' + "ceilinggendate";
        AttFileScheduleQueryParam queryParam = new AttFileScheduleQueryParam();
        queryParam.setStartDate(startDate);
        queryParam.setEndDate(endDate);
        queryParam.setProperties("id, attfileid,attfileid.id,attfilevid, bsed, bsled," + genStartDateField + ","
                + genEndDateField);
        // A null collection leaves the file filter unset, so the query is limited only by the date
        // range.
        if (attFileBoIds != null) {
            queryParam.setFileBoIdSet(new HashSet<>(attFileBoIds));
        }
        //key为attFileBoId
        Map<Long, List<DynamicObject>> attFileSchMap = AttFileScheduleServiceImpl.getInstance()
                .queryAttFileSchedule(AttFileScheduleEnum.WS, queryParam);
        // Holds a file's boid once any of its work-schedule rows overlaps the query range; the
        // loop moves to the next file after the first hit.
        Set<Long> resultSet = Sets.newHashSetWithExpectedSize(attFileSchMap.size());
        for (Map.Entry<Long, List<DynamicObject>> schEntry : attFileSchMap.entrySet()) {
            for (DynamicObject wsEntry : schEntry.getValue()) {
                //取 排班工作日程和考勤表工作日程范围交集，判断查询时间范围与交集的关系
                Date bsed = wsEntry.getDate("bsed");
                Date bsled = wsEntry.getDate("bsled");
                Date genStartDate = wsEntry.getDate(genStartDateField);
                Date genEndDate = wsEntry.getDate(genEndDateField);
                // Rows missing any bound are logged and skipped rather than risking a null
                // comparison.
                if (bsed == null || bsled == null || genStartDate == null || genEndDate == null) {
                    LOG.info("SyncRoster.log.warn,attFileId:{}:WorkSch.Data.err", schEntry.getKey());
                    continue;
                }
                // The usable window is the intersection of the row's [bsed, bsled] with the
                // schedule's generation window. For example, bsed on day 1, bsled on day 100 and
                // generation on days 30 to 60 give days 30 to 60.
                Date maxStartDate = bsed.after(genStartDate) ? bsed : genStartDate;
                Date minEndDate = bsled.before(genEndDate) ? bsled : genEndDate;
                // An empty intersection (end before start) cannot overlap the query, so the row is
                // ignored.
                if (minEndDate.compareTo(maxStartDate) < 0) {
                    continue;
                }
                // Overlap holds when the query start or the query end falls inside the window, or
                // when the query covers the whole window. With window days 30 to 60, a query for
                // days 50 to 90 is caught by startCross, and a query for days 10 to 90 by the
                // third clause.
                boolean startCross = startDate.compareTo(maxStartDate) >= 0 && startDate.compareTo(minEndDate) <= 0;
                boolean endCross = endDate.compareTo(maxStartDate) >= 0 && endDate.compareTo(minEndDate) <= 0;
                if (startCross || endCross || (startDate.compareTo(maxStartDate) < 0 && endDate.compareTo(minEndDate) > 0)) {
                    resultSet.add(schEntry.getKey());
                    break;
                }
            }
        }
        return resultSet;
    }

    /**
     * @see 同步排班及查询参数对象
     */
    private Tuple<Date, Date> getRosterSyncModel(List<DynamicObject> dynamicObjectList, Map<Long,Long> requestParam,
                                                 Integer yearRange, List<RosterSyncModel> rosterSyncModelList) {
        // Collects each file's start and clipped end so the overall minimum and maximum can be
        // returned. The method fills rosterSyncModelList as a side effect, in the same order as
        // the file rows.
        List<Date> dateList = new ArrayList<>(10);
        for(DynamicObject attFileDy : dynamicObjectList) {
            Long attFileBoId = attFileDy.getLong("boid");
            long attPersonId = attFileDy.getLong("attperson");
            long attFileId = attFileDy.getLong("id");
            Date startDate = attFileDy.getDate("startdate");
            Date date = attFileDy.getDate("bsled");
            // The sync end is the earlier of bsled and startdate plus yearRange years. For
            // example, with yearRange 5 and bsled further away, the end is startdate plus 5 years.
            Date addDate = WTCDateUtils.add(startDate, Calendar.YEAR, yearRange);
            Date endDate = date.compareTo(addDate) > 0 ? addDate : date;
            // requestParam maps a file id to a work-schedule id; a file missing from the map gets
            // a null schedule id in its model.
            Long workScheduleId = requestParam.get(attFileId);
            RosterSyncModel model = new RosterSyncModel(attFileBoId, attFileId, startDate, endDate, attPersonId, workScheduleId);
            rosterSyncModelList.add(model);
            dateList.add(startDate);
            dateList.add(endDate);
        }
        // After sorting, the first and last entries are the earliest start and the latest end
        // across all files. The list must not be empty, so callers pass at least one file.
        Collections.sort(dateList);
        return new Tuple(dateList.get(0),dateList.get(dateList.size()-1));
    }

    /**
     * @see 生成排班日历
     */
    private List<DynamicObject> genPersonRoster(List<RosterSyncModel> subRosterSyncModelList,
                                   Map<String, DynamicObject> workScheduleEntryMap) {
        // Builds unsaved plan-roster objects for each model, one per day that has a work-schedule
        // entry, reading entries by the key of schedule id plus yyyy-MM-dd.
        List<DynamicObject> rosterDataList = new ArrayList<>(10);
        for (RosterSyncModel rosterSyncModel : subRosterSyncModelList) {
            Long workScheduleId = rosterSyncModel.getWorkScheduleId();
            // Copies the dates so advancing rosterDate never changes the dates held by the model.
            Date startDate = new Date(rosterSyncModel.getStartDate().getTime());
            Date endDate = new Date(rosterSyncModel.getEndDate().getTime());
            // 计算两个日期之间的天数
            int daysBetween = WTCDateUtils.daysBetween(startDate, endDate);
            // 从start开始循环，直到达到end
            Date rosterDate = startDate;
            // Steps exactly daysBetween days from startDate, so which end days are covered follows
            // from how WTCDateUtils.daysBetween counts.
            for (int i = 0; i < daysBetween; i++) {
                String key = workScheduleId + WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
                DynamicObject workScheduleEntry = workScheduleEntryMap.get(key);
                // A day with no schedule entry produces no object, but the date still moves on, so
                // the following days stay aligned with their keys.
                if (workScheduleEntry == null) {
                    rosterDate = WTCDateUtils.getCustomDate(rosterDate, 1);
                    continue;
                }
                DynamicObject rosterDy = ROSTERHELPER.generateEmptyDynamicObject();
                rosterDy.set("attperson", rosterSyncModel.getAttPersonId());
                rosterDy.set("attfilebase", rosterSyncModel.getAttFileBaseBoId());
                rosterDy.set("rostertype", "0");
                rosterDy.set("rosterdate", rosterDate);
                rosterDy.set("ischange", Boolean.FALSE);
                rosterDy.set("plancomplete", Boolean.FALSE);
                rosterDy.set("islock", Boolean.FALSE);
                rosterDy.set("rostersource", "1");
                // New records start with boid 0; later validation and exclusion of existing data
                // decide what is actually saved.
                rosterDy.set("boid", 0);
                rosterDy.set("workschedule", workScheduleId);
                rosterDy.set("shift", workScheduleEntry.getLong("shiftid"));
                rosterDy.set("holiday", workScheduleEntry.getString("holidayid"));
                rosterDy.set("datetype", workScheduleEntry.getLong("datetype.id"));
                rosterDy.set("dateproperty", workScheduleEntry.getLong("datepropertyid.id"));
                rosterDy.set("orgindatetype", workScheduleEntry.getLong("oridatetype.id"));
                rosterDy.set("orgindateproperty", workScheduleEntry.getLong("oridatepropertyid.id"));
                rosterDataList.add(rosterDy);
                rosterDate = WTCDateUtils.getCustomDate(rosterDate, 1);
            }
        }
        return rosterDataList;
    }


    /**
     * @see 排班数据保存
     */
    @Deprecated
    public void syncRosterData(Map<Long, Long> requestParam) {
        // The year range comes from a cached app parameter; null or 0 falls back to 5 years.
        Integer yearRange = (Integer)SystemParamQueryUtil.loadAppParameterFromCache("syncrosterdaterange", "wtp");
        LOG.info("SyncRosterService.saveRosterData.yearRange:{}", yearRange);
        yearRange = yearRange == null || yearRange == 0 ? 5 : yearRange;
        Set<Long> attFileIdSet = requestParam.keySet();
        List<DynamicObject> attFileDys = AttFileQueryServiceImpl.getInstance().queryAttFileByIds(SELECT_ATTFILE_PROPERTY,
                new ArrayList<>(attFileIdSet));
        // Returns early when none of the requested files exist, which also keeps
        // getRosterSyncModel from reading an empty date list.
        if (CollectionUtils.isEmpty(attFileDys)) {
            return;
        }
        Set<Long> attFileBoIdSet = attFileDys.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
        List<RosterSyncModel> rosterSyncModelList = new ArrayList<>(10);
        // Fills rosterSyncModelList and returns the overall [min, max] dates, which bound the
        // schedule-entry lookup, the log and validation.
        Tuple<Date,Date> dateTuple = getRosterSyncModel(attFileDys,requestParam,yearRange,rosterSyncModelList);
        Set<Long> workScheduleSet = new HashSet<>(requestParam.values());
        Date minDate = dateTuple.getKey();
        Date maxDate = dateTuple.getValue();
        Map<String, DynamicObject> workScheduleEntryMap = WTCRosterService.getWorkScheduleEntryMap(dateTuple.getKey(), dateTuple.getValue(), workScheduleSet);
        // The operation log is created and opened before any batch runs, so every batch can append
        // its details to the same log.
        RosterAddLogParam rosterLogParam = RosterLogService.getInstance().genRosterLogAddParam(attFileBoIdSet, null, minDate, maxDate,
                RosterOpTypeEnum.SYNC_ROSTER_FROM_ATTFILE);
        RosterLogService.getInstance().beforeBeginRoster(rosterLogParam);
        LOG.info("SyncRosterService.saveRosterData.start:{}", System.currentTimeMillis());
        // The batch size comes from a configurable parameter, default 10.
        int pageSize = WTCAppContextHelper.getWTCParamWithProjectCompat().getInteger("kd.wtc.wts.roster.batchSyncSize", 10);
        int totalNum = rosterSyncModelList.size();
        // Ceiling division: 23 models with a page size of 10 give 3 pages, sliced as [0,10),
        // [10,20) and [20,23).
        int totalPage = totalNum % pageSize == 0 ? totalNum / pageSize : (totalNum / pageSize) + 1;
        for (int i = 0; i < totalPage; i++) {
            int startIndex = i * pageSize;
            int endIndex = Math.min((i + 1) * pageSize, totalNum);
            List<RosterSyncModel> subRosterSyncModelList = rosterSyncModelList.subList(startIndex,endIndex);
            List<DynamicObject> rosterDataList = genPersonRoster(subRosterSyncModelList,workScheduleEntryMap);
            // Validation runs on everything generated for the batch; only the rows left after
            // excluding existing roster data are saved, while log details cover the whole batch.
            RosterValidateResult rosterValidateResult = RosterValidateService.getInstance().validRosterDy(rosterDataList, minDate, maxDate, rosterLogParam, 0L);
            List<DynamicObject> needSaveRosterDataList = RosterValidateService.getInstance().excludeExistRosterData(rosterValidateResult);
            // Each batch saves inside its own TX.required handle, which is always closed in the
            // finally block.
            TXHandle txHandle = TX.required();
            try {
                if (!CollectionUtils.isEmpty(needSaveRosterDataList)) {
                    DynamicObject[] saveRosterDys = needSaveRosterDataList.toArray(new DynamicObject[0]);
                    WTCRosterService.saveRosterData(saveRosterDys);
                }
                RosterLogService.getInstance().addLogDetail(rosterValidateResult, rosterDataList);
            } catch (Exception ex) {
                LOG.warn("ScheduleService.saveRosterData.error", ex);
                // On failure the batch's transaction is marked for rollback and the error is
                // rethrown as KDBizException, which stops the loop before the remaining batches.
                txHandle.markRollback();
                throw new KDBizException(ex, new ErrorCode("", "ScheduleService.saveRosterData.error"));
            } finally {
                txHandle.close();
            }
        }
    }


    /**
     * @see 根据工作日程班次更新排班数据
     */
    public List<RosterShiftModel> genWorkSchSyncData(WorkSchSyncParam workSchSyncParam) {
        // Refreshes plan rosters on each file only for the selected work schedules, clipped to the
        // requested range and the periods in which each schedule applies to the file.
        List<RosterShiftModel> retList = Lists.newArrayListWithCapacity(workSchSyncParam.getAttFileBoIds().size());
        // Reuses a RosterContext the caller has already initialised. Otherwise it creates one for
        // these files and dates and removes it in the finally block, so a caller's context is
        // never torn down here.
        boolean isInitContext = RosterContext.isInit();
        if (!isInitContext) {
            RosterContext.init(workSchSyncParam.getAttFileBoIds(), workSchSyncParam.getStartDate(), workSchSyncParam.getEndDate());
        }
        try {
            // The file-to-schedule rows come from the context, so they are limited to the files
            // and range it was initialised with.
            Map<Long, List<DynamicObject>> attFileWsDyMap = RosterContext.get().getAttFileWsDyMap();
            Map<Long, Map<LocalDate, RosterWorkSchVO>> workSchInfoMap = RosterDataService.getInstance().getWorkSchInfoMap(
                    workSchSyncParam.getSelectWorkSchIds(),
                    WTCDateUtils.toLocalDate(workSchSyncParam.getStartDate()),
                    WTCDateUtils.toLocalDate(workSchSyncParam.getEndDate()));
            Map<Long, RosterPersonModel> rosterPersonMap = RosterDataService.getInstance().getRosterPersonMap(workSchSyncParam.getAttFileBoIds());
            Calendar calendar = Calendar.getInstance();
            for (Long attFileBoId : workSchSyncParam.getAttFileBoIds()) {
                RosterShiftModel rosterShiftModel = new RosterShiftModel(rosterPersonMap.get(attFileBoId));
                List<DynamicObject> attFileWsDys = attFileWsDyMap.get(attFileBoId);
                // Files with no schedule rows are skipped and left out of the result, unlike
                // getSyncRosterData, which returns a model for every file.
                if (attFileWsDys == null) {
                    continue;
                }
                //过滤当前更新指定的数据
                List<DynamicObject> wsDyList = attFileWsDys.stream().filter(ws -> workSchSyncParam.getSelectWorkSchIds()
                        .contains(ws.getLong(AttFileScheduleEnum.WS.getKey() + ".id"))).collect(Collectors.toList());

                genSingleWorkSchSyncRosterData(workSchSyncParam, workSchInfoMap, calendar, attFileBoId, rosterShiftModel, wsDyList);
                retList.add(rosterShiftModel);
            }
        } finally {
            if (!isInitContext) {
                RosterContext.remove();
            }
        }
        return retList;
    }

    /**
     * Emits insert or update rows for one file over each selected schedule row's period, clipped
     * to the request range. For example, a row covering days 5 to 20 with a request for days 10 to
     * 30 is walked from day 10 to day 20. If the clipped start falls after the clipped end,
     * nothing is emitted. Days missing from the schedule map are skipped without any removal, and
     * the shared Calendar is reset for each schedule row.
     */
    private void genSingleWorkSchSyncRosterData(WorkSchSyncParam workSchSyncParam,
            Map<Long, Map<LocalDate, RosterWorkSchVO>> workSchInfoMap, Calendar calendar, Long attFileBoId,
            RosterShiftModel rosterShiftModel, List<DynamicObject> wsDyList) {
        for (DynamicObject wsDy : wsDyList) {
            long wsId = wsDy.getLong(AttFileScheduleEnum.WS.getKey() + ".id");
            Map<LocalDate, RosterWorkSchVO> rosterWorkSchVOMap = workSchInfoMap.get(wsId);
            if (rosterWorkSchVOMap == null) {
                continue;
            }
            Date startDate = wsDy.getDate("bsed");
            Date endDate = wsDy.getDate("bsled");
            //取排班时间与考勤表工作日程时间交集
            startDate = WTCDateUtils.getMaxDate(startDate, workSchSyncParam.getStartDate());
            endDate = WTCDateUtils.getMinDate(endDate, workSchSyncParam.getEndDate());
            long endTime = endDate.getTime();
            calendar.setTime(startDate);
            for (; calendar.getTimeInMillis() <= endTime; calendar.add(Calendar.DAY_OF_YEAR, 1)) {
                LocalDate currDate = WTCDateUtils.getLocalDateByCalendarIns(calendar);
                RosterWorkSchVO rosterWorkSchVO = rosterWorkSchVOMap.get(currDate);
                //已经排班数据
                DynamicObject[] rosterDys = RosterContext.get().getRosterDys(attFileBoId, calendar.getTime());
                if (rosterWorkSchVO != null) {
                    RosterInfoModel rosterInfoModel = new RosterInfoModel();
                    if (rosterDys[0] == null) {
                        rosterInfoModel.setSaveType("2");
                        rosterInfoModel.setLock(Boolean.FALSE);
                        rosterInfoModel.setPlanComplete(Boolean.FALSE);
                    } else {
                        rosterInfoModel.setBoId(String.valueOf(rosterDys[0].getLong("boid")));
                        rosterInfoModel.setSaveType("3");
                        rosterInfoModel.setLock(rosterDys[0].getBoolean("islock"));
                        // Days flagged as changing are kept unless cover is requested. Days
                        // already produced by the same schedule, with matching values, are skipped
                        // as well.
                        if (!workSchSyncParam.isCover() && rosterDys[0].getBoolean("ischange")) {
                            continue;
                        }
                        if (isFromSameWsRoster(rosterWorkSchVO, rosterDys)) {
                            continue;
                        }
                    }
                    rosterInfoModel.setHasRoster(Boolean.TRUE);
                    Date date = calendar.getTime();
                    rosterInfoModel.setRosterDate(date);
                    rosterInfoModel.setRosterDateStr(HRDateTimeUtils.format(date, "yyyy-MM-dd"));
                    rosterInfoModel.setRosterType("0");
                    rosterInfoModel.setRosterSource(RosterSourceEnum.SCHEDULE.getCode());
                    rosterInfoModel.setHoliday(rosterWorkSchVO.getHoliday());
                    rosterInfoModel.setDateType(rosterWorkSchVO.getDateType());
                    rosterInfoModel.setDateAttribute(rosterWorkSchVO.getDateProp());
                    rosterInfoModel.setShiftBoId(String.valueOf(rosterWorkSchVO.getShiftId()));
                    rosterInfoModel.setChanging(false);
                    rosterInfoModel.setWorkSchId(String.valueOf(rosterWorkSchVO.getWorkSchId()));
                    rosterInfoModel.setOriginDateType(rosterWorkSchVO.getOriginDateType());
                    rosterInfoModel.setOriginDateProp(rosterWorkSchVO.getOriginDateProp());
                    rosterShiftModel.getPlanRosterList().add(rosterInfoModel);
                }
            }
        }
    }

    /**
     * 工作日程生成周期范围，取最大范围
     */
    public Tuple<Date, Date> getDateRange(Collection<Long> workSchIds) {
        // Returns the earliest generation start and the latest generation end across the given
        // schedules, or null for each when none are found.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtbd_workschedule");
        DynamicObject[] workSchDys = helper.query("floorgendate,ceilinggendate", new QFilter[]{
                new QFilter("id", "in", workSchIds)
        });
        Date minFloorDate = Arrays.stream(workSchDys).map(dy -> dy.getDate("floorgendate")).min(Date::compareTo).orElse(null);
        Date maxCeilDate = Arrays.stream(workSchDys).map(dy -> dy.getDate("ceilinggendate")).max(Date::compareTo).orElse(null);
        return new Tuple<>(minFloorDate, maxCeilDate);
    }

    /**
     * @see 计划排班同步排班(从考勤表)
     */
    public void executeAutoSyncRosterByFile(SyncRosterFileParam syncRosterFileParam, Map<String, Object> resultMap) {
        // The log parameter reads the min and max dates, so handleFileSyncRosterParam must have
        // set them before this call.
        RosterAddLogParam rosterAddLogParam = genSyncRosterFromAttFileLogParam(syncRosterFileParam);
        //非管控版本或启用独立排班控权时，不按考勤档案版本控权
        if (!syncRosterFileParam.isControlFileVersionRight() || RosterSysParamQueryUtil.isEnableAloneControlRight()) {
            rosterAddLogParam.getParamMap().put("wtc_roster_control_file_version_right", "false");
        }
        rosterAddLogParam.source = "2";
        // Async mode records the log first, returns its id under "taskid" and hands the work to a
        // background task. Sync mode builds and saves in this thread inside a RosterContext that
        // is always removed afterwards.
        if (syncRosterFileParam.isAsync()) {
            DynamicObject rosterLogDy = RosterLogService.getInstance().addRosterLog(rosterAddLogParam, false);
            resultMap.put("taskid", rosterLogDy.getString("id"));
            String jobName = ResManager.loadKDString("同步计划排班后台任务", "SyncRosterService_01", "wtc-wts-business");
            RosterTaskService.getInstance().startRosterTaskBackGround(rosterAddLogParam, rosterLogDy, jobName);
        } else {
            RosterContext.init(syncRosterFileParam.getRosterFileModelMap().keySet(), syncRosterFileParam.getMinStartDate(),
                    syncRosterFileParam.getMaxEndDate());
            try {
                List<RosterShiftModel> rosterShiftModels = SyncRosterService.getInstance().genFileSyncRosterData(syncRosterFileParam);
                RosterDataService.getInstance().saveRosterData(rosterShiftModels, rosterAddLogParam);
            } finally {
                RosterContext.remove();
            }
        }
    }

    /**
     * Prepares a file-sync parameter: it copies each schedule's generation end onto the models
     * that use it, then stores the earliest model start and latest model end on the parameter.
     * Both dates are null when there are no models.
     */
    public void handleFileSyncRosterParam(SyncRosterFileParam syncRosterFileParam) {
        Set<Long> workSchIdSet = syncRosterFileParam.getRosterFileModelMap().values().stream().flatMap(Collection::stream)
                .map(SyncRosterFileModel::getWorkSchId).collect(Collectors.toSet());

        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtbd_workschedule");
        DynamicObject[] workSchDys = helper.query("floorgendate,ceilinggendate", new QFilter[]{
                new QFilter("id", "in", workSchIdSet)
        });
        // If duplicate ids come back, the later row is kept.
        Map<Long, DynamicObject> workSchDyMap = Arrays.stream(workSchDys).collect(Collectors.toMap(dy -> dy.getLong("id"),
                Function.identity(), (o1, o2) -> o2));
        //统一获取生成截止时间
        for (List<SyncRosterFileModel> syncRosterFileModels : syncRosterFileParam.getRosterFileModelMap().values()) {
            for (SyncRosterFileModel syncRosterFileModel : syncRosterFileModels) {
                DynamicObject workSchDy = workSchDyMap.get(syncRosterFileModel.getWorkSchId());
                // Models whose schedule is not found keep their existing generation end date
                // unchanged.
                if (workSchDy == null) {
                    continue;
                }
                Date ceilDate = workSchDy.getDate("ceilinggendate");
                syncRosterFileModel.setWorkSchGenEndDate(ceilDate);
            }
        }
        Date minStartDate = syncRosterFileParam.getRosterFileModelMap().values().stream().flatMap(Collection::stream)
                .map(SyncRosterFileModel::getStartDate).min(Date::compareTo).orElse(null);
        Date maxEndDate = syncRosterFileParam.getRosterFileModelMap().values().stream().flatMap(Collection::stream)
                .map(SyncRosterFileModel::getEndDate).max(Date::compareTo).orElse(null);
        syncRosterFileParam.setMinStartDate(minStartDate);
        syncRosterFileParam.setMaxEndDate(maxEndDate);
    }

    /**
     * Picks the organisation for the log: the first model's org when exactly one file is synced,
     * otherwise the default org. That first list must hold at least one model.
     */
    private RosterAddLogParam genSyncRosterFromAttFileLogParam(SyncRosterFileParam syncRosterFileParam) {
        long orgId;
        if (syncRosterFileParam.getRosterFileModelMap().size() == 1) {
            //唯一考勤表对应的业务组织
            orgId = syncRosterFileParam.getRosterFileModelMap().values().stream().findFirst().get().get(0).getOrgId();
        } else {
            //默认组织
            orgId = RosterDataService.getInstance().getDefaultOrgId();
        }
        return RosterLogService.getInstance().genRosterLogAddParam(orgId, syncRosterFileParam.getRosterFileModelMap().keySet(),
                syncRosterFileParam, syncRosterFileParam.getMinStartDate(), syncRosterFileParam.getMaxEndDate(),
                RosterOpTypeEnum.SYNC_ROSTER_FROM_ATTFILE_AUTO, null);
    }

    /**
     * @see 构造从考勤表同步排班数据
     */
    public List<RosterShiftModel> genFileSyncRosterData(SyncRosterFileParam syncRosterFileParam) {
        // Builds plan-roster changes for each file from its SyncRosterFileModel list. A file with
        // several models gets all their rows in one RosterShiftModel.
        List<RosterShiftModel> retRosterList = Lists.newArrayListWithCapacity(syncRosterFileParam.getRosterFileModelMap().size());
        Date minStartDate = syncRosterFileParam.getMinStartDate();
        Date maxEndDate = syncRosterFileParam.getMaxEndDate();
        // Missing overall bounds, as left by an empty model map, give an empty result before
        // anything is queried.
        if (minStartDate == null || maxEndDate == null) {
            return retRosterList;
        }
        Set<Long> workSchIdSet = syncRosterFileParam.getRosterFileModelMap().values().stream().flatMap(Collection::stream)
                .map(SyncRosterFileModel::getWorkSchId).collect(Collectors.toSet());
        Map<Long, Map<LocalDate, RosterWorkSchVO>> workSchInfoMap = RosterDataService.getInstance().getWorkSchInfoMap(
                workSchIdSet,
                WTCDateUtils.toLocalDate(minStartDate),
                WTCDateUtils.toLocalDate(maxEndDate));

        // Follows the same rule as genWorkSchSyncData: a caller's context is reused, and a context
        // created here is removed here.
        boolean isInitContext = RosterContext.isInit();
        if (!isInitContext) {
            RosterContext.init(syncRosterFileParam.getRosterFileModelMap().keySet(), minStartDate, maxEndDate);
        }
        try {
            Map<Long, RosterPersonModel> rosterPersonMap =  RosterDataService.getInstance()
                    .getRosterPersonMap(syncRosterFileParam.getRosterFileModelMap().keySet());
            Calendar calendar = Calendar.getInstance();
            Integer nowYear = WTCDateUtils.getNowYear();
            Date maxSyncDate = null;
            // A sync year count of -1 means no cap. Otherwise the cap is the zeroed date that
            // getLastDayOfMonth gives for month 12 of year nowYear + syncYearNum.
            if (syncRosterFileParam.getSyncYearNum() != -1) {
                maxSyncDate = WTCDateUtils.getZeroDate(WTCDateUtils.getLastDayOfMonth(nowYear + syncRosterFileParam.getSyncYearNum(), 12));
            }
            for (Map.Entry<Long, List<SyncRosterFileModel>> entry : syncRosterFileParam.getRosterFileModelMap().entrySet()) {
                RosterShiftModel rosterShiftModel = new RosterShiftModel(rosterPersonMap.get(entry.getKey()));
                for (SyncRosterFileModel syncRosterFileModel : entry.getValue()) {
                    Map<LocalDate, RosterWorkSchVO> rosterWorkSchVOMap = workSchInfoMap.get(syncRosterFileModel.getWorkSchId());
                    // Models whose schedule has no entries in the range are skipped, but the
                    // file's model is still added to the result.
                    if (rosterWorkSchVOMap == null) {
                        continue;
                    }
                    genSingleFileSyncRosterData(calendar, entry, rosterShiftModel, syncRosterFileModel,
                            rosterWorkSchVOMap, maxSyncDate, syncRosterFileParam.isUnCover());
                }
                retRosterList.add(rosterShiftModel);
            }
        } finally {
            if (!isInitContext) {
                RosterContext.remove();
            }
        }
        return retRosterList;
    }

    /**
     * Walks one model's days from its start to the earliest of its end, its schedule's generation
     * end and the year cap, emitting inserts or updates. When generation stops before the file's
     * end and that end formats to the fixed value compared below, it also removes rosters stored
     * after the generation end. Removal covers every day the context holds for the file, not only
     * this model's days. It returns the same RosterShiftModel it was given.
     */
    private RosterShiftModel genSingleFileSyncRosterData(Calendar calendar,
            Map.Entry<Long, List<SyncRosterFileModel>> entry, RosterShiftModel rosterShiftModel,
            SyncRosterFileModel syncRosterFileModel, Map<LocalDate, RosterWorkSchVO> rosterWorkSchVOMap,
            Date maxSyncDate, boolean unCover) {
        long endTime =  syncRosterFileModel.getEndDate().getTime();
        //工作日程生成截止时间早于结束时间，按生成截止时间同步
        if (syncRosterFileModel.getWorkSchGenEndDate().compareTo(syncRosterFileModel.getEndDate()) < 0) {
            endTime = syncRosterFileModel.getWorkSchGenEndDate().getTime();
        }
        //有同步年限时，不超过同步截止日期
        if (maxSyncDate != null && endTime > maxSyncDate.getTime()) {
            endTime = maxSyncDate.getTime();
        }
        calendar.setTime(syncRosterFileModel.getStartDate());
        for (; calendar.getTimeInMillis() <= endTime; calendar.add(Calendar.DAY_OF_YEAR, 1)) {
            LocalDate currDate = WTCDateUtils.getLocalDateByCalendarIns(calendar);
            RosterWorkSchVO rosterWorkSchVO = rosterWorkSchVOMap.get(currDate);
            if (rosterWorkSchVO != null) {
                //已经排班数据,0-计划排班，1-实际排班
                DynamicObject[] rosterDys = RosterContext.get().getRosterDys(entry.getKey(), calendar.getTime());
                RosterInfoModel rosterInfoModel = new RosterInfoModel();
                if (rosterDys[0] == null) {
                    rosterInfoModel.setSaveType("2");
                    rosterInfoModel.setLock(Boolean.FALSE);
                    rosterInfoModel.setPlanComplete(Boolean.FALSE);
                } else {
                    rosterInfoModel.setBoId(String.valueOf(rosterDys[0].getLong("boid")));
                    rosterInfoModel.setSaveType("3");
                    rosterInfoModel.setLock(rosterDys[0].getBoolean("islock"));
                    //不覆盖或同工作日程产生的排班，跳过
                    if (unCover || isFromSameWsRoster(rosterWorkSchVO, rosterDys)) {
                        continue;
                    }
                }
                rosterInfoModel.setHasRoster(Boolean.TRUE);
                Date date = calendar.getTime();
                rosterInfoModel.setRosterDate(date);
                rosterInfoModel.setRosterDateStr(HRDateTimeUtils.format(date, "yyyy-MM-dd"));
                rosterInfoModel.setRosterType("0");
                rosterInfoModel.setRosterSource(RosterSourceEnum.SCHEDULE.getCode());
                rosterInfoModel.setHoliday(rosterWorkSchVO.getHoliday());
                rosterInfoModel.setDateType(rosterWorkSchVO.getDateType());
                rosterInfoModel.setDateAttribute(rosterWorkSchVO.getDateProp());
                rosterInfoModel.setShiftBoId(String.valueOf(rosterWorkSchVO.getShiftId()));
                rosterInfoModel.setChanging(false);
                rosterInfoModel.setWorkSchId(String.valueOf(rosterWorkSchVO.getWorkSchId()));
                rosterInfoModel.setOriginDateType(rosterWorkSchVO.getOriginDateType());
                rosterInfoModel.setOriginDateProp(rosterWorkSchVO.getOriginDateProp());
                rosterShiftModel.getPlanRosterList().add(rosterInfoModel);
            }
        }
        //需要清除排班数据
        if (syncRosterFileModel.getWorkSchGenEndDate().compareTo(syncRosterFileModel.getEndDate()) < 0
                && WTCDateUtils.date2Str(syncRosterFileModel.getEndDate(), "yyyy-MM-dd").equals("2999-12-31")) {
            Map<Date, DynamicObject[]> rosterDysMap = RosterContext.get().getRosterDyMap().get(entry.getKey());
            // If the context has no stored rosters for the file, there is nothing to remove, and
            // the lists are returned without sorting.
            if (rosterDysMap == null) {
                return rosterShiftModel;
            }
            for (Map.Entry<Date, DynamicObject[]> dateEntry : rosterDysMap.entrySet()) {
                // Only days strictly after the generation end are removed. As in
                // getSyncRosterData, rosters already sourced from RM, or with shift id 0, are left
                // alone.
                if (syncRosterFileModel.getWorkSchGenEndDate().compareTo(dateEntry.getKey()) < 0){
                    DynamicObject[] rosterDys = dateEntry.getValue();
                    if (rosterDys[0] != null
                            && !RosterSourceEnum.RM.getCode().equals(rosterDys[0].getString("rostersource"))
                            && WTCDynamicObjectUtils.getBaseDataId(rosterDys[0], "shift") != 0L) {
                        RosterInfoModel rosterInfoModel = new RosterInfoModel();
                        rosterInfoModel.setSaveType("-2");
                        rosterInfoModel.setRosterDate(dateEntry.getKey());
                        rosterInfoModel.setRosterType("0");
                        rosterInfoModel.setRosterSource(RosterSourceEnum.RM.getCode());
                        rosterInfoModel.setBoId(String.valueOf(rosterDys[0].getLong("boid")));
                        rosterShiftModel.getPlanRosterList().add(rosterInfoModel);
                    }
                    //实际排班
                    if (rosterDys[1] != null
                            && !RosterSourceEnum.RM.getCode().equals(rosterDys[1].getString("rostersource"))
                            && WTCDynamicObjectUtils.getBaseDataId(rosterDys[1], "shift") != 0L) {
                        RosterInfoModel rosterInfoModel = new RosterInfoModel();
                        rosterInfoModel.setSaveType("-2");
                        rosterInfoModel.setRosterDate(dateEntry.getKey());
                        rosterInfoModel.setRosterType("1");
                        rosterInfoModel.setRosterSource(RosterSourceEnum.RM.getCode());
                        rosterInfoModel.setBoId(String.valueOf(rosterDys[1].getLong("boid")));
                        rosterShiftModel.getRealRosterList().add(rosterInfoModel);
                    }
                }
            }
            // Sorts both lists after adding removals, because removal rows come in the context
            // map's order after the day-ordered inserts and updates.
            Collections.sort(rosterShiftModel.getPlanRosterList());
            Collections.sort(rosterShiftModel.getRealRosterList());
        }
        return rosterShiftModel;
    }

    /**
     * Decides whether an existing plan roster already reflects the schedule entry. rosterDys[0]
     * must be non-null, which callers check first. If an actual roster has a non-zero shift
     * different from the plan's shift, it returns false so the day is rewritten. Otherwise it
     * needs the work schedule, shift, date type id and holiday all to match, and a schedule entry
     * without a date type never matches.
     */
    private boolean isFromSameWsRoster(RosterWorkSchVO rosterWorkSchVO, DynamicObject[] rosterDys) {
        DynamicObject planRosterDy = rosterDys[0];
        long wsId = WTCDynamicObjectUtils.getBaseDataId(planRosterDy, "workschedule");
        long shiftId = WTCDynamicObjectUtils.getBaseDataId(planRosterDy, "shift");
        long dateTypeId = WTCDynamicObjectUtils.getBaseDataId(planRosterDy, "datetype");
        String holiday = planRosterDy.getString("holiday");

        if (rosterDys[1] != null) {
            long realShiftId = WTCDynamicObjectUtils.getBaseDataId(rosterDys[1], "shift");
            //计划排班与实际排班班次不同，需要更新
            if (realShiftId != 0 && realShiftId != shiftId) {
                return false;
            }
        }
        return wsId == rosterWorkSchVO.getWorkSchId()
                && rosterWorkSchVO.getShiftId() == shiftId
                && (rosterWorkSchVO.getDateType() != null && rosterWorkSchVO.getDateType().getId().equals(dateTypeId))
                && HRStringUtils.equals(holiday, rosterWorkSchVO.getHoliday());
    }
}
