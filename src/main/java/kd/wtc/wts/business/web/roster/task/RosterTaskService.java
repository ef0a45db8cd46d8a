/*
 * Holds the steps shared by roster background jobs. It starts the distributed roster job from a
 * log parameter. For each chunk of file ids it builds the roster shift models that match the
 * operation type stored in that parameter. It records a whole chunk as failed when the chunk
 * throws. It also writes the success and failure counts back to the sub-task row. The single
 * instance is taken from the application context, and callers reach it through getInstance.
 */
package kd.wtc.wts.business.web.roster.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.formtask.WTCTaskForm;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wts.business.web.roster.RosterDataService;
import kd.wtc.wts.business.web.roster.copyroster.CopyRosterService;
import kd.wtc.wts.business.web.roster.cycleroster.CycleRosterService;
import kd.wtc.wts.business.web.roster.log.RosterLogService;
import kd.wtc.wts.business.web.roster.syncroster.SyncRosterService;
import kd.wtc.wts.common.constants.roster.RosterKDString;
import kd.wtc.wts.common.enums.roster.RosterOpTypeEnum;
import kd.wtc.wts.common.model.RosterAdminOrgModel;
import kd.wtc.wts.common.model.RosterPersonModel;
import kd.wtc.wts.common.model.RosterShiftModel;
import kd.wtc.wts.common.model.roster.FailMsgVo;
import kd.wtc.wts.common.model.roster.RosterValidateResult;
import kd.wtc.wts.common.model.roster.copyroster.CopyRosterBO;
import kd.wtc.wts.common.model.roster.cycleroster.CycleRosterBO;
import kd.wtc.wts.common.model.roster.log.RosterAddLogParam;
import kd.wtc.wts.common.model.roster.log.RosterTaskResult;
import kd.wtc.wts.common.model.roster.syncroster.SyncRosterFileParam;
import kd.wtc.wts.common.model.roster.syncroster.SyncRosterParam;
import kd.wtc.wts.common.model.roster.syncroster.WorkSchSyncParam;

/**
 * @Description 排班任务公用的方法类
 **/
public class RosterTaskService {
    private static final Log LOG = LogFactory.getLog(RosterTaskService.class);
    /**
     * Resolved once, when the class is initialized, from the application context, so every
     * getInstance call returns this same bean.
     */
    private static final  RosterTaskService INS = WTCAppContextHelper.getBean(RosterTaskService.class);

    public static RosterTaskService getInstance() {
        return INS;
    }

