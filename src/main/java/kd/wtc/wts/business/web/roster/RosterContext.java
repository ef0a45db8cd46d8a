/*
 * Keeps a per-thread cache of roster data for a set of attendance files over a date range, so
 * repeated lookups during one roster operation do not query again. init stores the file ids and a
 * range widened by one day on each side. Each getter loads its data on first use through
 * RosterDataService and keeps it in a shared map under a fixed key. Lookups such as the date type
 * or the real schedule of a file on a day combine the cached roster records with the cached work
 * schedule, and prefer roster records. Nested init calls for the same files and range are counted,
 * and only the outermost exit removes the context from the thread; one for other files or another
 * range gets a context of its own, and its exit puts the outer one back.
 */
package kd.wtc.wts.business.web.roster;

import java.io.Serializable;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.workschedule.datetypeadj.DateTypeAdjService;
import kd.wtc.wtbs.common.enums.DateAttribute;
import kd.wtc.wtbs.common.model.common.DateType;
import kd.wtc.wtbs.common.model.workschdule.datetypeadj.DateTypeAdj;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wts.common.constants.roster.RosterConst;
import kd.wtc.wts.common.model.roster.log.RosterAddLogParam;
import kd.wtc.wts.common.model.roster.viewmodel.RosterWorkSchVO;

/**
 * 排班操作过程中的线程上下文，主要用于缓存数据，避免重复查询
 * 调用线程需先调用init，使用完毕后调用exit或remove，如：
 * <pre>{@code
 * RosterContext.init(attFileBoIds, startDate, endDate);
 * }
 * </pre>
 * 采用懒加载策略，用时才查询。初始化后将数据缓存起来，后续getXXX方法若存在缓存会从缓存中直接获取；若不存在缓存才进行查询
 *
 */

public class RosterContext implements Serializable {

    private static final long serialVersionUID = 1903072136860171474L;
    private static final Log LOG = LogFactory.getLog(RosterContext.class);
    /**
     * Holds the current thread's context; get() throws when it is empty, so callers must call init
     * first and exit or remove afterwards, or the context stays on a pooled thread.
     */
    private static final ThreadLocal<RosterContext> CURRENT = new ThreadLocal<>();

    /**
     * Set only by init and already widened by one day on each side, so every query below covers
     * the day before and the day after the caller's range.
     */
    private Collection<Long> attFileBoIds;
    private Date startDate;
    private Date endDate;

    /**
     * Lazy cache shared by all getters, keyed by a fixed string per getter and cast back on read,
     * so a new getter needs its own key. A null service result is stored but reads as a miss, so
     * it is queried again on the next call.
     */
    private final Map<String, Object> dataMap = Maps.newHashMap();

    /**
     * 初始化方法的执行层级，用于避免多次叠加调用时内层的exit调用删除全部数据
     */
    private int initLevel = 0;

    /**
     * 权限校验使用的应用id，为空时取默认应用
     */
    private String appId;

    /**
     * The context that a nested init for other files or another range stood in for; its exit
     * puts it back.
     */
    private RosterContext outer;

    /**
     * 获取排班记录数据，查询[attFileBoIds, startDate-1, endDate+1]日期范围内考勤档案的排班记录数据
     * {@link RosterDataService#queryRosterDataMap}
     *
     * @return 排班记录map：Map<员工考勤档案basedata Id,Map<日期,DynamicObject[0:最终记录，1：原始记录]>>
     */
    public Map<Long, Map<Date, DynamicObject[]>> getRosterDyMap() {
        // Init is checked and the service is called only on a miss. Later calls return the same
        // map instance, so any change a caller makes to it is seen by every later reader in this
        // thread.
        Object rosterDyMapObj = dataMap.get("getRosterDyMap");
        if (rosterDyMapObj == null) {
            checkInit();
            Map<Long, Map<Date, DynamicObject[]>> rosterDyMap = RosterDataService.getInstance()
                    .queryRosterDataMap(attFileBoIds, startDate, endDate, null);
            dataMap.put("getRosterDyMap", rosterDyMap);
            return rosterDyMap;
        } else {
            return (Map<Long, Map<Date, DynamicObject[]>>) rosterDyMapObj;
        }
    }

