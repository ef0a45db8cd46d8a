/*
 * Runs as a scheduled job that picks attendance files needing planned rosters and hands them to a
 * background roster sync. It loads current files and filters them in batches. A file is kept only
 * if it has a work schedule on the sync horizon date and has no shift-bearing roster on that date.
 * The remaining ids, the begin date and the horizon become a SyncRosterParam, which is saved as a
 * roster log and started through RosterTaskService. The job map supplies all options as strings,
 * so an absent or non-String value always falls back to a default.
 */
package kd.wtc.wts.business.web.roster.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbd.common.utils.WTCDateTimeUtils;
import kd.wtc.wtbs.business.web.file.AttFileQueryHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wts.business.web.roster.RosterDataService;
import kd.wtc.wts.business.web.roster.log.RosterLogService;
import kd.wtc.wts.common.enums.roster.RosterOpTypeEnum;
import kd.wtc.wts.common.model.roster.log.RosterAddLogParam;
import kd.wtc.wts.common.model.roster.syncroster.SyncRosterParam;
import kd.wtc.wts.common.util.RosterSysParamQueryUtil;

public class RosterSyncTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(RosterSyncTask.class);

    /**
     * Reads these job parameters from map: beginDate, orgIds, affiliateadminorgs, deleteNoSch,
     * incupdate and skipsamedata. Every exit before the log is written is only a log line, so a
     * run that finds nothing to do leaves no roster log behind.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info("RosterSyncTask.execute start");
        List<DynamicObject> attFileDys = queryAttFiles(map);
        // 获取配置同步开始日期
        Object beginDateStr = map.get("beginDate");
        Date beginDate;
        // beginDate must be a non-empty String in yyyy-MM-dd form; any other value, including a
        // missing key, makes the sync start at today's midnight.
        if (beginDateStr instanceof String && HRStringUtils.isNotEmpty((String) beginDateStr)) {
            beginDate = WTCDateUtils.str2Date((String) beginDateStr, "yyyy-MM-dd");
        } else {
            beginDate = WTCDateUtils.getZeroDate(new Date());
        }
        // 获取同步年份
        int rosterFileSyncYear = RosterSysParamQueryUtil.getRosterFileSyncYear();
        // A negative configured year count stops the job. Zero is accepted and puts the horizon at
        // the end of the begin date's own year.
        if (rosterFileSyncYear < 0) {
            LOG.info("RosterSyncTask.execute.rosterFileSyncYear.illegal");
            return;
        }
        // 开始日期的年份+同步年份的最后一天作为同步最大日期
        Integer beginYear = WTCDateTimeUtils.getYear(beginDate);
        // The horizon is the last day of December of the begin year plus the configured year
        // count. For example, a begin year Y and a setting of 2 give December 31 of Y+2, zeroed to
        // midnight.
        Date maxSyncDate = WTCDateUtils.getZeroDate(WTCDateUtils.getLastDayOfMonth(beginYear + RosterSysParamQueryUtil.getRosterFileSyncYear(), 12));
        // 分批查询在最大同步日期有工时制的档案，并排除该日已有排班的档案
        Set<Long> attFileBoIdSet = Sets.newHashSetWithExpectedSize(attFileDys.size());
        // Batching bounds the size of the id set sent to each query. For example, 25000 files are
        // handled as 0–9999, 10000–19999 and 20000–24999.
        int batchSize = 10000;
        for (int start = 0; start < attFileDys.size(); start += batchSize) {
            int end = Math.min(start + batchSize, attFileDys.size());
            List<DynamicObject> batchFileDys = attFileDys.subList(start, end);
            AttFileScheduleQueryParam queryParam = new AttFileScheduleQueryParam();
            queryParam.setStartDate(maxSyncDate);
            queryParam.setEndDate(maxSyncDate);
            // Keeps only schedule rows whose generation window covers the horizon. The floor must
            // be on or before it, and the ceiling must be strictly after it.
            QFilter qFilter = new QFilter("ws.floorgendate", "<=", maxSyncDate);
            qFilter.and(new QFilter("ws.ceilinggendate", ">", maxSyncDate));
            queryParam.setqFilter(qFilter);
            queryParam.setProperties(AttFileQueryHelper.getQueryField(AttFileScheduleEnum.WS));
            Set<Long> batchFileBoIds = batchFileDys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            queryParam.setFileBoIdSet(batchFileBoIds);
            Map<Long, List<DynamicObject>> schDyMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleEnum.WS, queryParam);
            // Only files returned with at least one schedule entry are added. Files with no work
            // schedule on the horizon never enter the set.
            attFileBoIdSet.addAll(schDyMap.keySet());
            // 查询已有排班记录
            QFilter rosterQFilter = new QFilter("rosterdate", "=", maxSyncDate);
            rosterQFilter.and("rostertype", "=", "0");
            rosterQFilter.and("attfilebase", "in", batchFileBoIds);
            rosterQFilter.and("shift", "<>", 0L);
            HRBaseServiceHelper rosterHelper = new HRBaseServiceHelper("wts_personroster");
            DynamicObject[] rosterDys = rosterHelper.queryOriginalArray("id,attfilebase", rosterQFilter.toArray());
            attFileBoIdSet.removeAll(Arrays.stream(rosterDys).map(dy -> dy.getLong("attfilebase")).collect(Collectors.toSet()));
        }
        if (attFileBoIdSet.isEmpty()) {
            LOG.info("RosterSyncTask.execute.fileids.isEmpty");
            return;
        }
        SyncRosterParam syncRosterParam = genSyncRosterParam(map, beginDate, maxSyncDate, attFileBoIdSet);
        // The log uses operate type SYNC_ROSTER_FROM_ROSTERVIEW, which selects the SyncRosterParam
        // branch of RosterTaskService.getRosterShiftModels when the roster data is generated.
        RosterAddLogParam rosterAddLogParam = RosterLogService.getInstance().genRosterLogAddParam(syncRosterParam.getOrgId(),
                syncRosterParam.getAttFileBoIds(), syncRosterParam, syncRosterParam.getStartDate(),
                syncRosterParam.getEndDate(), RosterOpTypeEnum.SYNC_ROSTER_FROM_ROSTERVIEW, syncRosterParam.getDesc());
        // 新增排班日志
        DynamicObject rosterLogDy = RosterLogService.getInstance().addRosterLog(rosterAddLogParam, false);
        String jobName = ResManager.loadKDString("同步计划排班后台任务", "SyncRosterService_01", "wtc-wts-business", new Object[0]);
        // The log is written first so that the saved log object can be passed into the background
        // job together with its parameters.
        RosterTaskService.getInstance().startRosterTaskBackGround(rosterAddLogParam, rosterLogDy, jobName);
        LOG.info("RosterSyncTask.end");
    }

    /**
     * 生成从档案排班同步到排班参数
     */
    private SyncRosterParam genSyncRosterParam(Map<String, Object> map, Date beginDate, Date maxSyncDate, Set<Long> attFileBoIdSet) {
        SyncRosterParam syncRosterParam = new SyncRosterParam();
        // The sync covers beginDate through the horizon inclusive of both ends as passed here.
        syncRosterParam.setStartDate(beginDate);
        syncRosterParam.setEndDate(maxSyncDate);
        // 任务生成的排班不覆盖已有排班
        syncRosterParam.setCover(false);
        // The organization always comes from the default org, never from the job's orgIds
        // parameter.
        syncRosterParam.setOrgId(RosterDataService.getInstance().getDefaultOrgId());
        syncRosterParam.setDesc(ResManager.loadKDString("同步计划排班补偿任务", "RosterSyncTask_0", "wtc-wts-business", new Object[0]));
        syncRosterParam.setAttFileBoIds(new ArrayList<>(attFileBoIdSet));
        // Defaults to false. Only a String is parsed, and Boolean.parseBoolean yields true just
        // for "true" in any letter case.
        boolean deleteNoSch = false;
        Object deleteNoSchObj = map.get("deleteNoSch");
        if (deleteNoSchObj instanceof String) {
            deleteNoSch = Boolean.parseBoolean(deleteNoSchObj.toString());
        }
        syncRosterParam.setDeleteNoSch(deleteNoSch);
        // 增量计算
        boolean incUpdate = false;
        Object incUpdateObj = map.get("incupdate");
        if (incUpdateObj instanceof String) {
            incUpdate = Boolean.parseBoolean(incUpdateObj.toString());
        }
        syncRosterParam.setIncUpdate(incUpdate);
        // 不覆盖相同数据
        boolean skipSameData = true;
        Object skipSameDataObj = map.get("skipsamedata");
        if (skipSameDataObj instanceof String) {
            skipSameData = Boolean.parseBoolean(skipSameDataObj.toString());
        }
        syncRosterParam.setSkipSameData(skipSameData);
        return syncRosterParam;
    }

    /**
     * 查询档案
     */
    private List<DynamicObject> queryAttFiles(Map<String, Object> map) {
        // Loads only current files, without permission checks, ordered by id and with just the id
        // field. That id is the only field the batches in execute read.
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam();
        attFileQueryParam.setBeCurrent(true);
        attFileQueryParam.setAuthCheck(false);
        attFileQueryParam.setOrderBy("id");
        attFileQueryParam.setProperties("id");
        Object orgIdsObj = map.get("orgIds");
        // orgIds is a comma-separated id list. Each part must parse as a long, so a blank or
        // spaced part makes Long.parseLong throw and the job fails.
        if (orgIdsObj instanceof String) {
            attFileQueryParam.setOrgSetIds(Arrays.stream(orgIdsObj.toString().split(",")).map(Long::parseLong).collect(Collectors.toSet()));
        }
        // affiliateadminorgs uses the same comma-separated format and the same parsing rule as
        // orgIds.
        Object affiliateAdminOrgsObj = map.get("affiliateadminorgs");
        if (affiliateAdminOrgsObj instanceof String) {
            //行政组织
            attFileQueryParam.setAffiliateAdminOrgSetIds(Arrays.stream(affiliateAdminOrgsObj.toString().split(",")).map(Long::parseLong).collect(Collectors.toSet()));
        }
        return AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam);
    }
}
