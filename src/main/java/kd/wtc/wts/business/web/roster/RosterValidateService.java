/*
 * Checks candidate person and organization roster rows before they are saved, and moves every row
 * that breaks a rule from the result's success list into its fail or warn list as a FailMsgVo. The
 * fixed chain in validRosterDy, the configurable subset in validateInTypes and the shorter adjust
 * and validateRosters chains all share this pattern: each check reads result.getSuccessList(), so
 * a later check only sees rows that earlier checks kept. Most checks read files, versions, work
 * schedules and existing rosters from RosterContext, so a context must be initialized before them
 * and exited afterwards. Rows are keyed by attendance file boid, roster date formatted
 * "yyyy-MM-dd" and roster type, usually concatenated without a separator. Organization rosters
 * follow a separate path through validateOrgRoster. Imports prepare rows in
 * validateRosterDysForImport and then reuse validRosterDy.
 */
package kd.wtc.wts.business.web.roster;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.wtc.wts.business.roster.OnRosterValidatorEvent;
import kd.sdk.wtc.wts.business.roster.RosterValidatorExt;
import kd.sdk.wtc.wts.business.roster.RosterValidatorExtPlugin;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxy;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.servicehelper.WTCServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.WTCRosterService;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.enums.DateAttribute;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.DateUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wts.business.web.roster.log.RosterLogService;
import kd.wtc.wts.business.web.swshift.SwShiftBillService;
import kd.wtc.wts.business.web.util.WTSDateUtils;
import kd.wtc.wts.common.constants.roster.RosterKDString;
import kd.wtc.wts.common.enums.roster.RosterOpTypeEnum;
import kd.wtc.wts.common.enums.roster.RosterSourceEnum;
import kd.wtc.wts.common.enums.roster.RosterTypeEnum;
import kd.wtc.wts.common.enums.roster.RosterValidTypeEnum;
import kd.wtc.wts.common.model.RosterAdminOrgModel;
import kd.wtc.wts.common.model.RosterInfoModel;
import kd.wtc.wts.common.model.ShiftModel;
import kd.wtc.wts.common.model.roster.FailMsgVo;
import kd.wtc.wts.common.model.roster.RosterOrgValidateResult;
import kd.wtc.wts.common.model.roster.RosterValidateResult;
import kd.wtc.wts.common.model.roster.ShiftHisModel;
import kd.wtc.wts.common.model.roster.ShiftInfoVo;
import kd.wtc.wts.common.model.roster.copyroster.CopyRosterBO;
import kd.wtc.wts.common.model.roster.cycleroster.CycleRosterBO;
import kd.wtc.wts.common.model.roster.log.RosterAddLogParam;
import kd.wtc.wts.common.model.roster.viewmodel.RosterWorkSchVO;
import kd.wtc.wts.common.util.RosterSysParamQueryUtil;

/**
 * 排班校验服务
 */
public class RosterValidateService {
    private static final Log LOG = LogFactory.getLog(RosterValidateService.class);
    /**
     * The singleton comes from the application context bean registry when the class loads.
     * getInstance hands out this bean, and the import path calls it again to re-enter
     * validRosterDy.
     */
    private static final RosterValidateService INSTANCE = WTCAppContextHelper.getBean(RosterValidateService.class);

    public static RosterValidateService getInstance(){
        return INSTANCE;
    }


    /**
     * 排班校验：依次执行冻结、并发、档案、日期类型、锁定、班次权限、扩展插件及班次交叉等校验
     */
    public RosterValidateResult validRosterDy(List<DynamicObject> dynamicObjectList, Date startDate, Date endDate, RosterAddLogParam addLogParam,  Long logBillId){
        // The context is built from the log parameter's files, dates and operation before any
        // check runs, because nearly every check reads RosterContext.get(). The finally block
        // exits it even when a check throws, so a failed run does not leave it open.
        RosterContext.init(addLogParam);
        try{
            // The log bill id is copied onto the parameter here so that validateRosterExtPlugin
            // can pass it to plugins through event.setRosterLogId.
            addLogParam.rosterLogId = logBillId;
            //开始校验
            RosterValidateResult result = getRosterValidateResult(dynamicObjectList, startDate, endDate, addLogParam, logBillId);
            // Only a non-zero log bill id is recorded on the result. The import path passes 0L, so
            // its result carries no log bill id.
            if(logBillId != 0)
                result.setLogBillId(logBillId);
            return result;
        }finally{
            RosterContext.exit();
        }
    }

    private RosterValidateResult getRosterValidateResult(List<DynamicObject> dynamicObjectList,
                                                         Date startDate, Date endDate, RosterAddLogParam addLogParam, Long logBillId) {
        LOG.info("RosterValidateService.validRosterDy ...start, startDate: {} , endDate: {}", startDate, endDate);
        // With no input rows, an empty result is returned and none of the checks, context reads or
        // plugin calls take place.
        if(CollectionUtils.isEmpty(dynamicObjectList)){
            LOG.info("RosterValidateService.validRosterDy dynamicObjectList is empty");
            return new RosterValidateResult();
        }

        // Shift-swap bills do not use the fixed chain below. validateForSws runs a configurable
        // list of check types through validateInTypes instead.
        if (addLogParam.operateType == RosterOpTypeEnum.SW_SHIFT_BILL) {
            return validateForSws(dynamicObjectList, addLogParam);
        }


        // The rows set aside here skip every check. For the two sync operations, these are
        // deletions coming from the RM source (shift 0). removeIf changes the caller's list, and
        // the rows are added back to the success list at the end. They still count as deleted
        // dates in the overlap check.
        List<DynamicObject> notNeedValidateDys = new ArrayList<>();
        if (addLogParam.operateType == RosterOpTypeEnum.SYNC_ROSTER_FROM_ATTFILE_AUTO
                || addLogParam.operateType == RosterOpTypeEnum.SYNC_ROSTER_FROM_ROSTERVIEW) {
            notNeedValidateDys.addAll(dynamicObjectList.stream().filter(this::isRmDelDy).collect(Collectors.toList()));
            dynamicObjectList.removeIf(this::isRmDelDy);
        }

        //存放排班员工档案的boid集合
        Set<Long> attFileBaseBoIdSet = getAttFileBoIds(dynamicObjectList);

        /*************** 先校验档案冻结 start ***************/
        RosterValidateResult result = validRosterDateFrozenStatus(dynamicObjectList, attFileBaseBoIdSet, addLogParam.operateType);
        if (addLogParam.operateType == RosterOpTypeEnum.SW_SHIFT_BILL) {
            return result;
        }
        /*************** 先校验档案冻结 end  ***************/

        boolean isSyncRosterOpType = StringUtils.equalsAny(addLogParam.operateType.getCode(),
                RosterOpTypeEnum.SYNC_ROSTER_FROM_ATTFILE.getCode(), RosterOpTypeEnum.SYNC_ROSTER_FROM_ROSTERVIEW.getCode(),
                RosterOpTypeEnum.SYNC_ROSTER_FROM_WORKSCH.getCode(), RosterOpTypeEnum.SYNC_ROSTER_FROM_ATTFILE_AUTO.getCode());
        //校验排班并发
        validRosterConcurrent(result, attFileBaseBoIdSet, logBillId, isSyncRosterOpType);
        //校验排班日期是否在档案有效时间内
        validAttFileForRosterDate(result, addLogParam, null);

        //校验排班日期是否关联工作日程
        validIsExistDateTypeAndDateAttr(result, addLogParam.operateType);
        //校验已存在排班的锁定、完成及替换状态
        DynamicObject[] alreadyExistPersonRosterData = validSelfRosterInfo(result, startDate, endDate, addLogParam, isSyncRosterOpType);
        //校验班次组权限
        validShiftPerm(result, isSyncRosterOpType, addLogParam);
        //校验班次起始生效日期
        validShiftEarliestEffDate(result);
        // 校验是否存在审批中的换班单
        validateSwsBill(result, addLogParam);

        //校验扩展插件
        validateRosterForExt(result, addLogParam);

        //校验工时 hours
        validateRosterExtPlugin(result, alreadyExistPersonRosterData, addLogParam, dynamicObjectList);
        //校验与当日已经存在的班次交叉
        validShiftIntersection(result, alreadyExistPersonRosterData, notNeedValidateDys);
        // The checks above ran in a fixed order: concurrency, file validity dates, date type and
        // attribute, existing lock and completion, shift permission, shift earliest date, auditing
        // swap bills, extension plugins, the hours plugin and finally shift overlap. The set-aside
        // RM deletions are then appended, so they always come back as successes.
        result.getSuccessList().addAll(notNeedValidateDys);
        return result;
    }

