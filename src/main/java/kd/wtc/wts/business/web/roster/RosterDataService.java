/*
 * Reads, converts and saves personal roster data: plan rows, actual rows, and the shift versions,
 * work-schedule entries, attendance-file snapshots, organisation rosters and permission filters
 * around them. Results are mostly maps keyed by file boid and then by date. Saving runs in this
 * order: beforeValidateData, conversion, the extension hook, log creation and validation; then
 * date-type adjustment, persistence and date-type sync inside one transaction; then the log
 * update. Many lookups use RosterContext when it is initialised and query directly otherwise, and
 * adjustment and sync read original rows from it. In every two-slot day array, slot 0 holds the
 * plan row and slot 1 the actual row.
 */
package kd.wtc.wts.business.web.roster;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.wtc.wts.business.roster.OnRosterAfterGenDataEvent;
import kd.sdk.wtc.wts.business.roster.RosterAfterGenDataExtPlugin;
import kd.wtc.wtbs.business.auth.WTCBizDataPermissionServiceImpl;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxy;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtbs.business.formtask.WTCTaskForm;
import kd.wtc.wtbs.business.history.service.WTCCommonHisService;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.servicehelper.WTCServiceHelper;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.business.task.common.WTCSource;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.WTCRosterService;
import kd.wtc.wtbs.business.web.datetype.DateTypeService;
import kd.wtc.wtbs.business.web.file.AttFileQueryHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.business.web.mservice.HAOSMServiceImpl;
import kd.wtc.wtbs.business.web.mservice.HRCSMServiceImpl;
import kd.wtc.wtbs.business.web.mservice.HRPIMServiceImpl;
import kd.wtc.wtbs.business.workschedule.datetypeadj.DateTypeAdjService;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.enums.DateAttribute;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.Page;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.model.common.DateType;
import kd.wtc.wtbs.common.model.shift.RefDateType;
import kd.wtc.wtbs.common.model.workschdule.datetypeadj.DateTypeAdj;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wts.business.web.roster.log.RosterLogService;
import kd.wtc.wts.business.web.util.WTSPermUtils;
import kd.wtc.wts.common.constants.roster.RosterConst;
import kd.wtc.wts.common.enums.roster.RosterOpTypeEnum;
import kd.wtc.wts.common.enums.roster.RosterSourceEnum;
import kd.wtc.wts.common.enums.roster.RosterTypeEnum;
import kd.wtc.wts.common.model.RosterAdminOrgModel;
import kd.wtc.wts.common.model.RosterInfoModel;
import kd.wtc.wts.common.model.RosterPersonModel;
import kd.wtc.wts.common.model.RosterShiftModel;
import kd.wtc.wts.common.model.ShiftModel;
import kd.wtc.wts.common.model.roster.RosterBO;
import kd.wtc.wts.common.model.roster.RosterValidateResult;
import kd.wtc.wts.common.model.roster.ShiftHisModel;
import kd.wtc.wts.common.model.roster.ShiftInfoVo;
import kd.wtc.wts.common.model.roster.cycleroster.CycleRosterBO;
import kd.wtc.wts.common.model.roster.log.RosterAddLogParam;
import kd.wtc.wts.common.model.roster.viewmodel.AttFileRosterVO;
import kd.wtc.wts.common.model.roster.viewmodel.RosterWorkSchVO;
import kd.wtc.wts.common.util.RosterSysParamQueryUtil;

/**
 * 排班数据操作类
 */
public class RosterDataService {

	private static final Log LOG = LogFactory.getLog(RosterDataService.class);

	/**
	 * Columns read from the work-schedule entry entity by getWorkSchInfoMap. fid is the schedule
	 * each entry belongs to. Both the current and the original date type and date property ids are
	 * fetched so the VO can carry both.
	 */
	private static final String WORK_SCH_SELECT_PROPS =
			"fid,etimezoneid,shiftid,holidayid,workdate,datetype,oridatetype,datepropertyid,oridatepropertyid";

	/**
	 * Column list for the organisation roster query. The aliases adminorg, adminorgname and shift
	 * expose reference ids as flat values, which is why queryOrgRosterData reads
	 * getLong("adminorg") directly. modifytime is needed to choose between duplicate rows for one
	 * date.
	 */
	private static final String ORG_ROSTER_SELECT_PROPERTY =
			"id,boid,adminorg.id adminorg,adminorg.name adminorgname,ischange,rosterdate,islock,plancomplete,shift.id shift, createtime,modifytime";

	/**
	 * Columns for getShiftEarliestEffDate: boid becomes the result key, and firstbsed with name
	 * form the returned pair.
	 */
	private static final String QUERY_SHIFT_EARLIEST_EFF_DATE = "id,boid,name,firstbsed";

	/**
	 * Shared helper for the personal roster entity. It serves plain queries, full loads,
	 * empty-object creation and the update of stored rows during date-type adjustment.
	 */
	private static final HRBaseServiceHelper ROSTER_HELPER = new HRBaseServiceHelper("wts_personroster");

	/**
	 * Helper for the organisation roster entity. Only queryOrgRosterData reads through it;
	 * saveAdminOrgRoster writes that entity through the history service instead.
	 */
	private static final HRBaseServiceHelper ORG_HELPER = new HRBaseServiceHelper("wts_orgroster");

	/**
	 * Resolved once from the application context when the class loads. Calls written as
	 * getInstance().x go through this bean rather than through this.
	 */
	private static final RosterDataService INS = WTCAppContextHelper.getBean(RosterDataService.class);

	public static RosterDataService getInstance() {
		return INS;
	}

	/**
	 * 一般情况，查询班次时，排班只需要查询当前版本即可
	 *
	 * @param shiftIdSet 班次id
	 * @return shiftBoMap
	 */
	public Map<Long, ShiftModel> getRosterShiftBOMap(Collection<Long> shiftIdSet) {
		// Loads shifts by their row ids, so each key is a specific version id rather than a boid.
		// Ids with no row are simply absent from the map.
		Map<Long, ShiftModel> shiftBOMap = Maps.newHashMapWithExpectedSize(shiftIdSet.size());
		HRBaseServiceHelper shiftHelper = new HRBaseServiceHelper("wtbd_shift");
		DynamicObject[] shiftDyArr = shiftHelper.loadDynamicObjectArray(shiftIdSet.toArray());
		for (DynamicObject shiftDy : shiftDyArr) {
			ShiftModel shiftModel = ShiftModel.dyoConvertModel(shiftDy);
			shiftBOMap.put(shiftDy.getLong("id"), shiftModel);
		}
		return shiftBOMap;
	}


	/**
	 * 查询在指定时间段内，指定班次的多版本数据
	 *
	 * @param shiftBoIds 班次主数据id集合
	 * @param startDate  查询开始时间
	 * @param endDate    查询结束时间
	 * @return shiftMap
	 * @see RosterDataService#getRosterShiftBOMap(java.util.Collection)
	 */
	public Map<Long, ShiftHisModel> getRosterShiftBOHisVersionMap(Collection<Long> shiftBoIds, Date startDate, Date endDate) {
		Map<Long, ShiftHisModel> shiftBOMap = Maps.newHashMapWithExpectedSize(shiftBoIds.size());
		HRBaseServiceHelper shiftHelper = new HRBaseServiceHelper("wtbd_shift");
		// Starts from valid rows of the given boids. The added date filter keeps only versions
		// whose validity overlaps the requested range.
		QFilter hisQFilter = WTCHisServiceHelper.validQFilterByBoNoStatus(shiftBoIds);
		// 查询时间段内有效数据，即：bsed <= endDate 且 bsled >= startDate
		hisQFilter.and(WTCHisServiceHelper.getDateQFilter(startDate, endDate));
		DynamicObject[] shiftDyArr = shiftHelper.loadDynamicObjectArray(hisQFilter.toArray());
		for (DynamicObject shiftDy : shiftDyArr) {
			ShiftModel shiftModel = ShiftModel.dyoConvertModel(shiftDy);
			// Versions are grouped by boid. Example: a shift whose versions are valid on days 1–15
			// and 16–31 of a month, queried for days 10–20, yields one ShiftHisModel holding both
			// versions.
			ShiftHisModel shiftHisModel = shiftBOMap.computeIfAbsent(Long.parseLong(shiftModel.getBoId()), ShiftHisModel::new);
			shiftHisModel.addShiftVersion(shiftModel);
		}
		return shiftBOMap;
	}


	/**
	 * 根据人员档案按日期查询对应的排班数据
	 *
	 * @param attFileBoIds 人员档案bo id
	 * @param startDate    查询开始时间
	 * @param endDate      查询结束时间
	 * @return retMap
	 */
	public Map<Long, Map<LocalDate, AttFileRosterVO>> getCurrRosterInfoMap(Collection<Long> attFileBoIds,
																		   LocalDate startDate, LocalDate endDate, QFilter qFilter) {
		LOG.info("getCurrRosterInfoMap.params:{},{},{},{}", attFileBoIds, startDate, endDate, qFilter);
		// Only files with at least one row in range get an entry; files without rows are absent
		// rather than mapped to an empty map.
		Map<Long, Map<LocalDate, AttFileRosterVO>> retMap = Maps.newHashMapWithExpectedSize(attFileBoIds.size());
		QFilter currentVersionQFilter = WTCHisServiceHelper.isCurrentVersion(true);
		QFilter dateRangeQFilter = new QFilter("rosterdate", ">=", WTCDateUtils.toDate(startDate));
		dateRangeQFilter.and(new QFilter("rosterdate", "<=", WTCDateUtils.toDate(endDate)));
		QFilter attFileQFilter = new QFilter("attfilebase", "in", attFileBoIds);
		// Selects current-version rows with rosterdate in the closed range, plus the caller's
		// extra filter. Sorting by file and then date makes each linked inner map iterate in date
		// order. getDistinctDys drops duplicate rows before conversion.
		DynamicObject[] rosterDyArr = WTCRosterService.getDistinctDys(
				ROSTER_HELPER.queryOriginalArray(RosterConst.SELECT_PROPS, new QFilter[]{currentVersionQFilter, dateRangeQFilter, attFileQFilter, qFilter}, "attfilebase,rosterdate"));
		// Current and original date type ids of all rows are gathered first, so every date type is
		// resolved in one batch lookup instead of one lookup per row.
		List<Long> dateTypeIds = Lists.newArrayListWithExpectedSize(rosterDyArr.length * 2);
		for (DynamicObject rosterDy : rosterDyArr) {
			dateTypeIds.add(rosterDy.getLong("datetype"));
			dateTypeIds.add(rosterDy.getLong("orgindatetype"));
		}
		Map<Long, DateType> dateTypeMap = DateTypeService.getInstance().getDateTypeMapByIds(dateTypeIds);
		for (DynamicObject rosterDy : rosterDyArr) {
			RosterBO rosterBO = RosterBO.Builder.create()
					.setId(rosterDy.getLong("id"))
					.setLock(rosterDy.getBoolean("islock"))
					.setChanging(rosterDy.getBoolean("ischange"))
					.setHoliday(rosterDy.getString("holiday"))
					.setBoid(rosterDy.getLong("boid"))
					.setCurrentVersion(rosterDy.getBoolean("iscurrentversion"))
					.setPlanComplete(rosterDy.getBoolean("plancomplete"))
					.setShiftBoId(rosterDy.getLong("shift"))
					.setRosterDate(WTCDateUtils.toLocalDate(rosterDy.getDate("rosterdate")))
					.setWorkSchId(rosterDy.getLong("workschedule"))
					.setRosterSource(rosterDy.getString("rostersource"))
					.setRosterType(rosterDy.getString("rostertype"))
					.setAttFileBaseBoId(rosterDy.getLong("attfilebase"))
					.setDateType(dateTypeMap.get(rosterDy.getLong("datetype")))
					.setDateProp(DateAttribute.fromById(rosterDy.getLong("dateproperty")))
					.setOriginDateProp(DateAttribute.fromById(rosterDy.getLong("orgindateproperty")))
					.setOriginDateType(dateTypeMap.get(rosterDy.getLong("orgindatetype"))).build();
			// Keeps one linked map per file and, through the check below, one VO per day that
			// collects that day's plan and actual rows.
			Map<LocalDate, AttFileRosterVO> rosterBOMap = retMap.computeIfAbsent(rosterBO.getAttFileBaseBoId(), key -> Maps.newLinkedHashMap());
			AttFileRosterVO attFileRosterVO = rosterBOMap.get(rosterBO.getRosterLocalDate());

			if (attFileRosterVO == null) {
				attFileRosterVO = new AttFileRosterVO();
				rosterBOMap.put(rosterBO.getRosterLocalDate(), attFileRosterVO);
			}
			// rostertype "1" fills the actual slot and "0" the plan slot. A row of any other type
			// still creates an empty VO for its date but sets neither slot.
			if (RosterTypeEnum.ACTUAL.getValue().equals(rosterBO.getRosterType())) {
				attFileRosterVO.setActualRosterData(rosterBO);
			} else if (RosterTypeEnum.PLAN.getValue().equals(rosterBO.getRosterType())) {
				attFileRosterVO.setPlanRosterData(rosterBO);
			}
		}
		return retMap;
	}

	/**
	 * 加载员工基本信息
	 *
	 * @param attFileBoIds 人员档案 boid
	 * @return retMap
	 */
	public Map<Long, RosterPersonModel> getRosterPersonMap(Collection<Long> attFileBoIds) {
		LOG.info("getRosterPersonMap.params:{}", attFileBoIds.size());
		Map<Long, RosterPersonModel> retMap = Maps.newHashMapWithExpectedSize(attFileBoIds.size());
		if (CollectionUtils.isEmpty(attFileBoIds)) {
			return retMap;
		}
		// With a context, the context's file map is used as it stands. The result then covers the
		// files the context was built for, and the argument only decides the early empty return.
		Map<Long, DynamicObject> attFileDyMap = RosterContext.isInit() ? RosterContext.get().getAttFileDyMap() : getAttFileDys(attFileBoIds);
		for (Map.Entry<Long, DynamicObject> attFileDyEntry : attFileDyMap.entrySet()) {
			retMap.put(attFileDyEntry.getKey(), RosterPersonModel.convertDy2PersonModel(attFileDyEntry.getValue()));
		}
		return retMap;
	}

