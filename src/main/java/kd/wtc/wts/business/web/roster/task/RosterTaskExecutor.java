package kd.wtc.wts.business.web.roster.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.task.base.WTCTaskExecutor;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wts.business.web.roster.RosterContext;
import kd.wtc.wts.business.web.roster.RosterDataService;
import kd.wtc.wts.business.web.roster.log.RosterLogService;
import kd.wtc.wts.common.model.RosterShiftModel;
import kd.wtc.wts.common.model.roster.FailMsgVo;
import kd.wtc.wts.common.model.roster.RosterValidateResult;
import kd.wtc.wts.common.model.roster.log.RosterAddLogParam;
import kd.wtc.wts.common.model.roster.log.RosterTaskResult;

/**
 * Runs a task of the wts_roster category: the roster operation of a log bill, chunk by chunk of its
 * attendance files. Each chunk is a wts_rostersubtask row; its models are built and saved under the
 * task's log bill, and a chunk that throws is logged as failed as a whole. Either way the chunk is
 * closed with its counts, and the next chunk runs.
 */
public class RosterTaskExecutor implements WTCTaskExecutor {
    private static final Log LOG = LogFactory.getLog(RosterTaskExecutor.class);
    private static final HRBaseServiceHelper SUB_TASK_HELPER = new HRBaseServiceHelper("wts_rostersubtask");

    @Override
    public void execute(WTCTaskRequestStd request) {
        Map<String, Object> params = request.getParams();
        String paramStr = (String) params.get("rosterLogParam");
        long logBillId = Long.parseLong(String.valueOf(params.get("jobId")));
        RosterAddLogParam rosterLogParam = SerializationUtils.deserializeFromBase64(paramStr);
        int pageSize = WTCAppContextHelper.getWTCParamWithProjectCompat().getInteger("kd.wtc.wts.roster.taskPageSize", 100);
        List<List<Long>> pages = Lists.partition(new ArrayList<>(rosterLogParam.attFileBaseIds), pageSize);
        LOG.info("RosterTaskExecutor.execute:jobId:{},taskType:{},files:{},pages:{}", logBillId, params.get("taskType"),
                rosterLogParam.attFileBaseIds.size(), pages.size());
        for (int i = 0; i < pages.size(); i++) {
            runPage(paramStr, logBillId, i + 1, pages.get(i));
        }
        if (pages.isEmpty()) {
            // Nothing to roster: the bill is finished at once.
            RosterLogService.getInstance().addLogDetail(logBillId, 0L, new ArrayList<>(0), new RosterValidateResult(), new Date(),
                    rosterLogParam);
        }
    }

    private void runPage(String paramStr, long logBillId, int pageNo, List<Long> attFileBoIds) {
        long subTaskId = addSubTask(logBillId, pageNo, attFileBoIds.size());
        // Each chunk works on its own copy of the parameter, limited to the chunk's files.
        RosterAddLogParam pageParam = SerializationUtils.deserializeFromBase64(paramStr);
        pageParam.attFileBaseIds = new ArrayList<>(attFileBoIds);
        pageParam.rosterLogId = logBillId;
        pageParam.subTaskId = subTaskId;
        RosterTaskService rosterTaskService = RosterTaskService.getInstance();
        RosterTaskResult rosterTaskResult;
        try {
            // The chunk's roster data is read once, through the context, by the build, the checks and
            // the date-type adjustment before the save.
            RosterContext.init(pageParam);
            // Some operations (the automatic sync from attendance files) build every file of the task
            // in each chunk: only the chunk's own files are saved with it.
            Set<String> pageFileIds = attFileBoIds.stream().map(String::valueOf).collect(Collectors.toSet());
            List<RosterShiftModel> rosterShiftModels = rosterTaskService.getRosterShiftModels(pageParam, attFileBoIds).stream()
                    .filter(model -> model.getRosterPerson() != null && pageFileIds.contains(model.getRosterPerson().getId()))
                    .collect(Collectors.toList());
            RosterValidateResult rosterValidateResult = RosterDataService.getInstance().saveRosterData(rosterShiftModels, pageParam);
            rosterTaskResult = getTaskResult(attFileBoIds, rosterShiftModels, rosterValidateResult);
        } catch (Exception ex) {
            LOG.warn("RosterTaskExecutor.runPage.error", ex);
            rosterTaskResult = rosterTaskService.handleTaskException(logBillId, subTaskId, attFileBoIds, pageParam, ex.getMessage());
        } finally {
            RosterContext.remove();
        }
        rosterTaskService.finishedSubTask(subTaskId, rosterTaskResult);
    }

    private long addSubTask(long logBillId, int pageNo, int attFileNum) {
        DynamicObject subTaskDy = SUB_TASK_HELPER.generateEmptyDynamicObject();
        subTaskDy.set("rosterlog", logBillId);
        subTaskDy.set("pageno", pageNo);
        subTaskDy.set("attfilenum", attFileNum);
        subTaskDy.set("createtime", new Date());
        SUB_TASK_HELPER.saveOne(subTaskDy);
        return subTaskDy.getLong("id");
    }

    /**
     * A file, and its person, failed when a check failed one of its rows or it could not be rostered.
     */
    private RosterTaskResult getTaskResult(List<Long> attFileBoIds, List<RosterShiftModel> rosterShiftModels,
                                           RosterValidateResult rosterValidateResult) {
        Set<Long> failFileBoIds = RosterLogService.getInstance().getFailMsgVos(rosterValidateResult, rosterShiftModels).stream()
                .map(FailMsgVo::getAttFileBaseBoId).filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Long, Long> personIdMap = RosterDataService.getInstance().queryAttPersonIds(attFileBoIds);
        List<Long> failPersonIds = failFileBoIds.stream().map(personIdMap::get).filter(Objects::nonNull).collect(Collectors.toList());
        RosterTaskResult rosterTaskResult = new RosterTaskResult(attFileBoIds, new ArrayList<>(failFileBoIds),
                new ArrayList<>(personIdMap.values()), failPersonIds);
        rosterTaskResult.distinct();
        return rosterTaskResult;
    }
}
