package kd.wtc.wts.business.web.roster.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wts.common.enums.roster.RosterOpTypeEnum;
import kd.wtc.wts.common.model.RosterPersonModel;
import kd.wtc.wts.common.model.RosterShiftModel;
import kd.wtc.wts.common.model.roster.FailMsgVo;
import kd.wtc.wts.common.model.roster.RosterValidateResult;
import kd.wtc.wts.common.model.roster.log.RosterAddLogParam;

/**
 * The roster operation log (wts_rosterlog). A log bill is opened with one running detail row
 * (wts_rosterlogdetail) per attendance file; each save, chunk or failure turns the rows of its files
 * into succeeded or failed ones. When no file is left running the bill is finished and the operator is
 * told the outcome. Files with a running row under a running bill are "under rostering": other roster
 * operations must not touch them.
 */
public class RosterLogService {
    private static final Log LOG = LogFactory.getLog(RosterLogService.class);
    private static final RosterLogService INS = WTCAppContextHelper.getBean(RosterLogService.class);
    private static final HRBaseServiceHelper LOG_HELPER = new HRBaseServiceHelper("wts_rosterlog");
    private static final HRBaseServiceHelper DETAIL_HELPER = new HRBaseServiceHelper("wts_rosterlogdetail");
    private static final String LOG_RUNNING = "A";
    private static final String LOG_FINISHED = "B";
    private static final String DETAIL_RUNNING = "0";
    private static final String DETAIL_SUCCEEDED = "1";
    private static final String DETAIL_FAILED = "2";
    private static final int MAX_MSG_LENGTH = 2000;

    public static RosterLogService getInstance() {
        return INS;
    }

    /**
     * The log parameter of an operation of the current org.
     */
    public RosterAddLogParam genRosterLogAddParam(Collection<Long> attFileBoIds, Object operateInfo, Date startDate, Date endDate,
                                                  RosterOpTypeEnum operateType) {
        return genRosterLogAddParam(RequestContext.get().getOrgId(), attFileBoIds, operateInfo, startDate, endDate, operateType, null);
    }

    public RosterAddLogParam genRosterLogAddParam(long orgId, Collection<Long> attFileBoIds, Object operateInfo, Date startDate,
                                                  Date endDate, RosterOpTypeEnum operateType, String desc) {
        RosterAddLogParam rosterAddLogParam = new RosterAddLogParam();
        rosterAddLogParam.orgId = orgId;
        rosterAddLogParam.attFileBaseIds = attFileBoIds.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
        rosterAddLogParam.operateInfo = operateInfo;
        rosterAddLogParam.startDate = startDate;
        rosterAddLogParam.endDate = endDate;
        rosterAddLogParam.operateType = operateType;
        rosterAddLogParam.desc = desc;
        return rosterAddLogParam;
    }

    /**
     * Takes the app whose rights the roster checks from the form that started the operation, unless
     * the parameter names one already.
     */
    public void handleRosterAddLogParam(RosterAddLogParam rosterAddLogParam, IFormView view) {
        if (view != null && view.getFormShowParameter() != null && rosterAddLogParam.getCheckRightAppId() == null) {
            rosterAddLogParam.setCheckRightAppId(view.getFormShowParameter().getCheckRightAppId());
        }
    }

    /**
     * A roster operation needs its type and a date range that does not end before it starts.
     */
    public void beforeBeginRoster(RosterAddLogParam rosterAddLogParam) {
        if (rosterAddLogParam.operateType == null || rosterAddLogParam.startDate == null || rosterAddLogParam.endDate == null
                || rosterAddLogParam.startDate.after(rosterAddLogParam.endDate)) {
            throw new KDBizException(ResManager.loadKDString("排班缺少操作类型或日期范围无效：{0}至{1}。",
                    "RosterLogService_0", "wtc-wts-business", rosterAddLogParam.startDate, rosterAddLogParam.endDate));
        }
        if (rosterAddLogParam.attFileBaseIds == null) {
            rosterAddLogParam.attFileBaseIds = new ArrayList<>(0);
        }
    }