    /**
     * The hours-type extension point works in three steps. It builds the roster view that would be
     * in effect after saving, and a map from file boid to date to the shift version id valid on
     * that date. It hands both to every RosterValidatorExtPlugin through one
     * OnRosterValidatorEvent. It then fails each success row for which the event's result holds a
     * non-empty message under its file boid and date.
     */
    private void validateRosterExtPlugin(RosterValidateResult result, DynamicObject[] alreadyExistPersonRosterData,
        RosterAddLogParam addLogParam, List<DynamicObject> originalRosterData) {

        // With no surviving rows there is nothing to send, so neither the plugin proxy nor the
        // shift version query runs.
        if (WTCCollections.isEmpty(result.getSuccessList())) {
            return;
        }

        WTCPluginProxy<RosterValidatorExtPlugin> hrPluginProxy = WTCPluginProxyFactory.create(
            RosterValidatorExtPlugin.class, "kd.sdk.wtc.wts.business.roster.RosterValidatorExtPlugin");

        // When no plugin is registered, the method returns before the shift version query and the
        // roster merge, which are only needed to fill the event.
        if (!hrPluginProxy.hasPlugin()) {
            return;
        }

        // The plugin sees rows already merged with existing data (see getActualUseRosterList), not
        // just the new rows, so it can judge hours against what each day will really hold.
        List<DynamicObject> actualUseRosterList = getActualUseRosterList(result.getSuccessList(), alreadyExistPersonRosterData);

        // 依据 排班的档案 过滤出这些档案在排班日期有效的班次版本
        List<Long> shiftBoIdList = actualUseRosterList.stream().map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "shift"))
                .distinct().collect(Collectors.toList());
        // Versions are loaded only for the log parameter's startDate to endDate window. A roster
        // date outside that window gets no version and is left out of the date map below.
        Map<Long, List<DynamicObject>> shiftVersionDyMap = WTCHisServiceHelper.queryHisVersionDyMap("wtbd_shift", shiftBoIdList,
                addLogParam.startDate, addLogParam.endDate, null);

        Map<Long, List<DynamicObject>> rosterMap = actualUseRosterList.stream()
                .collect(Collectors.groupingBy(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attfilebase")));

        Map<Long, Map<String, Long>> fileAndRosterDateWithShiftVid = new HashMap<>(16);

        for (Entry<Long, List<DynamicObject>> entry : rosterMap.entrySet()) {
            Long fileBoId = entry.getKey();
            List<DynamicObject> rosterList = entry.getValue();

            // A day whose shift has no version valid on its roster date is skipped, so plugins may
            // find dates missing from the inner map.
            Map<String, Long> dateAndShiftVidMap = new HashMap<>(16);

            for (DynamicObject dy : rosterList) {
                Date rosterDate = dy.getDate("rosterdate");
                long shiftBoId = WTCDynamicObjectUtils.getBaseDataId(dy, "shift");

                // 依据班次boId及排班取当期生效的班次版本
                DynamicObject currVersionDy = WTCHisServiceHelper.getCurrVersionDy(shiftVersionDyMap, shiftBoId, rosterDate);

                if (currVersionDy == null) {
                    continue;
                }

                long shiftVid = currVersionDy.getLong("id");
                dateAndShiftVidMap.put(WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd"), shiftVid);
            }

            fileAndRosterDateWithShiftVid.put(fileBoId, dateAndShiftVidMap);
        }

        OnRosterValidatorEvent event = new OnRosterValidatorEvent();
        event.setDynamicObjectList(actualUseRosterList);
        // The detail code of the operation is passed, or an empty string when the operation type
        // is null.
        event.setOperateType(addLogParam.operateType != null ? addLogParam.operateType.getDetailCode() : "");
        event.setRosterLogId(addLogParam.rosterLogId);
        event.setParamMap(addLogParam.getParamMap());
        event.setOriginalRosterData(originalRosterData);
        event.setAlreadyExistPersonRosterData(alreadyExistPersonRosterData);
        event.setFileAndRosterDateWithShiftVid(fileAndRosterDateWithShiftVid);

        // The proxy calls onValidate with this single event object, and failures are read back
        // from event.getResult() only after the call completes.
        hrPluginProxy.invokeReplace(hrPlugin -> {
            LOG.info("validateRosterExtPlugin:{}", hrPlugin.getClass().getName());
            hrPlugin.onValidate(event);
        });

        // attFileBoId - date - msg
        Map<Long, Map<String, String>> errMsgMap = event.getResult();
        if (WTCCollections.isEmpty(errMsgMap)) {
            return;
        }

        Iterator<DynamicObject> iterator = result.getSuccessList().iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate("rosterdate");
            String rosterType = dynamicObject.getString("rostertype");
            Map<String, String> fileExtValidateMap = errMsgMap.get(attFileBaseBoId);
            if (fileExtValidateMap == null) {
                continue;
            }
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            String failMsg = fileExtValidateMap.get(rosterDateStr);
            // An empty or missing message means the plugin accepted that day, so the row stays in
            // the success list.
            if (StringUtils.isEmpty(failMsg)) {
                continue;
            }
            Long attPersonId = getAttPersonId(dynamicObject);
            Long shiftBoId = getShiftId(dynamicObject);
            FailMsgVo failMsgVo = getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
            failMsgVo.setValidateType(RosterValidTypeEnum.VALIDATE_HOURS_EXT.getValidType());
            failMsgVo.setFailMsg(failMsg);
            result.getFailList().add(failMsgVo);
            // The row is removed through the iterator, so it is taken out of the result's own
            // success list while the loop walks it.
            iterator.remove();
        }
    }

    /**
     * For each new row, returns the row that will actually apply to that person-day once saved, by
     * combining new rows with existing rosters. Without existing data, the success list itself is
     * returned, not a copy.
     */
    private List<DynamicObject> getActualUseRosterList(List<DynamicObject> successList,
                                                        DynamicObject[] alreadyExistPersonRosterData) {
        if (alreadyExistPersonRosterData == null || alreadyExistPersonRosterData.length == 0) {
            return successList;
        }

        //只有当实际排班有删除排班，且删除日期没有计划排班，计划排班才参与交叉校验
        //1.获取实际排班删除数据
        Set<String> deleteRosterDataKeyList = successList.stream()
                .filter(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "shift") == 0L)
                .filter(dy -> RosterTypeEnum.ACTUAL.getValue().equals(dy.getString("rostertype")))
                .map(dy -> getAttFileBoId(dy) + "-" + WTCDateUtils.date2Str(dy.getDate("rosterdate"), "yyyy-MM-dd"))
                .collect(Collectors.toSet());

        // Step 1 just above builds deletion keys as "fileBoId-yyyy-MM-dd" from new actual rows
        // with shift 0, for example "1001-" followed by the date. An existing actual roster on
        // such a day is treated as gone.
        List<DynamicObject> rosterList = new ArrayList<>(successList.size());


        //2.获取已存在的排班数据
        //2.1按照AttFileBoId分组
        //2.2按照rosterdate分组
        //2.3存在实际排班且未被删除，则取实际排班，否则取计划排班
        //3.与successList数据一一比对
        //3.1successList数据不在已存在排班中，取successList
        //3.2successList数据在已存在排班中，successList排班类型为实际或者已存在排班为计划，取successList，
        // 其他取已存在排班
        Map<Long,Map<String,DynamicObject>> fileDateActualUseDyMap= new HashMap<>(16);
        // Existing rows are grouped per file and then per date. Within one date, toMap keys by
        // roster type, and a later duplicate of the same type replaces the earlier one.
        Map<Long, List<DynamicObject>> alreadyExistRosterMap =
                Arrays.stream(alreadyExistPersonRosterData).collect(Collectors.groupingBy(this::getAttFileBoId));
        for (Entry<Long, List<DynamicObject>> entry : alreadyExistRosterMap.entrySet()) {
            List<DynamicObject> value = entry.getValue();
            Map<String, List<DynamicObject>> rosterDateDyMap = value.stream()
                    .collect(Collectors.groupingBy(dy ->
                            WTCDateUtils.date2Str(dy.getDate("rosterdate"), "yyyy-MM-dd")));
            Map<String, DynamicObject> dateActualUseDyMap = new HashMap<>(2);
            for (Entry<String, List<DynamicObject>> listEntry : rosterDateDyMap.entrySet()) {
                List<DynamicObject> dys = listEntry.getValue();
                String deleteRosterDataKey = entry.getKey() + "-" + listEntry.getKey();
                Map<String, DynamicObject> rosterTypeDyMap = dys.stream().collect(Collectors.toMap(dy -> dy.getString("rostertype"), dy -> dy, (e1, e2) -> e2));
                Set<String> rosterTypeSet = rosterTypeDyMap.keySet();
                DynamicObject actualUseDy = rosterTypeSet.contains(RosterTypeEnum.ACTUAL.getValue()) && !deleteRosterDataKeyList.contains(deleteRosterDataKey) ?
                        rosterTypeDyMap.get(RosterTypeEnum.ACTUAL.getValue()) : rosterTypeDyMap.get(RosterTypeEnum.PLAN.getValue());
                dateActualUseDyMap.put(listEntry.getKey(), actualUseDy);
            }
            fileDateActualUseDyMap.put(entry.getKey(), dateActualUseDyMap);
        }

        // When a new row has shift 0 (a deletion), the existing effective row is taken instead. A
        // new actual row always replaces the existing one. A new plan row replaces only an
        // existing plan row, so an existing actual row wins over a new plan row. Example: the day
        // has an existing actual shift A and the new plan row has shift B, so A is used.
        for (DynamicObject dy : successList) {
            Long attFileBoId = getAttFileBoId(dy);
            long shiftId = WTCDynamicObjectUtils.getBaseDataId(dy, "shift");
            String rosterDateStr = WTCDateUtils.date2Str(dy.getDate("rosterdate"), "yyyy-MM-dd");
            Map<String, DynamicObject> dateAndRosterDyMap = fileDateActualUseDyMap.get(attFileBoId);
            if (dateAndRosterDyMap == null) {
                rosterList.add(dy);
                continue;
            }
            DynamicObject existDy = dateAndRosterDyMap.get(rosterDateStr);
            if (existDy == null) {
                rosterList.add(dy);
                continue;
            }
            //successList数据在已存在排班中
            //1.成功集合数据为删除数据，则取已存在的排班
            if (shiftId == 0L) {
                rosterList.add(existDy);
                continue;
            }
            //2.成功集合数据排班类型为实际或者已存在排班为计划，取successList
            if (RosterTypeEnum.ACTUAL.getValue().equals(dy.getString("rostertype"))
                    || RosterTypeEnum.PLAN.getValue().equals(existDy.getString("rostertype"))) {
                rosterList.add(dy);
                continue;
            }
            //3.其他取已存在排班
            rosterList.add(existDy);
        }

        return rosterList;

    }

    /**
     * When the system parameter allows rostering while swap bills are pending, this check is
     * skipped. Otherwise every success row whose file has a swap bill in audit on the row's date
     * fails as SWS_BILL_IN_AUDIT.
     */
    private void validateSwsBill(RosterValidateResult result, RosterAddLogParam addLogParam) {
        boolean allowRosterInSws = RosterSysParamQueryUtil.allowRosterInSws();
        if (allowRosterInSws) {
            return;
        }
        // File ids may repeat here, one per row. The service receives the list as built, together
        // with the log parameter's start and end dates.
        List<Long> attFileBaseIds = result.getSuccessList().stream()
                .map(this::getAttFileBoId).collect(Collectors.toList());
        Map<Long, Set<String>> swsDataMap = SwShiftBillService.getInstance()
                .getSwsDataInAuditing(attFileBaseIds, addLogParam.startDate, addLogParam.endDate);
        Iterator<DynamicObject> iterator =  result.getSuccessList().iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate("rosterdate");
            String rosterType = dynamicObject.getString("rostertype");
            Set<String> dates = swsDataMap.get(attFileBaseBoId);
            // The date is compared using WTSDateUtils.defaultDate2Str, which must match the string
            // format of the date sets returned by getSwsDataInAuditing. A file with no pending
            // bill has no entry and passes.
            if (dates == null || !dates.contains(WTSDateUtils.defaultDate2Str(rosterDate))){
                continue;
            }
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            Long attPersonId = getAttPersonId(dynamicObject);
            Long shiftBoId = getShiftId(dynamicObject);
            FailMsgVo failMsgVo = getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
            failMsgVo.setValidateType(RosterValidTypeEnum.SWS_BILL_IN_AUDIT.getValidType());
            failMsgVo.setFailMsg(RosterKDString.SWS_BILL_AUDIT_TIP.loadKDString());
            result.getFailList().add(failMsgVo);
            iterator.remove();
        }



    }

    /**
     * Runs the RosterValidatorExt extension point for the files of the surviving rows over the log
     * parameter's range. It fails rows whose file, "yyyy-MM-dd" date and roster type have a message
     * in the merged plugin result.
     */
    private void validateRosterForExt(RosterValidateResult result, RosterAddLogParam addLogParam) {
        List<Long> attFileBaseIds = result.getSuccessList().stream()
                .map(this::getAttFileBoId).collect(Collectors.toList());
        Map<Long/*filebaseId*/, Map<String/*date*/, Map<String/*rosterType*/, String/*msg*/>>> validateExtMap
                = validateRosterForExt(attFileBaseIds, addLogParam.startDate, addLogParam.endDate);
        // If no plugin reported anything, the success list is left unchanged.
        if (WTCCollections.isEmpty(validateExtMap)) {
            return;
        }
        Iterator<DynamicObject> iterator =  result.getSuccessList().iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate("rosterdate");
            String rosterType = dynamicObject.getString("rostertype");
            Map<String, Map<String, String>> fileExtValidateMap = validateExtMap.get(attFileBaseBoId);
            if (fileExtValidateMap == null) {
                continue;
            }
            String rosterDateStr =WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            Map<String, String> failMsgMap = fileExtValidateMap.get(rosterDateStr);
            if (failMsgMap == null || failMsgMap.isEmpty()) {
                continue;
            }
            // Roster type "0" (plan) reads the message stored under "plan", and any other type
            // reads the one under "actual".
            String key = RosterTypeEnum.PLAN.getValue().equals(rosterType) ? "plan" : "actual";
            String failMsg = failMsgMap.get(key);
            // The row is removed only when its own type key has a message, which is stored on it.
            if (failMsg != null) {
                Long attPersonId = getAttPersonId(dynamicObject);
                Long shiftBoId = getShiftId(dynamicObject);
                FailMsgVo failMsgVo = getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
                failMsgVo.setValidateType(RosterValidTypeEnum.VALIDATE_EXT.getValidType());
                failMsgVo.setFailMsg(failMsg);
                result.getFailList().add(failMsgVo);
                iterator.remove();
            }

        }

    }

    /**
     * An RM-source row with shift 0 is a deletion pushed by sync. The sync path in
     * getRosterValidateResult sets these aside from validation.
     */
    private boolean isRmDelDy(DynamicObject dy) {
        return RosterSourceEnum.RM.getCode().equals(dy.getString("rostersource"))
                && WTCDynamicObjectUtils.getBaseDataId(dy, "shift") == 0L;
    }

    /**
     * 校验排班与已有班次交叉
     * @param result 校验结果DTO
     */
    public void validShiftOverLap(RosterValidateResult result, DynamicObject[] alreadyExistPersonRosterData,
                                  List<DynamicObject> notNeedValidateDys, List<ShiftInfoVo> shiftInfoVos){
        // Public entry for callers that already hold shift version info. It passes that list
        // through, so the shift query inside validShiftIntersection is skipped when the list is
        // non-empty.
        validShiftIntersection(result, alreadyExistPersonRosterData, notNeedValidateDys, shiftInfoVos);
    }

    /**
     * 校验排班与已有班次交叉，已有排班仅取档案有效期内的数据
     * @param result 校验结果DTO
     */
    private void validShiftIntersection(RosterValidateResult result, DynamicObject[] alreadyExistPersonRosterData,
                                        List<DynamicObject> notNeedValidateDys) {
        // Existing rosters dated outside their attendance file's start and end dates are dropped
        // before the overlap check, so out-of-period rows cannot block new ones. The context's
        // file map supplies the periods.
        List<DynamicObject> normalAttStatusRosterDys = getNormalAttStatusRosterDys(
                Arrays.stream(alreadyExistPersonRosterData).collect(Collectors.toList()),
                RosterContext.get().getAttFileDyMap());
        validShiftIntersection(result, normalAttStatusRosterDys.toArray(new DynamicObject[0]), notNeedValidateDys, null);
    }

    /**
     * Keeps a roster row when its date lies within its file's start and end dates, as judged by
     * WTCDateUtils.betweenDay. A row is also kept whenever this cannot be judged: no file, no
     * roster date, or a file without a start or end date.
     */
    public List<DynamicObject> getNormalAttStatusRosterDys(List<DynamicObject> rosterDys,
                                                            Map<Long, DynamicObject> attFileBoDyMap) {
        return rosterDys.stream().filter(dy -> {
            long attFileBaseBoId = WTCDynamicObjectUtils.getBaseDataId(dy, "attfilebase");
            DynamicObject attFileDy = attFileBoDyMap.get(attFileBaseBoId);
            Date rosterDate = dy.getDate("rosterdate");
            if (attFileDy == null || rosterDate == null
                    || attFileDy.getDate("startdate") == null || attFileDy.getDate("enddate") == null) {
                return true;
            }
            return WTCDateUtils.betweenDay(rosterDate, attFileDy.getDate("startdate"), attFileDy.getDate("enddate"));
        }).collect(Collectors.toList());
    }

    /**
     * 校验排班与已有班次交叉
     * @param result 校验结果DTO
     */
    public void validShiftIntersection(RosterValidateResult result, DynamicObject[] alreadyExistPersonRosterData,
                                       List<DynamicObject> notNeedValidateDys, List<ShiftInfoVo> shiftInfoVos){
        // Overlap works in stages. Each surviving new row is first checked against the next day
        // within the new data. Then runs of consecutive new days are checked against existing
        // rosters just outside each run. Every day found to overlap is removed from the success
        // list and recorded as SHIFT_OVERLAP_VALID. With no new rows or no existing rows, nothing
        // is checked here, including the self check.
        List<DynamicObject> successList = result.getSuccessList();
        if(CollectionUtils.isEmpty(successList) || alreadyExistPersonRosterData == null
                || alreadyExistPersonRosterData.length == 0){
            return;
        }
        //1.处理数据 已经存在的排班数据
        Map<String,DynamicObject> alreadyExistRosterDyMap = Arrays.stream(alreadyExistPersonRosterData).collect(Collectors.toMap(dy->getAttFileBoId(dy)
                + WTCDateUtils.date2Str(dy.getDate("rosterdate"), "yyyy-MM-dd") + dy.getString("rostertype"),dy->dy, (e1, e2) -> e2));
        // Keys are file boid, then the "yyyy-MM-dd" date, then the roster type, with no separator:
        // file 1001 on date D with type "0" gives "1001" + D + "0". Plan rows with shift 0 are
        // left out so an empty plan does not count as a neighbour. Actual rows with shift 0 stay
        // in with value 0.
        Map<String,Long> alreadyExistRosterShifts = Arrays.stream(alreadyExistPersonRosterData)
                .filter(dy->!RosterTypeEnum.PLAN.getValue().equals(dy.getString("rostertype")) || getShiftId(dy) != 0L)
                .collect(Collectors.toMap(dy->getAttFileBoId(dy)
                        + WTCDateUtils.date2Str(dy.getDate("rosterdate"), "yyyy-MM-dd") + dy.getString("rostertype"),dy->getShiftId(dy), (e1, e2) -> e2));
        // The same filter and key apply to new rows. On duplicate keys the later row wins.
        // validateSelfShiftIntersection later rebuilds the success list from this map's values, so
        // rows dropped by the filter or by a duplicate key also leave the success list.
        Map<String,DynamicObject> personRosterDyMap = successList.stream()
                .filter(dy->!RosterTypeEnum.PLAN.getValue().equals(dy.getString("rostertype")) || getShiftId(dy) != 0L)
                .collect(Collectors.toMap(dy->getAttFileBoId(dy)
                        + WTCDateUtils.date2Str(dy.getDate("rosterdate"), "yyyy-MM-dd") + dy.getString("rostertype"),
                        dy->dy, (e1, e2) -> e2));
        Map<String,Long> personRosterShifts = successList.stream()
                .filter(dy->!RosterTypeEnum.PLAN.getValue().equals(dy.getString("rostertype"))
                        || getShiftId(dy) != 0L)
                .collect(Collectors.toMap(dy->getAttFileBoId(dy)
                        + WTCDateUtils.date2Str(dy.getDate("rosterdate"), "yyyy-MM-dd")
                        + dy.getString("rostertype"),this::getShiftId, (e1, e2) -> e2));
        // When the caller passes no shift info, versions for the new rows' shifts are queried
        // here. At step 3 the existing rows' shifts are added to the same list. A caller-supplied
        // list is used unchanged for both steps.
        boolean isEmptyShiftInfos = shiftInfoVos == null || shiftInfoVos.isEmpty();
        RosterDataService instance = RosterDataService.getInstance();
        if(isEmptyShiftInfos) {
            //1.1 获取班次信息
            shiftInfoVos = RosterDataService.getInstance()
                    .queryShiftHisInfoByBoId(new HashSet<>(personRosterShifts.values()));
        }
        //2.0 先对待校验排班自身进行交叉校验，并移除交叉的数据
        validateSelfShiftIntersection(result, personRosterDyMap, personRosterShifts,shiftInfoVos);

        //2.生成排班序列
        Map<Long, List<List<DynamicObject>>> rosterSerialMap = genRosterSerial(result, alreadyExistRosterDyMap);
        // An empty series map means no surviving row has a usable shift, so no comparison with
        // existing data is needed.
        if(rosterSerialMap.size() == 0)
            return;

        //只有当实际排班有删除排班，且删除日期没有计划排班，计划排班才参与交叉校验
        //下面计算出需要删除的实际排班日期和计划排班日期
        List<String> deleteActualDateList = successList.stream()
                .filter(dy->RosterTypeEnum.ACTUAL.getValue().equals(dy.getString("rostertype")))
                .filter(dy->WTCDynamicObjectUtils.getBaseDataId(dy, "shift") == 0L).map(dy -> WTCDateUtils.date2Str(dy.getDate("rosterdate"), "yyyy-MM-dd"))
                .collect(Collectors.toList());
        // The deleted actual and deleted plan dates are plain "yyyy-MM-dd" strings with no file
        // id, so validFirstAndLastDate matches them by date alone for every file.
        List<String> deletePlanDateList = successList.stream()
                .filter(dy->RosterTypeEnum.PLAN.getValue().equals(dy.getString("rostertype")))
                .filter(dy->WTCDynamicObjectUtils.getBaseDataId(dy, "shift") == 0L).map(dy -> WTCDateUtils.date2Str(dy.getDate("rosterdate"), "yyyy-MM-dd"))
                .collect(Collectors.toList());
        // The RM deletions set aside at the start also count as deleted dates, even though they
        // never went through the checks.
        if(!CollectionUtils.isEmpty(notNeedValidateDys)){
            List<String> notNeedValidateActualDate = notNeedValidateDys.stream()
                    .filter(dy->RosterTypeEnum.ACTUAL.getValue().equals(dy.getString("rostertype")))
                    .filter(dy->WTCDynamicObjectUtils.getBaseDataId(dy, "shift") == 0L).map(dy -> WTCDateUtils.date2Str(dy.getDate("rosterdate"), "yyyy-MM-dd"))
                    .collect(Collectors.toList());
            List<String> notNeedValidatePlanDate = notNeedValidateDys.stream()
                    .filter(dy->RosterTypeEnum.PLAN.getValue().equals(dy.getString("rostertype")))
                    .filter(dy->WTCDynamicObjectUtils.getBaseDataId(dy, "shift") == 0L).map(dy -> WTCDateUtils.date2Str(dy.getDate("rosterdate"), "yyyy-MM-dd"))
                    .collect(Collectors.toList());
            // The set-aside deletion dates are merged into the same two lists, so neighbour
            // lookups treat those days as empty.
            deleteActualDateList.addAll(notNeedValidateActualDate);
            deletePlanDateList.addAll(notNeedValidatePlanDate);
        }


        //3.查询排班所关联的班次信息
        if(isEmptyShiftInfos)
            shiftInfoVos.addAll(instance.queryShiftHisInfoByBoId(new HashSet<>(alreadyExistRosterShifts.values())));
        //4.校验存量排班与排班序列的交叉
        Map<String, Boolean> haveIntersectionMap = validIntersectionWithExistRosterData(rosterSerialMap, shiftInfoVos,
                result.getFailList(), alreadyExistRosterShifts,deleteActualDateList,deletePlanDateList);

        //5.移除交叉的排班数据
        if (haveIntersectionMap.size() > 0) {
            // A day found to overlap existing data removes every new row of that file and date, of
            // both roster types.
            removeFailDateRosterDy(result.getSuccessList(), haveIntersectionMap);
        }

    }

    /**
     * Removes new rows whose "fileBoId" + "yyyy-MM-dd" key is present in the overlap map. Only
     * whether the key exists is checked; the Boolean value is not read.
     */
    private void removeFailDateRosterDy(List<DynamicObject> successList, Map<String, Boolean> haveIntersectionMap) {
        Iterator<DynamicObject> iterator = successList.iterator();
        while (iterator.hasNext()) {
            DynamicObject dy = iterator.next();
            long attFileBaseBoId = getAttFileBoId(dy);
            String dateStr = WTCDateUtils.date2Str(dy.getDate("rosterdate"), "yyyy-MM-dd");
            Boolean exist = haveIntersectionMap.get(attFileBaseBoId + dateStr);
            if (exist != null) {
                iterator.remove();
            }
        }
    }

    /**
     * 校验存量排班与排班序列的交叉
     * @param rosterSerialMap 排班序列
     * @param failMsgVoList 校验失败信息
     * @return 存量校验失败的数据 key: 档案boid +排班日期，removeMap中存在则说明校验失败 需要移除该人员以及日期的校验
     */
    private Map<String, Boolean> validIntersectionWithExistRosterData(Map<Long, List<List<DynamicObject>>> rosterSerialMap, List<ShiftInfoVo> shiftInfoVos,
                                                                      List<FailMsgVo> failMsgVoList, Map<String, Long> alreadyExistRosterShifts,List<String> deleteActualDateList,List<String> deletePlanDateList) {
        //1.存量校验失败的数据
        Map<String,Boolean> haveIntersectionMap = new HashMap<>(16);
        // Only the edges of each run of consecutive new days are compared with existing
        // neighbours. A one-day run is checked on both sides. A longer run is checked leftward
        // from its first day and rightward from its last day. The alreadyExistRosterShifts argument
        // holds the existing rosters' shifts, not the new ones.
        Set<String> alreadyValidDate = new HashSet<>(16);
        // Shift versions are grouped by shift boid so a version can be picked per roster date.
        Map<Long, List<ShiftInfoVo>> shiftBoIdMap = shiftInfoVos.stream().collect(Collectors.groupingBy(ShiftInfoVo::getBoid));

        for (Entry<Long, List<List<DynamicObject>>> entry : rosterSerialMap.entrySet()) {
            List<List<DynamicObject>> rosterSerials = entry.getValue();
            for (List<DynamicObject> list : rosterSerials) {
                if (list.size() == 1) {
                    validFirstAndLastDate(list, 0, alreadyExistRosterShifts, shiftBoIdMap, haveIntersectionMap, alreadyValidDate, true,
                            failMsgVoList,deleteActualDateList,deletePlanDateList);
                } else {
                    validFirstAndLastDate(list, 0, alreadyExistRosterShifts, shiftBoIdMap, haveIntersectionMap, alreadyValidDate, true,
                            failMsgVoList,deleteActualDateList,deletePlanDateList);
                    // The visited set is cleared between the leftward and rightward passes of one
                    // run, so a short run whose passes meet can be checked from both directions.
                    alreadyValidDate.clear();
                    validFirstAndLastDate(list, list.size() - 1, alreadyExistRosterShifts, shiftBoIdMap, haveIntersectionMap, alreadyValidDate, false,
                            failMsgVoList,deleteActualDateList,deletePlanDateList);
                }
            }
        }
        return haveIntersectionMap;
    }

    /**
     *
     * @param list 排班序列
     * @param index 开始索引
     * @param alreadyExistRosterShifts 人员排班信息
     * @param shiftBoIdMap 班次信息
     * @param haveIntersectionMap 存量与排班序列存在交叉的信息
     * @param alreadyValidDate 刚校验过的日期
     * @param ahead 是否是向左校验
     */
    private void validFirstAndLastDate(List<DynamicObject> list,
                                       int index, Map<String, Long> alreadyExistRosterShifts,
                                       Map<Long, List<ShiftInfoVo>> shiftBoIdMap,
                                       Map<String,Boolean> haveIntersectionMap, Set<String> alreadyValidDate, boolean ahead,
                                       List<FailMsgVo> failMsgVoList,List<String> deleteActualDateList,List<String> deletePlanDateList) {

        // An out-of-range index ends the recursion once an overlapping walk has passed the end of
        // the run.
        if (index >= list.size() || index < 0)
            return;
        DynamicObject currentDy = list.get(index);
        long attFileBaseBoId = getAttFileBoId(currentDy);
        Date currentDate = currentDy.getDate("rosterdate");
        String currentDateStr = WTCDateUtils.date2Str(currentDate, "yyyy-MM-dd");
        // A file-and-date already checked in this pass is skipped, which stops repeated failures
        // for the same day.
        if (alreadyValidDate.contains(attFileBaseBoId + currentDateStr)) {
            return;
        }
        alreadyValidDate.add(attFileBaseBoId + currentDateStr);
        long currentShiftBoId = getShiftId(currentDy);
        // When ahead is true the neighbour is the previous day (-1); otherwise it is the next day
        // (+1).
        Date previousOrNextDate = WTCDateUtils.getCustomDate(currentDate, ahead ? -1 : 1);
        String previousOrNextDateStr = WTCDateUtils.date2Str(previousOrNextDate, "yyyy-MM-dd");
        Long previousOrNextActualShiftBoId = deleteActualDateList.contains(previousOrNextDateStr) ?
                Long.valueOf(0L) : alreadyExistRosterShifts.get(attFileBaseBoId+previousOrNextDateStr+RosterTypeEnum.ACTUAL.getValue());
        Long previousOrNextPlanShiftBoId = deletePlanDateList.contains(previousOrNextDateStr) ?
                Long.valueOf(0L) : alreadyExistRosterShifts.get(attFileBaseBoId+previousOrNextDateStr+RosterTypeEnum.PLAN.getValue());
        // The existing actual shift on the neighbour day is used first, and the plan shift only
        // when no actual key exists.
        Long previousOrNextShiftBoId = previousOrNextActualShiftBoId != null ? previousOrNextActualShiftBoId : previousOrNextPlanShiftBoId;
        ShiftInfoVo currentShiftVersionInfo = RosterDataService.getInstance().getShiftVersionInfo(shiftBoIdMap.get(currentShiftBoId), currentDate);
        ShiftInfoVo previousOrNextShiftVersionInfo = RosterDataService.getInstance().getShiftVersionInfo(shiftBoIdMap.get(previousOrNextShiftBoId), previousOrNextDate);
        // A neighbour on the same shift version sets its own date on it, so the current date is
        // set back before comparing: isShiftPeriodIntersection derives every time from it.
        if (currentShiftVersionInfo != null) {
            currentShiftVersionInfo.setRosterDate(currentDate);
        }
        // Both days need a resolved version, and neither may be flagged isOffNonPlan. Otherwise
        // the pair is treated as not overlapping.
        boolean previousOrNextCondition = currentShiftVersionInfo != null && previousOrNextShiftVersionInfo != null
                && !currentShiftVersionInfo.isOffNonPlan() && !previousOrNextShiftVersionInfo.isOffNonPlan();
        // For a run of several days only one side is checked. After an overlap, the next inner day
        // is checked with the same direction against the existing roster on its own outer
        // neighbour day. Example: run of days 5, 6, 7 going left: day 5 is compared with existing
        // day 4; if they overlap, day 6 is compared with existing day 5, and so on until a day
        // does not overlap.
        if (list.size() > 1) {
            if (previousOrNextCondition
                    && isShiftPeriodIntersection(currentShiftVersionInfo, previousOrNextShiftVersionInfo, ahead)) {
                haveIntersectionMap.put(attFileBaseBoId + currentDateStr, true);
                // The compared date is formatted for display in the system time zone and the
                // user's date format before it goes into the message.
                String compareDateStrs = WTCInteDateUtil.formatDateStrBySysTzAndUserFmt(previousOrNextDateStr, "yyyy-MM-dd");
                addInterSectionFailMsg(failMsgVoList, currentDy, attFileBaseBoId, currentShiftBoId,
                        currentDateStr, compareDateStrs, currentShiftVersionInfo);
                validFirstAndLastDate(list, ahead ? ++index : --index, alreadyExistRosterShifts, shiftBoIdMap,
                        haveIntersectionMap, alreadyValidDate, ahead, failMsgVoList,deleteActualDateList,deletePlanDateList);
            }
        } else {
            // A one-day run is compared with both the previous and the next day. The failure
            // message lists every overlapping neighbour date, comma-joined.
            Date nextDate = WTCDateUtils.getCustomDate(currentDate, 1);
            String nextDateStr = WTCDateUtils.date2Str(nextDate, "yyyy-MM-dd");
            Long nextActualShiftBoId = deleteActualDateList.contains(nextDateStr) ?
                    Long.valueOf(0L) : alreadyExistRosterShifts.get(attFileBaseBoId+nextDateStr+RosterTypeEnum.ACTUAL.getValue());
            Long nextPlanShiftBoId = deletePlanDateList.contains(nextDateStr) ?
                    Long.valueOf(0L) : alreadyExistRosterShifts.get(attFileBaseBoId+nextDateStr+RosterTypeEnum.PLAN.getValue());
            Long nextShiftBoId = nextActualShiftBoId != null ? nextActualShiftBoId : nextPlanShiftBoId;
            ShiftInfoVo nextShiftVersionInfo = RosterDataService.getInstance().getShiftVersionInfo(shiftBoIdMap.get(nextShiftBoId), nextDate);
            if (currentShiftVersionInfo != null) {
                currentShiftVersionInfo.setRosterDate(currentDate);
            }
            boolean nextCondition = currentShiftVersionInfo != null && nextShiftVersionInfo != null
                    && !currentShiftVersionInfo.isOffNonPlan() && !nextShiftVersionInfo.isOffNonPlan();
            List<String> dateList = new ArrayList<>(2);
            if (previousOrNextCondition
                    && isShiftPeriodIntersection(currentShiftVersionInfo, previousOrNextShiftVersionInfo, true)) {
                dateList.add(previousOrNextDateStr);
            }
            if (nextCondition && isShiftPeriodIntersection(currentShiftVersionInfo, nextShiftVersionInfo, false)) {
                dateList.add(nextDateStr);
            }
            if(!CollectionUtils.isEmpty(dateList)){
                haveIntersectionMap.put(attFileBaseBoId + currentDateStr, true);
                String compareDateStrs = dateList.stream().map(dateStr -> WTCInteDateUtil.formatDateStrBySysTzAndUserFmt(dateStr, "yyyy-MM-dd")).collect(Collectors.joining(","));
                addInterSectionFailMsg(failMsgVoList, currentDy, attFileBaseBoId, currentShiftBoId,
                        currentDateStr, compareDateStrs, currentShiftVersionInfo);
            }
        }
    }

    /**
     * Builds a SHIFT_OVERLAP_VALID failure for the row. The message arguments are the current
     * shift version's name (empty if there is no version), the user-formatted current date and the
     * already formatted compared dates.
     */
    private void addInterSectionFailMsg(List<FailMsgVo> failMsgVoList, DynamicObject dy,
                                        Long attFileBaseBoId, Long shiftBoId, String currentDateStr,
                                        String comparingDateStr, ShiftInfoVo currentShiftVersionInfo) {
        FailMsgVo failMsgVo = getFailMsgVo(getAttPersonId(dy), attFileBaseBoId,
                currentDateStr, dy.getString("rostertype"), shiftBoId);
        String failMsg = MessageFormat.format(RosterKDString.SHIFT_OVERLAP_VALID_STRING.loadKDString(),
                currentShiftVersionInfo == null ? "" : currentShiftVersionInfo.getName(),
                WTCInteDateUtil.formatDateStrBySysTzAndUserFmt(currentDateStr, "yyyy-MM-dd"), comparingDateStr);
        failMsgVo.setFailMsg(failMsg);
        failMsgVo.setValidateType(RosterValidTypeEnum.SHIFT_OVERLAP_VALID.getValidType());
        failMsgVoList.add(failMsgVo);
    }

    /**
     * 生成排班序列
     * @param result 校验集合
     * @param alreadyExistRosterDyMap 已经存在的排班数据 key: 档案boid +排班日期 + 排班类型
     * @return
     */
    private Map<Long, List<List<DynamicObject>>> genRosterSerial(RosterValidateResult result, Map<String, DynamicObject> alreadyExistRosterDyMap) {
        // Returns, per file boid, lists of consecutive days, each day holding the row that will
        // apply after saving. These lists are the runs whose edges
        // validIntersectionWithExistRosterData compares with existing data.
        Map<Long, List<List<DynamicObject>>> rosterSerialMap = Maps.newHashMapWithExpectedSize(16);
        List<DynamicObject> successList = result.getSuccessList();
        if (CollectionUtils.isEmpty(successList)) {
            return rosterSerialMap;
        }
        //1.根据排班日期正序排序
        successList.sort(Comparator.comparing(dy -> dy.getDate("rosterdate")));
        // Rows with a shift are checked directly. For a deletion row, the existing plan row of
        // that day is checked in its place, so a plan that becomes effective again is still
        // compared. When the batch itself has a plan row for that day, nothing is added here.
        List<DynamicObject> needValidList = Lists.newArrayListWithExpectedSize(successList.size());
        Map<String, DynamicObject> successMap = successList.stream().collect(
                Collectors.toMap(dy -> getAttFileBoId(dy)
                                + WTCDateUtils.date2Str(dy.getDate("rosterdate"), "yyyy-MM-dd") + dy.getString("rostertype"),
                                dy -> dy, (e1, e2) -> e2));
        for (DynamicObject dy : successList) {
            Long shiftId = getShiftId(dy);
            if (shiftId != 0L) {
                needValidList.add(dy);
                continue;

            }
            String key = getAttFileBoId(dy) + WTCDateUtils.date2Str(dy.getDate("rosterdate"), "yyyy-MM-dd") +  RosterTypeEnum.PLAN.getValue();
            DynamicObject currentPlanDy = successMap.get(key);
            if (currentPlanDy != null) {
                continue;
            }
            DynamicObject planDy = alreadyExistRosterDyMap.get(key);
            if (planDy != null) {
                needValidList.add(planDy);
            }
        }


        // Rows with shift 0, such as an existing plan row that has no shift, are dropped before
        // grouping.
        Map<Long, List<DynamicObject>> personRosterMap = needValidList.stream().filter(dy -> getShiftId(dy) != 0L)
                .collect(Collectors
                        .groupingBy(this::getAttFileBoId));
        for (Entry<Long, List<DynamicObject>> entry : personRosterMap.entrySet()) {
            Long attFileBoId = entry.getKey();
            List<DynamicObject> rosterList = entry.getValue();
            // Both sorts are stable, so the rows end up ordered by roster type and, within each
            // type, by date. On a duplicate date and type, the first row is kept.
            rosterList.sort(Comparator.comparing(dy -> dy.getDate("rosterdate")));
            rosterList.sort(Comparator.comparing(dy -> dy.getString("rostertype")));
            Map<String, DynamicObject> rosterDateAndTypeDyMap = rosterList.stream()
                    .collect(Collectors.toMap(dy ->WTCDateUtils.date2Str(dy.getDate("rosterdate"), "yyyy-MM-dd") + dy.getString("rostertype"),
                            dy -> dy, (e1, e2) -> e1));

            // Distinct dates are taken in list order and then reversed. A date is pushed onto the
            // newest stack when adding one day to it equals that stack's top; otherwise it starts
            // a new stack. Example with dates arriving as 7, 6, 5, 3: stacks [7, 6, 5] and [3].
            List<Date> list = rosterList.stream().map(dy -> dy.getDate("rosterdate")).distinct().collect(Collectors.toList());
            Collections.reverse(list);

            List<Stack<Date>> stackList = new ArrayList<>(10);
            Stack<Date> stack = new Stack<>();
            stackList.add(stack);

            for (Date date : list) {
                if(stack.isEmpty()){
                    stack.push(date);
                    continue;
                }
                if (WTCDateUtils.getCustomDate(date, 1).compareTo(stackList.get(stackList.size()-1).peek()) != 0) {
                    Stack<Date> newStack = new Stack<>();
                    newStack.push(date);
                    stackList.add(newStack);
                } else {
                    stackList.get(stackList.size() - 1).push(date);
                }
            }

            List<List<DynamicObject>> dyListList = new ArrayList<>(10);
            List<DynamicObject> firstRun = new ArrayList<>(10);
            dyListList.add(firstRun);
            // Popping each stack yields its dates in ascending order. A popped day joins the last
            // run when the day before it equals that run's last date; otherwise it starts a new
            // run. So stack [7, 6, 5] becomes the run 5, 6, 7.
            for (Stack<Date> dateStack : stackList) {
                while (!dateStack.isEmpty()) {
                    Date rosterDate = dateStack.pop();
                    String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
                    DynamicObject actualDy = rosterDateAndTypeDyMap.get(rosterDateStr + RosterTypeEnum.ACTUAL.getValue());
                    DynamicObject planDy = rosterDateAndTypeDyMap.get(rosterDateStr + RosterTypeEnum.PLAN.getValue());
                    // getActualUsedRosterDy picks the effective row for the day, and it may return
                    // null.
                    DynamicObject dy = getActualUsedRosterDy(actualDy, planDy, alreadyExistRosterDyMap);
                    List<DynamicObject> lastRun = dyListList.get(dyListList.size() - 1);
                    // The emptiness test is on the first run list, so it only matters for the very
                    // first popped day.
                    if (CollectionUtils.isEmpty(firstRun)) {
                        firstRun.add(dy);
                        continue;
                    }
                    if (WTCDateUtils.getCustomDate(rosterDate, -1).compareTo(lastRun.get(lastRun.size() - 1).getDate("rosterdate")) != 0) {
                        List<DynamicObject> newRun = new ArrayList<>(10);
                        newRun.add(dy);
                        dyListList.add(newRun);
                       continue;
                    }
                    lastRun.add(dy);

                }
            }
            rosterSerialMap.put(attFileBoId, dyListList);
        }

        return rosterSerialMap;
    }

    /**
     * A new actual row with a shift wins. A new actual deletion falls back to the new plan row, or
     * failing that to the existing plan row for the same key. With no actual row, the plan row is
     * used, which may be null.
     */
    private DynamicObject getActualUsedRosterDy(DynamicObject actualDy, DynamicObject planDy, Map<String, DynamicObject> alreadyExistRosterDyMap) {
        if (actualDy != null) {
            if (WTCDynamicObjectUtils.getBaseDataId(actualDy, "shift") == 0L) {
                long attFileBaseBoId = getAttFileBoId(actualDy);
                Date rosterDate = actualDy.getDate("rosterdate");
                return planDy != null ? planDy : alreadyExistRosterDyMap.get(attFileBaseBoId + WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd")
                                                                        + RosterTypeEnum.PLAN.getValue());
            }
            return actualDy;
        }
        return planDy;
    }

    /**
     * 待校验排班自身的交叉校验
     * @param result 需要校验的新增数据
     * @param personRosterDyMap 待校验的排班数据 key: 档案boid +排班日期 + 排班类型
     * @param personRosterShifts 待校验排班的班次 key: 档案boid +排班日期 + 排班类型
     * @param shiftInfoVos 班次信息
     * @return 班次信息
     */
    private List<ShiftInfoVo> validateSelfShiftIntersection(RosterValidateResult result, Map<String, DynamicObject> personRosterDyMap,
                                                                               Map<String, Long> personRosterShifts, List<ShiftInfoVo> shiftInfoVos) {
        // Compares each new day's effective shift (actual, else plan) with the next day's new
        // shift. On overlap it records one failure for the row and removes both days, of both
        // types, from the working maps. The success list is then replaced by the surviving values
        // of personRosterDyMap.
        List<DynamicObject> successList = result.getSuccessList();
        if(CollectionUtils.isEmpty(successList)){
            return shiftInfoVos;
        }
        RosterDataService instance = RosterDataService.getInstance();
        Map<Long, List<ShiftInfoVo>> shiftBoIdMap = shiftInfoVos.stream().collect(Collectors.groupingBy(ShiftInfoVo::getBoid));
        // Sorting by date makes day N come before day N+1, so the next-day lookup sees the
        // following day before that day's own check.
        successList.sort(Comparator.comparing(dy -> dy.getDate("rosterdate")));
        List<FailMsgVo> failList = result.getFailList();
        for (DynamicObject dy : successList) {
            long attFileBaseBoId = getAttFileBoId(dy);
            Date currentDate = dy.getDate("rosterdate");
            Date nextDate = WTCDateUtils.getCustomDate(currentDate, 1);
            String currentDateStr = WTCDateUtils.date2Str(currentDate, "yyyy-MM-dd");
            String nextDateStr = WTCDateUtils.date2Str(nextDate, "yyyy-MM-dd");
            String currentActualKey = attFileBaseBoId + currentDateStr + RosterTypeEnum.ACTUAL.getValue();
            String currentPlanKey = attFileBaseBoId + currentDateStr + RosterTypeEnum.PLAN.getValue();

            // These lookups use the shrinking map. A day already removed as the "next" of an
            // earlier overlap has no shift here, so it is not checked again.
            Long currentActualShiftBoId = personRosterShifts.get(currentActualKey);
            Long currentPlanShiftBoId = personRosterShifts.get(currentPlanKey);
            //1.获取当日班次信息
            ShiftInfoVo currentActualShiftInfoVo = instance.getShiftVersionInfo(shiftBoIdMap.get(currentActualShiftBoId), currentDate);
            ShiftInfoVo currentPlanShiftInfoVo = instance.getShiftVersionInfo(shiftBoIdMap.get(currentPlanShiftBoId), currentDate);

            // The list stays null when the day has neither an actual nor a plan entry in the map.
            // CollectionUtils.isEmpty treats that null as no overlap.
            List<String> intersectionList = null;
            //2.当日2.1有实际排班
            if(currentActualShiftBoId != null){
                intersectionList = validIntersection(attFileBaseBoId, currentActualShiftInfoVo, currentDate, instance, shiftBoIdMap, personRosterShifts);
            }else if(currentPlanShiftBoId != null){//2.2无实际排班，有计划排班
                intersectionList  = validIntersection(attFileBaseBoId, currentPlanShiftInfoVo, currentDate, instance, shiftBoIdMap, personRosterShifts);
            }
            // An empty result means there is no next-day shift, no version, an off or non-plan
            // shift, or no time overlap.
            if(CollectionUtils.isEmpty(intersectionList)){
                continue;
            }
            // The failure uses this row's type and the actual shift when one exists, otherwise the
            // plan shift.
            FailMsgVo failMsgVo = getFailMsgVo(getAttPersonId(dy), attFileBaseBoId, currentDateStr, dy.getString("rostertype"),
                    currentActualShiftBoId != null ? currentActualShiftBoId : currentPlanShiftBoId);
            ShiftInfoVo currShiftVo = currentActualShiftInfoVo == null ? currentPlanShiftInfoVo : currentActualShiftInfoVo;
            // The message names the current shift, or is empty when no version exists, followed by
            // the current and next dates in the user's format.
            String failMsg = MessageFormat.format(RosterKDString.SHIFT_OVERLAP_VALID_STRING.loadKDString(),
                    currShiftVo == null ? "" : currShiftVo.getName(), WTSDateUtils.userDate2Str(currentDate), WTSDateUtils.userDate2Str(nextDate));
            failMsgVo.setFailMsg(failMsg);
            failMsgVo.setValidateType(RosterValidTypeEnum.SHIFT_OVERLAP_VALID.getValidType());
            failList.add(failMsgVo);
            String nextActualKey = attFileBaseBoId + nextDateStr + RosterTypeEnum.ACTUAL.getValue();
            String nextPlanKey = attFileBaseBoId + nextDateStr + RosterTypeEnum.PLAN.getValue();
            // Both types on both days are removed so the pair is reported once and neither day
            // reaches the check against existing data.
            personRosterShifts.remove(currentActualKey);
            personRosterShifts.remove(currentPlanKey);
            personRosterShifts.remove(nextActualKey);
            personRosterShifts.remove(nextPlanKey);
            personRosterDyMap.remove(currentActualKey);
            personRosterDyMap.remove(currentPlanKey);
            personRosterDyMap.remove(nextActualKey);
            personRosterDyMap.remove(nextPlanKey);
        }
        // The rebuilt list comes from a HashMap, so its order is not tied to dates.
        // genRosterSerial sorts again before building runs.
        successList = new ArrayList<>(personRosterDyMap.values());
        result.setSuccessList(successList);
        return shiftInfoVos;
    }

    /**
     * 校验当日班次与次日班次是否交叉
     * @param attFileBaseBoId 档案boid
     * @param currentShiftInfoVo 当日生效班次信息
     * @param currentDate 当前日期
     * @param instance 排班数据工具类
     * @param shiftBoIdMap 班次Map key 班次BoId value List<ShiftInfoVo>
     * @param personRosterShifts 待校验排班班次信息
     * @return 班次交叉的key
     */
    private List<String> validIntersection(long attFileBaseBoId, ShiftInfoVo currentShiftInfoVo, Date currentDate,
                                           RosterDataService instance, Map<Long, List<ShiftInfoVo>> shiftBoIdMap, Map<String, Long> personRosterShifts) {
        // Returns the next day's actual and plan keys when the current shift runs into the next
        // day's effective shift, and an empty list otherwise. It sets the roster date on the
        // current shift info first, because isShiftPeriodIntersection derives every time from it.
        List<String> intersectionList = new ArrayList<>(10);
        Date nextDate = WTCDateUtils.getCustomDate(currentDate, 1);
        String nextDateStr = WTCDateUtils.date2Str(nextDate, "yyyy-MM-dd");
        String nextActualKey = attFileBaseBoId + nextDateStr + RosterTypeEnum.ACTUAL.getValue();
        String nextPlanKey = attFileBaseBoId + nextDateStr + RosterTypeEnum.PLAN.getValue();
        Long nextActualShiftBoId = personRosterShifts.get(nextActualKey);
        Long nextPlanShiftBoId = personRosterShifts.get(nextPlanKey);
        // The next day's actual shift is used first, then its plan shift. A missing next day means
        // no overlap.
        Long nextShiftBoId = nextActualShiftBoId != null ? nextActualShiftBoId : nextPlanShiftBoId;
        if(currentShiftInfoVo != null && nextShiftBoId != null){
            currentShiftInfoVo.setRosterDate(currentDate);
            ShiftInfoVo nextShiftInfoVo = instance.getShiftVersionInfo(shiftBoIdMap.get(nextShiftBoId), nextDate);
            // The next day's version is resolved for the next date. A version flagged isOffNonPlan
            // never counts as overlapping.
            if (nextShiftInfoVo != null
                    && !nextShiftInfoVo.isOffNonPlan()) {
                if (isShiftPeriodIntersection(currentShiftInfoVo,nextShiftInfoVo,false)) {
                    intersectionList.add(nextActualKey);
                    intersectionList.add(nextPlanKey);
                }
            }
        }
        return intersectionList;
    }

    /**
     * 校验排班并发：档案存在进行中的排班操作时不可排班
     * @param result 校验失败成功数据封装类
     * @param attFileBaseBoIdSet 当前档案boid
     * @param logBillId 排班日志单据id
     * @param isSyncRoster 是否同步排班
     */
    private void validRosterConcurrent(RosterValidateResult result, Set<Long> attFileBaseBoIdSet, long logBillId, boolean isSyncRoster) {
        // Rows fail when their file already has a roster operation in progress under another log
        // bill. Sync operations skip this check.
        LOG.info("RosterValidateService.validRosterConcurrent ...start,isSyncRoster={}",isSyncRoster);
        if (isSyncRoster) {
            //同步排班单创建，不需要校验并发
            return;
        }
        List<DynamicObject> successList = result.getSuccessList();
        if(CollectionUtils.isEmpty(successList) || CollectionUtils.isEmpty(attFileBaseBoIdSet)){
            return ;
        }
        List<FailMsgVo> failList = result.getFailList();
        // The query excludes the current logBillId so this run's own log bill does not block
        // itself.
        List<Long> underRosterAttFile = RosterLogService.getInstance().queryUnderRosterInfos(new ArrayList<>(attFileBaseBoIdSet), logBillId);
        if (CollectionUtils.isEmpty(underRosterAttFile)) {
            return;
        }
        Iterator<DynamicObject> iterator = successList.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            // The FailMsgVo is built for every row, but it is only added to the fail list when the
            // file is busy.
            FailMsgVo failMsgVo = getFailMsgVoByDy(dynamicObject);
            if (underRosterAttFile.contains(failMsgVo.getAttFileBaseBoId())) {
                failMsgVo.setFailMsg(ResManager.loadKDString("有正在进行中的排班操作。","RosterValidateService_12", "wtc-wts-business", new Object[0]));
                failMsgVo.setValidateType(RosterValidTypeEnum.CONCURRENT_VALID.getValidType());
                failList.add(failMsgVo);
                iterator.remove();
            }
        }
        LOG.info("RosterValidateService.validRosterConcurrent ...end");
    }

    /**
     * 校验排班日期比班次起始生效日期小
     * @param result 校验结果DTO
     */
    private void validShiftEarliestEffDate(RosterValidateResult result) {
        // Fails rows whose roster date is before the first date their shift ever takes effect. The
        // message shows that date using the tuple's text value.
        List<DynamicObject> successList = result.getSuccessList();
        if(CollectionUtils.isEmpty(successList)){
            return;
        }
        LOG.info("RosterValidateService.validShiftEarliestEffDate ...start, successList.size:{}",successList.size());
        // The set may include 0 for deletion rows. Those rows are skipped in the loop.
        Set<Long> shiftBoIdSet = successList.stream().map(this::getShiftId).collect(Collectors.toSet());
        LOG.info("RosterValidateService.validShiftEarliestEffDate  shiftBoIdSet:{}",shiftBoIdSet);
        Map<Long, Tuple<Date,String>> earliestEffDateMap = RosterDataService.getInstance().getShiftEarliestEffDate(shiftBoIdSet);
        List<FailMsgVo> failList = result.getFailList();
        Iterator<DynamicObject> iterator = successList.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            FailMsgVo failMsgVo = getFailMsgVoByDy(dynamicObject);
            Date rosterDate = dynamicObject.getDate("rosterdate");
            Long shiftBoId = getShiftId(dynamicObject);
            if (shiftBoId == 0L) {
                continue;
            }
            Tuple<Date, String> tuple = earliestEffDateMap.get(shiftBoId);
            // A shift without an earliest date entry passes.
            if (tuple == null) {
                continue;
            }
            Date earliestEffDate = tuple.getKey();
            // Only a date strictly earlier than the earliest effective date fails; the same day
            // passes.
            if (rosterDate.before(earliestEffDate)) {
                String failMsg = MessageFormat.format(RosterKDString.EFF_FIRST_START_DATE_STRING.loadKDString(),WTSDateUtils.userDate2Str(rosterDate),tuple.getValue());
                failMsgVo.setFailMsg(failMsg);
                failMsgVo.setValidateType(RosterValidTypeEnum.SHIFT_FIRST_BSED_VALID.getValidType());
                failList.add(failMsgVo);
                iterator.remove();
            }
        }
    }

    /**
     * 校验班次权限
     * @param result 校验结果DTO
     * @param isSyncRosterOpType 是否同步排班，同步排班不需要校验权限
     */
    private void validShiftPerm(RosterValidateResult result, boolean isSyncRosterOpType, RosterAddLogParam addLogParam) {
        // Shift permission has two stages. First, unless the log parameter ignores
        // SHIFT_GROUP_PERM_VALID, the operator must be authorized for the shift in at least one
        // admin org. Second, when shift-group authorization is on, the shift must belong to the
        // admin org of the file's version on the roster date. Sync operations skip both.
        if(isSyncRosterOpType){
            return;
        }
        List<DynamicObject> successList = result.getSuccessList();

        if(CollectionUtils.isEmpty(successList)){
            return;
        }
        boolean shiftGrpAuth = RosterService.getInstance().getShiftGrpAuth();
        Map<String, String> paramMap = Maps.newHashMap();
        paramMap.put("checkRightAppId", addLogParam.getCheckRightAppId());
        Map<Long, Set<Long>> shiftIdOfHasRightMap = ShiftGroupService.getInstance().getAuthShiftOfAdminOrg(paramMap);
        Set<Long> shiftIdOfHasRightSet = shiftIdOfHasRightMap.values().stream().flatMap(Set::stream).collect(Collectors.toSet());

        LOG.info("RosterValidateService.validShiftPerm ...start, successList.size:{}",successList.size());
        List<FailMsgVo> failMsgVos = Lists.newArrayList();

        Iterator<DynamicObject> iterator = successList.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            Long attPersonId = getAttPersonId(dynamicObject);
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate("rosterdate");
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            String rosterType = dynamicObject.getString("rostertype");
            Long shiftBoId = getShiftId(dynamicObject);


            // Deletion rows (shift 0) have no shift to authorize.
            if(shiftBoId == 0){
                continue;
            }

            //判断是否有该班次的使用权限
            if (!addLogParam.getIgnoreValidaTypes().contains(RosterValidTypeEnum.SHIFT_GROUP_PERM_VALID.getValidType())
                    && (CollectionUtils.isEmpty(shiftIdOfHasRightSet) || !shiftIdOfHasRightSet.contains(shiftBoId))) {
                // Messages are filled in after the loop, once shift numbers and names are loaded
                // in one query.
                FailMsgVo failMsgVo = getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr, rosterType,shiftBoId);
                failMsgVo.setValidateType(RosterValidTypeEnum.SHIFT_GROUP_PERM_VALID.getValidType());
                failMsgVos.add(failMsgVo);
                iterator.remove();
                continue;
            }


            // Without shift-group authorization only the operator stage applies.
            if (!shiftGrpAuth) {
                continue;
            }

            //判断是否有被排班人员的使用权限
            DynamicObject attFileVersionDy = RosterContext.get()
                    .getAttFileVersionDy(attFileBaseBoId,rosterDate,rosterDate,false);

            // A missing file version, or an affiliated admin org with no authorized shifts, fails
            // the row.
            Set<Long> shiftIds = attFileVersionDy == null ? null :
                    shiftIdOfHasRightMap
                            .get(WTCDynamicObjectUtils.getBaseDataId(attFileVersionDy, "affiliateadminorg"));
            if (shiftIds != null && shiftIds.contains(shiftBoId)) {
                continue;
            }

            FailMsgVo failMsgVo = getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
            failMsgVo.setValidateType(RosterValidTypeEnum.SHIFT_GROUP_FILE_PERM_VALID.getValidType());
            failMsgVos.add(failMsgVo);
            iterator.remove();
        }

        if (!failMsgVos.isEmpty()) {
            // One query loads the number and name of every failing shift. Each message prints them
            // as "number name", or an empty string when the shift is not found.
            Set<Long> shiftBoIdSet = failMsgVos.stream().map(FailMsgVo::getShiftBoId).collect(Collectors.toSet());
            Map<Long, Tuple<String, String>> shiftInfoMap = WTCDynamicObjectUtils.queryIdNumberMap("wtbd_shift",
                    shiftBoIdSet);
            for (FailMsgVo failMsgVo : failMsgVos) {
                Tuple<String, String> shiftInfo = shiftInfoMap.get(failMsgVo.getShiftBoId());
                // The operator stage uses message _05 with the operation name. The file stage uses
                // _18, which tells the user to add the shift to a shift group assigned to the
                // person's affiliated admin org.
                if (RosterValidTypeEnum.SHIFT_GROUP_PERM_VALID.getValidType().equals(failMsgVo.getValidateType())) {
                    failMsgVo.setFailMsg(String.format(
                            ResManager.loadKDString("%1$s: 您未有该班次使用权限，不可%2$s。",
                                    "RosterValidateService_05",
                                    "wtc-wts-business", new Object[0]),
                            shiftInfo == null ? ""
                                    : String.format("%s %s", shiftInfo.getKey(), shiftInfo.getValue()),
                            addLogParam.operateType.getOperateName().loadKDString()));
                } else {
                    failMsgVo.setFailMsg(ResManager.loadKDString("%1$s: 被排班人未有该班次使用权限，请先将该班次添加至班次组并分配给该人员所属挂靠行政组织后再重新操作。",
                            "RosterValidateService_18", "wtc-wts-business",
                            new Object[] { shiftInfo == null ? "" :
                                    String.format("%s %s", shiftInfo.getKey(), shiftInfo.getValue()) }));
                }

            }
        }
        result.getFailList().addAll(failMsgVos);
    }

    /**
     * 校验当天不存在日期属性与日期类型（比如当天属于日历的下一年无班，或者删除了日历类型）
     * @param result 校验结果DTO
     */
    private void validIsExistDateTypeAndDateAttr(RosterValidateResult result, RosterOpTypeEnum opTypeEnum){
        // A row needs both a date type id and a date property id, which come from the work
        // schedule. A row missing either one fails with DATETYPE_AND_DATEATTR_VALID.
        List<DynamicObject> successList = result.getSuccessList();
        if(CollectionUtils.isEmpty(successList)){
            return;
        }
        LOG.info("RosterValidateService.validIsExistDateTypeAndDateAttr ...start , successList.size:{}",successList.size());
        // The message is formatted once with the operation name and shared by every failing row.
        String failMsg = String.format(ResManager.loadKDString("当日未存在日期属性与日期类型，不可%1$s，请确认当日是否已关联工作日程表。","RosterValidateService_07", "wtc-wts-business", new Object[0]),opTypeEnum.getOperateName().loadKDString());
        List<FailMsgVo> failList = result.getFailList();
        Iterator<DynamicObject> dynamicObjectIterator = successList.iterator();
        while (dynamicObjectIterator.hasNext()) {
            DynamicObject dynamicObject = dynamicObjectIterator.next();
            Long attPersonId = getAttPersonId(dynamicObject);
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate("rosterdate");
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            String rosterType = dynamicObject.getString("rostertype");
            Long shiftBoId = getShiftId(dynamicObject);
            long dateType = WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "datetype");
            long dateProperty = WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "dateproperty");
            if (dateType != 0 && dateProperty != 0) {
                continue;
            }
            // For admin-org batch rostering, a row without a shift and without date data is
            // removed silently: it is neither a success nor a failure.
            if ((shiftBoId == null || shiftBoId == 0) && opTypeEnum == RosterOpTypeEnum.BATCH_ROSTER_ADMINORG) {
                // 整组排班且无班次：不记录失败，直接移除
                dynamicObjectIterator.remove();
                continue;
            }
            FailMsgVo failMsgVo = getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr, rosterType,shiftBoId);
            failMsgVo.setValidateType(RosterValidTypeEnum.DATETYPE_AND_DATEATTR_VALID.getValidType());
            failMsgVo.setFailMsg(failMsg);
            failList.add(failMsgVo);
            dynamicObjectIterator.remove();
        }
    }

    /**
     * 校验已存在排班的锁定、完成计划排班及班次替换状态
     * @param result 校验结果DTO
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param addLogParam 日志参数
     */
    private DynamicObject[] validSelfRosterInfo(RosterValidateResult result, Date startDate, Date endDate,
                                                RosterAddLogParam addLogParam, boolean isSyncRosterOpType){
        // Checks each new row against the existing roster of the same file, date and type taken
        // from the context. A locked roster blocks every operation except a batch-person operation
        // whose new row has islock set. A plan-complete roster blocks plan rows. The method
        // returns all existing shift-bearing rows in the context for the later plugin and overlap
        // checks.
        List<DynamicObject> successList = result.getSuccessList();
        if(CollectionUtils.isEmpty(successList)){
            return new DynamicObject[0];
        }
        LOG.info("RosterValidateService.validSelfRosterInfo ...start , successList.size:{}",successList.size());
        List<FailMsgVo> failList = result.getFailList();
        CycleRosterBO cycleRosterBO = null;
        CopyRosterBO copyRosterBO = null;
        String completeFailMsg = null;
        boolean isBatchOpera = RosterOpTypeEnum.BATCH_ROSTER_PERSON.getDetailCode().equals(addLogParam.operateType.getDetailCode());
        Iterator<DynamicObject> iterator = successList.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            Long attPersonId = getAttPersonId(dynamicObject);
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate("rosterdate");
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            String rosterType = dynamicObject.getString("rostertype");
            Long shiftBoId = getShiftId(dynamicObject);
            DynamicObject[] rosterDys = RosterContext.get()
                    .getRosterDys(attFileBaseBoId, rosterDate);
            // The context array holds two slots per file and date. Type "0" reads slot 0 and any
            // other type reads slot 1.
            DynamicObject personRoster = rosterDys[RosterTypeEnum.PLAN.getValue().equals(rosterType) ? 0 : 1];
            if(personRoster == null){
                continue;
            }
            boolean isLocked = personRoster.getBoolean("islock");
            // A batch-person row with islock true counts as a lock operation, so an already locked
            // roster does not block it.
            boolean isLockOperate = isBatchOpera && dynamicObject.getBoolean("islock");
            FailMsgVo failMsgVo = getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
            if (isLocked && !isLockOperate) {
                failMsgVo.setFailMsg(String.format(
                        ResManager.loadKDString("%1$s排班已锁定，不可%2$s。", "RosterValidateService_06",
                                "wtc-wts-business", new Object[0]),
                        RosterTypeEnum.getDesc(rosterType), addLogParam.operateType.getOperateName().loadKDString()));
                failMsgVo.setValidateType(RosterValidTypeEnum.LOCK_STATUS_VALID.getValidType());
                failList.add(failMsgVo);
                iterator.remove();
                continue;
            }


            // Completion only blocks plan rows; actual rows pass even when the plan is complete.
            if (personRoster.getBoolean("plancomplete")
                    && RosterTypeEnum.PLAN.getValue().equalsIgnoreCase(rosterType)) {
                // The completion message is built once, on the first failing row, and reused for
                // the rest.
                if (completeFailMsg == null) {
                    completeFailMsg = String.format(ResManager.loadKDString("已完成计划排班，不可%1$s。",
                                                                            "RosterValidateService_10",
                                                                            "wtc-wts-business", new Object[0]),
                            addLogParam.operateType.getOperateName().loadKDString());
                }
                failMsgVo.setFailMsg(completeFailMsg);
                failMsgVo.setValidateType(RosterValidTypeEnum.COMPLETE_STATUS_VALID.getValidType());
                failList.add(failMsgVo);
                iterator.remove();
                continue;
            }
            // Sync operations stop here, after the lock and completion checks, and skip the
            // replacement check.
            if (isSyncRosterOpType) {
                //排班联动不需要检验其他校验项
                continue;
            }
            FailMsgVo replaceFailMsgVo = validShiftReplace(getShiftId(personRoster), cycleRosterBO, copyRosterBO,
                    getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId));
            if(replaceFailMsgVo != null){
                failList.add(replaceFailMsgVo);
                iterator.remove();
            }
        }
        // The returned array holds every existing row in the context with a non-zero shift, across
        // all files and dates, not only those matching surviving rows.
        Map<Long, Map<Date, DynamicObject[]>> rosterDyMap = RosterContext.get().getRosterDyMap();
        return rosterDyMap.values().stream().flatMap(map -> map.values().stream()).flatMap(Arrays::stream)
                .filter(Objects::nonNull).filter(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "shift") != 0L)
                .toArray(DynamicObject[]::new);
    }

    /**
     * 仅用于校验自身重复方法
     * @param personShiftBoId 依据档案，日期，排班类型获取到的班次信息
     * @param cycleRosterBO 循环排班：是否排法定节假日
     * @param copyRosterBO 复制排班：是否替换已存在的排班
     * @param failMsgVo 日志信息
     * @return
     */
    private FailMsgVo validShiftReplace(Long personShiftBoId, CycleRosterBO cycleRosterBO, CopyRosterBO copyRosterBO, FailMsgVo failMsgVo){
        //当日是否存在排班信息，班次是否替换
        if(!(personShiftBoId != 0 && copyRosterBO != null)){
            // A failure is only possible when an existing shift is present on the day and copy
            // settings are given.
            return null;
        }
        String replaceExistShift = copyRosterBO.getReplaceExistShift();
        // An empty replace flag or "1" means the existing shift may be replaced, so the row
        // passes; any other value fails it with REPLACE_SHIFT_VALID.
        if(!HRStringUtils.isNotEmpty(replaceExistShift)  || "1".equalsIgnoreCase(replaceExistShift)){
            return null;
        }
        failMsgVo.setFailMsg(ResManager.loadKDString("当日已存在排班信息，班次不替换。", "RosterValidateService_11",
                                                     "wtc-wts-business", new Object[0]));
        failMsgVo.setValidateType(RosterValidTypeEnum.REPLACE_SHIFT_VALID.getValidType());
        return failMsgVo;
    }

    private Long getShiftId(DynamicObject rosterDy) {
        // The shift field may hold a raw Long id or a referenced object; in the second case its id
        // is read through "shift.id". getAttFileBoId and getAttPersonId resolve their fields the
        // same way.
        return  rosterDy.get("shift") instanceof Long ? rosterDy.getLong("shift") : rosterDy.getLong("shift.id");
    }

    /**
     * 校验两个班次是否有交叉
     * @param current 基准班次 (开始排班的那天)
     * @param previousOrNext 前或者后一天的班次
     * @param isPrevious 是否是前一天
     * @return
     */
    private boolean isShiftPeriodIntersection(ShiftInfoVo current, ShiftInfoVo previousOrNext, boolean isPrevious) {
        // Start and end times are second offsets added to a roster date. The neighbour's date is
        // the current roster date plus or minus one day. For the next day, the shifts overlap when
        // the neighbour starts before the current shift ends. For the previous day, they overlap
        // when the current shift starts before the neighbour ends. Example: current end offset
        // 108000 s and next start offset 18000 s; 18000 + 86400 = 104400 is less than 108000, so
        // they overlap.
        if (current.isOffNonPlan()) {
            return false;
        }
        //1.设置当前班次与前或后班次的详细时间
        Date date = WTCDateUtils.getCustomDate(current.getRosterDate(), isPrevious ? -1 : 1);
        // The current shift's roster date must be set before this call, because every time value
        // is derived from it.
        Date currentStartTime = HRDateTimeUtils.addSecond(current.getRosterDate(), current.getStartTime());
        Date currentEndTime = HRDateTimeUtils.addSecond(current.getRosterDate(), current.getEndTime());
        Date previousOrNextStartTime = HRDateTimeUtils.addSecond(date, previousOrNext.getStartTime());
        Date previousOrNextEndTime = HRDateTimeUtils.addSecond(date, previousOrNext.getEndTime());
        //2.判断交叉情况
        return (date.after(current.getRosterDate()) && previousOrNextStartTime.before(currentEndTime))
                || (date.before(current.getRosterDate()) && currentStartTime.before(previousOrNextEndTime));
    }

    /**
     * 校验排班日期是否在档案时间范围内（权限范围内）
     * @param result 校验结果DTO
     * @param opTypeEnum 操作日志枚举
     */
    private void validAttFileForRosterDate(RosterValidateResult result, RosterOpTypeEnum opTypeEnum) {
        // Checks each row against its attendance file, in order: discarded file, date before the
        // file start, date after the file end, and no permitted file version covering the date.
        // Every failure goes to the warn list with msgLevel "1". The three-argument overload does
        // the same with each step switchable.
        List<DynamicObject> successList = result.getSuccessList();
        if(CollectionUtils.isEmpty(successList)){
            return;
        }
        LOG.info("RosterValidateService.validAttFileForRosterDate ...start, successList.size:{}",successList.size());
        List<FailMsgVo> warnList = result.getWarnList();
        Map<Long, List<DynamicObject>> fileBaseMap = RosterContext.get().getAttFileHasRightVersionsDyMap();
        Map<Long, DynamicObject> attFileBoDyMap = RosterContext.get().getAttFileDyMap();
        // All messages except the discard one are formatted once, with the operation name. The
        // discard message is built lazily the first time a discarded file appears.
        String attFilePermFailMsg = String.format(ResManager.loadKDString("未有人员档案权限，不可%1$s。",
                                                                          "RosterValidateService_02",
                                                                          "wtc-wts-business", new Object[0]),
                opTypeEnum.getOperateName().loadKDString());
        String attFileEffFailMsg = String.format(ResManager.loadKDString("未有生效的考勤档案，不可%1$s。",
                                                                         "RosterValidateService_04",
                                                                         "wtc-wts-business", new Object[0]),
                opTypeEnum.getOperateName().loadKDString());
        String attendStatusFailMsg = String.format(ResManager.loadKDString("档案已停止考勤，不可%1$s。",
                                                                           "RosterValidateService_03",
                                                                           "wtc-wts-business", new Object[0]),
                opTypeEnum.getOperateName().loadKDString());
        String attFileDiscardFailMsg = null;
        Iterator<DynamicObject> iterator = successList.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            Long attPersonId = getAttPersonId(dynamicObject);
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate("rosterdate");
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            String rosterType = dynamicObject.getString("rostertype");
            Long shiftBoId = getShiftId(dynamicObject);
            DynamicObject attFileBoDy = attFileBoDyMap.get(attFileBaseBoId);

            // A usablestatus of "-1" marks the file as discarded. It is checked before the dates,
            // so a discarded file always gets this warning.
            if (attFileBoDy != null && "-1".equals(attFileBoDy.getString("usablestatus"))) {
                if (attFileDiscardFailMsg == null) {
                    attFileDiscardFailMsg = String.format(
                            ResManager.loadKDString("档案已废弃，不可%1$s。",
                                    "RosterValidateService_19", "wtc-wts-business", new Object[0]),
                            opTypeEnum.getOperateName().loadKDString());
                }
                FailMsgVo failMsgVo = getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr, rosterType,shiftBoId);
                failMsgVo.setFailMsg(attFileDiscardFailMsg);
                failMsgVo.setValidateType(RosterValidTypeEnum.ATTFILE_USE_STATUTS_DISCARD.getValidType());
                failMsgVo.setMsgLevel("1");
                warnList.add(failMsgVo);
                iterator.remove();
                continue;
            }
            // A missing file or a missing start date counts as "not yet effective", so after this
            // branch the file is known to be non-null.
            boolean isBeforeEffStartDate = attFileBoDy == null
                    || attFileBoDy.getDate("startdate") == null
                    || rosterDate.before(attFileBoDy.getDate("startdate"));
            if(isBeforeEffStartDate) {
                FailMsgVo failMsgVo = getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr, rosterType,shiftBoId);
                failMsgVo.setFailMsg(attFileEffFailMsg);
                failMsgVo.setValidateType(RosterValidTypeEnum.ROSTER_BEFORE_ATTFILE_EFFDATE_VALID.getValidType());
                failMsgVo.setMsgLevel("1");
                warnList.add(failMsgVo);
                iterator.remove();
                continue;
            }
            // A missing end date counts as stopped attendance, like a roster date after the end
            // date.
            boolean attStop = attFileBoDy.getDate("enddate") == null
                    || rosterDate.after(attFileBoDy.getDate("enddate"));
            if(attStop) {
                FailMsgVo failMsgVo = getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr, rosterType,shiftBoId);
                failMsgVo.setFailMsg(attendStatusFailMsg);
                failMsgVo.setValidateType(RosterValidTypeEnum.ATTFILE_STATUS_VALID.getValidType());
                failMsgVo.setMsgLevel("1");
                warnList.add(failMsgVo);
                iterator.remove();
                continue;
            }
            List<DynamicObject> attFileBaseList = fileBaseMap.get(attFileBaseBoId);
            // The row passes only when at least one permitted file version covers the roster date.
            if (CollectionUtils.isEmpty(attFileBaseList) || !hasRosterDateAttFileBasePerm(attFileBaseList, rosterDate)) {
                FailMsgVo failMsgVo = getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr, rosterType,shiftBoId);
                failMsgVo.setFailMsg(attFilePermFailMsg);
                failMsgVo.setValidateType(
                        RosterValidTypeEnum.ATTFILE_PERM_VALID.getValidType());
                failMsgVo.setMsgLevel("1");
                warnList.add(failMsgVo);
                iterator.remove();
            }
        }
    }

    /**
     * 校验排班日期是否在有权限的档案时间内
     * @param fileBaseList 人员档案列表
     * @param rosterDate 排班日期
     */
    public boolean hasRosterDateAttFileBasePerm(List<DynamicObject> fileBaseList, Date rosterDate){
        // Filters the permitted file versions down to those valid over the single-day range from
        // rosterDate to rosterDate. Any match grants permission.
        return !CollectionUtils.isEmpty(AttFileQueryServiceImpl.getInstance()
                .filterAttFileByDateRange(fileBaseList, rosterDate, rosterDate));
    }

    /**
     * 获取员工档案boid
     * @param rosterDys 员工档案dy集合
     * @return
     */
    private Set<Long>getAttFileBoIds(List<DynamicObject> rosterDys){
        // Collects the distinct file boids of the rows. Every frozen-status query uses this set.
        return rosterDys.stream().map(this::getAttFileBoId).collect(Collectors.toSet());
    }

    private Long getAttFileBoId(DynamicObject rosterDy) {
        return  rosterDy.get("attfilebase") instanceof Long ? rosterDy.getLong("attfilebase") :
                rosterDy.getLong("attfilebase.id");
    }

    private Long getAttPersonId(DynamicObject rosterDy) {
        return rosterDy.get("attperson") instanceof Long ? rosterDy.getLong("attperson") :
                rosterDy.getLong("attperson.id");
    }

    /**
     * 校验档案冻结状态
     * @param dynamicObjectList 需要校验的排班的数据
     * @param attFileBaseBoIdSet 档案boid集合
     * @param operateType 操作类型
     * @return
     */
    private RosterValidateResult validRosterDateFrozenStatus(List<DynamicObject> dynamicObjectList,
                                                             Set<Long> attFileBaseBoIdSet,  RosterOpTypeEnum operateType) {
        // When freezing is disabled, the input list becomes the success list with an empty fail
        // list. Otherwise a new success list is built, holding only rows outside every frozen
        // range of their file. This method creates the RosterValidateResult that later checks
        // mutate.
        LOG.info("RosterValidateService.validRosterDateFrozenStatus ...start, dynamicObjectList.size:{},attFileBaseBoIdSet.size:{}",dynamicObjectList.size(),attFileBaseBoIdSet.size());
        //参数是否启用冻结：是、否
        boolean frozenParamStatus = RosterDataService.getInstance().isEnableFrozen();
        List<FailMsgVo> failMsgVoList = new ArrayList<>();
        if(!frozenParamStatus){
            return new RosterValidateResult(dynamicObjectList,failMsgVoList);
        }
        // The remote service returns, per file boid, a map of frozen range start date to end date.
        Map<Long, Map<Date,Date>> frozenScopeMap = (Map) WTCServiceHelper.invokeWtcWtpBizService(
                "IAttStateInfoService", "queryFrozenScopeByFileBoId",
                new Object[] { new ArrayList<>(attFileBaseBoIdSet) });

        List<DynamicObject> successList = new ArrayList<>(dynamicObjectList.size());
        String failMsg = null;
        for(DynamicObject dynamicObject : dynamicObjectList){
            Long attPersonId = getAttPersonId(dynamicObject);
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate("rosterdate");
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            String rosterType = dynamicObject.getString("rostertype");
            Long shiftBoId = getShiftId(dynamicObject);
            Map<Date, Date> frozenScope = frozenScopeMap.get(attFileBaseBoId);
            // A file with no frozen ranges passes.
            if(frozenScope != null && haveIntersection(rosterDate,frozenScope)){
                FailMsgVo failMsgVo = getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr,
                        rosterType,shiftBoId);
                // The frozen message is formatted once, with the operation name, and shared by
                // every frozen row.
                if(failMsg == null){
                    failMsg = String.format(ResManager.loadKDString("档案已冻结，不可%1$s。",
                                    "RosterValidateService_01", "wtc-wts-business", new Object[0]),
                            operateType.getOperateName().loadKDString());
                }
                failMsgVo.setFailMsg(failMsg);
                failMsgVo.setValidateType(RosterValidTypeEnum.FROZEN_VALID.getValidType());
                failMsgVoList.add(failMsgVo);
                continue;
            }
            successList.add(dynamicObject);
        }
        return new RosterValidateResult(successList,failMsgVoList);
    }

    /**
     * 排班日期是否在冻结区间
     * @param rosterDate 排班日期
     * @param frozenScope 冻结日期范围集合
     * @return
     */
    private boolean haveIntersection(Date rosterDate, Map<Date, Date> frozenScope) {
        // Both ends are inclusive: a roster date equal to the start or the end counts as frozen. A
        // range with a null start or end is ignored.
        Set<Entry<Date, Date>> entries = frozenScope.entrySet();
        for (Entry<Date, Date> entry : entries) {
            Date start = entry.getKey();
            Date end = entry.getValue();
            if (Objects.nonNull(start) && Objects.nonNull(end)
                    && rosterDate.compareTo(end) <= 0 && rosterDate.compareTo(start) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 排班状态配置校验失败信息封装
     * @param attPersonId 员工boid
     * @param attFileBaseBoId 员工档案boid
     * @param rosterDateStr 排班日期
     * @param rosterType 排班类型
     * @return
     */
    private FailMsgVo getFailMsgVo(Long attPersonId, Long attFileBaseBoId, String rosterDateStr, String rosterType, Long shiftBoId) {
        // Creates a failure record keyed by person, file, "yyyy-MM-dd" date, type and shift. The
        // caller then sets the message and validation type.
        FailMsgVo failMsgVo = new FailMsgVo();
        failMsgVo.setAttPersonId(attPersonId);
        failMsgVo.setAttFileBaseBoId(attFileBaseBoId);
        failMsgVo.setRosterDate(rosterDateStr);
        failMsgVo.setRosterType(rosterType);
        failMsgVo.setShiftBoId(shiftBoId);
        return failMsgVo;
    }

    /**
     * Builds the same record key straight from a roster row, reading its file, person, date, type
     * and shift.
     */
    public FailMsgVo getFailMsgVoByDy(DynamicObject dynamicObject) {
        Long attFileBaseBoId = getAttFileBoId(dynamicObject);
        Long attPersonId = getAttPersonId(dynamicObject);
        Date rosterDate = dynamicObject.getDate("rosterdate");
        String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
        String rosterType =  dynamicObject.getString("rostertype");
        Long shiftBoId = getShiftId(dynamicObject);
        return new FailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
    }

    /**
     * 校验组织排班数据
     * @param rosterAdminOrgModels
     * @param adminOrgIds
     * @param startDate
     * @param endDate
     * @return
     */
    public RosterOrgValidateResult validateOrgRoster(List<RosterAdminOrgModel> rosterAdminOrgModels,
                                                     Collection<Long> adminOrgIds,
                                                     Date startDate, Date endDate) {
        // Builds organization roster rows from every model entry flagged isNeedSave. It then runs,
        // in order, the lock check, the shift validity check and the time overlap check, each of
        // which removes rows from per-org lists. The rows left in those lists become the success
        // list, while the full list is kept as allDataList.
        LOG.info("RosterValidateService.validateOrgRoster.start:{},{},{}", adminOrgIds, startDate, endDate);
        List<DynamicObject> newOrgRosterDyList = Lists.newLinkedList();
        for (RosterAdminOrgModel rosterAdminOrgModel : rosterAdminOrgModels) {
            for (RosterInfoModel rosterInfoModel : rosterAdminOrgModel.getAdminOrgRosterList()) {
                if (rosterInfoModel.isNeedSave()) {
                    newOrgRosterDyList.add(rosterInfoModel.convertModel2OrgDy(Long.parseLong(rosterAdminOrgModel.getId())));
                }
            }
        }

        RosterOrgValidateResult validateResult = new RosterOrgValidateResult();
        // Admin org number and name tuples are loaded up front. The message builders use the tuple
        // value as the org's display name.
        validateResult.setAdminOrgNameMap(WTCDynamicObjectUtils.queryIdNumberMap("haos_adminorghr", adminOrgIds));

        Set<Long> shiftIdSet = newOrgRosterDyList.stream().map(
                dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "shift")
        ).collect(Collectors.toSet());
        // Existing org rosters and shift versions are loaded one day beyond each end, so the first
        // and last new days can be compared with their outside neighbours.
        Date startDateBeforeOneDay = HRDateTimeUtils.addDay(startDate, -1L);
        Date endDateAfterOneDay = HRDateTimeUtils.addDay(endDate, 1L);
        Map<Long, Map<Date, DynamicObject>> adminOrgRosterData = RosterDataService.getInstance().queryOrgRosterData(adminOrgIds, startDateBeforeOneDay, endDateAfterOneDay);
        // Shifts of existing org rosters are added so their versions are available when comparing
        // with neighbours.
        shiftIdSet.addAll(adminOrgRosterData.values().stream().flatMap(map -> map.values().stream())
                .map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "shift"))
                .collect(Collectors.toList()));
        Map<Long, ShiftHisModel> rosterShiftBOHisVersionMap = RosterDataService.getInstance().getRosterShiftBOHisVersionMap(shiftIdSet, startDateBeforeOneDay, endDateAfterOneDay);

        // New rows are grouped by admin org id. Every later check edits these per-org lists in
        // place.
        Map<Long, List<DynamicObject>> newOrgRosterDyMap = newOrgRosterDyList.stream().collect(Collectors.groupingBy(
                dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "adminorg")
        ));

        // 锁定、班次日期范围校验
        validateOrgRosterLock(newOrgRosterDyMap, adminOrgRosterData, validateResult);
        // Runs after the lock check, so locked rows are not reported twice.
        validateOrgRosterShiftValidDate(newOrgRosterDyMap, rosterShiftBOHisVersionMap, validateResult);

        // 班次时间重叠校验
        validateOrgRosterShiftOverLap2(newOrgRosterDyMap, adminOrgRosterData, rosterShiftBOHisVersionMap, validateResult);

        // allDataList keeps every candidate row, while the success list is rebuilt from the lists
        // that survived.
        validateResult.setAllDataList(newOrgRosterDyList);
        validateResult.setSuccessList(newOrgRosterDyMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
        return validateResult;
    }

    /**
     * 获取班次模型
     * @param rosterDate
     * @param rosterShiftBOHisVersionMap
     * @param orgRosterDy
     * @return
     */
    private ShiftModel getShiftModel(Date rosterDate,
                                     Map<Long, ShiftHisModel> rosterShiftBOHisVersionMap,
                                     DynamicObject orgRosterDy) {
        // Returns the shift's version valid on the roster date, or null when the shift has no
        // history or no version for that date.
        long shiftBoId = WTCDynamicObjectUtils.getBaseDataId(orgRosterDy, "shift");
        ShiftHisModel shiftHisModel = rosterShiftBOHisVersionMap.get(shiftBoId);
        if (shiftHisModel != null) {
            return shiftHisModel.getVersionModelByDate(rosterDate);
        }
        return null;
    }

    /**
     * 校验组织排班中，班次、排班日期是否有效
     * @param newOrgRosterDyMap
     * @param rosterShiftBOHisVersionMap
     * @param validateResult
     */
    private void validateOrgRosterShiftValidDate(Map<Long, List<DynamicObject>> newOrgRosterDyMap,
                                                 Map<Long, ShiftHisModel> rosterShiftBOHisVersionMap,
                                                 RosterOrgValidateResult validateResult) {
        // Removes rows whose shift has no version valid on their roster date and reports them per
        // org with the org name, the user-formatted date and the shift name. Rows with shift 0 are
        // kept.
        List<DynamicObject> failDyList = Lists.newLinkedList();
        Set<Long> shiftIds = Sets.newHashSet();
        for (Entry<Long, List<DynamicObject>> orgRosterDyEntry : newOrgRosterDyMap.entrySet()) {
            List<DynamicObject> orgRosterDyList = orgRosterDyEntry.getValue();
            orgRosterDyList.removeIf(orgRosterDy -> {
                Date rosterDate = orgRosterDy.getDate("rosterdate");
                long shiftBoId = WTCDynamicObjectUtils.getBaseDataId(orgRosterDy, "shift");
                if (shiftBoId == 0) {
                    return false;
                }
                ShiftHisModel shiftHisModel = rosterShiftBOHisVersionMap.get(shiftBoId);
                if (shiftHisModel != null && shiftHisModel.getVersionModelByDate(rosterDate) != null) {
                    return false;
                }
                shiftIds.add(shiftBoId);
                failDyList.add(orgRosterDy);
                return true;
            });
        }

        if (!failDyList.isEmpty()) {
            // Shift names are loaded once for every invalid shift before the messages are built.
            Map<Long, String> shiftIDNameMap = WTCDynamicObjectUtils.queryIdNameMap("wtbd_shift", shiftIds);
            for (DynamicObject orgRosterDy : failDyList) {
                long adminOrgId = WTCDynamicObjectUtils.getBaseDataId(orgRosterDy, "adminorg");
                long shiftBoId = WTCDynamicObjectUtils.getBaseDataId(orgRosterDy, "shift");
                Date rosterDate = orgRosterDy.getDate("rosterdate");
                Tuple<String, String> adminTp = validateResult.getAdminOrgNameMap().get(adminOrgId);
                List<String> failMsgs = validateResult.getFailMsgMap().computeIfAbsent(adminOrgId, key -> Lists.newLinkedList());
                failMsgs.add(String.format(RosterKDString.TIP_ORG_ROSTER_INVALID_SHIFT.loadKDString(),
                        adminTp != null ? adminTp.getValue() : "", WTSDateUtils.userDate2Str(rosterDate),
                        shiftIDNameMap.get(shiftBoId)));
            }
        }
    }

    /**
     * 校验锁定
     * @param orgRosterDyMap
     * @param adminOrgRosterData
     * @param validateResult
     */
    private void validateOrgRosterLock(Map<Long, List<DynamicObject>> orgRosterDyMap,
                                       Map<Long, Map<Date, DynamicObject>> adminOrgRosterData,
                                       RosterOrgValidateResult validateResult) {
        // A new row is rejected only when the existing org roster on the same date is locked and
        // the new row is also flagged islock.
        for (Entry<Long, List<DynamicObject>> orgRosterDyEntry : orgRosterDyMap.entrySet()) {
            Long adminOrgId = orgRosterDyEntry.getKey();
            Map<Date, DynamicObject> adminOrgRosterMap = adminOrgRosterData.get(adminOrgId);
            if (adminOrgRosterMap == null) {
                continue;
            }

            orgRosterDyEntry.getValue().removeIf(orgRosterDy -> {
                Date rosterDate = orgRosterDy.getDate("rosterdate");
                // The existing rows are keyed by Date, so they are matched by Date equality,
                // including the time of day.
                DynamicObject oldOrgRoster = adminOrgRosterMap.get(rosterDate);

                if (oldOrgRoster != null && oldOrgRoster.getBoolean("islock") && orgRosterDy.getBoolean("islock")) {
                    Tuple<String, String> adminTp = validateResult.getAdminOrgNameMap().get(adminOrgId);
                    List<String> failMsgs = validateResult.getFailMsgMap().computeIfAbsent(adminOrgId, key -> Lists.newLinkedList());
                    failMsgs.add(String.format(RosterKDString.TIP_ORG_ROSTER_LOCKED.loadKDString(), adminTp != null ? adminTp.getValue() : "", WTSDateUtils.userDate2Str(rosterDate)));
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * 组织排班班次时间交叉校验
     * @param newOrgRosterDyMap
     * @param adminOrgRosterData
     * @param rosterShiftBOHisVersionMap
     * @param validateResult
     */
    private void validateOrgRosterShiftOverLap2(Map<Long, List<DynamicObject>> newOrgRosterDyMap,
                                                Map<Long, Map<Date, DynamicObject>> adminOrgRosterData,
                                                Map<Long, ShiftHisModel> rosterShiftBOHisVersionMap,
                                                RosterOrgValidateResult validateResult) {
        // For each org, adjacent new rows that overlap are removed, the remaining runs are split,
        // and the run edges that overlap existing neighbours are trimmed. The survivors then
        // replace the org's list in the map.
        for (Entry<Long, List<DynamicObject>> orgRosterDyEntry : newOrgRosterDyMap.entrySet()) {
            long adminOrgId = orgRosterDyEntry.getKey();
            Map<Date, DynamicObject> oldOrgRosterDataMap = adminOrgRosterData.get(adminOrgId);

            List<DynamicObject> orgRosterDyList = orgRosterDyEntry.getValue();

            List<LinkedList<DynamicObject>> groupNPartList =
                    groupNPartList(orgRosterDyList, rosterShiftBOHisVersionMap, adminOrgId, validateResult);

            handleGroupList(rosterShiftBOHisVersionMap, oldOrgRosterDataMap, groupNPartList, adminOrgId, validateResult);

            // Called once for each org, after that org's overlaps have been recorded on the
            // result.
            validateResult.addTimeOverLapMsgs();

            newOrgRosterDyMap.put(adminOrgId,
                    groupNPartList.stream().flatMap(Collection::stream).collect(Collectors.toList()));
        }
    }

    private void handleGroupList(Map<Long, ShiftHisModel> rosterShiftBOHisVersionMap,
                                 Map<Date, DynamicObject> oldOrgRosterDataMap,
                                 List<LinkedList<DynamicObject>> groupNPartList,
                                 long adminOrgId,
                                 RosterOrgValidateResult validateResult) {
        // With no existing org rosters, there is nothing to compare run edges with.
        if (WTCCollections.isEmpty(oldOrgRosterDataMap)) {
            return;
        }

        // The front of each run is trimmed while its first day overlaps the existing roster on the
        // previous day. After a trim, the new first day is compared with the existing roster on
        // the day just removed. The back of the run is trimmed the same way against following
        // days.
        for (LinkedList<DynamicObject> partList : groupNPartList) {
            while (!partList.isEmpty()) {
                DynamicObject firstOrgRosterDy = partList.getFirst();
                Date rosterDate = firstOrgRosterDy.getDate("rosterdate");
                Date preOneRosterDate = DateUtils.addDays(rosterDate, -1);
                DynamicObject oldPreOrgRosterDy = oldOrgRosterDataMap.get(preOneRosterDate);
                if (oldPreOrgRosterDy == null) {
                    break; // 说明前一天没有和老数据交叉
                }
                ShiftModel firstShiftModel = getShiftModel(rosterDate, rosterShiftBOHisVersionMap, firstOrgRosterDy);
                ShiftModel preShiftModel = getShiftModel(preOneRosterDate, rosterShiftBOHisVersionMap, oldPreOrgRosterDy);
                // The trimming stops at the first non-overlap, since the days further inside the
                // run are assumed to be clear.
                if (!ShiftModel.isOverLap(preShiftModel, firstShiftModel)) {
                    // 说明前一天没有和老数据交叉
                    break;
                }
                validateResult.addTimeOverLap(adminOrgId, rosterDate, preOneRosterDate);
                partList.removeFirst();
            }
            while (!partList.isEmpty()) {
                DynamicObject lastOrgRosterDy = partList.getLast();
                Date rosterDate = lastOrgRosterDy.getDate("rosterdate");
                Date nextOneRosterDate = DateUtils.addDays(rosterDate, 1);
                DynamicObject oldNextOrgRosterDy = oldOrgRosterDataMap.get(nextOneRosterDate);
                if (oldNextOrgRosterDy == null) {
                    break; // 说明后一天没有和老数据交叉
                }
                ShiftModel lastShiftModel = getShiftModel(rosterDate, rosterShiftBOHisVersionMap, lastOrgRosterDy);
                ShiftModel nextShiftModel = getShiftModel(nextOneRosterDate, rosterShiftBOHisVersionMap, oldNextOrgRosterDy);
                if (!ShiftModel.isOverLap(lastShiftModel, nextShiftModel)) {
                    break; // 说明后一天没有和老数据交叉
                }
                validateResult.addTimeOverLap(adminOrgId, rosterDate, nextOneRosterDate);
                partList.removeLast();
            }
        }
    }


    /**
     * 封装成每个list中相邻数据需要互相校验
     */
    public List<LinkedList<DynamicObject>> groupNPartList(List<DynamicObject> orgRosterDyList,
                                                          Map<Long, ShiftHisModel> rosterShiftBOHisVersionMap,
                                                          long adminOrgId,
                                                          RosterOrgValidateResult validateResult) {
        // Walks the rows in list order as pairs of rows exactly 86400000 ms apart. When a pair's
        // versions overlap, both directions are recorded, the current run is closed and both rows
        // are dropped, in no run. Otherwise rows are gathered into runs that break wherever days
        // are not adjacent. Example: days 1, 2, 3, 5 with 2 and 3 overlapping give runs [1] and
        // [5].
        List<LinkedList<DynamicObject>> groupList = Lists.newLinkedList();
        Iterator<DynamicObject> iter = orgRosterDyList.iterator();
        if (!iter.hasNext()) {
            return groupList;
        }
        LinkedList<DynamicObject> list = Lists.newLinkedList();
        DynamicObject firstDy = iter.next();
        while (iter.hasNext() && firstDy != null) {
            DynamicObject secondDy = iter.next();
            Date firstDate = firstDy.getDate("rosterdate");
            Date secondDate = secondDy.getDate("rosterdate");
            // 相邻两天
            if (secondDate.getTime() == firstDate.getTime() + 86400000L) {
                ShiftHisModel firstShiftHistModel = rosterShiftBOHisVersionMap.get(WTCDynamicObjectUtils.getBaseDataId(firstDy, "shift"));
                ShiftHisModel secondShiftHistModel = rosterShiftBOHisVersionMap.get(WTCDynamicObjectUtils.getBaseDataId(secondDy, "shift"));
                // A row whose shift has no history, for example shift 0, cannot be compared and
                // simply stays in the current run.
                if (firstShiftHistModel == null || secondShiftHistModel == null) {
                    list.add(firstDy);
                    firstDy = secondDy;
                    continue;
                }
                ShiftModel firstShiftModel = firstShiftHistModel.getVersionModelByDate(firstDate);
                ShiftModel secondShiftModel = secondShiftHistModel.getVersionModelByDate(secondDate);
                if (ShiftModel.isOverLap(firstShiftModel, secondShiftModel)) {
                    validateResult.addTimeOverLap(adminOrgId, firstDate, secondDate);
                    validateResult.addTimeOverLap(adminOrgId, secondDate, firstDate);
                    if (!list.isEmpty()) {
                        groupList.add(list);
                        list = Lists.newLinkedList();
                    }
                    // Both rows of the overlapping pair are skipped: the next comparison starts
                    // from the row after secondDy.
                    firstDy = iter.hasNext() ? iter.next() : null;
                    continue;
                }
                list.add(firstDy);
            } else {
                list.add(firstDy);
                groupList.add(list);
                list = Lists.newLinkedList();
            }
            firstDy = secondDy;
        }
        // The last pending row closes the final run. It is null only when the list ended with an
        // overlapping pair.
        if (firstDy != null) {
            list.add(firstDy);
            groupList.add(list);
        }
        return groupList;
    }

    /**
     * 排除已经存在计划排班的数据
     * @param rosterValidateResult
     * @return
     */
    public List<DynamicObject> excludeExistRosterData(RosterValidateResult rosterValidateResult){
        // Returns a new list of success rows whose file and date have no existing plan roster
        // between the earliest and latest roster dates. The result itself is not modified.
        List<DynamicObject> successList = rosterValidateResult.getSuccessList();
        if(CollectionUtils.isEmpty(successList)){
            return successList;
        }
        List<Long> attFileBaseBoIdList = successList.stream().map(this::getAttFileBoId).distinct()
                .collect(Collectors.toList());
        List<Date> dateList = successList.stream().map(dy->dy.getDate("rosterdate")).sorted().distinct()
                .collect(Collectors.toList());
        Date minDate = dateList.get(0);
        Date maxDate = dateList.get(dateList.size()-1);
        DynamicObject[] existPersonRosterArr = WTCRosterService.getPersonRosterWithFilter(null,
                attFileBaseBoIdList, minDate, maxDate,new QFilter("rostertype", "=", RosterTypeEnum.PLAN.getValue()));
        // Keys are file boid plus "yyyy-MM-dd" with no type part, since only plan rosters are
        // queried.
        Set<String> existPersonRosterDateSet = Arrays.stream(existPersonRosterArr)
                .map(dy -> getAttFileBoId(dy)+WTCDateUtils.date2Str(dy.getDate("rosterdate"), "yyyy-MM-dd"))
                .distinct().collect(Collectors.toSet());

        Iterator<DynamicObject> iterator = successList.iterator();
        List<DynamicObject> list = new ArrayList<>(successList.size());
        while (iterator.hasNext()){
            DynamicObject rosterDy = iterator.next();
            String key = getAttFileBoId(rosterDy) + WTCDateUtils.date2Str(rosterDy.getDate("rosterdate"), "yyyy-MM-dd");
            if(!existPersonRosterDateSet.contains(key)){
                list.add(rosterDy);
            }
        }
        return list;
    }

    /**
     * 校验总体方法
     *
     * @param dynamicObjectList 需要校验的排班数据
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param operateType 操作类型
     * @return
     */
    @Deprecated
    public RosterValidateResult validateRosters(List<DynamicObject> dynamicObjectList,
                                                Date startDate, Date endDate,
                                                RosterOpTypeEnum operateType) {
        LOG.info("RosterValidateService.validateRosters ...start, startDate: {} , endDate: {}",
                startDate, endDate);
        // A context is created only when none is active, and only the call that created it exits
        // it. A nested call reuses the outer context.
        boolean isInit = RosterContext.isInit();
        if(!isInit){
            RosterContext.init(dynamicObjectList.stream().map(
                    dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attfilebase")).collect(Collectors.toList()),
                    startDate, endDate);
        }
        try {
            return doValidateRosters(dynamicObjectList, startDate, endDate, operateType);
        } finally {
            if(!isInit){
                RosterContext.exit();
            }
        }
    }

    /**
     * Like the other overload, this only opens a context when none is active. If one exists, only
     * its app id is switched so permission checks use this call's checkRightAppId.
     */
    public RosterValidateResult validateRosters(List<DynamicObject> dynamicObjectList, RosterAddLogParam rosterAddLogParam) {
        LOG.info("RosterValidateService.validateRosters ...start, {}}", rosterAddLogParam);
        boolean isInit = RosterContext.isInit();
        if(!isInit){
            RosterContext.init(rosterAddLogParam);
        } else {
            RosterContext.get().setAppId(rosterAddLogParam.getCheckRightAppId());
        }
        try {
            return doValidateRosters(dynamicObjectList, rosterAddLogParam);
        } finally {
            if(!isInit){
                RosterContext.exit();
            }
        }
    }

    private RosterValidateResult doValidateRosters(List<DynamicObject> dynamicObjectList, Date startDate, Date endDate,
                                                   RosterOpTypeEnum operateType) {
        //存放排班员工档案的boid集合
        Set<Long> attFileBaseBoIdSet = getAttFileBoIds(dynamicObjectList);
        //排班日志参数
        RosterAddLogParam rosterAddLogParam = RosterLogService.getInstance().genRosterLogAddParam(attFileBaseBoIdSet, null, startDate, endDate, operateType);
        // Re-enters the public overload, which finds the context already active and therefore does
        // not exit it.
        return this.validateRosters(dynamicObjectList, rosterAddLogParam);
    }

    /**
     * A shorter chain: start the roster log, then check frozen status, work schedule link, file
     * dates and permission, and plan completion. Empty input returns an empty result before the
     * log call.
     */
    private RosterValidateResult doValidateRosters(List<DynamicObject> dynamicObjectList, RosterAddLogParam rosterAddLogParam) {
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            LOG.info("RosterValidateService.validRosterDy dynamicObjectList is empty");
            return new RosterValidateResult();
        }
        Set<Long> attFileBaseBoIdSet = new HashSet<>(rosterAddLogParam.attFileBaseIds);
        RosterOpTypeEnum operateType = rosterAddLogParam.operateType;
        RosterLogService.getInstance().beforeBeginRoster(rosterAddLogParam);

        /*************** 校验档案冻结 start ***************/
        RosterValidateResult result = validRosterDateFrozenStatus(dynamicObjectList, attFileBaseBoIdSet, operateType);
        /*************** 校验档案冻结 end  ***************/

        // 校验是否关联工作日程
        validIsRelateWorkSch(result, operateType);

        //校验排班日期是否在档案有效时间内（权限范围内）
        validAttFileForRosterDate(result, rosterAddLogParam, null);

        //校验是否完成计划排班
        validRosterComplete(result, operateType);

        // This chain does not include lock, shift permission, plugin or overlap checks.
        return result;
    }

    // 校验是否关联工作日程
    private void validIsRelateWorkSch(RosterValidateResult result, RosterOpTypeEnum operateType) {
        // Fails rows for which the context has no work schedule on the file and date.
        List<DynamicObject> successList = result.getSuccessList();
        if(CollectionUtils.isEmpty(successList)){
            return;
        }
        String failMsg = String.format(ResManager.loadKDString("当日未存在日期属性与日期类型，不可%1$s，请确认当日是否已关联工作日程表。","RosterValidateService_07", "wtc-wts-business", new Object[0]),operateType.getOperateName().loadKDString());
        List<FailMsgVo> failList = result.getFailList();
        Iterator<DynamicObject> dynamicObjectIterator = successList.iterator();
        while (dynamicObjectIterator.hasNext()) {
            DynamicObject dynamicObject = dynamicObjectIterator.next();
            Long attPersonId = getAttPersonId(dynamicObject);
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate("rosterdate");
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            String rosterType = dynamicObject.getString("rostertype");
            Long shiftBoId = getShiftId(dynamicObject);
            RosterWorkSchVO workSchVO = RosterContext.get().getWorkSchVo(attFileBaseBoId, rosterDate);
            if (workSchVO == null) {
                FailMsgVo failMsgVo = getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr, rosterType,shiftBoId);
                failMsgVo.setValidateType(RosterValidTypeEnum.DATETYPE_AND_DATEATTR_VALID.getValidType());
                failMsgVo.setFailMsg(failMsg);
                failList.add(failMsgVo);
                dynamicObjectIterator.remove();
            }

        }
    }

    /**
     * Fails plan rows whose existing plan roster is flagged plancomplete. The message is formatted
     * once, on the first failure.
     */
    private void validRosterComplete(RosterValidateResult result, RosterOpTypeEnum operateType) {
        List<DynamicObject> successList = result.getSuccessList();
        if (CollectionUtils.isEmpty(successList)) {
            return;
        }
        LOG.info("RosterValidateService.validRosterComplete ...start , successList.size:{}",
                successList.size());

        String completeFailMsg = null;
        List<FailMsgVo> failList = result.getFailList();
        Iterator<DynamicObject> iterator = successList.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            Long attPersonId = getAttPersonId(dynamicObject);
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate("rosterdate");
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            String rosterType = dynamicObject.getString("rostertype");
            Long shiftBoId = getShiftId(dynamicObject);
            DynamicObject[] rosterDys =
                    RosterContext.get().getRosterDys(attFileBaseBoId, rosterDate);
            // Slot 0 is read for type "0" and slot 1 for any other type, the same as in
            // validSelfRosterInfo.
            DynamicObject personRoster = rosterDys[RosterTypeEnum.PLAN.getValue().equals(rosterType) ? 0 : 1];
            if (personRoster == null) {
                continue;
            }
            if (!personRoster.getBoolean("plancomplete")
                    || !RosterTypeEnum.PLAN.getValue().equalsIgnoreCase(rosterType)) {
                continue;
            }

            FailMsgVo failMsgVo = getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
            if (completeFailMsg == null) {
                completeFailMsg =String.format( ResManager.loadKDString("已完成计划排班，不可%1$s。",
                                                      "RosterValidateService_10",
                                                      "wtc-wts-business", new Object[0]),
                                       operateType.getOperateName().loadKDString());
            }
            failMsgVo.setFailMsg(completeFailMsg);
            failMsgVo.setValidateType(RosterValidTypeEnum.COMPLETE_STATUS_VALID.getValidType());
            failList.add(failMsgVo);
            iterator.remove();
        }
    }

    /**
     * True for the operation keys that lock, unlock or complete person rosters and that lock or
     * unlock org rosters.
     */
    public boolean isBatchOperate(String operateKey) {
        return StringUtils.equalsAny(operateKey, "lockpersonroster", "unlockpersonroster", "completepersonroster",
                "lockorgroster", "unlockorgroster");
    }

    @Deprecated
    public RosterValidateResult validRosterForAdjust(List<DynamicObject> dynamicObjectList, Date startDate, Date endDate,
                                                     RosterOpTypeEnum opTypeEnum) {
        //存放排班员工档案的boid集合
        Set<Long> attFileBaseBoIdSet = getAttFileBoIds(dynamicObjectList);
        //排班日志参数
        RosterAddLogParam rosterAddLogParam =
                RosterLogService.getInstance().genRosterLogAddParam(attFileBaseBoIdSet, null, startDate, endDate, opTypeEnum);
        // Builds a log parameter for the files and dates, then delegates to the overload below.
        return validRosterForAdjust(dynamicObjectList, rosterAddLogParam);
    }

    /**
     * 排班调整校验
     * @param dynamicObjectList
     * @param rosterAddLogParam
     * @return
     */
    public RosterValidateResult validRosterForAdjust(List<DynamicObject> dynamicObjectList,
                                                     RosterAddLogParam rosterAddLogParam) {
        // The adjust chain starts the roster log, then checks frozen status, file dates and
        // permission, and date type with date attribute. It does not open a RosterContext itself,
        // so the caller must have one active.
        LOG.info("RosterValidateService.validRosterForAdjust ...start,{}",rosterAddLogParam);
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            LOG.info("RosterValidateService.validRosterForAdjust dynamicObjectList is empty");
            return new RosterValidateResult();
        }
        Set<Long> attFileBaseBoIdSet = new HashSet<>(rosterAddLogParam.attFileBaseIds);
        RosterOpTypeEnum opTypeEnum = rosterAddLogParam.operateType;
        RosterLogService.getInstance().beforeBeginRoster(rosterAddLogParam);
        /*************** 校验档案冻结 start ***************/
        RosterValidateResult result = validRosterDateFrozenStatus(dynamicObjectList,attFileBaseBoIdSet, opTypeEnum);

        /*************** 校验档案冻结 end  ***************/
        validAttFileForRosterDate(result, rosterAddLogParam, null);

        //校验当天不存在日期属性与日期类型（比如当天属于日历的下一年无班，或者删除了日历类型）
        validIsExistDateTypeAndDateAttr(result, opTypeEnum);
        return result;
    }



    /**
     * Merges the results of every RosterValidatorExt plugin into one map: file boid to date to
     * roster type key to message. On a clash at file and date level, the two type maps are
     * combined into a new map, and the later plugin wins on the same type key. Example: plugin A
     * gives {plan: x} and plugin B gives {actual: y} for the same day, which merge to {plan: x,
     * actual: y}.
     */
    public Map<Long, Map<String, Map<String, String> >> validateRosterForExt(Collection<Long> attFileBoIds, Date startDate, Date endDate) {

        Map<Long, Map<String, Map<String, String> >> retMap = Maps.newHashMapWithExpectedSize(attFileBoIds.size());
        WTCPluginProxy<RosterValidatorExt> hrPluginProxy = WTCPluginProxyFactory.create(RosterValidatorExt.class,
                "kd.sdk.wtc.wts.business.roster.RosterValidatorExt");

        hrPluginProxy.invokeReplace(hrPlugin -> {
            LOG.info("validateRosterForExt:{}", hrPlugin.getClass().getName());
            Map<Long, Map<String, Map<String, String> >> validateMap= hrPlugin.onValidate(attFileBoIds, startDate, endDate);
            if (LOG.isDebugEnabled()) {
                LOG.debug("validateRosterForExt.class:{},result:{}", hrPlugin.getClass().getName(), validateMap);
            }
            if (WTCCollections.isNotEmpty(validateMap)) {
                for (Entry<Long, Map<String, Map<String, String>>> mapEntry : validateMap.entrySet()) {
                    // The map from the first plugin is merged into in place at the date level, so
                    // the retained inner maps come from plugin results.
                    retMap.merge(mapEntry.getKey(), mapEntry.getValue(), (map1, map2) -> {
                        for (Entry<String, Map<String, String>> entry : map2.entrySet()) {
                            map1.merge(entry.getKey(), entry.getValue(), (map3, map4) -> {
                                Map<String, String> newMap = new HashMap<>(4);
                                newMap.putAll(map3);
                                newMap.putAll(map4);
                                return newMap;
                            });
                        }
                        return map1;
                    });
                }
            }
        });
        return retMap;
    }

    /**
     * Import entry for one person's rows. The start and end dates are taken from the distinct
     * sorted roster dates, the file ids from "attfilebase.id", and both are written back into
     * logParam before the context is opened. Import also returns warnings as failures.
     */
    public List<FailMsgVo> validateRosterDysForImport(RosterAddLogParam logParam, List<DynamicObject> perPersonRosterList) {

        List<FailMsgVo> failList = new ArrayList<>();
        if (WTCCollections.isEmpty(perPersonRosterList)) {
            return failList;
        }
        List<Date> dateList = perPersonRosterList.stream()
                .map(dy -> dy.getDate("rosterdate"))
                .distinct()
                .sorted()
                .collect(Collectors.toList());

        Date startDate = dateList.get(0);
        Date endDate = dateList.get(dateList.size() - 1);

        logParam.attFileBaseIds = perPersonRosterList.stream()
                .map(dy -> dy.getLong("attfilebase.id"))
                .distinct()
                .collect(Collectors.toList());
        LOG.info("validateRosterDys.validate.import:{}", logParam.attFileBaseIds);
        logParam.startDate = startDate;
        logParam.endDate = endDate;
        RosterContext.init(logParam);
        try {
            // 导入排班表时，班次为空则沿用已有排班的班次，仍为空则记为失败
            failList.addAll(validateShiftId(perPersonRosterList, logParam));

            // 校验节假日，且对日期属性，日期类型字段进行赋值
            failList.addAll(validateHolidayAndSetDateType(perPersonRosterList));

            // 对集合中数据进行处理
            handleRosterDataBeforeValidate(perPersonRosterList, logParam);

            // Uses 0L as the log bill id, so no id is set on the result. The rows already removed
            // by the shift and holiday steps do not reach these checks.
            RosterValidateResult result = getInstance().validRosterDy(perPersonRosterList, startDate, endDate, logParam, 0L);
            failList.addAll(result.getFailList());
            failList.addAll(result.getWarnList());

            // 排班数据 boid 进行赋值
            setBoId(perPersonRosterList);

            // Hands the validated result to the data service's pre-save step while the context
            // from this method is still open.
            RosterDataService.getInstance().beforeSaveRosterData(result, logParam);
        } finally {
            RosterContext.exit();
        }
        return failList;
    }

    /**
     * Only for table import of person rosters. A row with no shift takes the shift of the existing
     * roster of the same type slot. If it still has none, it fails with NO_ROSTER_INFO and is
     * removed from the import list.
     */
    private List<FailMsgVo> validateShiftId(List<DynamicObject> rosterDys, RosterAddLogParam logParam) {
        List<FailMsgVo> failMsgVos = new LinkedList<>();
        if (logParam.operateType == RosterOpTypeEnum.TABLE_IMPORT_PERSON) {
            Iterator<DynamicObject> iterator = rosterDys.iterator();
            while (iterator.hasNext()) {
                DynamicObject rosterDy = iterator.next();
                long shiftId = getShiftId(rosterDy);
                if (shiftId == 0) {
                    Date rosterDate = rosterDy.getDate("rosterdate");
                    Long attFileBoId = getAttFileBoId(rosterDy);
                    String rosterType = rosterDy.getString("rostertype");
                    DynamicObject[] rosterDysFromDb = RosterContext.get()
                                                          .getRosterDys(attFileBoId, rosterDate);
                    DynamicObject rosterDyFromDb = rosterDysFromDb[RosterTypeEnum.PLAN.getValue().equals(rosterType) ? 0 : 1];
                    if (rosterDyFromDb != null && getShiftId(rosterDyFromDb) != 0) {
                        rosterDy.set("shift", rosterDyFromDb.get("shift"));
                    }
                    shiftId = getShiftId(rosterDy);
                    if (shiftId == 0) {
                        FailMsgVo failMsgVo = new FailMsgVo(WTCDynamicObjectUtils.getBaseDataId(rosterDy, "attperson"),
                            attFileBoId, WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd"), rosterType,
                            WTCDynamicObjectUtils.getBaseDataId(rosterDy, "shift"));
                        failMsgVo.setFailMsg(
                            ResManager.loadKDString("排班信息为空，请先排班后再操作。", "RosterKDString_61", "wtc-wts-common"));
                        failMsgVo.setValidateType(RosterValidTypeEnum.NO_ROSTER_INFO.getValidType());
                        failMsgVos.add(failMsgVo);
                        iterator.remove();
                    }
                }
            }
        }
        return failMsgVos;
    }

    /**
     * Table and list imports mark every row as changed before validation starts.
     */
    private void handleRosterDataBeforeValidate(List<DynamicObject> rosterDys, RosterAddLogParam addLogParam) {
        if (StringUtils.equalsAny(addLogParam.operateType.getDetailCode(), RosterOpTypeEnum.TABLE_IMPORT_PERSON.getDetailCode(), RosterOpTypeEnum.LIST_IMPORT_PERSON.getDetailCode())) {
            // 设置有效的数据
            for (DynamicObject rosterDy : rosterDys) {
                rosterDy.set("ischange", true);
            }
        }
    }

    /**
     * For each row that already has an existing roster in the same slot, its boid, id and primary
     * key snapshot are copied from that roster. The row then carries the existing record's
     * identity instead of being a new record.
     */
    private void setBoId(List<DynamicObject> perPersonRosterList) {
        for (DynamicObject rosterDy : perPersonRosterList) {
            long attFileBoId = WTCDynamicObjectUtils.getBaseDataId(rosterDy, "attfilebase");
            Date rosterDate = rosterDy.getDate("rosterdate");
            String rosterType = rosterDy.getString("rostertype");
            DynamicObject[] oldRosterDys = RosterContext.get().getRosterDys(attFileBoId, rosterDate);
            DynamicObject oldRosterDy = oldRosterDys[RosterTypeEnum.PLAN.getValue().equals(rosterType) ? 0 : 1];
            if (oldRosterDy != null) {
                rosterDy.set("boid", oldRosterDy.getLong("boid"));
                rosterDy.getDataEntityState().setPkSnapshotSet(oldRosterDy.getDataEntityState().getPkSnapshotSet());
                rosterDy.set("id", oldRosterDy.getLong("boid"));
            }
        }
    }


    /**
     * Fills date type, date property and holiday on each row from the real work schedule. If there
     * is no schedule, these fields are cleared and validIsExistDateTypeAndDateAttr fails the row
     * later. A supplied holiday date type that differs from the schedule's fails with
     * HOLIDAY_VALID and is removed.
     */
    private List<FailMsgVo> validateHolidayAndSetDateType(List<DynamicObject> perPersonRosterList) {

        List<FailMsgVo> failMsgVos = Lists.newArrayList();
        Iterator<DynamicObject> iterator = perPersonRosterList.iterator();
        while (iterator.hasNext()){
            DynamicObject rosterDy = iterator.next();
            long attFileBoId = WTCDynamicObjectUtils.getBaseDataId(rosterDy, "attfilebase");
            Date rosterDate = rosterDy.getDate("rosterdate");
            String rosterType = rosterDy.getString("rostertype");
            DynamicObject dateTypeDy = rosterDy.getDynamicObject("datetype");
            RosterWorkSchVO workSchVo = RosterContext.get().getRealWorkSch(attFileBoId, rosterDate);
            if (workSchVo == null) {
                rosterDy.set("datetype", null);
                rosterDy.set("dateproperty", null);
                rosterDy.set("datetype_id", null);
                rosterDy.set("dateproperty_id", null);
                continue;
            }
            // When the imported row brings its own date type, only the holiday text and the date
            // property are derived. The date property is copied from that date type.
            if (dateTypeDy != null) {
                if (WTCDynamicObjectUtils.getBaseDataId(dateTypeDy, "dateproperty")
                        == DateAttribute.HOLIDAY.getId()) {
                    if (!HRObjectUtils.equals(workSchVo.getDateType().getId(),
                            dateTypeDy.getLong("id"))) {
                        //如果不一致，则失败记录中记录：节假日的日期类型与系统当天的日期类型不一致，请先调整后再操作！
                        FailMsgVo failMsgVo = new FailMsgVo(
                                WTCDynamicObjectUtils.getBaseDataId(rosterDy, "attperson"), attFileBoId,
                                WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd"), rosterType,
                                WTCDynamicObjectUtils.getBaseDataId(rosterDy, "shift"));
                        failMsgVo.setFailMsg(ResManager.loadKDString(
                                "节假日的日期类型与系统当天的日期类型不一致，请先调整后再操作。",
                                "RosterKDString_60", "wtc-wts-common"));
                        failMsgVo.setValidateType(RosterValidTypeEnum.HOLIDAY_VALID.getValidType());
                        failMsgVos.add(failMsgVo);
                        // 校验失败的数据移除，不再参与后续处理
                        iterator.remove();
                    } else {
                        rosterDy.set("holiday", workSchVo.getHoliday());
                    }
                } else {
                    // A date type whose property is not holiday clears the holiday text to an
                    // empty string.
                    rosterDy.set("holiday", "");
                }
                rosterDy.set("dateproperty", dateTypeDy.get("dateproperty"));
                rosterDy.set("dateproperty_id",
                        WTCDynamicObjectUtils.getBaseDataId(dateTypeDy, "dateproperty"));

            } else {
                // Without a supplied date type, every field comes from the schedule, and the
                // original type and property fields are set only when the schedule has them.
                rosterDy.set("datetype", workSchVo.getDateType().getId());
                rosterDy.set("datetype_id", workSchVo.getDateType().getId());
                rosterDy.set("dateproperty", workSchVo.getDateProp().getId());
                rosterDy.set("dateproperty_id", workSchVo.getDateProp().getId());
                rosterDy.set("holiday", workSchVo.getHoliday());
                if (workSchVo.getOriginDateType() != null) {
                    rosterDy.set("orgindatetype", workSchVo.getOriginDateType().getId());
                    rosterDy.set("orgindatetype_id", workSchVo.getOriginDateType().getId());
                }
                if (workSchVo.getOriginDateProp() != null) {
                    rosterDy.set("orgindateproperty", workSchVo.getOriginDateProp().getId());
                    rosterDy.set("orgindateproperty_id", workSchVo.getOriginDateProp().getId());
                }
            }
        }

        return failMsgVos;
    }

    /**
     * Same order and warn-list handling as the two-argument overload, but each step runs only when
     * its type is in validTypes; null means all. Here a null file also counts as stopped. The
     * permission step additionally requires isControlFileVersionRight and that the parameter does
     * not ignore ATTFILE_PERM_VALID.
     */
    private void validAttFileForRosterDate(RosterValidateResult result, RosterAddLogParam addLogParam, Set<String> validTypes) {
        List<DynamicObject> successList = result.getSuccessList();
        if(CollectionUtils.isEmpty(successList)){
            return;
        }
        LOG.info("RosterValidateService.validAttFileForRosterDate ...start, successList.size:{}",successList.size());
        List<FailMsgVo> warnList = result.getWarnList();
        Map<Long, DynamicObject> attFileBoDyMap = RosterContext.get().getAttFileDyMap();
        String attFilePermFailMsg = String.format(ResManager.loadKDString("未有人员档案权限，不可%1$s。",
                                                                          "RosterValidateService_02",
                                                                          "wtc-wts-business", new Object[0]),
                addLogParam.operateType.getOperateName().loadKDString());
        String attFileEffFailMsg = String.format(ResManager.loadKDString("未有生效的考勤档案，不可%1$s。",
                                                                         "RosterValidateService_04",
                                                                         "wtc-wts-business", new Object[0]),
                addLogParam.operateType.getOperateName().loadKDString());
        String attendStatusFailMsg = String.format(ResManager.loadKDString("档案已停止考勤，不可%1$s。",
                                                                           "RosterValidateService_03",
                                                                           "wtc-wts-business", new Object[0]),
                addLogParam.operateType.getOperateName().loadKDString());
        String attFileDiscardFailMsg = null;
        Iterator<DynamicObject> iterator = successList.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            Long attPersonId = getAttPersonId(dynamicObject);
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate("rosterdate");
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            String rosterType = dynamicObject.getString("rostertype");
            Long shiftBoId = getShiftId(dynamicObject);
            DynamicObject attFileBoDy = attFileBoDyMap.get(attFileBaseBoId);

            if (isValidate(validTypes, RosterValidTypeEnum.ATTFILE_USE_STATUTS_DISCARD.getValidType()) && attFileBoDy != null && "-1".equals(attFileBoDy.getString("usablestatus"))) {
                if (attFileDiscardFailMsg == null) {
                    attFileDiscardFailMsg = String.format(
                            ResManager.loadKDString("档案已废弃，不可%1$s。", "RosterValidateService_19",
                                    "wtc-wts-business", new Object[0]),
                            addLogParam.operateType.getOperateName().loadKDString());
                }
                FailMsgVo failMsgVo = getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
                failMsgVo.setFailMsg(attFileDiscardFailMsg);
                failMsgVo.setValidateType(RosterValidTypeEnum.ATTFILE_USE_STATUTS_DISCARD.getValidType());
                failMsgVo.setMsgLevel("1");
                warnList.add(failMsgVo);
                iterator.remove();
                continue;
            }
            boolean isBeforeEffStartDate = attFileBoDy == null
                    || attFileBoDy.getDate("startdate") == null
                    || rosterDate.before(attFileBoDy.getDate("startdate"));
            if(isValidate(validTypes, RosterValidTypeEnum.ROSTER_BEFORE_ATTFILE_EFFDATE_VALID.getValidType()) && isBeforeEffStartDate) {
                FailMsgVo failMsgVo = getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
                failMsgVo.setFailMsg(attFileEffFailMsg);
                failMsgVo.setValidateType(RosterValidTypeEnum.ROSTER_BEFORE_ATTFILE_EFFDATE_VALID.getValidType());
                failMsgVo.setMsgLevel("1");
                warnList.add(failMsgVo);
                iterator.remove();
                continue;
            }
            boolean attStop = attFileBoDy == null
                    || attFileBoDy.getDate("enddate") == null
                    || rosterDate.after(attFileBoDy.getDate("enddate"));
            if(isValidate(validTypes, RosterValidTypeEnum.ATTFILE_STATUS_VALID.getValidType()) && attStop) {
                FailMsgVo failMsgVo = getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
                failMsgVo.setFailMsg(attendStatusFailMsg);
                failMsgVo.setValidateType(RosterValidTypeEnum.ATTFILE_STATUS_VALID.getValidType());
                failMsgVo.setMsgLevel("1");
                warnList.add(failMsgVo);
                iterator.remove();
                continue;
            }
            // Permission versions are read from the context only when the step is enabled.
            if (isValidate(validTypes, RosterValidTypeEnum.ATTFILE_PERM_VALID.getValidType()) && addLogParam.isControlFileVersionRight() && !addLogParam.getIgnoreValidaTypes().contains(RosterValidTypeEnum.ATTFILE_PERM_VALID.getValidType())) {
                List<DynamicObject> attFileBaseList = RosterContext.get().getAttFileHasRightVersionsDyMap().get(attFileBaseBoId);
                if (CollectionUtils.isEmpty(attFileBaseList) || !hasRosterDateAttFileBasePerm(attFileBaseList, rosterDate)) {
                    FailMsgVo failMsgVo = getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
                    failMsgVo.setFailMsg(attFilePermFailMsg);
                    failMsgVo.setValidateType(
                            RosterValidTypeEnum.ATTFILE_PERM_VALID.getValidType());
                    failMsgVo.setMsgLevel("1");
                    warnList.add(failMsgVo);
                    iterator.remove();

                }
            }
        }
    }

    /**
     * A row fails when there is no work schedule or no existing plan roster in slot 0 for the day.
     * If the holiday check is enabled, a new row whose date property is holiday must also carry
     * the same date type as that existing plan roster.
     */
    private void validIsRelateWorkSch(RosterValidateResult result, RosterAddLogParam addLogParam, Set<String> validTypes) {
        List<DynamicObject> successList = result.getSuccessList();
        if(CollectionUtils.isEmpty(successList)){
            return;
        }
        String failMsg = String.format(ResManager.loadKDString("当日未存在日期属性与日期类型，不可%1$s，请确认当日是否已关联工作日程表。","RosterValidateService_07", "wtc-wts-business", new Object[0]),addLogParam.operateType.getOperateName().loadKDString());
        List<FailMsgVo> failList = result.getFailList();
        Iterator<DynamicObject> dynamicObjectIterator = successList.iterator();
        while (dynamicObjectIterator.hasNext()) {
            DynamicObject dynamicObject = dynamicObjectIterator.next();
            Long attPersonId = getAttPersonId(dynamicObject);
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate("rosterdate");
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            String rosterType = dynamicObject.getString("rostertype");
            Long shiftBoId = getShiftId(dynamicObject);
            DynamicObject[] rosterDys = RosterContext.get().getRosterDys(attFileBaseBoId, rosterDate);
            DynamicObject planRoster = rosterDys[0];
            RosterWorkSchVO workSchVO = RosterContext.get().getWorkSchVo(attFileBaseBoId, rosterDate);
            if (workSchVO == null || planRoster == null) {
                FailMsgVo failMsgVo = getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
                failMsgVo.setValidateType(RosterValidTypeEnum.DATETYPE_AND_DATEATTR_VALID.getValidType());
                failMsgVo.setFailMsg(failMsg);
                failList.add(failMsgVo);
                dynamicObjectIterator.remove();
                continue;
            }
            if (!isValidate(validTypes, RosterValidTypeEnum.HOLIDAY_VALID.getValidType())) {
                continue;
            }

            // The holiday comparison only applies when the new row's date property is the holiday
            // attribute; other rows pass once the schedule and plan exist.
            long newDatePropId = WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "dateproperty");
            if (newDatePropId == DateAttribute.HOLIDAY.getId()) {
                long dateTypeId = WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "datetype");
                long oldDateTypeId = WTCDynamicObjectUtils.getBaseDataId(planRoster, "datetype");
                if (oldDateTypeId != dateTypeId) {
                    FailMsgVo failMsgVo = getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
                    failMsgVo.setValidateType(RosterValidTypeEnum.HOLIDAY_VALID.getValidType());
                    failMsgVo.setFailMsg(ResManager.loadKDString("节假日的日期类型与系统当天的日期类型不一致，请先调整后再操作。", "RosterKDString_60", "wtc-wts-common"));
                    failList.add(failMsgVo);
                    dynamicObjectIterator.remove();
                }
            }

        }
    }

    /**
     * Fails rows whose existing roster in the same type slot is locked. A batch-person lock
     * operation passes, and so does a swap bill when the allowSwInLock system parameter is on.
     */
    private void validRosterLock(RosterValidateResult result, RosterAddLogParam addLogParam) {
        List<DynamicObject> successList = result.getSuccessList();
        if (CollectionUtils.isEmpty(successList)) {
            return;
        }
        LOG.info("RosterValidateService.validRosterComplete ...start , successList.size:{}", successList.size());

        List<FailMsgVo> failList = result.getFailList();
        Iterator<DynamicObject> iterator = successList.iterator();
        boolean isBatchOpera = RosterOpTypeEnum.BATCH_ROSTER_PERSON.getDetailCode().equals(addLogParam.operateType.getDetailCode());
        boolean isRosterSws = RosterOpTypeEnum.SW_SHIFT_BILL.getDetailCode().equals(addLogParam.operateType.getDetailCode());
        boolean isAllowSwInLock = isRosterSws && RosterSysParamQueryUtil.allowSwInLock();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            Long attPersonId = getAttPersonId(dynamicObject);
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate("rosterdate");
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            String rosterType = dynamicObject.getString("rostertype");
            Long shiftBoId = getShiftId(dynamicObject);
            DynamicObject[] rosterDys = RosterContext.get().getRosterDys(attFileBaseBoId, rosterDate);
            DynamicObject personRoster = rosterDys[ RosterTypeEnum.PLAN.getValue().equals(rosterType) ? 0 : 1];
            if (personRoster == null) {
                continue;
            }
            boolean isLocked = personRoster.getBoolean("islock");
            boolean isLockOperate = isBatchOpera && dynamicObject.getBoolean("islock");
            FailMsgVo failMsgVo = getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr, rosterType, shiftBoId);
            if (isLocked && !isLockOperate && !(isRosterSws && isAllowSwInLock)) {
                failMsgVo.setFailMsg(String.format(
                        ResManager.loadKDString("%1$s排班已锁定，不可%2$s。", "RosterValidateService_06",
                                "wtc-wts-business", new Object[0]),
                        RosterTypeEnum.getDesc(rosterType), addLogParam.operateType.getOperateName().loadKDString()));
                failMsgVo.setValidateType(RosterValidTypeEnum.LOCK_STATUS_VALID.getValidType());
                failList.add(failMsgVo);
                iterator.remove();
            }
        }
    }

    /**
     * Two-stage shift permission as in the other overload, with each stage switchable by
     * validTypes. When the operator stage is off, the authorized map is built from the admin orgs
     * affiliated with every file version in the context, so the file-level stage can still run
     * without the operator's rights.
     */
    private void validShiftPerm(RosterValidateResult result, RosterAddLogParam addLogParam, Set<String> validTypes) {
        List<DynamicObject> successList = result.getSuccessList();
        if(CollectionUtils.isEmpty(successList)){
            return;
        }
        boolean shiftGrpAuth = RosterService.getInstance().getShiftGrpAuth();
        boolean isValidateOperator = isValidate(validTypes, RosterValidTypeEnum.SHIFT_GROUP_PERM_VALID.getValidType());
        Map<Long, Set<Long>> shiftIdOfHasRightMap;
        Map<String, String> paramMap = Maps.newHashMap();
        paramMap.put("checkRightAppId", addLogParam.getCheckRightAppId());
        if (isValidateOperator) {
            shiftIdOfHasRightMap = ShiftGroupService.getInstance().getAuthShiftOfAdminOrg(paramMap);
        } else {
            Map<Long, List<DynamicObject>> attFileVersionsDyMap = RosterContext.get().getAttFileVersionsDyMap();
            Set<Long> adminOrgIds = attFileVersionsDyMap.values().stream().flatMap(List::stream)
                    .map(attFileVersionDy-> WTCDynamicObjectUtils.getBaseDataId(attFileVersionDy, "affiliateadminorg"))
                    .collect(Collectors.toSet());
            // The map covers all versions of the context's files, not only those valid on the
            // roster dates.
            shiftIdOfHasRightMap = ShiftGroupService.getInstance().getShiftIdsByAdminOrgIds(adminOrgIds);
        }
        Set<Long> shiftIdOfHasRightSet = shiftIdOfHasRightMap.values().stream().flatMap(Set::stream).collect(Collectors.toSet());

        LOG.info("RosterValidateService.validShiftPerm ...start, successList.size:{}",successList.size());
        List<FailMsgVo> failMsgVos = Lists.newArrayList();

        Iterator<DynamicObject> iterator = successList.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            Long attPersonId = getAttPersonId(dynamicObject);
            Long attFileBaseBoId = getAttFileBoId(dynamicObject);
            Date rosterDate = dynamicObject.getDate("rosterdate");
            String rosterDateStr = WTCDateUtils.date2Str(rosterDate, "yyyy-MM-dd");
            String rosterType = dynamicObject.getString("rostertype");
            Long shiftBoId = getShiftId(dynamicObject);


            if (shiftBoId == 0) {
                continue;
            }

            //判断是否有该班次的使用权限
            if (isValidateOperator && (CollectionUtils.isEmpty(shiftIdOfHasRightSet) || !shiftIdOfHasRightSet.contains(shiftBoId))) {
                FailMsgVo failMsgVo = getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr, rosterType,shiftBoId);
                failMsgVo.setValidateType(RosterValidTypeEnum.SHIFT_GROUP_PERM_VALID.getValidType());
                failMsgVos.add(failMsgVo);
                iterator.remove();
                continue;
            }

            if (!shiftGrpAuth || !isValidate(validTypes, RosterValidTypeEnum.SHIFT_GROUP_FILE_PERM_VALID.getValidType())) {
                continue;
            }

            // 换班单：班次与已有排班相同时不校验
            if (addLogParam.operateType == RosterOpTypeEnum.SW_SHIFT_BILL) {
                DynamicObject[] rosterDys = RosterContext.get().getRosterDys(attFileBaseBoId, rosterDate);
                DynamicObject oldRosterDy = rosterDys[RosterTypeEnum.ACTUAL.getValue().equals(rosterType) ? 1 : 0];
                if (oldRosterDy != null && HRObjectUtils.equals(getShiftId(oldRosterDy), shiftBoId)) {
                    continue;
                }
            }
            //判断是否有被排班人员的使用权限
            DynamicObject attFileVersionDy = RosterContext.get()
                    .getAttFileVersionDy(attFileBaseBoId, rosterDate, rosterDate, false);
            // As in the other overload, a missing file version or an org without authorized shifts
            // fails the row with SHIFT_GROUP_FILE_PERM_VALID.
            Set<Long> shiftIds = attFileVersionDy == null ? null : shiftIdOfHasRightMap.get(WTCDynamicObjectUtils.getBaseDataId(attFileVersionDy, "affiliateadminorg"));
            if (shiftIds != null && shiftIds.contains(shiftBoId)) {
                continue;
            }

            FailMsgVo failMsgVo = getFailMsgVo(attPersonId, attFileBaseBoId, rosterDateStr,rosterType,shiftBoId);
            failMsgVo.setValidateType(RosterValidTypeEnum.SHIFT_GROUP_FILE_PERM_VALID.getValidType());
            failMsgVos.add(failMsgVo);
            iterator.remove();
        }

        if(!failMsgVos.isEmpty()){
            Set<Long> shiftBoIdSet = failMsgVos.stream()
                                                    .map(FailMsgVo::getShiftBoId)
                                                    .collect(Collectors.toSet());
            Map<Long, Tuple<String, String>> shiftInfoMap = WTCDynamicObjectUtils.queryIdNumberMap("wtbd_shift",
                shiftBoIdSet);
            for (FailMsgVo failMsgVo: failMsgVos) {
                Tuple<String, String> shiftInfo = shiftInfoMap.get(failMsgVo.getShiftBoId());
                if (RosterValidTypeEnum.SHIFT_GROUP_PERM_VALID.getValidType().equals(failMsgVo.getValidateType())) {
                    failMsgVo.setFailMsg(String.format(
                        ResManager.loadKDString("%1$s: 您未有该班次使用权限，不可%2$s。",
                            "RosterValidateService_05",
                            "wtc-wts-business", new Object[0]),
                        shiftInfo == null ? "" : String.format("%s %s", shiftInfo.getKey(), shiftInfo.getValue()),
                        addLogParam.operateType.getOperateName().loadKDString()));
                } else {
                    failMsgVo.setFailMsg(ResManager.loadKDString("%1$s: 被排班人未有该班次使用权限，请先将该班次添加至班次组并分配给该人员所属挂靠行政组织后再重新操作。",
                        "RosterValidateService_18",
                        "wtc-wts-business", new Object[] {shiftInfo == null ? "" : String.format("%s %s", shiftInfo.getKey(), shiftInfo.getValue())}));
                }

            }
        }
        result.getFailList().addAll(failMsgVos);
    }

    /**
     * Runs only the check types contained in validTypes; a null set runs all of them. The order
     * is: frozen, file dates, work schedule and holiday, completion, lock, shift earliest date,
     * shift permission, extension plugin, hours plugin and overlap. The caller must have a
     * RosterContext open.
     */
    public RosterValidateResult validateInTypes(List<DynamicObject> rosterDyList, RosterAddLogParam addLogParam, Set<String> validTypes) {
        if (CollectionUtils.isEmpty(rosterDyList)) {
            LOG.info("RosterValidateService.validateInTypes dynamicObjectList is empty");
            return new RosterValidateResult();
        }
        LOG.info("RosterValidateService.validateInTypes.start:{}", addLogParam.operateType);
        RosterValidateResult result;
        if (isValidate(validTypes, RosterValidTypeEnum.FROZEN_VALID.getValidType())) {
            Set<Long> attFileBaseBoIdSet = getAttFileBoIds(rosterDyList);
            result = validRosterDateFrozenStatus(rosterDyList, attFileBaseBoIdSet, addLogParam.operateType);
        } else {
            // With the frozen check off, the input list becomes the success list directly.
            result = new RosterValidateResult(rosterDyList, new ArrayList<>(10));
        }

        validAttFileForRosterDate(result, addLogParam, validTypes);

        validIsRelateWorkSch(result, addLogParam, validTypes);

        if (isValidate(validTypes, RosterValidTypeEnum.COMPLETE_STATUS_VALID.getValidType())) {
            validRosterComplete(result, addLogParam.operateType);
        }
        if (isValidate(validTypes, RosterValidTypeEnum.LOCK_STATUS_VALID.getValidType())) {
            validRosterLock(result, addLogParam);
        }
        if (isValidate(validTypes, RosterValidTypeEnum.SHIFT_FIRST_BSED_VALID.getValidType())) {
            validShiftEarliestEffDate(result);
        }
        validShiftPerm(result, addLogParam, validTypes);

        if (isValidate(validTypes, RosterValidTypeEnum.VALIDATE_EXT.getValidType())) {
            validateRosterForExt(result, addLogParam);
        }

        // Existing shift-bearing rows in the context are collected the same way as at the end of
        // validSelfRosterInfo.
        Map<Long, Map<Date, DynamicObject[]>> rosterDyMap = RosterContext.get().getRosterDyMap();
        DynamicObject[] alreadyExistPersonRosterData = rosterDyMap.values().stream()
                .flatMap(map -> map.values().stream())
                .flatMap(Arrays::stream)
                .filter(Objects::nonNull)
                .filter(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "shift") != 0L)
                .toArray(DynamicObject[]::new);

        if (isValidate(validTypes, RosterValidTypeEnum.VALIDATE_HOURS_EXT.getValidType())) {
            validateRosterExtPlugin(result, alreadyExistPersonRosterData, addLogParam, rosterDyList);
        }

        if (isValidate(validTypes, RosterValidTypeEnum.SHIFT_OVERLAP_VALID.getValidType())) {
            // No set-aside deletions exist on this path, so an empty list is passed.
            validShiftIntersection(result, alreadyExistPersonRosterData, new ArrayList<>(0));
        }

        return result;
    }

    private RosterValidateResult validateForSws(List<DynamicObject> rosterDyList, RosterAddLogParam addLogParam) {
        // Swap bills run this list minus any types the log parameter ignores.
        // SHIFT_GROUP_PERM_VALID is not listed, so validShiftPerm builds its map from file admin
        // orgs instead of from the operator's rights.
        RosterValidTypeEnum[] validTypeEnums = new RosterValidTypeEnum[]{
                RosterValidTypeEnum.FROZEN_VALID,
                RosterValidTypeEnum.ATTFILE_USE_STATUTS_DISCARD,
                RosterValidTypeEnum.ROSTER_BEFORE_ATTFILE_EFFDATE_VALID,
                RosterValidTypeEnum.ATTFILE_STATUS_VALID,
                RosterValidTypeEnum.DATETYPE_AND_DATEATTR_VALID,
                RosterValidTypeEnum.HOLIDAY_VALID,
                RosterValidTypeEnum.COMPLETE_STATUS_VALID,
                RosterValidTypeEnum.LOCK_STATUS_VALID,
                RosterValidTypeEnum.SHIFT_FIRST_BSED_VALID,
                RosterValidTypeEnum.SHIFT_GROUP_FILE_PERM_VALID,
                RosterValidTypeEnum.VALIDATE_EXT,
                RosterValidTypeEnum.VALIDATE_HOURS_EXT,
                RosterValidTypeEnum.SHIFT_OVERLAP_VALID
        };
        Set<String> ignoreValidaTypes = addLogParam.getIgnoreValidaTypes();
        Set<String> validTypes = Arrays.stream(validTypeEnums)
                .map(RosterValidTypeEnum::getValidType)
                .filter(validType -> !ignoreValidaTypes.contains(validType))
                .collect(Collectors.toSet());
        // Boids are assigned before validation, so later steps see the rows as the existing
        // records they replace.
        setBoId(rosterDyList);
        return validateInTypes(rosterDyList, addLogParam, validTypes);
    }

    private boolean isValidate(Set<String> validTypes, String validateType) {
        // A null set means every check is enabled.
        return validTypes == null || validTypes.contains(validateType);
    }

    /**
     * 是否为档案未生效或已停止考勤的提示
     * @param failMsgVo
     * @return
     */
    public boolean isUnEffectFileMsg(FailMsgVo failMsgVo) {
        // True only for the "before file effective date" and "attendance stopped" types. A null
        // record returns false.
        if (failMsgVo == null) {
            return false;
        }
        return RosterValidTypeEnum.ROSTER_BEFORE_ATTFILE_EFFDATE_VALID.getValidType().equals(failMsgVo.getValidateType())
                || RosterValidTypeEnum.ATTFILE_STATUS_VALID.getValidType().equals(failMsgVo.getValidateType());
    }
}