    /**
     * 处理分表异常
     */
    public RosterTaskResult handleTaskException(Long logBillId, Long subTaskId, List<Long> attFileBoIds, RosterAddLogParam rosterAddLogParam, String exMsg) {
        // Maps file ids to person ids. A file with no person mapping keeps a null person id in its
        // shift model and its failure entry.
        Map<Long, Long> personIdMap = RosterDataService.getInstance().queryAttPersonIds(attFileBoIds);
        List<Long> personIds = new ArrayList<>(personIdMap.values());
        String failMsg;
        // 失败信息
        if (HRStringUtils.isEmpty(exMsg)) {
            failMsg = RosterKDString.ERR_TASK_SUBMIT.loadKDString();
        } else {
            failMsg = exMsg;
        }
        // 更新排班日志详情
        List<RosterShiftModel> rosterShiftModels = Lists.newArrayListWithCapacity(attFileBoIds.size());
        Map<Long, List<FailMsgVo>> failMsgMap = Maps.newHashMapWithExpectedSize(attFileBoIds.size());
        // Every file in the chunk gets one empty shift model and one failure entry with the same
        // message, so the log detail shows the whole chunk as failed.
        for (Long attFileBoId : attFileBoIds) {
            RosterPersonModel rosterPersonModel = new RosterPersonModel();
            rosterPersonModel.setId(String.valueOf(attFileBoId));
            Long personId = personIdMap.get(attFileBoId);
            if (personId != null) {
                rosterPersonModel.setAttPersonId(String.valueOf(personId));
            }
            RosterShiftModel rosterShiftModel = new RosterShiftModel(rosterPersonModel);
            rosterShiftModels.add(rosterShiftModel);

            FailMsgVo failMsgVo = new FailMsgVo();
            failMsgVo.setAttFileBaseBoId(attFileBoId);
            failMsgVo.setAttPersonId(personId);
            failMsgVo.setFailMsg(failMsg);
            // Because the map is keyed by file id, a duplicated id overwrites its earlier entry.
            // The fail list therefore holds one entry per distinct id, while rosterShiftModels
            // keeps the duplicates.
            failMsgMap.put(attFileBoId, Lists.newArrayList(failMsgVo));
        }
        RosterValidateResult rosterValidateResult = new RosterValidateResult();
        rosterValidateResult.setFailList(failMsgMap.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList())
        );
        RosterLogService.getInstance().addLogDetail(logBillId, subTaskId, rosterShiftModels,
                rosterValidateResult, new Date(), rosterAddLogParam);
        // Each id list is passed both as the full set and as the failed set, marking every file
        // and person in the chunk as failed.
        RosterTaskResult rosterTaskResult = new RosterTaskResult(attFileBoIds, attFileBoIds, personIds, personIds);
        rosterTaskResult.distinct();
        return rosterTaskResult;
    }

    /**
     * @Description 获得排班的入参
     **/
    public List<RosterShiftModel> getRosterShiftModels(
            RosterAddLogParam rosterLogParam, List<Long> attFileBoIds) {
        // Stays empty for operate types not handled below, and is then logged and returned with
        // size 0.
        List<RosterShiftModel> currPageDataList = new ArrayList<>(0);
        if (rosterLogParam.operateType == RosterOpTypeEnum.CYCLE_ROSTER_PERSON) { // 周期排班
            CycleRosterBO cycleRosterBO = (CycleRosterBO) rosterLogParam.operateInfo;
            // The chunk's ids are set on the clone rather than on the operateInfo held by the log
            // parameter, which every chunk reads.
            CycleRosterBO currPageCycleRosterBO = cycleRosterBO.clone();
            currPageCycleRosterBO.setAttFileBoIds(attFileBoIds);
            // 周期排班生成排班数据
            currPageDataList = CycleRosterService.getInstance().getRosterShiftModels(currPageCycleRosterBO);
            // 复制排班
        } else if (rosterLogParam.operateType == RosterOpTypeEnum.COPY_ROSTER_PERSON) {
            CopyRosterBO copyRosterBO = (CopyRosterBO) rosterLogParam.operateInfo;
            CopyRosterBO currPageCopyRosterBo = copyRosterBO.clone();
            currPageCopyRosterBo.setTargetAttFileBaseBoIds(attFileBoIds);
            // 复制排班生成排班数据
            currPageDataList = CopyRosterService.getInstance().getRosterShiftModels(currPageCopyRosterBo);
            // 对选中行政组织批量排班
        } else if (rosterLogParam.operateType == RosterOpTypeEnum.BATCH_ROSTER_ADMINORG) {
            // In this branch operateInfo is a list of admin-org models. Persons are grouped by
            // affiliate admin org. Collectors.groupingBy throws NullPointerException if any person
            // has a null admin-org id.
            List<RosterAdminOrgModel> rosterAdminOrgModels = (List<RosterAdminOrgModel>) rosterLogParam.operateInfo;
            Map<Long, RosterPersonModel> rosterPersonMap = RosterDataService.getInstance().getRosterPersonMap(attFileBoIds);
            Map<Long, List<RosterPersonModel>> rosterPersonAdminOrgMap = rosterPersonMap.values().stream().collect(Collectors.groupingBy(RosterPersonModel::getAffiliateAdminOrgId));
            // Gives the distinct admin orgs present in this chunk, which are used together with
            // the grouped persons and the log's date range.
            List<Long> adminOrgIds = rosterPersonMap.values().stream().map(RosterPersonModel::getAffiliateAdminOrgId).distinct().collect(Collectors.toList());
            currPageDataList = RosterDataService.getInstance().getRosterShiftModels(rosterAdminOrgModels, adminOrgIds, rosterLogParam.startDate, rosterLogParam.endDate, rosterPersonAdminOrgMap);
        } else if (rosterLogParam.operateType == RosterOpTypeEnum.SYNC_ROSTER_FROM_ROSTERVIEW) {
            SyncRosterParam rosterParam = (SyncRosterParam) rosterLogParam.operateInfo;
            SyncRosterParam copyRosterParam = rosterParam.clone();
            copyRosterParam.setAttFileBoIds(attFileBoIds);
            // 同步排班数据
            currPageDataList = SyncRosterService.getInstance().getSyncRosterData(copyRosterParam);
        } else if (rosterLogParam.operateType == RosterOpTypeEnum.SYNC_ROSTER_FROM_WORKSCH) {
            WorkSchSyncParam rosterParam = (WorkSchSyncParam) rosterLogParam.operateInfo;
            WorkSchSyncParam copyRosterParam = rosterParam.clone();
            copyRosterParam.setAttFileBoIds(attFileBoIds);
            // 同步排班数据
            currPageDataList = SyncRosterService.getInstance().genWorkSchSyncData(copyRosterParam);
        } else if (rosterLogParam.operateType == RosterOpTypeEnum.SYNC_ROSTER_FROM_ATTFILE_AUTO) {
            // Unlike the other branches, this one does not apply attFileBoIds. The stored
            // SyncRosterFileParam is used as it is for every chunk.
            SyncRosterFileParam syncRosterFileParam = (SyncRosterFileParam) rosterLogParam.operateInfo;
            currPageDataList = SyncRosterService.getInstance().genFileSyncRosterData(syncRosterFileParam);
        }
        LOG.info("RosterTaskService.getRosterShiftModels.params:{},dataLength:{}", rosterLogParam.operateType, currPageDataList.size());
        return currPageDataList;
    }


    /**
     * @Description 结束分表
     **/
    public void finishedSubTask(long taskId, RosterTaskResult rosterTaskResult) {
        // Loads the sub-task row by id. If the row is missing, the counts are not written and no
        // error is raised.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wts_rostersubtask");
        DynamicObject subTaskDy = helper.queryOne(taskId);
        if (subTaskDy != null) {
            // Success counts are the totals minus the failures. For example, 50 files with 3
            // failed are stored as 47 succeeded and 3 failed.
            subTaskDy.set("succeedattfile", rosterTaskResult.getAllAttFileBoIds().size() - rosterTaskResult.getFailFileBoIds().size());
            subTaskDy.set("failedattfile", rosterTaskResult.getFailFileBoIds().size());
            subTaskDy.set("succeedattperson", rosterTaskResult.getAllPersonIds().size() - rosterTaskResult.getFailPersonIds().size());
            subTaskDy.set("failedattperson", rosterTaskResult.getFailPersonIds().size());
            helper.updateOne(subTaskDy);
        }
    }

    /**
     * @Description 后台执行排班分表任务
     **/
    public void startRosterTaskBackGround(RosterAddLogParam rosterAddLogParam,
                                          DynamicObject rosterLogDy, String jobName) {
        // The pre-start hook on the log parameter runs before the task form is built. The form
        // carries the operate type's code, and the job is submitted under the wts_roster app.
        RosterLogService.getInstance().beforeBeginRoster(rosterAddLogParam);
        WTCTaskForm wtcTaskForm = RosterDataService.getInstance().getWtcTaskForm(rosterAddLogParam,
                null, jobName, rosterLogDy, rosterAddLogParam.operateType.getCode());
        WTCDistributeTaskHelper.runTaskBackground("wts_roster", wtcTaskForm);
    }
}