    /**
     * 获取员工考勤档案
     *
     * @return AttFileDyMap：Map<员工考勤档案basedata Id,DynamicObject>
     */
    public Map<Long, DynamicObject> getAttFileDyMap() {
        Object attFileDyMapObj = dataMap.get("getAttFileDyMap");
        if (attFileDyMapObj == null) {
            checkInit();
            Map<Long, DynamicObject> attFileDyMap = RosterDataService.getInstance().getAttFileDys(attFileBoIds);
            dataMap.put("getAttFileDyMap", attFileDyMap);
            return attFileDyMap;
        } else {
            return (Map<Long, DynamicObject>) attFileDyMapObj;
        }
    }

    /**
     * 获取人员考勤档案版本历史数据，查询[attFileBoIds, startDate, endDate]日期范围内有权限的考勤档案版本历史数据
     *
     * @return AttFileDys：Map<员工考勤档案basedata Id,List<DynamicObject>>
     */
    public Map<Long, List<DynamicObject>> getAttFileHasRightVersionsDyMap() {
        String dataKey = "getAttFileHasRightVersionsDyMap";
        Object attFileVersDyMapObj = dataMap.get(dataKey);
        if (attFileVersDyMapObj == null) {
            checkInit();
            // Passes true to keep only versions the user has rights to; it is cached under a key
            // separate from getAttFileVersionsDyMap, which passes false, so the two results never
            // mix.
            Map<Long, List<DynamicObject>> attFileVersDyMap = RosterDataService
                    .getInstance().getAttFileVersionsMap(attFileBoIds, startDate, endDate, true);
            dataMap.put(dataKey, attFileVersDyMap);
            return attFileVersDyMap;
        } else {
            return (Map<Long, List<DynamicObject>>) attFileVersDyMapObj;
        }
    }


    /**
     * 获取人员考勤档案版本历史数据
     *
     * @return AttFileDys：Map<员工考勤档案basedata Id,List<DynamicObject>>
     */
    public Map<Long, List<DynamicObject>> getAttFileVersionsDyMap() {
        String dataKey = "getAttFileVersionsDyMap";
        Object attFileVersDyMapObj = dataMap.get(dataKey);
        if (attFileVersDyMapObj == null) {
            checkInit();
            Map<Long, List<DynamicObject>> attFileVersDyMap = RosterDataService.getInstance()
                    .getAttFileVersionsMap(attFileBoIds, startDate, endDate, false);
            dataMap.put(dataKey, attFileVersDyMap);
            return attFileVersDyMap;
        } else {
            return (Map<Long, List<DynamicObject>>) attFileVersDyMapObj;
        }
    }



    /**
     * 获取人员考勤档案数据，查询[startDate, endDate]期间历史工作制
     *
     * @return AttFileWsDys：Map<员工考勤档案basedata Id,List<DynamicObject>>
     */
    public Map<Long, List<DynamicObject>> getAttFileWsDyMap() {
        Object attFileWsDyMapObj = dataMap.get("getAttFileWsDyMap");
        if (attFileWsDyMapObj == null) {
            checkInit();
            // The work-schedule services take LocalDate bounds, converted from the widened Date
            // range.
            Map<Long, List<DynamicObject>> attFileWsDyMap = RosterDataService
                    .getInstance().getAttFileWsDyMap(attFileBoIds, WTCDateUtils.toLocalDate(startDate),
                    WTCDateUtils.toLocalDate(endDate));
            dataMap.put("getAttFileWsDyMap", attFileWsDyMap);
            return attFileWsDyMap;
        } else {
            return (Map<Long, List<DynamicObject>>) attFileWsDyMapObj;
        }
    }