    /**
     * Opens the log bill of the operation, its files running, and names it on the parameter. The bill
     * that the parameter already names is returned instead, unless forceNew: the chunks of a background
     * task save under the bill of their task.
     */
    public DynamicObject addRosterLog(RosterAddLogParam rosterAddLogParam, boolean forceNew) {
        if (!forceNew && rosterAddLogParam.rosterLogId != null && rosterAddLogParam.rosterLogId != 0L) {
            DynamicObject rosterLogDy = LOG_HELPER.queryOne(rosterAddLogParam.rosterLogId);
            if (rosterLogDy != null) {
                return rosterLogDy;
            }
        }
        Date now = new Date();
        DynamicObject rosterLogDy = LOG_HELPER.generateEmptyDynamicObject();
        rosterLogDy.set("billno", genBillNo(now));
        rosterLogDy.set("org", rosterAddLogParam.orgId != 0L ? rosterAddLogParam.orgId : RequestContext.get().getOrgId());
        rosterLogDy.set("operatetype", rosterAddLogParam.operateType.getCode());
        rosterLogDy.set("status", LOG_RUNNING);
        rosterLogDy.set("startdate", rosterAddLogParam.startDate);
        rosterLogDy.set("enddate", rosterAddLogParam.endDate);
        rosterLogDy.set("desc", rosterAddLogParam.desc);
        rosterLogDy.set("source", rosterAddLogParam.source);
        rosterLogDy.set("creator", RequestContext.get().getCurrUserId());
        rosterLogDy.set("createtime", now);
        rosterLogDy.set("attfilenum", rosterAddLogParam.attFileBaseIds.size());
        LOG_HELPER.saveOne(rosterLogDy);
        long logBillId = rosterLogDy.getLong("id");
        List<DynamicObject> detailDys = new ArrayList<>(rosterAddLogParam.attFileBaseIds.size());
        for (Long attFileBoId : rosterAddLogParam.attFileBaseIds) {
            DynamicObject detailDy = DETAIL_HELPER.generateEmptyDynamicObject();
            detailDy.set("rosterlog", logBillId);
            detailDy.set("attfilebase", attFileBoId);
            detailDy.set("status", DETAIL_RUNNING);
            detailDy.set("modifytime", now);
            detailDys.add(detailDy);
        }
        DETAIL_HELPER.save(detailDys.toArray(new DynamicObject[0]));
        rosterAddLogParam.rosterLogId = logBillId;
        LOG.info("RosterLogService.addRosterLog:{},{},files:{}", logBillId, rosterLogDy.getString("billno"), detailDys.size());
        return rosterLogDy;
    }

    /**
     * Records the outcome of a save from models: every file of the parameter and of the models
     * succeeded unless a check or the model itself (a file that could not be rostered) failed it.
     * finish closes the bill even though files are left running.
     */
    public void modRosterLogAndNotice(long logBillId, RosterValidateResult rosterValidateResult, boolean finish,
                                      List<RosterShiftModel> rosterShiftModels, RosterAddLogParam rosterAddLogParam) {
        recordModels(logBillId, rosterAddLogParam.subTaskId, rosterShiftModels, rosterValidateResult, new Date(), rosterAddLogParam);
        refreshRosterLog(logBillId, finish);
    }

    /**
     * The same as modRosterLogAndNotice, for a save from person roster rows.
     */
    public void modRosterLogInOrigin(long logBillId, RosterValidateResult rosterValidateResult, boolean finish,
                                     List<DynamicObject> rosterDys, RosterAddLogParam rosterAddLogParam) {
        Map<Long, Long> filePersonMap = new LinkedHashMap<>();
        rosterAddLogParam.attFileBaseIds.forEach(attFileBoId -> filePersonMap.put(attFileBoId, null));
        putRosterDyFiles(filePersonMap, rosterDys);
        recordResults(logBillId, rosterAddLogParam.subTaskId, filePersonMap, getFailMsgVos(rosterValidateResult), new Date());
        refreshRosterLog(logBillId, finish);
    }

    /**
     * Records a batch of rows that was checked and saved under the bill of the result; without a bill
     * there is nothing to log.
     */
    public void addLogDetail(RosterValidateResult rosterValidateResult, List<DynamicObject> rosterDys) {
        if (rosterValidateResult.getLogBillId() == 0L) {
            return;
        }
        Map<Long, Long> filePersonMap = new LinkedHashMap<>();
        putRosterDyFiles(filePersonMap, rosterDys);
        recordResults(rosterValidateResult.getLogBillId(), 0L, filePersonMap, getFailMsgVos(rosterValidateResult), new Date());
        refreshRosterLog(rosterValidateResult.getLogBillId(), false);
    }

    /**
     * Records the outcome of a chunk of a background task.
     */
    public void addLogDetail(Long logBillId, Long subTaskId, List<RosterShiftModel> rosterShiftModels,
                             RosterValidateResult rosterValidateResult, Date time, RosterAddLogParam rosterAddLogParam) {
        recordModels(logBillId, subTaskId, rosterShiftModels, rosterValidateResult, time, rosterAddLogParam);
        refreshRosterLog(logBillId, false);
    }