	/**
	 * Returns current-version snapshots of the given files with person, position, employment and
	 * organisation fields. Authorisation and attendance-status filters are off, and usable status
	 * "0" or "-1" is accepted. If two rows share a boid, the later one stays in the map.
	 */
	public Map<Long, DynamicObject> getAttFileDys(Collection<Long> attFileBoIds) {
		AttFileQueryParam attFileQueryParam = new AttFileQueryParam();
		attFileQueryParam.setProperties(AttFileQueryParam.baseProperties + ","
				+ "sourcevid" + ","
				+ "attperson.id,attperson.number,attperson.name,attperson.laborrelstatus.id,attperson.laborrelstatus.number,attperson.laborrelstatus.name,attperson.gender.id,attperson.gender.number,attperson.gender.name,attperson.laborreltype.id,attperson.laborreltype.number,attperson.laborreltype.name,attperson.agreedlocation.id,attperson.agreedlocation.number,attperson.agreedlocation.name" + ","
				+ "empposorgrel,empposorgrel.id,empposorgrel.startdate,empposorgrel.sysenddate,empposorgrel.isprimary,empposorgrel.company.id,empposorgrel.company.number,empposorgrel.company.name,empposorgrel.adminorg.id,empposorgrel.adminorg.number,empposorgrel.adminorg.name,empposorgrel.position.id,empposorgrel.position.number,empposorgrel.position.name,empposorgrel.job.id,empposorgrel.job.number,empposorgrel.job.name,empposorgrel.posstatus.id,empposorgrel.posstatus.number,empposorgrel.posstatus.name,empposorgrel.postype.id,empposorgrel.postype.number,empposorgrel.postype.name,empposorgrel.workplace,empposorgrel.workplace.id,empposorgrel.workplace.number,empposorgrel.workplace.name,empposorgrel.contractworkplace.id,empposorgrel.contractworkplace.number,empposorgrel.contractworkplace.name" + ","
				+ "cmpemp,cmpemp.id,cmpemp.startdate,cmpemp.enddate,cmpemp.sysenddate,cmpemp.managingscope,employee,employee.id,employee.empnumber,employee.startdate,employee.enddate,employee.sysenddate,depemp,depemp.id,depemp.number,depemp.bsed,depemp.startdate,depemp.enddate" + ","
				+ "org,org.id,org.name,org.number,affiliateadminorg,affiliateadminorg.id,affiliateadminorg.number,affiliateadminorg.name,empgroup,empgroup.id,empgroup.number,empgroup.name,dependency,dependency.id,dependency.number,dependency.name,dependencytype,dependencytype.id,dependencytype.number,dependencytype.name,workplace,workplace.id,workplace.number,workplace.name,atttag.id,atttag.number,atttag.name" + ","
				+ "usablestatus");
		attFileQueryParam.setBeCurrent(Boolean.TRUE);
		attFileQueryParam.setSetBoIds(Sets.newHashSet(attFileBoIds));
		attFileQueryParam.setAuthCheck(Boolean.FALSE);
		attFileQueryParam.setAttStatus(null);
		attFileQueryParam.setUsableStatus(Sets.newHashSet("0","-1"));
        return AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam).stream()
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity(), (o1, o2) -> o2));
    }



	/**
	 * 根据指定的班次ID集合查询班次信息
	 *
	 * @param workSchIdColl —— 班次ID集合（基础数据ID集合）
	 * @param startDate     —— 起始时间
	 * @param endDate       —— 结束时间
	 * @return retMap —— Map<班次id,Map<Date,RosterWorkSchVO>>
	 */
	public Map<Long, Map<LocalDate, RosterWorkSchVO>> getWorkSchInfoMap(Collection<Long> workSchIdColl,
																		LocalDate startDate, LocalDate endDate) {
		LOG.info("getWorkSchInfoMap.params:{}", workSchIdColl);
		HRBaseServiceHelper workSchHelper = new HRBaseServiceHelper("wtbd_workscheduleentryq");
		Map<Long, Map<LocalDate, RosterWorkSchVO>> retMap = Maps.newHashMapWithExpectedSize(workSchIdColl.size());
		// Only sizes each inner map. A range from the 1st to the 31st gives 30, one less than the
		// number of days, which is harmless for a capacity hint.
		int days = (int) startDate.until(endDate, ChronoUnit.DAYS);
		QFilter qFilter = new QFilter("fid", "in", workSchIdColl);
		qFilter.and(new QFilter("workdate", ">=", startDate));
		qFilter.and(new QFilter("workdate", "<=", endDate));
		// The range is closed on both ends. Rows are sorted by workdate so each linked inner map
		// lists its days in order.
		DynamicObjectCollection workSchEntries = workSchHelper
				.queryOriginalCollection(WORK_SCH_SELECT_PROPS, qFilter.toArray(), "workdate");
		// Same batching as in getCurrRosterInfoMap: every current and original date type id of
		// every entry is resolved in one lookup.
		List<Long> dateTypeIds = Lists.newArrayListWithExpectedSize(workSchEntries.size() * 2);
		for (DynamicObject workSchEntry : workSchEntries) {
			dateTypeIds.add(workSchEntry.getLong("datetype"));
			dateTypeIds.add(workSchEntry.getLong("oridatetype"));
		}
		Map<Long, DateType> dateTypeMap = DateTypeService.getInstance().getDateTypeMapByIds(dateTypeIds);
		for (DynamicObject workSchEntry : workSchEntries) {
			LocalDate workDate = WTCDateUtils.toLocalDate(workSchEntry.getDate("workdate"));
			long fid = workSchEntry.getLong("fid");
			long dateTypeId = workSchEntry.getLong("datetype");
			long oriDateTypeId = workSchEntry.getLong("oridatetype");
			long datePropId = workSchEntry.getLong("datepropertyid");
			long oriDatePropId = workSchEntry.getLong("oridatepropertyid");
			String holidayId = workSchEntry.getString("holidayid");
			long shiftId = workSchEntry.getLong("shiftid");
			RosterWorkSchVO workSchVo = new RosterWorkSchVO();
			workSchVo.setWorkSchId(fid);
			workSchVo.setDateType(dateTypeMap.get(dateTypeId));
			workSchVo.setOriginDateType(dateTypeMap.get(oriDateTypeId));
			workSchVo.setDateProp(DateAttribute.fromById(datePropId));
			workSchVo.setOriginDateProp(DateAttribute.fromById(oriDatePropId));
			workSchVo.setHoliday(holidayId);
			workSchVo.setShiftId(shiftId);
			workSchVo.setWorkDate(workDate);
			workSchVo.setTimeZoneId(workSchEntry.getLong("etimezoneid"));
			// Keyed by schedule id, then work date. A second entry for the same schedule and date
			// replaces the first.
			Map<LocalDate, RosterWorkSchVO> workSchVoMap = retMap.computeIfAbsent(fid, key -> Maps.newLinkedHashMapWithExpectedSize(days));
			workSchVoMap.put(workDate, workSchVo);
		}
		return retMap;

	}

	/**
	 * @param attFileBoIds 人员档案id
	 * @param startDate    开始时间
	 * @param endDate      结束时间
	 * @return 人员工作赛箱，key：人员档案 id ,value：日期 - 工作赛箱
	 */
	public Map<Long, Map<LocalDate, RosterWorkSchVO>> getRosterWorkSchInfo(Collection<Long> attFileBoIds, LocalDate startDate,
																		   LocalDate endDate) {
		LOG.info("getRosterWorkSchInfo:params:{},{},{}", attFileBoIds, startDate, endDate);
		Map<Long, Map<LocalDate, RosterWorkSchVO>> retMap = Maps.newHashMapWithExpectedSize(attFileBoIds.size());
		// Each list element is one schedule assignment of a file: the schedule id under the WS
		// key, plus bsed and bsled. With a context, the context's map is used and attFileBoIds is
		// not consulted.
		Map<Long, List<DynamicObject>> attFileSchMap = RosterContext.isInit() ? RosterContext.get().getAttFileWsDyMap() : getAttFileWsDyMap(attFileBoIds, startDate, endDate);
		Set<Long> workSchIdColl =
				attFileSchMap.values().stream().flatMap(Collection::stream).map(dy -> dy.getLong(AttFileScheduleEnum.WS.getKey() + ".id")).collect(Collectors.toSet());
		// All assigned schedules are loaded together for the whole range. Each assignment below
		// then keeps only the days inside its own validity.
		Map<Long, Map<LocalDate, RosterWorkSchVO>> workSchInfoMap = getWorkSchInfoMap(workSchIdColl, startDate, endDate);
		for (Map.Entry<Long, List<DynamicObject>> attFileSchEntry : attFileSchMap.entrySet()) {
			List<RosterWorkSchVO> workSchVoList = Lists.newLinkedList();
			List<DynamicObject> workSchList = attFileSchEntry.getValue();
			for (DynamicObject workSch : workSchList) {
				getAttFileWorkSchInfo(startDate, endDate, workSchInfoMap, workSchVoList, workSch);
			}
			// When two assignments of one file cover the same date, the merge keeps the VO added
			// later, i.e. from the assignment later in the list. A file whose assignments yield no
			// days maps to an empty map.
			retMap.put(attFileSchEntry.getKey(),
					workSchVoList.stream().collect(Collectors.toMap(RosterWorkSchVO::getWorkDate, Function.identity(), (v1, v2) -> v2)));
		}
		return retMap;
	}

	/**
	 * Queries the WS schedule assignments for the files and range and returns the service's
	 * file-to-assignments map unchanged. The shift mode's date-type adjustment field is added to
	 * the standard field list.
	 */
	public Map<Long, List<DynamicObject>> getAttFileWsDyMap(Collection<Long> attFileBoIds, LocalDate startDate, LocalDate endDate) {
		AttFileScheduleQueryParam queryParam = new AttFileScheduleQueryParam();
		queryParam.setStartDate(WTCDateUtils.toDate(startDate));
		queryParam.setEndDate(WTCDateUtils.toDate(endDate));
		queryParam.setFileBoIdSet(new HashSet<>(attFileBoIds));
		queryParam.setProperties(AttFileQueryHelper.getQueryField(AttFileScheduleEnum.WS) + ",ws.shiftmode.datetypeadj");
		return AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleEnum.WS, queryParam);
	}

	/**
	 * 获取人员档案生命周期内固定时间段内的班次赛箱信息
	 *
	 * @param startDate      开始时间
	 * @param endDate        结束时间
	 * @param workSchInfoMap 班次赛箱信息
	 * @param workSchVoList  人员档案工作赛箱VO
	 * @param workSch        人员档案工作赛箱对象
	 */
	private void getAttFileWorkSchInfo(LocalDate startDate, LocalDate endDate,
									   Map<Long, Map<LocalDate, RosterWorkSchVO>> workSchInfoMap,
									   List<RosterWorkSchVO> workSchVoList, DynamicObject workSch) {
		// Clips the requested range to the assignment's bsed–bsled and appends the schedule's VO
		// for every clipped day that has an entry.
		long schId = workSch.getLong(AttFileScheduleEnum.WS.getKey() + ".id");
		LocalDate bsed = WTCDateUtils.toLocalDate(workSch.getDate("bsed"));
		LocalDate bsled = WTCDateUtils.toLocalDate(workSch.getDate("bsled"));
		Map<LocalDate, RosterWorkSchVO> workSchVoMap = workSchInfoMap.get(schId);
		// A schedule with no entries in range contributes nothing.
		if (workSchVoMap == null) {
			return;
		}
		// Example: a range of 1–31 March and an assignment valid from 10 March to 30 April give
		// 10–31 March. If the assignment ends before the range starts, the start lies after the
		// end and the loop does not run.
		LocalDate currStartDate = startDate.isAfter(bsed) ? startDate : bsed;
		LocalDate currEndDate = endDate.isBefore(bsled) ? endDate : bsled;
		for (; !currStartDate.isAfter(currEndDate); currStartDate = currStartDate.plusDays(1)) {
			RosterWorkSchVO workSchVo = workSchVoMap.get(currStartDate);
			if (workSchVo != null) {
				workSchVoList.add(workSchVo);
			}
		}
	}


	/**
	 * 根据日志参数，新增日志，校验
	 *
	 * @param rosterLogParam 参数
	 * @param view           用来报告进度
	 * @param closeCallBack  任务比例跳转
	 * @param jobName        进度信息
	 * @param rosterLogDy    日志
	 * @param taskType       任务类型
	 */
	public void saveRosterDataWithTask(RosterAddLogParam rosterLogParam, IFormView view, CloseCallBack closeCallBack,
									   String jobName, DynamicObject rosterLogDy, String taskType) {
		LOG.info("saveRosterDataWithTask.param:{}, currTimeMills:{},jobName:{},jobId:{},taskType:{}", rosterLogParam
				, System.currentTimeMillis(), jobName, rosterLogDy.getPkValue(), taskType);
		// The log parameter is completed with view data, and the pre-roster step runs, before the
		// task form is built. getWtcTaskForm serialises the parameter as it stands at that moment.
		// The saving itself runs in the distributed task, not in this method.
		RosterLogService.getInstance().handleRosterAddLogParam(rosterLogParam, view);
		RosterLogService.getInstance().beforeBeginRoster(rosterLogParam);
		WTCTaskForm taskForm = getWtcTaskForm(rosterLogParam, closeCallBack, jobName, rosterLogDy, taskType);
		WTCDistributeTaskHelper.showProgress(view, closeCallBack, jobName, "wts_roster", taskForm);
	}

	public WTCTaskForm getWtcTaskForm(RosterAddLogParam rosterLogParam, CloseCallBack closeCallBack, String jobName,
									  DynamicObject rosterLogDy, String taskType) {
		// The task id is the roster log's primary key and the version is its bill number, which
		// ties the task and the log record together.
		WTCTaskRequestStd request = new WTCTaskRequestStd();
		request.setTaskId((Long) rosterLogDy.getPkValue());
		request.setVersion(rosterLogDy.getString("billno"));
		request.setCategory("wts_roster");
		request.setCreatorId(RequestContext.get().getCurrUserId());
		request.setSource(WTCSource.MANUAL.code);
		request.setTrial(false);
		request.setStartDate(rosterLogParam.startDate);
		request.setDesc(rosterLogParam.desc);
		request.setEndDate(rosterLogParam.endDate);
		request.setAppId("wts");
		Map<String, Object> params = Maps.newHashMapWithExpectedSize(2);
		// The whole parameter object is passed as a Base64 string under rosterLogParam, next to
		// jobId (the log id) and taskType. These three keys are all the task receives besides the
		// request fields.
		String paramStr = SerializationUtils.serializeToBase64(rosterLogParam);
		request.setDetail(new ArrayList<>(0));
		params.put("rosterLogParam", paramStr);
		params.put("jobId", rosterLogDy.getString("id"));
		params.put("taskType", taskType);
		request.setParams(params);

		WTCTaskForm taskForm = new WTCTaskForm();
		taskForm.setCaption(jobName);
		taskForm.setCloseCallBack(closeCallBack);
		// The progress form lets the user stop the task or move it to the background. Clicks are
		// routed to the named click class.
		taskForm.setCanStop(true);
		taskForm.setCanBackground(true);
		taskForm.setTaskRequest(request);
		taskForm.setClickClassName("kd.wtc.wts.formplugin.web.roster.task.RosterTaskClick");
		return taskForm;
	}

	/**
	 * 1、生成排班数据
	 * 2、校验排班数据
	 * 3、存储排班数据
	 *
	 * @param allDataList    合并后的所有排班数据
	 * @param rosterLogParam 日志参数
	 */
	public RosterValidateResult saveRosterData(List<RosterShiftModel> allDataList, RosterAddLogParam rosterLogParam) {
		LOG.info("saveRosterData.param:{}, currTimeMills:{}", rosterLogParam, System.currentTimeMillis());
		// Runs first, so customer-sourced plan models are already flagged as changing when they
		// are converted.
		beforeValidateData(allDataList);
		List<DynamicObject> allRosterDys = convertRosterModel2Dys(allDataList);
		// The extension hook sees the converted rows before any log or validation work.
		afterGenRosterData(rosterLogParam, allRosterDys);
		// Creates the log, validates and persists. The returned result already carries the log
		// bill id that the log update below needs.
		RosterValidateResult rosterValidateResult = saveRosterData(rosterLogParam, allRosterDys);
		RosterLogService.getInstance().modRosterLogAndNotice(rosterValidateResult.getLogBillId(), rosterValidateResult, false, allDataList, rosterLogParam);
		return rosterValidateResult;
	}

	/**
	 * 存储排班数据至原始人员排班表
	 *
	 * @param rosterLogParam 日志信息
	 * @param allRosterDys   需要被存储的排班数据
	 * @return RosterValidateResult
	 */
	public RosterValidateResult saveRosterDataInOrigin(RosterAddLogParam rosterLogParam, List<DynamicObject> allRosterDys) {
		// Entry point for callers that already hold entity objects. It skips beforeValidateData
		// and model conversion, but keeps the hook, validation, save and an entity-based log
		// update.
		afterGenRosterData(rosterLogParam, allRosterDys);
		RosterValidateResult rosterValidateResult = saveRosterData(rosterLogParam, allRosterDys);
		RosterLogService.getInstance().modRosterLogInOrigin(rosterValidateResult.getLogBillId(), rosterValidateResult, false, allRosterDys,
				rosterLogParam);
		return rosterValidateResult;
	}

	/**
	 * 排班数据生成后给第三方提供扩展点
	 *
	 * @param rosterAddLogParam 排班参数
	 * @param allRosterDys      排班数据
	 */
	public void afterGenRosterData(RosterAddLogParam rosterAddLogParam, List<DynamicObject> allRosterDys) {

		// Returns before building the event when no plugin is registered.
		WTCPluginProxy<RosterAfterGenDataExtPlugin> hrPluginProxy = WTCPluginProxyFactory.create(RosterAfterGenDataExtPlugin.class,
				"kd.sdk.wtc.wts.business.roster.RosterAfterGenDataExtPlugin");
		if (!hrPluginProxy.hasPlugin()) {
			return;
		}
		// The event carries the rows together with the files, operation info, operation detail
		// code, date range and free parameter map of the log parameter.
		OnRosterAfterGenDataEvent onRosterAfterGenDataEvent = new OnRosterAfterGenDataEvent();
		onRosterAfterGenDataEvent.setRosterDataDys(allRosterDys);
		onRosterAfterGenDataEvent.setAttFileBoIds(rosterAddLogParam.attFileBaseIds);
		onRosterAfterGenDataEvent.setOperateInfoObj(rosterAddLogParam.operateInfo);
		onRosterAfterGenDataEvent.setOperateType(rosterAddLogParam.operateType.getDetailCode());
		onRosterAfterGenDataEvent.setStartDate(rosterAddLogParam.startDate);
		onRosterAfterGenDataEvent.setEndDate(rosterAddLogParam.endDate);
		onRosterAfterGenDataEvent.setParamMap(rosterAddLogParam.getParamMap());
		hrPluginProxy.invokeReplace(plugin -> plugin.afterGenData(onRosterAfterGenDataEvent));

	}

	private RosterValidateResult saveRosterData(RosterAddLogParam rosterLogParam, List<DynamicObject> allRosterDys) {
		LOG.info("rosterValidateService.start:{}", System.currentTimeMillis());
		// The log record is created before validation so its id can be passed to the validator and
		// returned with the result. Log creation and validation both happen before the transaction
		// below is opened.
		DynamicObject rosterLogDy = RosterLogService.getInstance().addRosterLog(rosterLogParam, false);
		long logBillId = rosterLogDy.getLong("id");
		RosterValidateResult rosterValidateResult = RosterValidateService.getInstance().validRosterDy(allRosterDys, rosterLogParam.startDate,
				rosterLogParam.endDate, rosterLogParam, logBillId);
		rosterValidateResult.setLogBillId(logBillId);
		// Only date-type adjustment, persistence and date-type sync run inside this transaction
		// scope.
		TXHandle txHandle = TX.required();
		try {
			LOG.info("rosterValidateService.end:{}", System.currentTimeMillis());
			// With no valid rows nothing is written, but the result and log id are still returned.
			if (rosterValidateResult.getSuccessList() != null && !rosterValidateResult.getSuccessList().isEmpty()) {
				LOG.info("rosterDataService.saveDataSize:{}", rosterValidateResult.getSuccessList().size());
				// Adjustment runs before the save so the successful rows are written with their
				// adjusted date types. Stored rows it changes are updated at once, in the same
				// transaction.
				beforeSaveRosterData(rosterValidateResult, rosterLogParam);
				// 存储排班数据
				DynamicObject[] saveRosterDys = rosterValidateResult.getSuccessList().toArray(new DynamicObject[0]);
				WTCRosterService.saveRosterData(saveRosterDys);
				// Called through the bean instance. Sync runs after the save and may write the
				// stored counterpart rows of the same days.
				getInstance().afterSaveRosterData(rosterValidateResult, rosterLogParam);
			}

			LOG.info("saveRosterData.end:{}", System.currentTimeMillis());
		} catch (Exception ex) {
			LOG.warn("saveRosterData.error", ex);
			txHandle.markRollback();
			throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
		} finally {
			txHandle.close();
		}

		return rosterValidateResult;
	}

	/**
	 * 将排班数据转换为排班DO
	 *
	 * @param allDataList 排班
	 * @return List<DynamicObject> allRosterDys
	 */
	public List<DynamicObject> convertRosterModel2Dys(List<RosterShiftModel> allDataList) {

		// This stream only counts the rows to be saved so the result list can be sized; the loops
		// below build the rows.
		List<RosterInfoModel> rosterInfoModels =
				allDataList.stream().flatMap(rsm -> Stream.concat(rsm.getPlanRosterList().stream(), rsm.getRealRosterList().stream()))
						.filter(RosterInfoModel::isNeedSave).collect(Collectors.toList());
		List<DynamicObject> allRosterDys = Lists.newArrayListWithCapacity(rosterInfoModels.size());
		// Rows are emitted person by person, plan rows before actual rows, in model order. Only
		// rows flagged isNeedSave are converted, each with the person model of its line.
		for (RosterShiftModel rosterShiftModel : allDataList) {
			RosterPersonModel rosterPerson = rosterShiftModel.getRosterPerson();
			for (RosterInfoModel rosterInfoModel : rosterShiftModel.getPlanRosterList()) {
				if (rosterInfoModel.isNeedSave()) {
					allRosterDys.add(rosterInfoModel.convertModel2PersonDy(rosterPerson));
				}
			}
			for (RosterInfoModel rosterInfoModel : rosterShiftModel.getRealRosterList()) {
				if (rosterInfoModel.isNeedSave()) {
					allRosterDys.add(rosterInfoModel.convertModel2PersonDy(rosterPerson));
				}
			}
		}
		return allRosterDys;
	}

	/**
	 * 保存前，处理班次的日期类型联动调整
	 *
	 * @param rosterValidateResult
	 * @param rosterLogParam
	 */
	public void beforeSaveRosterData(RosterValidateResult rosterValidateResult, RosterAddLogParam rosterLogParam) {
		// 处理排班界面 强制排班 或 倒班 指定日期类型调整人员排班日期类型的场景
		doDateTypeAdjForRosterOp(rosterValidateResult, rosterLogParam);
		// 处理导入排班时，配置导入指定日期类型调整人员排班日期类型的场景
		doDateTypeAdjForRosterImport(rosterValidateResult, rosterLogParam);
	}

	/**
	 * 处理导入排班时，配置导入指定日期类型调整人员排班日期类型的场景。
	 *
	 * @param rosterValidateResult
	 * @param rosterLogParam
	 */
	private void doDateTypeAdjForRosterImport(RosterValidateResult rosterValidateResult, RosterAddLogParam rosterLogParam) {
		// Only table and list imports of persons qualify; every other operation type returns here.
		if (!StringUtils.equalsAny(rosterLogParam.operateType.getDetailCode(),
				RosterOpTypeEnum.TABLE_IMPORT_PERSON.getDetailCode(),
				RosterOpTypeEnum.LIST_IMPORT_PERSON.getDetailCode())) {
			return;
		}
		// 如果没有启用导入指定日期类型调整人员排班日期类型的配置，则不需要处理
		if (!"true".equals(rosterLogParam.getParamMap().get("kd.wtc.wts.roster.import.datetypeadj.enable"))) {
			// The switch must be the string "true" in the parameter map. A Boolean or any other
			// value leaves date types untouched.
			return;
		}
		// 获取本次导入生成的排班数据，按其调整排班日期类型
		Object rosterDysObj = rosterLogParam.getParamMap().get("rosterDateTypeAdjDyList");
		// The rows to adjust come from the parameter map, not from the validation result. A
		// missing or non-list value means no adjustment.
		if (rosterDysObj instanceof List) {
			List<DynamicObject> rosterDys = (List<DynamicObject>) rosterDysObj;
			// With no forced rule, each day's adjustment rule comes from the roster context.
			handleDateTypAdj(rosterDys, rosterLogParam, null);
		}
	}

	/**
	 * 处理排班界面 强制排班 或 倒班 指定日期类型调整人员排班日期类型的场景。
	 *
	 * @param rosterValidateResult
	 * @param rosterLogParam
	 */
	private void doDateTypeAdjForRosterOp(RosterValidateResult rosterValidateResult, RosterAddLogParam rosterLogParam) {
		// Covers batch, copy and cycle rostering and the three sync operations; every other
		// operation keeps its date types.
		if (!StringUtils.equalsAny(rosterLogParam.operateType.getDetailCode(), RosterOpTypeEnum.BATCH_ROSTER_PERSON.getDetailCode(),
				RosterOpTypeEnum.BATCH_ROSTER_ADMINORG.getDetailCode(), RosterOpTypeEnum.COPY_ROSTER_PERSON.getDetailCode(),
				RosterOpTypeEnum.CYCLE_ROSTER_PERSON.getDetailCode(), RosterOpTypeEnum.SYNC_ROSTER_FROM_ROSTERVIEW.getDetailCode(),
				RosterOpTypeEnum.SYNC_ROSTER_FROM_WORKSCH.getDetailCode(),
				RosterOpTypeEnum.SYNC_ROSTER_FROM_ATTFILE_AUTO.getDetailCode())) {
			return;
		}
		// 循环排班指定了日期类型调整时，使用指定的调整逻辑
		DateTypeAdj signDateTypeAdj = null;
		// For a cycle roster the operation info is cast to CycleRosterBO. A non-zero adjustment id
		// there forces that rule on every day, even where the shift did not change (see
		// dataTypeAdj).
		if (rosterLogParam.operateType == RosterOpTypeEnum.CYCLE_ROSTER_PERSON && ((CycleRosterBO) rosterLogParam.operateInfo).getDateTypeAdjId() != 0L) {
			signDateTypeAdj = DateTypeAdjService.getInstance().getDateTypeAdj(((CycleRosterBO) rosterLogParam.operateInfo).getDateTypeAdjId());
		}
		// Adjusts the validated rows in place, and queues stored rows whose counterpart slot was
		// not saved.
		handleDateTypAdj(rosterValidateResult.getSuccessList(), rosterLogParam, signDateTypeAdj);
	}

	/**
	 * 保存后，处理其他逻辑
	 *
	 * @param rosterValidateResult
	 * @param rosterLogParam
	 */
	public void afterSaveRosterData(RosterValidateResult rosterValidateResult, RosterAddLogParam rosterLogParam) {
		handleDateTypeSync(rosterValidateResult, rosterLogParam);
	}

	/**
	 * @param rosterValidateResult
	 * @param rosterLogParam
	 */
	private void handleDateTypeSync(RosterValidateResult rosterValidateResult, RosterAddLogParam rosterLogParam) {
		// 批量排班、复制排班、循环排班不做日期类型同步
		if (StringUtils.equalsAny(rosterLogParam.operateType.getDetailCode(), RosterOpTypeEnum.BATCH_ROSTER_PERSON.getDetailCode(),
				RosterOpTypeEnum.BATCH_ROSTER_ADMINORG.getDetailCode(), RosterOpTypeEnum.COPY_ROSTER_PERSON.getDetailCode(),
				RosterOpTypeEnum.CYCLE_ROSTER_PERSON.getDetailCode())) {
			// Batch, copy and cycle operations stop here. Imports, sync operations and any other
			// type copy date types between the plan and actual rows of a day.
			return;
		}
		syncRosterDateType(rosterValidateResult.getSuccessList());
	}

	/**
	 * 由于可能两种类型的排班数据的排班日期不一样，因此不能判断是修改还是新增，只能根据入参来判断。
	 * 即：哪种类型的排班数据的排班日期类型不一致，就需要同步到这一类型的排班记录中。
	 *
	 * @param rosterDyList 本次操作的排班数据（计划和实际混合、全部人、全部天）
	 */
	public void syncRosterDateType(List<DynamicObject> rosterDyList) {
		// 判断是否已经有上下文，如果没有就需要自己构建排班上下文，并在结束时退出。
		boolean isInit = RosterContext.isInit();
		// Without a surrounding context, one is built for the rows' files and for the span from
		// their earliest to their latest roster date. An empty list gives an empty file set and a
		// span at the current time.
		if (!isInit) {
			Set<Long> fileBoIds = rosterDyList.stream().map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attfilebase")).collect(Collectors.toSet());
			Date startDate = rosterDyList.stream().map(dy -> dy.getDate("rosterdate")).min(Date::compareTo).orElseGet(Date::new);
			Date endDate = rosterDyList.stream().map(dy -> dy.getDate("rosterdate")).max(Date::compareTo).orElseGet(Date::new);
			RosterContext.init(fileBoIds, startDate, endDate);
		}
		try {
			syncRosterDateTypeInner(rosterDyList);
		} finally {
			// Only a context created in this call is exited, so a caller's outer context stays
			// usable afterwards.
			if (!isInit) {
				RosterContext.exit();
			}
		}
	}

	private void syncRosterDateTypeInner(List<DynamicObject> rosterDyList) {
		Map<Long, List<DynamicObject>> fileMap =
				rosterDyList.stream().collect(Collectors.groupingBy(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attfilebase")));
		// <档案id, <日期, [本次存储排班数据] 固定0:计划，1:实际>>
		Map<Long, Map<Date, DynamicObject[]>> fileRosterDyMap = Maps.newHashMapWithExpectedSize(fileMap.size());
		for (Map.Entry<Long, List<DynamicObject>> fileEntry : fileMap.entrySet()) {
			Map<Date, DynamicObject[]> rosterDyMap = Maps.newHashMapWithExpectedSize(fileEntry.getValue().size());
			for (DynamicObject rosterDy : fileEntry.getValue()) {
				// Each day gets a two-slot array indexed by the integer rostertype, so rostertype
				// must be 0 or 1. A later row of the same type and day replaces an earlier one.
				DynamicObject[] rosterDys = rosterDyMap.computeIfAbsent(rosterDy.getDate("rosterdate"), key -> new DynamicObject[2]);
				rosterDys[rosterDy.getInt("rostertype")] = rosterDy;
			}
			fileRosterDyMap.put(fileEntry.getKey(), rosterDyMap);
		}
		List<DynamicObject> needUpdateDateTypeRosterDys = Lists.newLinkedList();
		for (Map.Entry<Long, Map<Date, DynamicObject[]>> fileRosterDyEntry : fileRosterDyMap.entrySet()) {
			for (Map.Entry<Date, DynamicObject[]> rosterDyEntry : fileRosterDyEntry.getValue().entrySet()) {
				// The context must return a two-slot array of the originally stored plan and
				// actual rows for every file and date passed in.
				DynamicObject[] originRosterDys = RosterContext.get().getRosterDys(fileRosterDyEntry.getKey(), rosterDyEntry.getKey());
				if (rosterDyEntry.getValue()[0] != null && rosterDyEntry.getValue()[1] != null) {
					// 两种排班本次都有保存，不需要同步
					continue;
				}

				DynamicObject newRosterDy;
				DynamicObject oldRosterDy;
				// Exactly one type was saved this time. That row becomes the source, and the
				// stored row of the other type becomes the target.
				if (rosterDyEntry.getValue()[0] == null) {
					newRosterDy = rosterDyEntry.getValue()[1];
					oldRosterDy = originRosterDys[0];
				} else {
					newRosterDy = rosterDyEntry.getValue()[0];
					oldRosterDy = originRosterDys[1];
				}
				// 不存在另一个类型排班，不需要处理
				if (oldRosterDy == null) {
					continue;
				}
				// 日期类型不一样才需要同步
				if (WTCDynamicObjectUtils.getBaseDataId(oldRosterDy, "datetype") == WTCDynamicObjectUtils.getBaseDataId(newRosterDy, "datetype")) {
					continue;
				}
				// Example: saving only an actual row with date type 3, while the stored plan row
				// has date type 1, sets the plan row's date type to 3 and copies the date property
				// and holiday. The plan row is then written by the save below.
				oldRosterDy.set("datetype", WTCDynamicObjectUtils.getBaseDataId(newRosterDy, "datetype"));
				oldRosterDy.set("dateproperty", WTCDynamicObjectUtils.getBaseDataId(newRosterDy, "dateproperty"));
				oldRosterDy.set("holiday", newRosterDy.getString("holiday"));
				needUpdateDateTypeRosterDys.add(oldRosterDy);
			}
		}
		if (!needUpdateDateTypeRosterDys.isEmpty()) {
			// Targets are stored rows changed in place. They are written in one batch through the
			// same roster save used for new data.
			WTCRosterService.saveRosterData(needUpdateDateTypeRosterDys.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 按日期类型调整逻辑调整本次存储的排班数据及原有排班数据的日期类型
	 *
	 * @param rosterDyList    此次存储的排班数据
	 * @param rosterLogParam  排班日志参数
	 * @param signDateTypeAdj 指定的日期类型调整逻辑，为空时取排班上下文中的调整逻辑
	 */
	private void handleDateTypAdj(List<DynamicObject> rosterDyList, RosterAddLogParam rosterLogParam,
								  DateTypeAdj signDateTypeAdj) {
		// Shift boids from new rows and stored rows are gathered so one history query covers every
		// shift the adjustment may consult. Only new rows filter out zero ids.
		Set<Long> shiftBoIdSet = Sets.newHashSet();
		// <档案id, 本次存储排班数据>
		Map<Long, List<DynamicObject>> fileMap =
				rosterDyList.stream().collect(Collectors.groupingBy(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attfilebase")));
		// <档案id, <日期, [本次存储排班数据] 固定0:计划，1:实际>>
		Map<Long, Map<Date, DynamicObject[]>> fileRosterDyMap = Maps.newHashMapWithExpectedSize(fileMap.size());
		for (Map.Entry<Long, List<DynamicObject>> fileEntry : fileMap.entrySet()) {
			Map<Date, DynamicObject[]> rosterDyMap = Maps.newHashMapWithExpectedSize(fileEntry.getValue().size());
			for (DynamicObject rosterDy : fileEntry.getValue()) {
				DynamicObject[] rosterDys = rosterDyMap.computeIfAbsent(rosterDy.getDate("rosterdate"), key -> new DynamicObject[2]);
				rosterDys[rosterDy.getInt("rostertype")] = rosterDy;

				long shiftId = WTCDynamicObjectUtils.getBaseDataId(rosterDy, "shift");

				if (shiftId != 0) {
					shiftBoIdSet.add(shiftId);
				}
				// 处理排班上下文中原始排班老数据行中的班次
				DynamicObject[] oldRosterDys = RosterContext.get().getRosterDys(fileEntry.getKey(), rosterDy.getDate("rosterdate"));
				if (oldRosterDys[0] != null) {
					shiftBoIdSet.add(WTCDynamicObjectUtils.getBaseDataId(oldRosterDys[0], "shift"));
				}
				if (oldRosterDys[1] != null) {
					shiftBoIdSet.add(WTCDynamicObjectUtils.getBaseDataId(oldRosterDys[1], "shift"));
				}
			}
			fileRosterDyMap.put(fileEntry.getKey(), rosterDyMap);
		}
		// Loads every version of those shifts overlapping the log's date range, including the
		// isoff flag used for the rest-day test.
		Map<Long, List<DynamicObject>> shiftHisMap = WTCHisServiceHelper.queryHisVersionDyMap("wtbd_shift",
				shiftBoIdSet, rosterLogParam.startDate, rosterLogParam.endDate, "isoff");
		// One Calendar is reused for all days; each day sets its own time before the weekday is
		// read.
		Calendar calendar = Calendar.getInstance();
		List<DynamicObject> needUpdateDateTypeRosterDys = Lists.newLinkedList();
		for (Map.Entry<Long, Map<Date, DynamicObject[]>> rosterDyMapEntry : fileRosterDyMap.entrySet()) {
			Map<Date, DynamicObject[]> rosterDyMap = rosterDyMapEntry.getValue();
			for (Map.Entry<Date, DynamicObject[]> rosterEntry : rosterDyMap.entrySet()) {
				// 从排班视图同步的排班单独处理
				if (StringUtils.equalsAny(rosterLogParam.operateType.getCode(), RosterOpTypeEnum.SYNC_ROSTER_FROM_ROSTERVIEW.getCode())) {
					syncRosterDateTypeAdj(shiftHisMap, calendar, needUpdateDateTypeRosterDys, rosterDyMapEntry, rosterEntry);
				} else {
					dataTypeAdj(signDateTypeAdj, shiftHisMap, calendar, needUpdateDateTypeRosterDys, rosterDyMapEntry, rosterEntry);
				}
			}

		}

		// Rows in rosterDyList were changed in place. Only the stored rows queued by
		// setDateTypeAdjResult are updated here.
		if (!needUpdateDateTypeRosterDys.isEmpty()) {
			ROSTER_HELPER.update(needUpdateDateTypeRosterDys.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * @param shiftHisMap                在指定日期类型，进行日期类型调整时，当前排班的班次的等有效版本数据
	 * @param calendar                   日历对象，防止反复创建
	 * @param needUpdateDateTypeRosterDys 需要更新的排班数据列表
	 * @param rosterDyMapEntry           当前循环的档案id及其对应排班数据
	 * @param rosterEntry                当前循环的日期及其对应排班数据
	 */
	private void syncRosterDateTypeAdj(Map<Long, List<DynamicObject>> shiftHisMap, Calendar calendar,
									   List<DynamicObject> needUpdateDateTypeRosterDys,
									   Map.Entry<Long, Map<Date, DynamicObject[]>> rosterDyMapEntry,
									   Map.Entry<Date, DynamicObject[]> rosterEntry) {
		// 没有计划排班则不处理
		DynamicObject[] savedRosterDys = rosterEntry.getValue();
		// A roster-view sync adjusts only days on which a plan row was saved; actual-only days are
		// skipped.
		if (savedRosterDys[0] == null) {
			return;
		}
		long shiftBoId = WTCDynamicObjectUtils.getBaseDataId(savedRosterDys[0], "shift");
		long dateTypeId = WTCDynamicObjectUtils.getBaseDataId(savedRosterDys[0], "datetype");
		// 处理排班上下文中原始排班老数据行中的班次
		DynamicObject[] oldRosterDys = RosterContext.get().getRosterDys(rosterDyMapEntry.getKey(), rosterEntry.getKey());
		// 原有实际排班有班次时，以实际班次为准
		if (oldRosterDys[1] != null && WTCDynamicObjectUtils.getBaseDataId(oldRosterDys[1], "shift") != 0L) {
			// A stored actual row with a non-zero shift supplies the shift for the rest-day test
			// instead of the saved plan's shift.
			shiftBoId = WTCDynamicObjectUtils.getBaseDataId(oldRosterDys[1], "shift");
		}
		// The rule always comes from the context here, since no forced rule applies. Without a
		// rule the day is left alone.
		DateTypeAdj dateTypeAdj = RosterContext.get()
				.getDateTypeAdj(rosterDyMapEntry.getKey(), rosterEntry.getKey(), false);
		if (dateTypeAdj == null) {
			return;
		}
		// Picks the shift version valid on this date. If no version is found, the day counts as
		// not a rest day.
		DynamicObject shiftHisDy = WTCHisServiceHelper.getCurrVersionDy(shiftHisMap,
				shiftBoId, rosterEntry.getKey());

		calendar.setTime(rosterEntry.getKey());
		// Calendar counts Sunday as 1 through Saturday as 7. Subtracting 1 and mapping 0 to 7
		// gives Monday 1 to Sunday 7: a Wednesday (4) becomes 3 and a Sunday (1) becomes 7.
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		// 周日记为7
		dayOfWeek = dayOfWeek == 0 ? 7 : dayOfWeek;
		// The starting date type is the saved plan row's own date type, unlike dataTypeAdj, which
		// takes it from the context; the third argument is always 0. The result pairs a date type
		// id with a date property id; null changes nothing.
		Tuple<Long, Long> dateTypeTuple = dateTypeAdj.adjustDateType(rosterEntry.getKey(),
				dayOfWeek, 0L, dateTypeId, shiftHisDy != null && shiftHisDy.getBoolean("isoff"));
		setDateTypeAdjResult(needUpdateDateTypeRosterDys, savedRosterDys, oldRosterDys, dateTypeTuple);

	}

	/**
	 * 根据调整的日期类型dateTypeTuple，更新本次存储的排班数据，本次未存储的则更新原有排班数据
	 *
	 * @param needUpdateDateTypeRosterDys 需要更新的排班数据
	 * @param savedRosterDys              [计划排班,实际排班]
	 * @param oldRosterDys                [计划排班,实际排班]
	 * @param dateTypeTuple               调整的日期类型信息
	 */
	private void setDateTypeAdjResult(List<DynamicObject> needUpdateDateTypeRosterDys, DynamicObject[] savedRosterDys,
									  DynamicObject[] oldRosterDys, Tuple<Long, Long> dateTypeTuple) {
		// For each slot, the row saved now is edited if present, otherwise the stored row. The
		// *_id properties are also set when the entity type has them, and the holiday is always
		// cleared.
		if (dateTypeTuple != null) {
			for (int i = 0; i < savedRosterDys.length; i++) {
				DynamicObject savedRosterDy = savedRosterDys[i] != null ? savedRosterDys[i] : oldRosterDys[i];
				if (savedRosterDy != null) {
					savedRosterDy.set("dateproperty", dateTypeTuple.item2);
					savedRosterDy.set("datetype", dateTypeTuple.item1);
					if (savedRosterDy.getDataEntityType().getProperties().containsKey("datetype_id")) {
						savedRosterDy.set("datetype_id", dateTypeTuple.item1);
					}
					if (savedRosterDy.getDataEntityType().getProperties().containsKey("dateproperty_id")) {
						savedRosterDy.set("dateproperty_id", dateTypeTuple.item2);
					}
					savedRosterDy.set("holiday", "");
				}
				// Only stored rows standing in for an unsaved slot are queued. Example: a saved
				// plan row plus a stored actual row means the plan row is edited in place and the
				// actual row is queued for update.
				if (savedRosterDys[i] == null && oldRosterDys[i] != null) {
					needUpdateDateTypeRosterDys.add(oldRosterDys[i]);
				}
			}
		}
	}

	/**
	 * @param signDateTypeAdj            循环排班指定日期类型的日期类型调整逻辑
	 * @param shiftHisMap                在指定日期类型，进行日期类型调整时，当前排班的班次的等有效版本数据
	 * @param calendar                   日历对象，防止反复创建
	 * @param needUpdateDateTypeRosterDys 需要更新的排班数据列表
	 * @param rosterDyMapEntry           当前循环的档案id及其对应排班数据
	 * @param rosterEntry                当前循环的日期及其对应排班数据
	 */
	private void dataTypeAdj(DateTypeAdj signDateTypeAdj, Map<Long, List<DynamicObject>> shiftHisMap,
							 Calendar calendar, List<DynamicObject> needUpdateDateTypeRosterDys,
							 Map.Entry<Long, Map<Date, DynamicObject[]>> rosterDyMapEntry,
							 Map.Entry<Date, DynamicObject[]> rosterEntry) {
		// Starts as changed. A day array is only created for a row, so at least one slot is
		// filled; when slot 1 is empty below, slot 0 is present.
		boolean isShiftChange = true;
		// 本次存储的排班数据和排班上下文中原始排班老数据
		DynamicObject[] savedRosterDys = rosterEntry.getValue();
		DynamicObject[] oldRosterDys = RosterContext.get().getRosterDys(rosterDyMapEntry.getKey(), rosterEntry.getKey());
		long shiftBoId;
		DateTypeAdj dateTypeAdj = signDateTypeAdj;
		// Example: a saved actual row without a shift, a saved plan row with shift 12 and a stored
		// actual row with shift 12 resolve to shift 12. That counts as unchanged, so without a
		// forced rule nothing happens.
		if (savedRosterDys[1] != null) {
			// 1、本次存储了实际排班，则以实际班次调整
			shiftBoId = WTCDynamicObjectUtils.getBaseDataId(savedRosterDys[1], "shift");
			if (shiftBoId == 0L) {
				// 1.1、实际班次为空时，取本次存储的计划班次
				shiftBoId = savedRosterDys[0] != null ? WTCDynamicObjectUtils.getBaseDataId(savedRosterDys[0], "shift") : 0L;
				if (shiftBoId == 0) {
					// 1.2、计划班次也为空时，取原始计划班次
					shiftBoId = oldRosterDys[0] != null ? WTCDynamicObjectUtils.getBaseDataId(oldRosterDys[0], "shift") : 0L;
				}
			}
			// 1.3、与原实际排班的班次比较，原实际排班不存在或班次不同即为班次变更
			isShiftChange = oldRosterDys[1] == null
					|| WTCDynamicObjectUtils.getBaseDataId(oldRosterDys[1], "shift") != shiftBoId;
		} else {
			// 2、只存储了计划排班，以计划班次调整
			shiftBoId = WTCDynamicObjectUtils.getBaseDataId(savedRosterDys[0], "shift");
			// 2.1、原实际排班有班次时，以原实际班次为准，视为班次未变更
			if (oldRosterDys[1] != null && WTCDynamicObjectUtils.getBaseDataId(oldRosterDys[1], "shift") != 0) {
				shiftBoId = WTCDynamicObjectUtils.getBaseDataId(oldRosterDys[1], "shift");
				isShiftChange = false;
			}
		}
		// 班次未变更且未指定调整逻辑时不处理
		if (!isShiftChange) {
			// A forced rule from a cycle roster applies even when the shift is unchanged. Without
			// one, an unchanged day keeps its date type.
			if (signDateTypeAdj == null) {
				return;
			}
		}

		// 未指定调整逻辑时取排班上下文中的调整逻辑
		if (dateTypeAdj == null) {
			dateTypeAdj = RosterContext.get().getDateTypeAdj(rosterDyMapEntry.getKey(), rosterEntry.getKey(), false);
		}
		// No rule for this file and day means no adjustment.
		if (dateTypeAdj == null) {
			return;
		}
		DynamicObject shiftHisDy = WTCHisServiceHelper.getCurrVersionDy(shiftHisMap,
				shiftBoId, rosterEntry.getKey());

		calendar.setTime(rosterEntry.getKey());
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		// 周日记为7
		dayOfWeek = dayOfWeek == 0 ? 7 : dayOfWeek;
		// The starting date type comes from the context for this file and day, not from the saved
		// row. Weekday numbering matches syncRosterDateTypeAdj, and the shift version's isoff
		// decides the rest-day flag.
		Tuple<Long, Long> dateTypeTuple = dateTypeAdj.adjustDateType(rosterEntry.getKey(),
				dayOfWeek, 0L, RosterContext.get().getDateTypeId(rosterDyMapEntry.getKey(), rosterEntry.getKey()),
				shiftHisDy != null && shiftHisDy.getBoolean("isoff"));
		setDateTypeAdjResult(needUpdateDateTypeRosterDys, savedRosterDys, oldRosterDys, dateTypeTuple);
	}

	/**
	 * 排班校验前，将客户填值的计划排班标记为变更中
	 *
	 * @param allDataList 排班数据
	 */
	public void beforeValidateData(List<RosterShiftModel> allDataList) {
		// 来源为客户且保存类型不为-2的计划排班
		allDataList.stream().map(RosterShiftModel::getPlanRosterList).filter(Objects::nonNull).flatMap(Collection::stream)
				.filter(rim -> RosterSourceEnum.CUSTOMER.getCode().equals(rim.getRosterSource()))
				.filter(rim -> !rim.getSaveType().equals("-2")).forEach(rim -> rim.setChanging(true));
	}


	/**
	 * 查询排班数据
	 *
	 * @param attFileBoIds —— 人员档案id
	 * @param startDate    —— 查询日期开始时间
	 * @param endDate      —— 查询日期结束时间
	 * @param qFilter      —— 查询过滤条件
	 * @return Map<档案id, Map<日期, [计划排班, 实际排班]>>
	 */
	public Map<Long, Map<Date, DynamicObject[]>> queryRosterDataMap(Collection<Long> attFileBoIds, Date startDate,
																	Date endDate, QFilter qFilter) {
		QFilter attFileQFilter = new QFilter("attfilebase", "in", attFileBoIds);
		// Inclusive day count (daysBetween plus one), used only to size each inner map.
		int days = WTCDateUtils.daysBetween(startDate, endDate) + 1;
		QFilter dateRangeQFilter = new QFilter("rosterdate", ">=", startDate).and("rosterdate",
				"<=", endDate);
		QFilter isCurrentVersionQFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
		QFilter[] qFilters = {attFileQFilter, dateRangeQFilter, isCurrentVersionQFilter, qFilter};
		// Rows are loaded with references, so the file id is read as attfilebase.id. Duplicates
		// are dropped before grouping.
		DynamicObject[] rosterDys = WTCRosterService.getDistinctDys(ROSTER_HELPER.query(RosterConst.SELECT_PROPS, qFilters));
		Map<Long, Map<Date, DynamicObject[]>> retMap = Maps.newHashMapWithExpectedSize(attFileBoIds.size());
		for (DynamicObject rosterDy : rosterDys) {
			Date rosterDate = rosterDy.getDate("rosterdate");
			// Timestamp values become plain Date keys so lookups with a Date built elsewhere
			// match; Timestamp.equals never matches a non-Timestamp.
			if (rosterDate instanceof Timestamp) {
				rosterDate = new Date(rosterDate.getTime());
			}
			long attFileId = rosterDy.getLong("attfilebase.id");
			Map<Date, DynamicObject[]> dateListMap =
					retMap.computeIfAbsent(attFileId, key -> Maps.newHashMapWithExpectedSize(days));
			DynamicObject[] rosterDyArr = dateListMap.computeIfAbsent(rosterDate, key -> new DynamicObject[2]);
			// Slot chosen by the integer rostertype. A later row of the same type and day replaces
			// an earlier one.
			rosterDyArr[rosterDy.getInt("rostertype")] = rosterDy;
		}
		return retMap;
	}

	/**
	 * 为日期类型为空的排班补充日期类型相关信息
	 *
	 * @param rosterShiftModels 员工排班数据
	 */
	public void handleRosterWorkSchInfoData(List<RosterShiftModel> rosterShiftModels) {
		if (rosterShiftModels.isEmpty()) {
			return;
		}
		// The span runs from the earliest start to the latest end over all lines. If no line has a
		// start, or none has an end, nothing is filled.
		LocalDate startDate = rosterShiftModels.stream().map(RosterShiftModel::getStartDate).filter(Objects::nonNull).min(Date::compareTo)
				.map(WTCDateUtils::toLocalDate).orElse(null);
		LocalDate endDate = rosterShiftModels.stream().map(RosterShiftModel::getEndDate).filter(Objects::nonNull).max(Date::compareTo)
				.map(WTCDateUtils::toLocalDate).orElse(null);
		if (startDate == null || endDate == null) {
			return;
		}
		// Each line's person id is taken as its file boid and must parse as a long.
		List<Long> attFileBaseIds =
				rosterShiftModels.stream().map(RosterShiftModel::getRosterPerson).map(RosterPersonModel::getId).map(Long::parseLong)
						.collect(Collectors.toList());
		// With a context, its schedule map is reused; otherwise the map is built for these files
		// and this span.
		Map<Long, Map<LocalDate, RosterWorkSchVO>> rosterWorkSchInfoMap =
				RosterContext.isInit() ? RosterContext.get().getRosterWorkSchInfo() : RosterDataService.getInstance().getRosterWorkSchInfo(attFileBaseIds, startDate, endDate);
		// 查询计划排班信息
		QFilter planQFilter = new QFilter("rostertype", "=", RosterTypeEnum.PLAN.getValue());

		// Stored current plan rows of the span. They are the first source for actual rows that
		// lack a date type.
		Map<Long, Map<LocalDate, AttFileRosterVO>> currPlanRosterInfoMap =
				RosterDataService.getInstance().getCurrRosterInfoMap(attFileBaseIds, startDate, endDate,
						planQFilter);

		for (RosterShiftModel rosterShiftModel : rosterShiftModels) {
			long attFileBoId = Long.parseLong(rosterShiftModel.getRosterPerson().getId());
			Map<LocalDate, RosterWorkSchVO> rosterWorkSchVOMap = rosterWorkSchInfoMap.get(attFileBoId);
			// 1、为计划排班赋值
			if (rosterShiftModel.getPlanRosterList() != null && rosterWorkSchVOMap != null) {
				// Plan rows count as lacking a date type when it is null, has a null id or has id
				// 0. They take date data from their day's schedule entry, and stay empty when the
				// file has no schedule map.
				for (RosterInfoModel rosterInfoModel : rosterShiftModel.getPlanRosterList()) {
					if (rosterInfoModel.getDateType() == null || rosterInfoModel.getDateType().getId() == null
							|| rosterInfoModel.getDateType().getId() == 0L) {
						// 日期类型为空时按工作赛箱赋值
						setRosterDateInfoByWorkSch(rosterWorkSchVOMap, rosterInfoModel);
					}
				}
			}
			// 2、为实际排班赋值
			if (rosterShiftModel.getRealRosterList() != null) {
				// Actual rows look first at the stored plan row of the same day, not at plan
				// models filled above in memory. If the date type is still empty, they fall back
				// to the schedule entry.
				Map<LocalDate, AttFileRosterVO> attFileRosterVOMap = currPlanRosterInfoMap.get(attFileBoId);
				for (RosterInfoModel rosterInfoModel : rosterShiftModel.getRealRosterList()) {
					if (rosterInfoModel.getDateType() == null || rosterInfoModel.getDateType().getId() == null
							|| rosterInfoModel.getDateType().getId() == 0L) {
						// 日期类型为空时先取当天计划排班的日期信息
						LocalDate rosterLocalDate = WTCDateUtils.toLocalDate(rosterInfoModel.getRosterDate());
						AttFileRosterVO attFileRosterVO = attFileRosterVOMap != null ? attFileRosterVOMap.get(rosterLocalDate) : null;
						if (attFileRosterVO != null) {
							// The stored plan's values are copied as they are, even when its own
							// date type is empty; the check below then catches that case.
							setRosterDateInfoByPlanData(rosterInfoModel, attFileRosterVO);
						}
						// 仍为空时按工作赛箱赋值
						if (rosterInfoModel.getDateType() == null || rosterInfoModel.getDateType().getId() == null
								|| rosterInfoModel.getDateType().getId() == 0L) {
							if (rosterWorkSchVOMap != null) {
								setRosterDateInfoByWorkSch(rosterWorkSchVOMap, rosterInfoModel);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Copies schedule id, current and original date type and property, and holiday from the stored
	 * plan row. Unlike the schedule path, it leaves the changing flag untouched.
	 */
	private void setRosterDateInfoByPlanData(RosterInfoModel rosterInfoModel, AttFileRosterVO attFileRosterVO) {
		RosterBO rosterBO = attFileRosterVO.getRosterBO(RosterTypeEnum.PLAN.getValue());
		rosterInfoModel.setWorkSchId(String.valueOf(rosterBO.getWorkSchId()));
		rosterInfoModel.setDateType(rosterBO.getDateType());
		rosterInfoModel.setDateAttribute(rosterBO.getDateProp());
		rosterInfoModel.setOriginDateType(rosterBO.getOriginDateType());
		rosterInfoModel.setOriginDateProp(rosterBO.getOriginDateProp());
		rosterInfoModel.setHoliday(rosterBO.getHoliday());
	}

	private void setRosterDateInfoByWorkSch(Map<LocalDate, RosterWorkSchVO> rosterWorkSchVOMap, RosterInfoModel rosterInfoModel) {
		// A day without a schedule entry leaves the row as it was. A match copies the entry's date
		// data and clears the changing flag.
		RosterWorkSchVO rosterWorkSchVO = rosterWorkSchVOMap.get(WTCDateUtils.toLocalDate(rosterInfoModel.getRosterDate()));
		if (rosterWorkSchVO != null) {
			rosterInfoModel.setWorkSchId(String.valueOf(rosterWorkSchVO.getWorkSchId()));
			rosterInfoModel.setDateType(rosterWorkSchVO.getDateType());
			rosterInfoModel.setDateAttribute(rosterWorkSchVO.getDateProp());
			rosterInfoModel.setOriginDateType(rosterWorkSchVO.getOriginDateType());
			rosterInfoModel.setOriginDateProp(rosterWorkSchVO.getOriginDateProp());
			rosterInfoModel.setHoliday(rosterWorkSchVO.getHoliday());
			rosterInfoModel.setChanging(false);
		}

	}

	/**
	 * @return true 启用计划排班的效果
	 */
	public boolean isEnablePlanRoster() {
		// Always returns true.
		return true;
	}

	/**
	 * 按行政组织查询排班
	 *
	 * @param adminOrgIds        行政组织ID
	 * @param startDate          起始时间
	 * @param endDate            结束时间
	 * @param rosterPersonOrgMap 按行政组织分组的人员信息
	 */
	public Map<Long, List<RosterShiftModel>> queryRosterShiftModelsOfAdminOrg(Collection<Long> adminOrgIds,
																			  Date startDate, Date endDate,
																			  Map<Long, List<RosterPersonModel>> rosterPersonOrgMap) {
		// Loads only current-version actual rows with data status "1". They are limited to the
		// supplied persons' files and to files affiliated with the given organisations.
		Map<Long, List<RosterShiftModel>> retMap = Maps.newHashMapWithExpectedSize(adminOrgIds.size());
		QFilter dataValidQFilter = WTCHisServiceHelper.isCurrentVersion(true)
				.and(WTCHisServiceHelper.statusInQFilter("datastatus", new String[]{"1"}));
		QFilter dateRangeQFilter = new QFilter("rosterdate", ">=", startDate);
		dateRangeQFilter.and(new QFilter("rosterdate", "<=", endDate));

		QFilter fileIdQFilter = new QFilter("attfilebase", "in", rosterPersonOrgMap.values().stream().flatMap(Collection::stream)
				.map(RosterPersonModel::getAttFileBaseBoId).collect(Collectors.toList()));
		QFilter rosterTypeQFilter = new QFilter("rostertype", "=", RosterTypeEnum.ACTUAL.getValue());
		QFilter adminOrgQFilter = new QFilter("attfilebase.affiliateadminorg.id", "in", adminOrgIds);
		// 查询时间段内行政组织的排班
		DynamicObject[] rosterPersonDys =
				WTCRosterService.getDistinctDys(ROSTER_HELPER.loadDynamicObjectArray(new QFilter[]{dataValidQFilter, dateRangeQFilter,
						rosterTypeQFilter, adminOrgQFilter, fileIdQFilter}));
		// Persons are indexed by file boid. A person listed under two organisations is kept once,
		// and the later occurrence wins.
		Map<Long, RosterPersonModel> rosterPersonModelMap =
				rosterPersonOrgMap.values().stream().flatMap(Collection::stream)
						.collect(Collectors.toMap(RosterPersonModel::getAttFileBaseBoId, Function.identity(),
								(v1, v2) -> v2));
		// 将已查到的排班数据转换为Map
		Map<Long, RosterShiftModel> rosterShiftModelMap = convertPersonDy2Model(rosterPersonDys, rosterPersonModelMap);

		// 将排班数据按行政组织分组
		Map<Long, List<DynamicObject>> personDyAdminOrgMap =
				Arrays.stream(rosterPersonDys).collect(Collectors.groupingBy(dy -> dy.getLong("attfilebase.affiliateadminorg.id")));
		// Rows are grouped by the affiliated organisation stored on the file. Each group gets one
		// model per distinct file among its rows.
		for (Map.Entry<Long, List<DynamicObject>> entry : personDyAdminOrgMap.entrySet()) {
			List<RosterShiftModel> rosterShiftModels = retMap.computeIfAbsent(entry.getKey(), key -> Lists.newLinkedList());
			Set<Long> attFileBoIdSet =
					entry.getValue().stream().map(dy -> dy.getLong("attfilebase.boid")).collect(Collectors.toSet());

			for (Long attFileBoId : attFileBoIdSet) {
				rosterShiftModels.add(rosterShiftModelMap.get(attFileBoId));
			}
		}

		// 这里再补全一些没有排班的行政组织下的人
		for (Long adminOrgId : adminOrgIds) {
			// Every requested organisation gets a list, even without rows. Its persons without
			// roster rows get an empty model built from their person data; persons already present
			// are not added again.
			List<RosterShiftModel> rosterShiftModels =
					retMap.computeIfAbsent(adminOrgId, key -> Lists.newLinkedList());
			Set<Long> boIdSet = rosterShiftModels.stream().map(RosterShiftModel::getRosterPerson)
					.map(RosterPersonModel::getAttFileBaseBoId).collect(Collectors.toSet());
			List<RosterPersonModel> rosterPersonModels = rosterPersonOrgMap.get(adminOrgId);
			if (!CollectionUtils.isEmpty(rosterPersonModels)) {
				rosterShiftModels.addAll(rosterPersonModels.stream()
						.filter(rpm -> !boIdSet.contains(rpm.getAttFileBaseBoId()))
						.map(RosterShiftModel::new)
						.collect(Collectors.toList()));
			}
		}
		LOG.info("RosterDataService.queryRosterShiftModelsOfAdminOrg.retMap.size:{}", retMap.size());
		return retMap;
	}


	/**
	 * 将排班数据DO组织为Map结构
	 *
	 * @param rosterPersonDys 排班数据
	 * @param rosterPersonMap 人员信息
	 *                        关联关系在于以档案id进行关联
	 * @return RosterShiftModel
	 */
	public Map<Long, RosterShiftModel> convertPersonDy2Model(DynamicObject[] rosterPersonDys,
															 Map<Long, RosterPersonModel> rosterPersonMap) {
		Map<Long, RosterShiftModel> rosterShiftModelMap =
				Maps.newHashMapWithExpectedSize(rosterPersonMap.size());
		// All current and original date type ids are resolved in one batch before the rows are
		// converted.
		List<Long> dateTypeIds = Lists.newArrayListWithExpectedSize(rosterPersonDys.length * 2);
		for (DynamicObject rosterDy : rosterPersonDys) {
			dateTypeIds.add(rosterDy.getLong("datetype.id"));
			dateTypeIds.add(rosterDy.getLong("orgindatetype.id"));
		}
		Map<Long, DateType> dateTypeMap = DateTypeService.getInstance().getDateTypeMapByIds(dateTypeIds);
		for (DynamicObject rosterPersonDy : rosterPersonDys) {
			RosterInfoModel rosterInfoModel = convertPersonDy2Model(dateTypeMap, rosterPersonDy);
			long attFileId = rosterPersonDy.getLong("attfilebase.id");
			String rosterType = rosterPersonDy.getString("rostertype");
			// One model per file id, created with the person found under that id in
			// rosterPersonMap, or null when it is absent.
			RosterShiftModel rosterShiftModel = rosterShiftModelMap.computeIfAbsent(attFileId, key -> new RosterShiftModel(rosterPersonMap.get(attFileId)));
			// The PLAN value goes to the plan list; any other roster type counts as actual.
			if (RosterTypeEnum.PLAN.getValue().equals(rosterType)) {
				rosterShiftModel.getPlanRosterList().add(rosterInfoModel);
			} else {
				rosterShiftModel.getRealRosterList().add(rosterInfoModel);
			}
		}
		return rosterShiftModelMap;
	}

	/**
	 * Builds a model from a loaded roster row. hasRoster is always true, the date string uses
	 * yyyy-MM-dd, the shift boid is the string of shift.id, and date types come from the batch
	 * map.
	 */
	private RosterInfoModel convertPersonDy2Model(Map<Long, DateType> dateTypeMap, DynamicObject rosterPersonDy) {
		RosterInfoModel rosterInfoModel = new RosterInfoModel();
		rosterInfoModel.setId(rosterPersonDy.getString("id"));
		rosterInfoModel.setBoId(rosterPersonDy.getString("boid"));
		rosterInfoModel.setHasRoster(Boolean.TRUE);
		Date date = rosterPersonDy.getDate("rosterdate");
		rosterInfoModel.setRosterDate(date);
		rosterInfoModel.setRosterDateStr(HRDateTimeUtils.format(date, "yyyy-MM-dd"));
		rosterInfoModel.setLock(rosterPersonDy.getBoolean("islock"));
		rosterInfoModel.setPlanComplete(rosterPersonDy.getBoolean("plancomplete"));
		rosterInfoModel.setRosterType(rosterPersonDy.getString("rostertype"));
		rosterInfoModel.setRosterSource(rosterPersonDy.getString("rostersource"));
		rosterInfoModel.setHoliday(rosterPersonDy.getString("holiday"));
		rosterInfoModel.setDateType(dateTypeMap.get(rosterPersonDy.getLong("datetype.id")));
		rosterInfoModel.setDateAttribute(DateAttribute.fromById(rosterPersonDy.getLong("dateproperty.id")));
		rosterInfoModel.setShiftBoId(String.valueOf(rosterPersonDy.getLong("shift.id")));
		rosterInfoModel.setChanging(rosterPersonDy.getBoolean("ischange"));
		rosterInfoModel.setWorkSchId(rosterPersonDy.getString("workschedule"));
		rosterInfoModel.setOriginDateType(dateTypeMap.get(rosterPersonDy.getLong("orgindatetype.id")));
		rosterInfoModel.setOriginDateProp(DateAttribute.fromById(rosterPersonDy.getLong("orgindateproperty.id")));
		return rosterInfoModel;
	}

	/**
	 * 存储行政组织排班数据
	 *
	 * @param rosterOrgDyList 行政组织排班数据
	 */
	public void saveAdminOrgRoster(List<DynamicObject> rosterOrgDyList) {
		// 在事务中保存，失败时回滚
		try (TXHandle txHandle = TX.required()) {
			// try-with-resources closes the handle. The inner catch marks rollback first, logs,
			// and rethrows as a business exception. An empty list opens and closes a transaction
			// without writing.
			try {
				if (!rosterOrgDyList.isEmpty()) {
					// 不需要卡时点
					WTCCommonHisService.saveNotTimeHisModelData(rosterOrgDyList.toArray(new DynamicObject[0]), "wts_orgroster");
				}
			} catch (Exception ex) {
				txHandle.markRollback();
				LOG.warn("saveAdminOrgRoster.error", ex);
				throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
			}
		}
	}

	/**
	 * @return 是否启用锁账
	 */
	public boolean isEnableFrozen() {
		return RosterSysParamQueryUtil.isEnableFrozen();
	}

	/**
	 * 批量查询员工档案锁账情况。
	 *
	 * @param attFileBaseBoIdList 人员档案boId
	 * @return 冻结数据Map<员工boid, Map <冻结开始时间，冻结结束时间>>
	 */
	@SuppressWarnings("unchecked")
	public Map<Long, Map<Date, Date>> queryAttFileFrozenData(Collection<Long> attFileBaseBoIdList) {
		// With freezing disabled, no remote call is made and an empty map is returned. Otherwise
		// the attendance-state service's answer is cast unchecked to boid → (frozen start → frozen
		// end).
		if (isEnableFrozen()) {
			return (Map<Long, Map<Date, Date>>) WTCServiceHelper.invokeWtcWtpBizService("IAttStateInfoService", "queryFrozenScopeByFileBoId",
					new Object[]{new ArrayList<>(attFileBaseBoIdList)});
		}
		return new HashMap<>(0);
	}

	/**
	 * 查询人员信息档案id
	 *
	 * @param attFileBoIds 档案boIds
	 * @return 档案boId - 人员信息档案id
	 */
	public Map<Long, Long> queryAttPersonIds(Collection<Long> attFileBoIds) {
		Map<Long, Long> retMap = Maps.newHashMapWithExpectedSize(attFileBoIds.size());
		if (CollectionUtils.isEmpty(attFileBoIds)) {
			return retMap;
		}
		// Current versions only, without authorisation or attendance-status filters, and with
		// usable status "0" or "-1".
		AttFileQueryParam attFileQueryParam = new AttFileQueryParam();
		attFileQueryParam.setBeCurrent(Boolean.TRUE);
		attFileQueryParam.setSetBoIds(Sets.newHashSet(attFileBoIds));
		attFileQueryParam.setAuthCheck(Boolean.FALSE);
		attFileQueryParam.setAttStatus(null);
		attFileQueryParam.setUsableStatus(Sets.newHashSet("0","-1"));
		// Only the person id and boid are read. A later row with the same boid overwrites the
		// earlier one.
		attFileQueryParam.setProperties("attperson.id,boid");
		List<DynamicObject> attFileDys = AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam);
		for (DynamicObject attFileDy : attFileDys) {
			retMap.put(attFileDy.getLong("boid"), attFileDy.getLong("attperson.id"));
		}
		return retMap;
	}

	/**
	 * 查询日期范围内的档案信息有效版本
	 *
	 * @param properties   查询字段
	 * @param attFileBoIds 人员档案boid
	 * @param startDate    开始时间
	 * @param endDate      结束时间
	 * @return retMap
	 */
	public Map<Long, DynamicObject> queryAttFileVersionMap(String properties, Collection<Long> attFileBoIds, Date startDate, Date endDate) {
		Map<Long, DynamicObject> retMap = Maps.newHashMapWithExpectedSize(attFileBoIds.size());
		if (CollectionUtils.isEmpty(attFileBoIds)) {
			return retMap;
		}
		AttFileF7QueryParam attFileQueryParam = new AttFileF7QueryParam();
		// Not limited to the current version: every version overlapping the range is eligible.
		attFileQueryParam.setBeCurrent(Boolean.FALSE);
		attFileQueryParam.setSetBoIds(Sets.newHashSet(attFileBoIds));
		attFileQueryParam.setAuthCheck(Boolean.FALSE);
		attFileQueryParam.setStartDate(startDate);
		attFileQueryParam.setEndDate(endDate);
		attFileQueryParam.setAttStatus(null);
		// boid is appended when missing because the result is keyed by it. The test is a plain
		// substring check, so any field whose name contains boid also counts.
		if (!properties.contains("boid")) {
			properties = properties + ",boid";
		}
		attFileQueryParam.setProperties(properties);
		attFileQueryParam.setUsableStatus(Sets.newHashSet("0","-1"));
		// Fetches every row in one page from row 0, as a file may have several versions in the
		// range; the map keeps the last row returned for each file.
		Page<DynamicObject> attFileDys = AttFileQueryServiceImpl.getInstance().queryAttFileF7WithPerm(attFileQueryParam,
				0, Integer.MAX_VALUE);
		for (DynamicObject attFileDy : attFileDys.getListRecords()) {
			retMap.put(attFileDy.getLong("boid"), attFileDy);
		}
		return retMap;
	}


	/**
	 * 根据行政组织查询档案信息
	 *
	 * @param adminOrgIds 可排班行政组织
	 * @param orgId       控制范围的顶层
	 * @return List<Long>
	 */
	public List<Long> queryAdminOrgIds(Collection<Long> adminOrgIds, long orgId) {
		if (CollectionUtils.isEmpty(adminOrgIds)) {
			return new ArrayList<>(0);
		}
		// Returns the boid of each current file affiliated with one of the given organisations.
		// Results are restricted to orgId only when it is non-zero, and usable status is not
		// filtered.
		AttFileQueryParam attFileQueryParam = new AttFileQueryParam();
		attFileQueryParam.setBeCurrent(Boolean.TRUE);
		attFileQueryParam.setAffiliateAdminOrgSetIds(Sets.newHashSet(adminOrgIds));
		if (orgId != 0L) {
			attFileQueryParam.setOrgId(orgId);
		}
		attFileQueryParam.setAuthCheck(Boolean.FALSE);
		attFileQueryParam.setAttStatus(null);
		attFileQueryParam.setProperties("boid");
		return AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam).stream()
				.map(attFileDy -> attFileDy.getLong("boid")).collect(Collectors.toList());
	}

	/**
	 * 查询并合并行政组织排班信息
	 *
	 * @param rosterAdminOrgModels —— 表格中的行政组织数据行
	 * @param adminOrgIds          —— 可排班行政组织 id
	 * @param startDate            查询开始日期
	 * @param endDate              查询结束日期
	 * @param rosterPersonMap      人员基本信息
	 * @return 排班数据
	 */
	public List<RosterShiftModel> getRosterShiftModels(List<RosterAdminOrgModel> rosterAdminOrgModels,
													   List<Long> adminOrgIds, Date startDate, Date endDate, Map<Long, List<RosterPersonModel>> rosterPersonMap) {
		// 先查询人员排班数据
		Map<Long, List<RosterShiftModel>> adminOrgDataMap =
				RosterDataService.getInstance().queryRosterShiftModelsOfAdminOrg(adminOrgIds, startDate, endDate,
						rosterPersonMap);
		// 再将行政组织排班数据合并至人员排班数据中
		for (RosterAdminOrgModel rosterAdminOrgModel : rosterAdminOrgModels) {
			// Organisation lines that are not schedulable, or that lack a start or end date, are
			// skipped.
			if (!adminOrgIds.contains(Long.parseLong(rosterAdminOrgModel.getId()))) {
				continue;
			}
			Date adminStartDate = rosterAdminOrgModel.getStartDate();
			Date adminEndDate = rosterAdminOrgModel.getEndDate();
			if (adminStartDate == null || adminEndDate == null) {
				continue;
			}
			// Only sizes the replacement list built in fillPersonRosterInfoOfAdminOrg.
			int days = WTCDateUtils.daysBetween(rosterAdminOrgModel.getStartDate(),
					rosterAdminOrgModel.getEndDate());
			long adminOrgId = Long.parseLong(rosterAdminOrgModel.getId());
			List<RosterShiftModel> rosterShiftModels = adminOrgDataMap.get(adminOrgId);
			if (rosterShiftModels == null) {
				continue;
			}
			// Every person line of the organisation has its actual list replaced. This runs after
			// the person rows are loaded above and before date data is filled below.
			for (RosterShiftModel rosterShiftModel : rosterShiftModels) {
				// 用行政组织排班数据替换人员的实际排班集合
				fillPersonRosterInfoOfAdminOrg(rosterAdminOrgModel, days, rosterShiftModel);
			}
		}
		List<RosterShiftModel> allPersonData = adminOrgDataMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
		// Date data is filled after merging, so rows created from organisation cells also get date
		// types.
		RosterDataService.getInstance().handleRosterWorkSchInfoData(allPersonData);
		return allPersonData;
	}

	/**
	 * 将行政组织排班数据填充到表格数据行中
	 *
	 * @param rosterAdminOrgModel 行政组织排班数据
	 * @param days                排班开始日期至结束日期的天数
	 * @param rosterShiftModel    表格数据行
	 */
	private void fillPersonRosterInfoOfAdminOrg(RosterAdminOrgModel rosterAdminOrgModel, int days,
												RosterShiftModel rosterShiftModel) {
		// The person's current actual rows are only searched for matches; the result is a new list
		// holding just the rows produced from organisation cells.
		List<RosterInfoModel> realRosterList = rosterShiftModel.getRealRosterList();
		List<RosterInfoModel> newRealRosterList = Lists.newArrayListWithCapacity(days);
		// 删除的行政组织排班：日期 - 删除前的班次
		Map<String, String> delAdminOrgRosterMap = rosterAdminOrgModel.getDelAdminOrgRosterMap();
		for (RosterInfoModel rosterInfoModel : rosterAdminOrgModel.getAdminOrgRosterList()) {
			// Only organisation cells marked as added or modified are merged.
			if (!rosterInfoModel.isAddOrMod()) {
				continue;
			}
			RosterInfoModel personRosterInfoModel = null;
			// Finds the person's actual row for the same day by Date equality.
			for (RosterInfoModel infoModel : realRosterList) {
				if (rosterInfoModel.getRosterDate().equals(infoModel.getRosterDate())) {
					personRosterInfoModel = infoModel;
					break;
				}
			}
			boolean isAddNew = false;
			// No row for the day: new actual row, save type "2". Existing row without a shift:
			// save type "3". Cell with a real shift (not blank, not "0") over an existing shift:
			// save type "1", left out of the new list. Cleared cell: save type "3" only if the
			// deleted organisation shift equals the row's shift.
			if (personRosterInfoModel == null) {
				personRosterInfoModel = new RosterInfoModel();
				personRosterInfoModel.setSaveType("2");
				personRosterInfoModel.setRosterType(RosterTypeEnum.ACTUAL.getValue());
				// 存在新增行政组织排班记录
				isAddNew = true;
			} else if (personRosterInfoModel.isEmptyShift()) {
				personRosterInfoModel.setSaveType("3");
				isAddNew = true;
			} else if (!StringUtils.isBlank(rosterInfoModel.getShiftBoId()) && !StringUtils.equals(rosterInfoModel.getShiftBoId(),
					"0")) {

				personRosterInfoModel.setSaveType("1");
			} else {
				// Example: the person's row has shift 8 and the organisation cell was cleared. If
				// the deleted-roster map shows 8 for that date, the row gets save type "3" and is
				// kept; if it shows 9, the row is left out.
				String delShiftBoId = delAdminOrgRosterMap.get(rosterInfoModel.getRosterDateStr());
				if (StringUtils.equals(delShiftBoId, personRosterInfoModel.getShiftBoId())) {
					personRosterInfoModel.setSaveType("3");
					isAddNew = true;
				}
			}
			// The organisation's shift, date and source are written even on matched rows that end
			// up outside the new list.
			personRosterInfoModel.setShiftBoId(rosterInfoModel.getShiftBoId());
			personRosterInfoModel.setRosterDate(rosterInfoModel.getRosterDate());
			personRosterInfoModel.setRosterDateStr(rosterInfoModel.getRosterDateStr());
			personRosterInfoModel.setRosterSource(RosterSourceEnum.ADMINORG.getCode());

			if (isAddNew) {
				newRealRosterList.add(personRosterInfoModel);
			}
		}
		// The actual list is replaced outright, so the person's other actual rows are no longer in
		// the model.
		rosterShiftModel.setRealRosterList(newRealRosterList);
	}

	/**
	 * @param personIds 员工基本信息id
	 * @return retMap
	 */
	public Map<Long, String> queryPersonImgMap(List<Long> personIds) {
		// Maps each person id to its headsculpture value from hrpi_person.
		Map<Long, String> retMap = Maps.newHashMapWithExpectedSize(personIds.size());
		List<DynamicObject> hrPersonDys =
				HRPIMServiceImpl.getInstance().listFieldsFilterInfoBatch("id", personIds, "headsculpture",
						null, "hrpi_person");
		for (DynamicObject hrPersonDy : hrPersonDys) {
			retMap.put(hrPersonDy.getLong("id"), hrPersonDy.getString("headsculpture"));
		}
		return retMap;
	}

	/**
	 * 查询行政组织排班数据
	 *
	 * @param adminOrgIds 可排班行政组织
	 * @param startDate   开始时间
	 * @param endDate     结束时间
	 * @return Map<行政组织id, Map < 日期, 排班数据 > >
	 */
	public Map<Long, Map<Date, DynamicObject>> queryOrgRosterData(Collection<Long> adminOrgIds, Date startDate,
																  Date endDate) {
		Map<Long, Map<Date, DynamicObject>> returnDataMap = Maps.newHashMapWithExpectedSize(adminOrgIds.size());
		QFilter dateQFilter = getDateFilter(startDate, endDate);
		QFilter adminOrgQFilter = WTCHisServiceHelper.isCurrentVersion(true);
		adminOrgQFilter.and(new QFilter("adminorg", "in", adminOrgIds));
		// Current version, closed date range, sorted by organisation and then date.
		DynamicObject[] orgRosterDys =
				ORG_HELPER.queryOriginalArray(ORG_ROSTER_SELECT_PROPERTY, new QFilter[]{adminOrgQFilter, dateQFilter},
						"adminorg,rosterdate");

		for (DynamicObject orgRosterDy : orgRosterDys) {
			long adminOrgId = orgRosterDy.getLong("adminorg");
			Map<Date, DynamicObject> orgRosterMap = returnDataMap.computeIfAbsent(adminOrgId, key -> Maps.newLinkedHashMap());
			Date rosterDate = orgRosterDy.getDate("rosterdate");
			// Any Date subclass, such as Timestamp, becomes a plain Date, so map keys compare
			// equal to dates built elsewhere.
			if (rosterDate != null && rosterDate.getClass() != Date.class) {
				rosterDate = new Date(rosterDate.getTime());
			}
			DynamicObject oldOrgRosterDy = orgRosterMap.get(rosterDate);
			// For duplicates on one date, the row with the later modifytime wins. If either time
			// is null, the row already kept stays. Example: rows modified at 09:00 and 10:00 for
			// the same day keep the 10:00 row.
			if (oldOrgRosterDy != null) {
				Date oldTime = oldOrgRosterDy.getDate("modifytime");
				Date time = orgRosterDy.getDate("modifytime");
				if (oldTime != null && time != null && oldTime.before(time)) {
					orgRosterMap.put(rosterDate, orgRosterDy);
				}
			} else {
				orgRosterMap.put(rosterDate, orgRosterDy);
			}
		}
		return returnDataMap;
	}

	private QFilter getDateFilter(Date startDate, Date endDate) {
		QFilter dateQFilter = new QFilter("rosterdate", ">=", startDate);
		dateQFilter.and(new QFilter("rosterdate", "<=", endDate));
		return dateQFilter;
	}

	public List<ShiftInfoVo> queryShiftHisInfoByBoId(Set<Long> shiftBoIdSet) {
		// Reads every version with valid data status, not only the current one, so callers can
		// pick the version valid on a date.
		LOG.info("RosterValidateService.queryShiftInfo shiftBoIdSet:{}", shiftBoIdSet);
		List<ShiftInfoVo> list = Lists.newArrayListWithExpectedSize(shiftBoIdSet.size());
		HRBaseServiceHelper helper = new HRBaseServiceHelper("wtbd_shift");
		QFilter filter = new QFilter("boid", "in", shiftBoIdSet);
		QFilter hisFilter = WTCHisServiceHelper.dataStatusValidQFilter();
		DynamicObject[] shiftDyArr = helper.query(RosterConst.SHIFT_QUERY_PROS, new QFilter[]{filter, hisFilter});
		for (DynamicObject dynamicObject : shiftDyArr) {
			// Shift start and end are seconds of the day.
			int startTime = dynamicObject.getInt("shiftstart");
			int endTime = dynamicObject.getInt("shiftend");
			Date effStartDate = dynamicObject.getDate("bsed");
			Date effEndDate = dynamicObject.getDate("bsled");
			Date effFirstStartDate = dynamicObject.getDate("firstbsed");
			String startTimeRef = dynamicObject.getString("referencestartday");
			String endTimeRef = dynamicObject.getString("referenceendday");
			boolean offNonPlan = dynamicObject.getBoolean("offnonplan");
			ShiftInfoVo shiftInfoVo = new ShiftInfoVo();
			shiftInfoVo.setId(dynamicObject.getLong("id"));
			shiftInfoVo.setBoid(dynamicObject.getLong("boid"));
			shiftInfoVo.setNumber(dynamicObject.getString("number"));
			shiftInfoVo.setName(dynamicObject.getString("name"));
			shiftInfoVo.setEffStartDate(effStartDate);
			shiftInfoVo.setEffEndDate(effEndDate);
			shiftInfoVo.setEffFirstStartDate(effFirstStartDate);
			// Shifts flagged offnonplan leave start and end times unset.
			if (!offNonPlan) {
				// 参考日非当天时加一天的秒数
				shiftInfoVo.setStartTime(RefDateType.TODAY.code.equalsIgnoreCase(startTimeRef)
						? startTime : startTime + 86400);
				// A reference other than the today code adds 86400 seconds: a start of 3600 with
				// such a reference becomes 90000.
				shiftInfoVo.setEndTime(RefDateType.TODAY.code.equalsIgnoreCase(endTimeRef) ? endTime
						: endTime + 86400);
			}
			shiftInfoVo.setOffNonPlan(offNonPlan);
			list.add(shiftInfoVo);
		}
		return list;
	}

	public ShiftInfoVo getShiftVersionInfo(List<ShiftInfoVo> shiftInfoVoList, Date date) {
		// A null or empty list gives null.
		if (CollectionUtils.isEmpty(shiftInfoVoList)) {
			return null;
		}
		for (ShiftInfoVo shiftInfoVo : shiftInfoVoList) {
			// Returns the first version whose bsed–bsled range contains the date, comparing full
			// timestamps. The roster date is set on that list element itself, so a later call with
			// another date overwrites it.
			if (shiftInfoVo.getEffStartDate().compareTo(date) <= 0
					&& shiftInfoVo.getEffEndDate().compareTo(date) >= 0) {
				shiftInfoVo.setRosterDate(date);
				return shiftInfoVo;
			}
		}
		return null;
	}

	/**
	 * Current versions that have a first effective date, mapped boid → (firstbsed, name).
	 * Duplicate boids keep the later row.
	 */
	public Map<Long, kd.wtc.wtbs.common.util.Tuple<Date, String>> getShiftEarliestEffDate(Set<Long> shiftBoIdSet) {
		HRBaseServiceHelper shiftService = new HRBaseServiceHelper("wtbd_shift");
		QFilter filter = new QFilter("boid", "in", shiftBoIdSet);
		filter.and(WTCHisServiceHelper.isCurrentVersion(true));
		filter.and("firstbsed", "!=", null);
		DynamicObject[] shiftDys = shiftService.query(QUERY_SHIFT_EARLIEST_EFF_DATE, new QFilter[]{filter});
		return Arrays.stream(shiftDys)
				.collect(Collectors.toMap(dy -> dy.getLong("boid"),
						dy -> new kd.wtc.wtbs.common.util.Tuple<>(dy.getDate("firstbsed"),
								dy.getString("name")), (o1, o2) -> o2));

	}

	public QFilter getAttFileAuthQFilter() {
		// 超级管理员不做权限过滤
		if (PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {
			return null;
		}
		// Otherwise the data rule of the roster file right app for the attendance file entity on
		// its org field is used; it may also be null.
		QFilter qFilter = WTSPermUtils.getDataRule(RequestContext.get().getCurrUserId(),
				RosterSysParamQueryUtil.getRosterFileRightAppId(), "wtp_attfilebase", "org", "47150e89000000ac",
				new HashMap<>(0));
		if (qFilter != null) {
			LOG.info("RosterDataService.getAttFileAuthQFilter:{}", qFilter.toString());
		}
		return qFilter;
	}

	public QFilter getRosterFileRightQFilter(FormShowParameter formShowParameter) {
		// Passes only the form's check-right app id on.
		Map<String, String> paramMap = Maps.newHashMap();
		paramMap.put("checkRightAppId", formShowParameter.getCheckRightAppId());
		return getRosterFileRightQFilter(paramMap);

	}

	public QFilter getRosterFileRightQFilter(Map<String, String> paramMap) {
		if (paramMap == null) {
			paramMap = new HashMap<>(0);
		}
		// Starts from the always-true 1=1, so super users and the alone-control branch always get
		// a non-null filter.
		QFilter qFilter = new QFilter("1", "=", 1);
		if (PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {
			return qFilter;
		}

		// 启用单独控制
		if (RosterSysParamQueryUtil.isEnableAloneControlRight()) {
			// The default app applies only when the key is absent. A key mapped to null, as the
			// FormShowParameter overload passes when the form has no app id, stays null, because
			// getOrDefault keeps mapped nulls.
			String checkRightAppId = paramMap.getOrDefault("checkRightAppId", RosterConst.ROSTER_ALONE_CONTROL_RIGHT_DEFAULTAPP);
			// 获取档案业务数据规则
			QFilter dimQFilter = HRCSMServiceImpl.getInstance().getDataRuleForBdProp(RequestContext.get().getCurrUserId(), checkRightAppId,
					"wts_rosterview", "attfilebase", "47150e89000000ac", Maps.newHashMap());
			if (dimQFilter != null) {
				qFilter.and(dimQFilter);
			}
			// 获取用户有权限的组织
			HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "26",
					checkRightAppId, "wts_rosterview", "47150e89000000ac");
			// No organisation restriction is added when the result is null or grants all
			// organisations.
			if (permOrgResult != null && !permOrgResult.hasAllOrgPerm()) {
				qFilter.and(new QFilter("org", "in", permOrgResult.getHasPermOrgs()));
			}
			return qFilter;
		}
		// Without alone control, the general file data rule is used, which can be null.
		return getAttFileAuthQFilter();
	}

	public DynamicObject[] getPersonRoster(QFilter filter) {
		// Loads full rows and removes duplicates through getDistinctDys.
		return WTCRosterService.getDistinctDys(ROSTER_HELPER.loadDynamicObjectArray(new QFilter[]{filter}));
	}

	public List<DynamicObject> genPersonRoster(List<DynamicObject> dynamicObjectList) {
		// Builds new roster objects by copying business fields from rows of any shape. References
		// are copied as ids through getBaseDataId, and the source id is not copied.
		List<DynamicObject> list = new ArrayList<>(dynamicObjectList.size());
		for (DynamicObject dynamicObject : dynamicObjectList) {
			DynamicObject dy = ROSTER_HELPER.generateEmptyDynamicObject();
			dy.set("boid", dynamicObject.getLong("boid"));
			dy.set("attfilebase", WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "attfilebase"));
			dy.set("attperson", WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "attperson"));
			dy.set("rostertype", dynamicObject.getString("rostertype"));
			dy.set("rosterdate", dynamicObject.getDate("rosterdate"));
			dy.set("islock", dynamicObject.getBoolean("islock"));
			dy.set("plancomplete", dynamicObject.getBoolean("plancomplete"));
			dy.set("rostersource", dynamicObject.get("rostersource"));
			dy.set("holiday", dynamicObject.getString("holiday"));
			dy.set("datetype", WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "datetype"));
			dy.set("dateproperty", WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "dateproperty"));
			dy.set("orgindatetype", WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "orgindatetype"));
			dy.set("orgindateproperty", WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "orgindateproperty"));
			dy.set("ischange", dynamicObject.getBoolean("ischange"));
			// workschedule is copied only when its string is non-empty, and it must then parse as
			// a long.
			if (HRStringUtils.isNotEmpty(dynamicObject.getString("workschedule"))) {
				dy.set("workschedule", Long.parseLong(dynamicObject.getString("workschedule")));
			}
			dy.set("shift", WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "shift"));
			list.add(dy);
		}
		return list;
	}

	/**
	 * @param formShowParameter 排班的弹出对象
	 * @return 获取权限结果，分值企业是否获取全部权限
	 */
	public HasPermOrgResult getRosterPermResult(FormShowParameter formShowParameter) {
		// With alone control and a form, permissions are those of the roster view under the form's
		// app. Otherwise they are those of the attendance file entity under the roster file right
		// app.
		if (RosterSysParamQueryUtil.isEnableAloneControlRight() && formShowParameter != null) {
			return WTCBizDataPermissionServiceImpl.getInstance().getAllPermOrgs(formShowParameter.getCheckRightAppId(),
					"wts_rosterview");
		}
		return WTCBizDataPermissionServiceImpl.getInstance().getAllPermOrgs(
				RosterSysParamQueryUtil.getRosterFileRightAppId(), "wtp_attfilebase");

	}

	/**
	 * @return 获取权限结果，分值企业是否获取全部权限
	 */
	@Deprecated
	public HasPermOrgResult getRosterPermResult() {
		return WTCBizDataPermissionServiceImpl.getInstance().getAllPermOrgs(
				RosterSysParamQueryUtil.getRosterFileRightAppId(), "wtp_attfilebase");
	}

	public long getDefaultOrgId() {
		// A null form parameter selects the general file permissions in getRosterPermResult.
		return getDefaultOrgId(null);
	}

	public long getDefaultOrgId(FormShowParameter showParameter) {
		// Uses the request's org when it has unit info for view "26". Otherwise: the smallest org
		// id of that view for all-org permission, else the smallest permitted id, else 0. Example:
		// permitted ids 305, 12 and 88 give 12.
		long orgId = RequestContext.get().getOrgId();
		if (WTCCollections.isNotEmpty(OrgViewServiceHelper.getOrgUnitInfo(orgId, "26"))) {
			return orgId;
		}
		HasPermOrgResult rosterPermResult = getRosterPermResult(showParameter);
		if (rosterPermResult.hasAllOrgPerm()) {
			List<Long> allOrgs = OrgUnitServiceHelper.getAllOrg("26");
			Collections.sort(allOrgs);
			if (WTCCollections.isNotEmpty(allOrgs)) {
				return allOrgs.get(0);
			}
		}
		// Sorts the permission result's own list in place before taking its first id.
		if (!WTCCollections.isEmpty(rosterPermResult.getHasPermOrgs())) {
			rosterPermResult.getHasPermOrgs().sort(Long::compareTo);
			return rosterPermResult.getHasPermOrgs().get(0);
		}
		return 0L;
	}


	/**
	 * 获取人员档案的时间片以及人员档案信息
	 *
	 * @param attFileBaseBoIdSet 人员档案boid
	 * @param startDate          开始时间
	 * @param endDate            结束时间
	 * @param authCheck          是否需要进行权限过滤
	 * @return Map < KEY - - > BOID, VALUE - - > List < 人员档案时间片 >>
	 */
	public Map<Long, List<DynamicObject>> getAttFileVersionsMap(Collection<Long> attFileBaseBoIdSet, Date startDate,
																Date endDate, boolean authCheck) {
		// The app id comes from the context when one exists, otherwise the default alone-control
		// app.
		return getAttFileVersionsMap(attFileBaseBoIdSet, startDate, endDate, authCheck,
				RosterContext.isInit() ? RosterContext.get().getAppId() : RosterConst.ROSTER_ALONE_CONTROL_RIGHT_DEFAULTAPP);
	}


	/**
	 * 获取人员档案的时间片以及人员档案信息
	 *
	 * @param attFileBaseBoIdSet 人员档案boid
	 * @param startDate          开始时间
	 * @param endDate            结束时间
	 * @param authCheck          是否需要进行权限过滤
	 * @param checkRightAppId    权限应用
	 * @return Map < KEY - - > BOID, VALUE - - > List < 人员档案时间片 >>
	 */
	public Map<Long, List<DynamicObject>> getAttFileVersionsMap(Collection<Long> attFileBaseBoIdSet, Date startDate,
																Date endDate, boolean authCheck, String checkRightAppId) {
		// Reads every version overlapping the range, ordered by bsed, and groups them by boid, so
		// each list keeps bsed order.
		AttFileQueryParam attFileQueryParam = new AttFileQueryParam();
		attFileQueryParam.setProperties(AttFileQueryParam.baseProperties + ","
				+ "org,org.id,org.name,org.number,affiliateadminorg,affiliateadminorg.id,affiliateadminorg.number,affiliateadminorg.name,empgroup,empgroup.id,empgroup.number,empgroup.name,dependency,dependency.id,dependency.number,dependency.name,dependencytype,dependencytype.id,dependencytype.number,dependencytype.name,workplace,workplace.id,workplace.number,workplace.name,atttag.id,atttag.number,atttag.name");
		attFileQueryParam.setSetBoIds(new HashSet<>(attFileBaseBoIdSet));
		attFileQueryParam.setStartDate(startDate);
		attFileQueryParam.setEndDate(endDate);
		attFileQueryParam.setAttStatus(null);
		attFileQueryParam.setOrderBy("bsed");
		// The query's own auth check stays off. When authCheck is true, the roster file right
		// filter for checkRightAppId is passed as the query filter instead.
		attFileQueryParam.setAuthCheck(Boolean.FALSE);
		if (authCheck) {
			Map<String, String> paramMap = Maps.newHashMap();
			paramMap.put("checkRightAppId", checkRightAppId);
			attFileQueryParam.setqFilter(getRosterFileRightQFilter(paramMap));
		}
		return AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam).stream().collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
	}

	/**
	 * 根据档案id查询档案boId
	 *
	 * @param attFileIds 档案id
	 * @return 档案boId - 档案id
	 */
	public LinkedHashMap<Long, Long> queryAttFileBoIdsByFileIds(Collection<Long> attFileIds) {
		LinkedHashMap<Long, Long> retMap = Maps.newLinkedHashMapWithExpectedSize(attFileIds.size());
		if (CollectionUtils.isEmpty(attFileIds)) {
			return retMap;
		}
		AttFileQueryParam attFileQueryParam = new AttFileQueryParam();
		// Ids of any version may be given. Results are ordered by number and the linked map keeps
		// that order; keys are boids, so two ids of one file collapse to the later id.
		attFileQueryParam.setBeCurrent(Boolean.FALSE);
		attFileQueryParam.setqFilter(new QFilter("id", "in", attFileIds));
		attFileQueryParam.setAuthCheck(Boolean.FALSE);
		attFileQueryParam.setAttStatus(null);
		attFileQueryParam.setProperties("id,boid");
		attFileQueryParam.setOrderBy("number");
		attFileQueryParam.setUsableStatus(Sets.newHashSet("0","-1"));
		List<DynamicObject> attFileDys = AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam);
		for (DynamicObject attFileDy : attFileDys) {
			retMap.put(attFileDy.getLong("boid"), attFileDy.getLong("id"));
		}
		return retMap;
	}

	/**
	 * 根据假期ID查询假期名称
	 *
	 * @param holidayIdColl 假期ID集合
	 * @return 查询结果：Map(假期ID，假期名称)
	 */
	public Map<Long, String> queryHolidayNameMap(Collection<Long> holidayIdColl) {
		// Maps holiday id to name. Duplicate ids keep the later row.
		HRBaseServiceHelper holidayServiceHelper = new HRBaseServiceHelper("wtbd_holiday");
		QFilter filter = new QFilter("id", "in", holidayIdColl);
		DynamicObject[] holidayDys = holidayServiceHelper.queryOriginalArray("id,name", new QFilter[]{filter});
		return Arrays.stream(holidayDys).collect(Collectors.toMap(dy -> dy.getLong("id"),
				dy -> dy.getString("name"), (o1, o2) -> o2));
	}


	public QFilter getAttFileUsableQFilter(String attFileKey) {
		// Filters on usable status "0" only, while the file queries above also accept "-1". A key
		// such as attfilebase yields attfilebase.usablestatus; an empty key yields the bare field.
		return new QFilter(HRStringUtils.isEmpty(attFileKey) ? "usablestatus" : attFileKey + "." + "usablestatus", "=", "0");
	}

	/**
	 * 通过查询行政组织的通用接口查询行政组织全名信息
	 *
	 * @param adminOrgBoIds 行政组织boid列表
	 * @return Map<行政组织boid, 行政组织全名>
	 */
	public Map<Long, String> getAdminOrgLongNameMap(List<Long> adminOrgBoIds) {
		// 查询行政组织相关信息，带字段：长名称
		Map<String, Map<String, Object>> queryInfoMap = HAOSMServiceImpl.getInstance().adminOrgStructQuery(adminOrgBoIds, new Date(), true);
		// Queried as of now, with long names. A null answer gives an empty map.
		if (queryInfoMap == null) {
			return new HashMap<>(0);
		}
		Map<Long, String> retMap = Maps.newHashMapWithExpectedSize(adminOrgBoIds.size());
		for (Long adminOrgBoId : adminOrgBoIds) {
			// The answer is keyed by boids as strings. Organisations missing from it, or whose
			// long name is not a String, are left out.
			Map<String, Object> adminOrgInfoMap = queryInfoMap.get(String.valueOf(adminOrgBoId));
			if (adminOrgInfoMap == null) {
				continue;
			}
			Object orgLongName = adminOrgInfoMap.get("longname");
			if (orgLongName instanceof String) {
				retMap.put(adminOrgBoId, orgLongName.toString());
			}
		}
		return retMap;
	}


}