    /**
     * 获取实际的工作安排（排班）信息
     *
     * @return AttFileSchVoMap：Map<员工考勤档案basedata Id,Map<日期,RosterWorkSchVO>>
     */
    public Map<Long, Map<LocalDate, RosterWorkSchVO>> getRosterWorkSchInfo() {
        Object attFileSchMapObj = dataMap.get("getRosterWorkSchInfo");
        if (attFileSchMapObj == null) {
            checkInit();
            Map<Long, Map<LocalDate, RosterWorkSchVO>> rosterWorkSchInfo = RosterDataService.getInstance()
                    .getRosterWorkSchInfo(attFileBoIds, WTCDateUtils.toLocalDate(startDate),
                    WTCDateUtils.toLocalDate(endDate));
            dataMap.put("getRosterWorkSchInfo", rosterWorkSchInfo);
            return rosterWorkSchInfo;
        } else {
            return (Map<Long, Map<LocalDate, RosterWorkSchVO>>) attFileSchMapObj;
        }
    }

    /**
     * 根据指定的员工考勤档案和日期，获取对应的排班记录
     *
     * @param attFileBoId 指定的员工考勤档案basedata Id
     * @param date        指定的日期
     * @return 排班记录dy，DynamicObject[0]：最终生效值，dy [1]：原始值
     */
    public DynamicObject[] getRosterDys(Long attFileBoId, Date date) {
        DynamicObject[] rosterDys = null;
        Map<Date, DynamicObject[]> dateMap = getRosterDyMap().get(attFileBoId);
        // Map lookup uses equals, and Timestamp.equals only matches another Timestamp, so the date
        // is rebuilt as a plain Date with the same milliseconds to match Date keys.
        if (date instanceof java.sql.Timestamp) {
            date = new Date(date.getTime());
        }
        if (dateMap != null) {
            rosterDys = dateMap.get(date);
        }
        // A missing file or day yields a fresh two-slot array of nulls, so callers can read index
        // 0 (final) and 1 (original) without a null check.
        if (rosterDys == null) {
            rosterDys = new DynamicObject[]{null, null};
        }
        return rosterDys;
    }

    /**
     * 获取指定的员工考勤档案和日期，对应的日期类型
     * 优先取最终排班记录，其次原始排班记录，均不存在时取工作安排信息
     *
     * @param attFileBoId 指定的员工考勤档案basedata Id
     * @param date        指定的日期
     * @return 日期类型基础资料id
     */
    public long getDateTypeId(Long attFileBoId, Date date) {
        if (date instanceof java.sql.Timestamp) {
            date = new Date(date.getTime());
        }
        Map<Date, DynamicObject[]> dateMap = getRosterDyMap().get(attFileBoId);
        DynamicObject[] rosterDys;
        // A day whose record has both slots null falls through to the work schedule, the same as a
        // day with no record.
        if (dateMap != null && (rosterDys = dateMap.get(date)) != null) {
            if (rosterDys[0] != null) {
                return rosterDys[0].getLong("datetype.id");
            } else if (rosterDys[1] != null) {
                return rosterDys[1].getLong("datetype.id");
            }
        }

        Map<Long, Map<LocalDate, RosterWorkSchVO>> rosterWorkSchInfo = getRosterWorkSchInfo();
        Map<LocalDate, RosterWorkSchVO> rosterWorkSchVOMap = rosterWorkSchInfo.get(attFileBoId);
        RosterWorkSchVO rosterWorkSchVO = null;
        if (rosterWorkSchVOMap != null) {
            rosterWorkSchVO = rosterWorkSchVOMap.get(WTCDateUtils.toLocalDate(date));
        }
        if (rosterWorkSchVO != null && rosterWorkSchVO.getDateType() != null) {
            return rosterWorkSchVO.getDateType().getId();
        }

        // 0 means neither source had a date type, and callers must treat it as absent rather than
        // as an id.
        return 0L;
    }