    /**
     * The files among the given ones that are still running under a running bill other than the
     * excluded one.
     */
    public List<Long> queryUnderRosterInfos(List<Long> attFileBoIds, long excludeLogBillId) {
        if (attFileBoIds == null || attFileBoIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        DynamicObject[] detailDys = DETAIL_HELPER.queryOriginalArray("attfilebase", new QFilter[]{
                new QFilter("attfilebase", "in", attFileBoIds),
                new QFilter("status", "=", DETAIL_RUNNING),
                new QFilter("rosterlog", "!=", excludeLogBillId),
                new QFilter("rosterlog.status", "=", LOG_RUNNING)});
        List<Long> underRosterFileBoIds = Arrays.stream(detailDys).map(dy -> dy.getLong("attfilebase")).distinct()
                .collect(Collectors.toList());
        LOG.info("RosterLogService.queryUnderRosterInfos:{}", underRosterFileBoIds);
        return underRosterFileBoIds;
    }

    private void recordModels(long logBillId, long subTaskId, List<RosterShiftModel> rosterShiftModels,
                              RosterValidateResult rosterValidateResult, Date time, RosterAddLogParam rosterAddLogParam) {
        Map<Long, Long> filePersonMap = new LinkedHashMap<>();
        if (rosterAddLogParam != null && rosterAddLogParam.attFileBaseIds != null) {
            rosterAddLogParam.attFileBaseIds.forEach(attFileBoId -> filePersonMap.put(attFileBoId, null));
        }
        for (RosterShiftModel rosterShiftModel : rosterShiftModels) {
            RosterPersonModel rosterPerson = rosterShiftModel.getRosterPerson();
            if (rosterPerson != null) {
                String attPersonId = rosterPerson.getAttPersonId();
                filePersonMap.put(Long.parseLong(rosterPerson.getId()), attPersonId == null ? null : Long.parseLong(attPersonId));
            }
        }
        recordResults(logBillId, subTaskId, filePersonMap, getFailMsgVos(rosterValidateResult, rosterShiftModels), time);
    }

    /**
     * The failures of a save from models: the checks', and those of the models whose file could not be
     * rostered, a failure without a file taking its model's.
     */
    public List<FailMsgVo> getFailMsgVos(RosterValidateResult rosterValidateResult, List<RosterShiftModel> rosterShiftModels) {
        List<FailMsgVo> failMsgVos = getFailMsgVos(rosterValidateResult);
        for (RosterShiftModel rosterShiftModel : rosterShiftModels) {
            RosterPersonModel rosterPerson = rosterShiftModel.getRosterPerson();
            if (rosterPerson == null || rosterShiftModel.getUnExeFailMsgVo() == null) {
                continue;
            }
            for (FailMsgVo failMsgVo : rosterShiftModel.getUnExeFailMsgVo()) {
                if (failMsgVo.getAttFileBaseBoId() == null) {
                    failMsgVo.setAttFileBaseBoId(Long.parseLong(rosterPerson.getId()));
                }
                failMsgVos.add(failMsgVo);
            }
        }
        return failMsgVos;
    }

    /**
     * The rows that a check kept from being saved: the failures, and the warnings (a row that fails a
     * file check is dropped with a warning).
     */
    public List<FailMsgVo> getFailMsgVos(RosterValidateResult rosterValidateResult) {
        List<FailMsgVo> failMsgVos = new ArrayList<>(rosterValidateResult.getFailList());
        failMsgVos.addAll(rosterValidateResult.getWarnList());
        return failMsgVos;
    }

    private void putRosterDyFiles(Map<Long, Long> filePersonMap, List<DynamicObject> rosterDys) {
        for (DynamicObject rosterDy : rosterDys) {
            long attPersonId = WTCDynamicObjectUtils.getBaseDataId(rosterDy, "attperson");
            filePersonMap.put(WTCDynamicObjectUtils.getBaseDataId(rosterDy, "attfilebase"), attPersonId == 0L ? null : attPersonId);
        }
    }

    /**
     * Sets the files' rows of the bill to succeeded, or failed with their messages.
     */
    private void recordResults(long logBillId, long subTaskId, Map<Long, Long> filePersonMap, List<FailMsgVo> failMsgVos, Date time) {
        if (filePersonMap.isEmpty()) {
            return;
        }
        Map<Long, List<String>> failMsgMap = new HashMap<>();
        for (FailMsgVo failMsgVo : failMsgVos) {
            if (failMsgVo.getAttFileBaseBoId() == null) {
                continue;
            }
            failMsgMap.computeIfAbsent(failMsgVo.getAttFileBaseBoId(), key -> new ArrayList<>()).add(failMsgVo.getFailMsg());
            filePersonMap.putIfAbsent(failMsgVo.getAttFileBaseBoId(), failMsgVo.getAttPersonId());
        }
        Map<Long, DynamicObject> detailDyMap = new HashMap<>();
        for (DynamicObject detailDy : DETAIL_HELPER.query("", new QFilter[]{new QFilter("rosterlog", "=", logBillId),
                new QFilter("attfilebase", "in", filePersonMap.keySet())})) {
            detailDyMap.put(detailDy.getLong("attfilebase"), detailDy);
        }
        List<DynamicObject> saveDys = new ArrayList<>(filePersonMap.size());
        for (Map.Entry<Long, Long> entry : filePersonMap.entrySet()) {
            DynamicObject detailDy = detailDyMap.get(entry.getKey());
            if (detailDy == null) {
                detailDy = DETAIL_HELPER.generateEmptyDynamicObject();
                detailDy.set("rosterlog", logBillId);
                detailDy.set("attfilebase", entry.getKey());
            }
            if (subTaskId != 0L) {
                detailDy.set("subtask", subTaskId);
            }
            if (entry.getValue() != null) {
                detailDy.set("attperson", entry.getValue());
            }
            List<String> failMsgs = failMsgMap.get(entry.getKey());
            detailDy.set("status", failMsgs == null ? DETAIL_SUCCEEDED : DETAIL_FAILED);
            detailDy.set("failmsg", failMsgs == null ? null : truncate(failMsgs.stream().filter(Objects::nonNull).distinct()
                    .collect(Collectors.joining("; "))));
            detailDy.set("modifytime", time);
            saveDys.add(detailDy);
        }
        DETAIL_HELPER.save(saveDys.toArray(new DynamicObject[0]));
    }

    /**
     * Counts the bill's files and persons by outcome, and finishes the bill when no file is left
     * running (or when told to).
     */
    private void refreshRosterLog(long logBillId, boolean finish) {
        DynamicObject rosterLogDy = LOG_HELPER.queryOne(logBillId);
        if (rosterLogDy == null) {
            return;
        }
        DynamicObject[] detailDys = DETAIL_HELPER.queryOriginalArray("attfilebase,attperson,status",
                new QFilter[]{new QFilter("rosterlog", "=", logBillId)});
        int succeedFileNum = 0;
        int failedFileNum = 0;
        Set<Long> succeedPersonIds = new HashSet<>();
        Set<Long> failedPersonIds = new HashSet<>();
        for (DynamicObject detailDy : detailDys) {
            String status = detailDy.getString("status");
            if (DETAIL_SUCCEEDED.equals(status)) {
                succeedFileNum++;
                addPerson(succeedPersonIds, detailDy);
            } else if (DETAIL_FAILED.equals(status)) {
                failedFileNum++;
                addPerson(failedPersonIds, detailDy);
            }
        }
        rosterLogDy.set("succeedattfile", succeedFileNum);
        rosterLogDy.set("failedattfile", failedFileNum);
        rosterLogDy.set("succeedattperson", succeedPersonIds.size());
        rosterLogDy.set("failedattperson", failedPersonIds.size());
        boolean close = (finish || succeedFileNum + failedFileNum == detailDys.length)
                && LOG_RUNNING.equals(rosterLogDy.getString("status"));
        if (close) {
            rosterLogDy.set("status", LOG_FINISHED);
            rosterLogDy.set("finishtime", new Date());
        }
        LOG_HELPER.updateOne(rosterLogDy);
        if (close) {
            notice(rosterLogDy);
        }
    }

    private void addPerson(Set<Long> personIds, DynamicObject detailDy) {
        long attPersonId = detailDy.getLong("attperson");
        if (attPersonId != 0L) {
            personIds.add(attPersonId);
        }
    }

    private void notice(DynamicObject rosterLogDy) {
        LOG.info(ResManager.loadKDString("用户{1}的排班日志{0}已执行完成：成功{2}个档案，失败{3}个档案。",
                "RosterLogService_1", "wtc-wts-business", rosterLogDy.getString("billno"), rosterLogDy.getString("creator"),
                rosterLogDy.getInt("succeedattfile"), rosterLogDy.getInt("failedattfile")));
    }

    /**
     * RL + the day + the order of the bill within the day, e.g. RL2024050100003.
     */
    private String genBillNo(Date now) {
        String prefix = "RL" + WTCDateUtils.date2Str(now, "yyyyMMdd");
        int dayCount = LOG_HELPER.queryOriginalArray("id", new QFilter[]{new QFilter("billno", "like", prefix + "%")}).length;
        return prefix + String.format("%05d", dayCount + 1);
    }

    private String truncate(String text) {
        return text.length() > MAX_MSG_LENGTH ? text.substring(0, MAX_MSG_LENGTH) : text;
    }
}