    /**
     * 获取指定的员工考勤档案和日期，对应的实际排班数据
     * 优先取最终排班记录，其次原始排班记录，均不存在时取工作安排信息
     *
     * @param attFileBoId 指定的员工考勤档案basedata Id
     * @param date        指定的日期
     * @return 排班数据
     */
    public RosterWorkSchVO getRealWorkSch(Long attFileBoId, Date date) {
        if (date instanceof java.sql.Timestamp) {
            date = new Date(date.getTime());
        }
        Map<Date, DynamicObject[]> dateMap = getRosterDyMap().get(attFileBoId);
        DynamicObject[] rosterDys;
        if (dateMap != null && (rosterDys = dateMap.get(date)) != null) {
            if (rosterDys[0] != null) {
                // A roster record is turned into a new view object on each call, not taken from
                // the schedule cache.
                return getRosterSchVoByDy(rosterDys[0]);
            } else if (rosterDys[1] != null) {
                return getRosterSchVoByDy(rosterDys[1]);
            }
        }

        Map<Long, Map<LocalDate, RosterWorkSchVO>> rosterWorkSchInfo = getRosterWorkSchInfo();
        Map<LocalDate, RosterWorkSchVO> rosterWorkSchVOMap = rosterWorkSchInfo.get(attFileBoId);
        if (rosterWorkSchVOMap != null) {
            // Unlike getWorkSchVo, the schedule entry is returned even when it has no date type;
            // null comes only when the file or day has no entry.
            return rosterWorkSchVOMap.get(WTCDateUtils.toLocalDate(date));
        }
        return null;
    }

    /**
     * Copies the date type, the original date type, their date attributes, holiday, shift and work
     * date from a roster record; the DateType objects carry only the id and attribute, with empty
     * strings for the other two values.
     */
    private RosterWorkSchVO getRosterSchVoByDy(DynamicObject rosterDy) {
        RosterWorkSchVO workSchVo = new RosterWorkSchVO();
        //日期类型
        long datePropId = rosterDy.getLong("dateproperty.id");
        DateAttribute dateAttribute = DateAttribute.fromById(datePropId);
        workSchVo.setDateType(new DateType(rosterDy.getLong("datetype.id"), "", "", dateAttribute));

        //原始日期类型
        long oriDatePropId = rosterDy.getLong("orgindateproperty.id");
        DateAttribute oriDateProp = DateAttribute.fromById(oriDatePropId);
        workSchVo.setOriginDateType(new DateType(rosterDy.getLong("orgindatetype.id"), "", "", oriDateProp));

        workSchVo.setDateProp(dateAttribute);
        workSchVo.setOriginDateProp(oriDateProp);
        workSchVo.setHoliday(rosterDy.getString("holiday"));
        workSchVo.setShiftId(rosterDy.getLong("shift.id"));
        workSchVo.setWorkDate(WTCDateUtils.toLocalDate(rosterDy.getDate("rosterdate")));
        return workSchVo;
    }

    /**
     * 获取日期类型调整
     *
     * @param attFileBoId  指定的员工考勤档案basedata Id
     * @param date         指定的日期
     * @param isNeedDateType        是否需要查询日期类型明细
     * @return 日期类型调整
     */
    public DateTypeAdj getDateTypeAdj(Long attFileBoId, Date date, boolean isNeedDateType) {
        // Reads the work-schedule cache of the thread's current context, which may not be this
        // instance, while the adjustment map below is cached in this instance's dataMap.
        Map<Long, List<DynamicObject>> attFileWsDyMap = RosterContext.get().getAttFileWsDyMap();
        List<DynamicObject> wsDys = attFileWsDyMap.get(attFileBoId);
        if (WTCCollections.isEmpty(wsDys)) {
            return null;
        }
        DynamicObject wsDy = WTCHisServiceHelper.getHisVersionDy(date, wsDys);
        // A file with no work-schedule version on the date, or whose shift mode has adjustment id
        // 0, gets no adjustment.
        if (wsDy == null || wsDy.getLong("ws.shiftmode.datetypeadj") == 0L) {
            return null;
        }
        Map<Long, DateTypeAdj> dateTypeAdjMap = (Map<Long, DateTypeAdj>) dataMap.get("dateTypeAdjMap");
        // On first use, adjustments for every version of every cached file are loaded at once.
        // isNeedDateType only affects this first load; later calls reuse the map built with the
        // first caller's flag.
        if (dateTypeAdjMap == null) {
            Set<Long> dateTypeAdjIdSet = attFileWsDyMap.values().stream().flatMap(Collection::stream).map(dy -> dy.getLong("ws.shiftmode.datetypeadj")).collect(Collectors.toSet());
            dateTypeAdjMap = DateTypeAdjService.getInstance().getDateTypeAdjMap(dateTypeAdjIdSet, isNeedDateType);
            dataMap.put("dateTypeAdjMap", dateTypeAdjMap);
        }
        return dateTypeAdjMap.get(wsDy.getLong("ws.shiftmode.datetypeadj"));
    }

    /**
     * 获取指定的员工考勤档案和日期，对应的工作安排信息
     * 工作安排不存在或没有日期类型时返回null
     *
     * @param attFileBoId 指定的员工考勤档案basedata Id
     * @param date        指定的日期
     * @return 排班数据
     */
    public RosterWorkSchVO getWorkSchVo(Long attFileBoId, Date date) {
        Map<Long, Map<LocalDate, RosterWorkSchVO>> rosterWorkSchInfo = getRosterWorkSchInfo();
        Map<LocalDate, RosterWorkSchVO> rosterWorkSchVOMap = rosterWorkSchInfo.get(attFileBoId);
        RosterWorkSchVO rosterWorkSchVO = null;
        if (rosterWorkSchVOMap != null) {
            rosterWorkSchVO = rosterWorkSchVOMap.get(WTCDateUtils.toLocalDate(date));
        }
        if (rosterWorkSchVO != null && rosterWorkSchVO.getDateType() != null) {
            return rosterWorkSchVO;
        } else {
            return null;
        }
    }

    /**
     * 获取指定日期对应的员工考勤档案版本数据
     * @param attFileBoId  指定的员工考勤档案id
     * @param startDate  指定的日期范围开始日期
     * @param endDate  指定的日期范围结束日期
     * @param isHasRight  是否只取有权限的版本
     * @return 员工考勤档案版本数据
     */
    public DynamicObject getAttFileVersionDy(long attFileBoId, Date startDate, Date endDate, boolean isHasRight) {

        // isHasRight chooses between the two cached version maps, both loaded over the context's
        // widened range, not over the parameters.
        Map<Long, List<DynamicObject>> attFileVersionsDyMap = isHasRight ? getAttFileHasRightVersionsDyMap() : getAttFileVersionsDyMap();

        List<DynamicObject> attFileVerDys = attFileVersionsDyMap.get(attFileBoId);
        if (WTCCollections.isEmpty(attFileVerDys)) {
            return null;
        }

        //从后往前找出生效期间包含开始日期或结束日期的版本
        for (int i = attFileVerDys.size() - 1; i >= 0; i--) {
            DynamicObject attFileVerDy = attFileVerDys.get(i);
            Date bsed = attFileVerDy.getDate("bsed");
            Date bsled = attFileVerDy.getDate("bsled");
            // Versions missing either effective bound are never returned.
            if (bsed == null || bsled == null) {
                continue;
            }
            // Only a version that contains one of the two boundary days matches, so a version
            // lying wholly inside the range is not returned. Example: with Jan 1–Mar 31 then Apr
            // 1–Dec 31 in the list and a range of Mar 15–Apr 15, the scan starts at the last
            // version, which contains Apr 15, and returns it.
            if (WTCDateUtils.betweenDay(startDate, bsed, bsled) || WTCDateUtils.betweenDay(endDate, bsed, bsled)) {
                return attFileVerDy;
            }
        }
        return null;
    }

    /**
     * 获取员工考勤档案basedata
     * @param attFileBoId  指定的员工考勤档案basedata Id
     * @return 员工考勤档案basedata
     */
    public DynamicObject getAttFileBoDy(long attFileBoId) {
        return getAttFileDyMap().get(attFileBoId);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        // An unset app id, including null set by init(RosterAddLogParam), falls back to the
        // default roster application constant.
        if (this.appId != null) {
            return this.appId;
        }
        return RosterConst.ROSTER_ALONE_CONTROL_RIGHT_DEFAULTAPP;
    }

    private void checkInit() {
        // Runs only on a cache miss, so a context made by set() without init throws at the first
        // getter that has to query.
        if (this.attFileBoIds == null || startDate == null || endDate == null) {
            throwNoInitException();
        }
    }

    /**
     * get the RosterContext of current thread.
     *
     * @return the value of rosterContext
     * @throws KDBizException if it is not initialized.
     */
    public static RosterContext get() {
        RosterContext rosterContext = CURRENT.get();
        if (rosterContext == null) {
            throwNoInitException();
        }
        return rosterContext;
    }

    private static void throwNoInitException() {
        throw new KDBizException("RosterContext is not Initialized.");
    }

    /**
     * set a new RosterContext in current thread
     */
    public static void set() {
        // Replaces any current context with an empty one at level 0, so isInit stays false and any
        // getter that has to query throws until init is called.
        CURRENT.set(new RosterContext());
    }

    public static void init(RosterAddLogParam rosterAddLogParam) {
        init(rosterAddLogParam.attFileBaseIds, rosterAddLogParam.startDate, rosterAddLogParam.endDate);
        // Overwrites the app id after init, with null too, in which case getAppId falls back to
        // the default.
        RosterContext.get().appId = rosterAddLogParam.getCheckRightAppId();
    }


    /**
     * init RosterContext, after ues it, call exit() or remove().
     *
     * @param attFileBoIds attFileBoIds
     * @param startDate    startDate
     * @param endDate      endDate
     */
    public static void init(Collection<Long> attFileBoIds, Date startDate, Date endDate) {
        LOG.info("RosterContext.init：{},{},{}:", attFileBoIds, startDate, endDate);
        // An existing context is reused, with its cached data, only for the same files and range;
        // otherwise a new one, with the outer app id, stands in for it until its exit.
        RosterContext rosterContext = CURRENT.get();
        if (rosterContext == null || rosterContext.initLevel > 0 && !rosterContext.isSameScope(attFileBoIds, startDate, endDate)) {
            RosterContext outer = rosterContext;
            rosterContext = new RosterContext();
            rosterContext.outer = outer;
            rosterContext.appId = outer == null ? null : outer.appId;
            CURRENT.set(rosterContext);
        }
        rosterContext.attFileBoIds = attFileBoIds;
        // Widens the range by one day on each side; for example, a request for the 2nd to the 5th
        // becomes the 1st to the 6th, so the days next to the range are loaded too.
        rosterContext.startDate = WTCDateUtils.addDays(startDate, -1);
        rosterContext.endDate = WTCDateUtils.addDays(endDate, 1);
        // Counts nested init calls so that inner exit calls only lower the count.
        rosterContext.initLevel++;
    }

    /**
     * exit RosterContext.
     */
    public static void exit() {
        RosterContext rosterContext = get();
        // Example: two nested inits give level 2; the first exit lowers it to 1 and the second
        // removes the context, or puts back the outer one it stood in for.
        if (rosterContext.initLevel > 1) {
            rosterContext.initLevel--;
        } else if (rosterContext.outer != null) {
            CURRENT.set(rosterContext.outer);
        } else {
            CURRENT.remove();
        }
    }

    private boolean isSameScope(Collection<Long> fileBoIds, Date start, Date end) {
        return new HashSet<>(fileBoIds).equals(new HashSet<>(attFileBoIds))
                && WTCDateUtils.addDays(start, -1).equals(startDate) && WTCDateUtils.addDays(end, 1).equals(endDate);
    }

    /**
     * remove RosterContext from current thread.
     */
    public static void remove() {
        // Removes the context whatever the level, which also ends it for any outer caller still
        // inside init.
        CURRENT.remove();
    }

    /**
     * judge whether the RosterContext is init
     * @return true if is init, or false
     */
    public static boolean isInit() {
        RosterContext rosterContext = CURRENT.get();
        // A context created by set() alone has level 0 and counts as not initialised.
        return rosterContext != null && rosterContext.initLevel > 0;
    }

}
