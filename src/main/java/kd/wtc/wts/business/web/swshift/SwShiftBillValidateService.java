/*
 * Runs the validation rules for shift-change bills and turns each failure into a SwValidateMsgVo
 * tied to a bill and, where possible, to one entry row. Each rule is an enum constant that pairs a
 * type code with a method of the single bean instance. validate calls fillBillEntryInfo on the
 * shared SwShiftBillContext and then runs the chosen constants in list order. Every rule reads the
 * same context and returns its own messages. Failures are also appended to the context's message
 * list, so later rules (overlap and other-entry checks) can see which bills already failed; this
 * makes the order of the list matter.
 */
package kd.wtc.wts.business.web.swshift;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.billservice.attfile.BillAttFileService;
import kd.wtc.wtbs.business.web.billservice.baseset.BillBaseStateLessService;
import kd.wtc.wtbs.common.bill.BillCommonKDString;
import kd.wtc.wtbs.common.enums.DateAttribute;
import kd.wtc.wtbs.common.enums.bill.BaseSetUnitTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillAdvanceAfterEnum;
import kd.wtc.wtbs.common.enums.bill.BillAdvanceAfterFieldEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.attfile.FileEmpPosOrgRelDto;
import kd.wtc.wtbs.common.model.billservice.BillPeriodInfoResp;
import kd.wtc.wtbs.common.model.billservice.BillServiceAdvAfterResp;
import kd.wtc.wtbs.common.model.billservice.BillServiceBaseNewSetInfo;
import kd.wtc.wtbs.common.model.common.DateType;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.Tuples;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.ImmutableMap;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wts.business.web.roster.RosterDataService;
import kd.wtc.wts.business.web.roster.RosterService;
import kd.wtc.wts.business.web.roster.RosterValidateService;
import kd.wtc.wts.business.web.swshift.model.SwShiftBillContext;
import kd.wtc.wts.business.web.swshift.model.SwValidateMsgVo;
import kd.wtc.wts.business.web.util.WTSDateUtils;
import kd.wtc.wts.common.constants.swshift.SwShiftBillKDString;
import kd.wtc.wts.common.model.roster.FailMsgVo;
import kd.wtc.wts.common.model.roster.RosterValidateResult;
import kd.wtc.wts.common.model.roster.ShiftInfoVo;

/**
 * 换班 校验
 */
public class SwShiftBillValidateService {

    private static final Log LOG = LogFactory.getLog(SwShiftBillValidateService.class);

    /**
     * Bean instance returned by getInstance; the enum lambdas below call their rule methods on it.
     */
    private static final SwShiftBillValidateService INS = WTCAppContextHelper.getBean(SwShiftBillValidateService.class);

    /**
     * For each advance/after kind, the names of the three base-set fields that hold the control
     * flag, the offset value and the offset unit; filled once in the static block and handed to
     * checkAdvanceAfter so it knows where to read each limit.
     */
    private static final Map<BillAdvanceAfterEnum, Map<BillAdvanceAfterFieldEnum, String>> SW_ADVANCE_MAP = Maps
            .newHashMapWithExpectedSize(3);

    /**
     * Codes that are not run as part of the common list: the three advance/repair codes only label
     * messages produced by PRE_AFTER_SUBMIT, MATCH_RULE and MATCH_PLAN only label messages from
     * MATCH_BASESET, and OTHER_ENTRY_ERR depends on messages gathered by the other rules.
     */
    private static final Set<SwShiftValidateEnum> SINGLE_VALIDATE_ENUM_SET = Sets
            .newHashSet(SwShiftValidateEnum.EARLIEST_PRE_SUBMIT,
                    SwShiftValidateEnum.LATEST_PRE_SUBMIT,
                    SwShiftValidateEnum.REPAIR_SUBMIT,
                    SwShiftValidateEnum.MATCH_RULE,
                    SwShiftValidateEnum.MATCH_PLAN,
                    SwShiftValidateEnum.OTHER_ENTRY_ERR);

    /**
     * Every constant not in SINGLE_VALIDATE_ENUM_SET, in declaration order; because
     * validateInTypes runs rules in list order, this order also fixes which rule reports first
     * when interruption is on.
     */
    public static final List<SwShiftValidateEnum> COMMON_VALIDATE_ENUM = Collections.unmodifiableList(Arrays
            .stream(SwShiftValidateEnum.values()).filter(em -> !SINGLE_VALIDATE_ENUM_SET.contains(em))
            .collect(Collectors.toList()));

    static {
        // ADVANCE reads isahead/maxaheadtime/aheadperiod, MAX_ADVANCE reads
        // isaheadmax/aheadmaxval/aheadmaxunit, and AFTER reads isrepair/maxrepairtime/repairperiod
        // from the same base-set record.
        SW_ADVANCE_MAP.put(BillAdvanceAfterEnum.ADVANCE,
                ImmutableMap.of(BillAdvanceAfterFieldEnum.CTRL, "isahead",
                        BillAdvanceAfterFieldEnum.OFFSET, "maxaheadtime",
                        BillAdvanceAfterFieldEnum.UNIT, "aheadperiod"));
        SW_ADVANCE_MAP.put(BillAdvanceAfterEnum.MAX_ADVANCE,
                ImmutableMap.of(BillAdvanceAfterFieldEnum.CTRL, "isaheadmax",
                        BillAdvanceAfterFieldEnum.OFFSET, "aheadmaxval",
                        BillAdvanceAfterFieldEnum.UNIT, "aheadmaxunit"));
        SW_ADVANCE_MAP.put(BillAdvanceAfterEnum.AFTER,
                ImmutableMap.of(BillAdvanceAfterFieldEnum.CTRL, "isrepair",
                        BillAdvanceAfterFieldEnum.OFFSET, "maxrepairtime",
                        BillAdvanceAfterFieldEnum.UNIT, "repairperiod"));
    }

    /**
     * Shared entry point; all callers get the same bean held in INS.
     */
    public static SwShiftBillValidateService getInstance() {
        return INS;
    }

    /**
     * Each constant carries a type code, which is written into every message it yields and matched
     * against the context's ignore list, and an optional rule; a null rule is skipped by
     * validateInTypes.
     */
    public enum SwShiftValidateEnum {

        /**
         * The lambdas read INS only when they are called, so the enum can be loaded before the
         * bean lookup has run, as long as no rule is called that early.
         */
        DATA_COMPLETE("10", SwShiftBillContext -> INS.validateDataComplete(SwShiftBillContext)),
        MATCH_BASESET("20", SwShiftBillContext -> INS.validateConfig(SwShiftBillContext)),
        /**
         * Rule-less codes: validateConfig and validatePreOrRepairSubmit use them only to label
         * their messages.
         */
        MATCH_RULE("21", null),
        MATCH_PLAN("22", null),
        MATCH_SW_SHIFT_TYPE("30", SwShiftBillContext -> INS.validateSwShiftType(SwShiftBillContext)),
        FROM_FILE("40", SwShiftBillContext -> INS.validateAttFile(SwShiftBillContext, true)),
        TO_FILE("50", SwShiftBillContext -> INS.validateAttFile(SwShiftBillContext, false)),
        REPEAT_BILL("60", SwShiftBillContext -> INS.validateRepeat(SwShiftBillContext)),
        ROSTER_DATA("70", SwShiftBillContext -> INS.validateRosterData(SwShiftBillContext)),
        PRE_AFTER_SUBMIT("80", SwShiftBillContext -> INS.validatePreOrRepairSubmit(SwShiftBillContext)),
        EARLIEST_PRE_SUBMIT("801", null),
        LATEST_PRE_SUBMIT("802", null),
        REPAIR_SUBMIT("803", null),
        ALLOWROSTERTYPE("90", SwShiftBillContext -> INS.validateAllowRosterType(SwShiftBillContext)),
        PLAN_ROSTER_COMPLETE("100", SwShiftBillContext -> INS.validateRosterPlanComplete(SwShiftBillContext)),
        ROSTER_LOCK("110", SwShiftBillContext -> INS.validateRosterLock(SwShiftBillContext)),
        SAME_ADMINORG("120", SwShiftBillContext -> INS.validateAffiliationAdminOrg(SwShiftBillContext)),
        SHIFT_EFFECTIVE("130", SwShiftBillContext -> INS.validateShiftEffective(SwShiftBillContext)),
        SHIFT_USE_RIGHT("140", SwShiftBillContext -> INS.validateShiftRight(SwShiftBillContext)),
        ALLOW_DATETYPE_ADJ("150", SwShiftBillContext -> INS.validateAllowAdjDateType(SwShiftBillContext)),
        HOLIDAY_EX("160", SwShiftBillContext -> INS.validateHoliday(SwShiftBillContext)),
        REASON_MUST("170", SwShiftBillContext -> INS.validateReasonMust(SwShiftBillContext)),
        SHIFT_OVERLAP("180", SwShiftBillContext -> INS.validateShiftOverLap(SwShiftBillContext)),
        ATTACH_MUST("190", SwShiftBillContext -> INS.validateAttachmentMust(SwShiftBillContext)),
        /**
         * Declared before WORK_EXPERIENCE although its code is higher; it is excluded from
         * COMMON_VALIDATE_ENUM, so a caller that wants it must list it after the other rules.
         */
        OTHER_ENTRY_ERR("210", SwShiftBillContext -> INS.validateOtherBillErr(SwShiftBillContext)),
        WORK_EXPERIENCE("200", SwShiftBillContext -> INS.validateWorkExperience(SwShiftBillContext)),
        NOTIN_WORK_EXPERIENCE("220", SwShiftBillContext -> INS.validateNotInWorkExperience(SwShiftBillContext));

        /**
         * Numeric text code such as "10" or "801"; the ignore list compares against this text, not
         * the constant name.
         */
        private final String validateType;
        private final SwShiftBillValidate swShiftBillValidate;

        SwShiftValidateEnum(String validateType, SwShiftBillValidate swShiftBillValidate) {
            this.validateType = validateType;
            this.swShiftBillValidate = swShiftBillValidate;
        }

        public String getValidateType() {
            return this.validateType;
        }
    }

    /**
     * Contract for one rule: read the prepared context and return the failure messages, or an
     * empty list when nothing fails.
     */
    public interface SwShiftBillValidate {

        List<SwValidateMsgVo> valdiate(SwShiftBillContext swShiftBillContext);

    }

    /**
     * 对指定的validateEnums 做校验
     * @param swShiftBillContext
     * @param validateEnums
     * @param isInterrupt 是否中断, true不再执行后续校验,false继续执行后续校验，直到所有类型校验执行完
     * @return
     */
    public List<SwValidateMsgVo> validate(SwShiftBillContext swShiftBillContext,
            List<SwShiftValidateEnum> validateEnums, boolean isInterrupt) {
        // Logs only the primary keys of the bills, not their contents, plus the requested rule
        // list and the interrupt flag.
        if (LOG.isInfoEnabled()) {
            LOG.info("SwShiftBillValidateService.validate.params:{},{},{}",
                    swShiftBillContext.getBillDys().stream().map(DataEntityBase::getPkValue)
                            .collect(Collectors.toList()),
                    validateEnums, isInterrupt);
        }
        try {
            return validateInTypes(swShiftBillContext, validateEnums, isInterrupt);
        } catch (Exception ex) {
            LOG.error("SwShiftBillValidateService.validate.error", ex);
            // Any failure, including a KDBizException raised inside a rule, is logged with its
            // stack and rethrown as a new KDBizException that carries only the message text.
            throw new KDBizException(ex.getMessage());
        }

    }

    private List<SwValidateMsgVo> validateInTypes(SwShiftBillContext swShiftBillContext,
            List<SwShiftValidateEnum> validateEnums, boolean isInterrupt) {
        // With no bills there is nothing to prepare, so fillBillEntryInfo is not called and an
        // empty list is returned.
        if (swShiftBillContext.getBillDys().isEmpty()) {
            return new ArrayList<>(0);
        }
        // Must run before any rule, because every rule reads the entry rows and lookup maps that
        // this call loads into the context.
        swShiftBillContext.fillBillEntryInfo();
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (SwShiftValidateEnum validateEnum : validateEnums) {
            // A rule is skipped when it has no method or when its code, such as "60", is in the
            // context's ignore list.
            if (validateEnum.swShiftBillValidate == null || (swShiftBillContext.getIgnoreValidateTypes() != null
                    && swShiftBillContext.getIgnoreValidateTypes().contains(validateEnum.getValidateType()))) {
                continue;
            }
            List<SwValidateMsgVo> currFailMsgs = validateEnum.swShiftBillValidate.valdiate(swShiftBillContext);
            // When interrupting, the first rule that fails returns only its own messages; they are
            // not added to the context list, and earlier rules had all passed, so nothing else is
            // lost.
            if (!currFailMsgs.isEmpty() && isInterrupt) {
                return currFailMsgs;
            }
            failMsgs.addAll(currFailMsgs);
            // The messages are kept on the context too, so later rules such as SHIFT_OVERLAP and
            // OTHER_ENTRY_ERR can see what has already failed during this run.
            swShiftBillContext.getSwValidateMsgVos().addAll(currFailMsgs);
        }
        return failMsgs;

    }

    /**
     * 校验换班生成的排班与既有排班的班次是否重叠
     * @param context
     */
    public List<SwValidateMsgVo> validateShiftOverLap(SwShiftBillContext context) {
        // Bills that already have a message from an earlier rule are skipped, so that generating
        // roster rows from bad data does not add overlap errors on top.
        Set<Long> alreadyFailBillIdSet = context.getSwValidateMsgVos().stream()
                .map(SwValidateMsgVo::getBillId).collect(Collectors.toSet());
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        Map<Long, List<DynamicObject>> groupByBillMap = context.getGroupByBillMap();
        Map<Long, DynamicObject> billDyMap = context.getBillDyMap();
        // Existing normal roster rows form the baseline that the new rows are checked against; the
        // array is built once and reused for every bill.
        DynamicObject[] existRosterDys = context.getNormalAttRosterDys().toArray(new DynamicObject[0]);
        // Shift history is loaded once for all shifts in the context and shared across bills.
        List<ShiftInfoVo> shiftInfoVos = RosterDataService.getInstance()
                .queryShiftHisInfoByBoId(context.getShiftDyMap().keySet());
        List<FailMsgVo> failList = new ArrayList<>(0);
        for (Map.Entry<Long, List<DynamicObject>> billEntry : groupByBillMap.entrySet()) {
            // A bill is also skipped when its entries are grouped under an id that has no bill
            // record in billDyMap.
            if (alreadyFailBillIdSet.contains(billEntry.getKey()) || !billDyMap.containsKey(billEntry.getKey())) {
                continue;
            }
            if (shiftInfoVos == null) {
                shiftInfoVos = RosterDataService.getInstance()
                        .queryShiftHisInfoByBoId(context.getShiftDyMap().keySet());
            }
            // Each entry can yield detail rows for both persons, hence the initial capacity of
            // twice the entry count.
            List<DynamicObject> detailDys = new ArrayList<>(billEntry.getValue().size() * 2);
            for (DynamicObject billEntryDy : billEntry.getValue()) {
                detailDys.addAll(
                        SwShiftBillService.getInstance().genDetailDys(billDyMap.get(billEntry.getKey()), billEntryDy,
                                null));
            }
            // The bill's own detail rows are turned into the roster rows they would create, so
            // each bill's new rows are checked against the existing roster separately rather than
            // against other bills in the batch.
            List<DynamicObject> rosterDys = SwShiftBillService.getInstance().genRosterDys(context, detailDys);
            RosterValidateResult rosterValidateResult = new RosterValidateResult();
            rosterValidateResult.setSuccessList(rosterDys);
            // The candidate rows are passed in as the success list; validShiftOverLap moves
            // overlapping ones into the fail list, which is collected across all bills.
            RosterValidateService.getInstance()
                    .validShiftOverLap(rosterValidateResult, existRosterDys, new ArrayList<>(0), shiftInfoVos);
            failList.addAll(rosterValidateResult.getFailList());
        }
        if (!failList.isEmpty()) {
            // Failures are keyed as "fileBoId_rosterDate", for example "12_<date text>", so they
            // can be matched back to entry rows; the date part must be in the same text form that
            // defaultDate2Str gives for the entry dates.
            Map<String, List<FailMsgVo>> failMsgMap = failList.stream()
                    .collect(Collectors.groupingBy(msg -> msg.getAttFileBaseBoId() + "_" + msg.getRosterDate()));
            // Each entry is looked up for both sides: the source file on swdate and the target
            // file on todate, so an overlap on either person's day is reported on that entry.
            for (DynamicObject billEntryDy : context.getBillEntryDys()) {
                Date swDate = billEntryDy.getDate("swdate");
                long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
                addShiftOverLapMsg(failMsgs, failMsgMap, billEntryDy, swDate, fromFileBoId);

                Date toDate = billEntryDy.getDate("todate");
                long toFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");
                addShiftOverLapMsg(failMsgs, failMsgMap, billEntryDy, toDate, toFileBoId);
            }
        }
        return failMsgs;
    }

    private void addShiftOverLapMsg(List<SwValidateMsgVo> failMsgs, Map<String, List<FailMsgVo>> failMsgMap,
            DynamicObject billEntryDy, Date toDate, long toFileBoId) {
        // Used for both the source and the target side; a side with no date or file id of 0 gets
        // no lookup, and each overlap found for that file and day adds one message.
        if (toDate != null && toFileBoId != 0) {
            List<FailMsgVo> failMsgVos = failMsgMap.get(toFileBoId + "_" + WTSDateUtils.defaultDate2Str(toDate));
            if (failMsgVos != null) {
                for (FailMsgVo failMsgVo : failMsgVos) {
                    failMsgs.add(
                            getFailMsgVo(billEntryDy, failMsgVo.getFailMsg(), SwShiftValidateEnum.SHIFT_OVERLAP.getValidateType()));
                }
            }
        }
    }

    /**
     * Checks required fields per entry and collects one message per missing field, so one entry
     * can get several messages. swtype "1" needs only its own new shift and date type; the
     * two-person types also need the target date, target file and a swap scope. After the entry
     * loop, bills without any entry get a bill-level message.
     */
    public List<SwValidateMsgVo> validateDataComplete(SwShiftBillContext context) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : context.getBillEntryDys()) {
            Date swDate = billEntryDy.getDate("swdate");
            if (swDate == null) {
                addEmptyFieldTip(failMsgs, billEntryDy, "swdate");
            }
            String fromRosterType = billEntryDy.getString("fromrostertype");
            if (HRStringUtils.isEmpty(fromRosterType)) {
                addEmptyFieldTip(failMsgs, billEntryDy, "fromrostertype");
            }

            // Without a swtype the type-specific checks cannot be chosen, so the entry stops here
            // after its first three checks.
            String swType = billEntryDy.getString("swtype");
            if (HRStringUtils.isEmpty(swType)) {
                addEmptyFieldTip(failMsgs, billEntryDy, "swtype");
                continue;
            }

            // swtype "1" edits a single roster, so the target side is never checked; the entry is
            // done once aftershift and afterdatetype are checked.
            if ("1".equals(swType)) {
                Object afterShift = billEntryDy.get("aftershift");
                Object afterDateType = billEntryDy.get("afterdatetype");
                if (afterShift == null) {
                    addEmptyFieldTip(failMsgs, billEntryDy, "aftershift");
                }
                if (afterDateType == null) {
                    addEmptyFieldTip(failMsgs, billEntryDy, "afterdatetype");
                }
                continue;
            }

            long fromAttFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");

            Date toDate = billEntryDy.getDate("todate");
            if (toDate == null) {
                addEmptyFieldTip(failMsgs, billEntryDy, "todate");
            }

            long toFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");
            if (toFileBoId == 0L) {
                addEmptyFieldTip(failMsgs, billEntryDy, "toattfilebase");
            }
            // The scope must name at least one swap part: "A" (used by the shift checks) or "B"
            // (used by the date-type checks); "AB" passes, while "C" or an empty value fails.
            String swapScope = billEntryDy.getString("swapscope");
            if (HRStringUtils.isEmpty(swapScope) || (!swapScope.contains("A")
                    && !swapScope.contains("B"))) {
                addEmptyFieldTip(failMsgs, billEntryDy, "swapscope");
            }

            // The target's shift and date type are required only when the target file actually has
            // a roster of the same kind (plan or actual) on todate; with no roster there is
            // nothing to copy.
            if (toDate != null && toFileBoId != 0L) {
                DynamicObject rosterDy = context.getRosterDy(toFileBoId, toDate, fromRosterType);
                if (rosterDy != null) {
                    Object toShift = billEntryDy.get("toshift");
                    Object toDateType = billEntryDy.get("todatetype");
                    if (toShift == null) {
                        addEmptyFieldTip(failMsgs, billEntryDy, "toshift");
                    }
                    if (toDateType == null) {
                        addEmptyFieldTip(failMsgs, billEntryDy, "todatetype");
                    }
                }
            }

            // For swtype "3" the two files are compared by person, so swapping between two files
            // of the same person is refused; if either file is not loaded the check is skipped.
            if ("3".equals(swType)) {
                DynamicObject fromAttFileDy = context.getAttFileBoDyMap().get(fromAttFileBoId);
                DynamicObject toAttFileDy = context.getAttFileBoDyMap().get(toFileBoId);
                if (fromAttFileDy != null && toAttFileDy != null) {
                    long fromPersonId = WTCDynamicObjectUtils.getBaseDataId(fromAttFileDy, "attperson");
                    long toPersonId = WTCDynamicObjectUtils.getBaseDataId(toAttFileDy, "attperson");
                    if (fromPersonId == toPersonId) {
                        failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.otherChangeSamePersonTip(),
                                SwShiftValidateEnum.DATA_COMPLETE.getValidateType()));
                    }
                }
            }
        }

        // A bill that does not appear in groupByBillMap has no entries; this message has no entry
        // id or seq because it is built from the bill id alone.
        Map<Long, List<DynamicObject>> groupByBillMap = context.getGroupByBillMap();
        for (DynamicObject billDy : context.getBillDys()) {
            long billId = billDy.getLong("id");
            if (!groupByBillMap.containsKey(billId)) {
                failMsgs.add(SwValidateMsgVo.of(billId, SwShiftBillKDString.minEntryNumTip(),
                        SwShiftValidateEnum.DATA_COMPLETE.getValidateType()));
            }
        }

        return failMsgs;
    }

    private void addEmptyFieldTip(List<SwValidateMsgVo> failMsgs, DynamicObject billEntryDy, String field) {
        // Uses the field's display label in the tip; when the label is null an empty name is used,
        // which still produces a message.
        IDataEntityProperty property = billEntryDy.getDataEntityType().getProperties().get(field);
        String displayName = property.getDisplayName() == null ? "" : property.getDisplayName().getLocaleValue();
        failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.fillFieldTip(displayName),
                SwShiftValidateEnum.DATA_COMPLETE.getValidateType()));
    }

    /**
     * Builds one base-set request per entry that has a matching base set, calls checkAdvanceAfter
     * once for all of them, and reads the three result lists by index. billEntryDys is kept
     * parallel to baseSetInfos, so result i belongs to entry i. Entries without a base set are
     * left out of both lists and are never checked.
     */
    public List<SwValidateMsgVo> validatePreOrRepairSubmit(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        List<BillServiceBaseNewSetInfo> baseSetInfos = new ArrayList<>(swShiftBillContext.getBillEntryDys().size());
        List<DynamicObject> billEntryDys = new ArrayList<>(swShiftBillContext.getBillEntryDys().size());
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            long personId = 0L;
            // When the source file is not loaded, personId stays 0 and the entry is still checked,
            // only with no person; the case is logged.
            Map<Long, DynamicObject> attFileBoDyMap = swShiftBillContext.getAttFileBoDyMap();
            if (attFileBoDyMap != null && attFileBoDyMap.get(fromFileBoId) != null) {
                DynamicObject attFileBoDy = attFileBoDyMap.get(fromFileBoId);
                personId = WTCDynamicObjectUtils.getBaseDataId(attFileBoDy, "attperson");
            } else {
                LOG.info("SwShiftBillValidateService_validatePreOrRepairSubmit fromFileBoId = {}，档案为空。", fromFileBoId);
            }
            DynamicObject baseSetDy = swShiftBillContext.getSwShiftBaseSetDy(fromFileBoId, swDate);
            if (baseSetDy != null) {
                BillServiceBaseNewSetInfo baseSetInfo = new BillServiceBaseNewSetInfo();
                baseSetInfo.setAttFileBoId(fromFileBoId);
                baseSetInfo.setBaseSetDy(baseSetDy);
                baseSetInfo.setPersonId(personId);
                // Only the swap date is checked, so each request holds exactly one date.
                LinkedHashSet<LocalDate> checkDate = new LinkedHashSet<>(16);
                checkDate.add(WTCDateUtils.toLocalDate(swDate));
                baseSetInfo.setCheckDates(checkDate);
                baseSetInfos.add(baseSetInfo);
                billEntryDys.add(billEntryDy);
            }
        }
        // The result maps each kind (ADVANCE, MAX_ADVANCE, AFTER) to a list of responses, one per
        // request in request order.
        Map<BillAdvanceAfterEnum, List<BillServiceAdvAfterResp>> resMap =
                BillBaseStateLessService.getInstance().checkAdvanceAfter(baseSetInfos, SW_ADVANCE_MAP);

        List<BillServiceAdvAfterResp> advanceReps = resMap.get(BillAdvanceAfterEnum.ADVANCE);
        // A kind is used only when its list is the same length as the entries sent; otherwise the
        // index pairing could not be trusted and that kind adds no messages.
        if (advanceReps != null && advanceReps.size() == billEntryDys.size()) {
            for (int i = 0; i < advanceReps.size(); i++) {
                BillServiceAdvAfterResp resp = advanceReps.get(i);
                if (!resp.isPassCheck()) {
                    addRespIntoFailMsgs(billEntryDys.get(i), failMsgs, resp, SwShiftValidateEnum.EARLIEST_PRE_SUBMIT);
                }
            }
        }

        List<BillServiceAdvAfterResp> maxAdvanceReps = resMap.get(BillAdvanceAfterEnum.MAX_ADVANCE);
        if (maxAdvanceReps != null && maxAdvanceReps.size() == billEntryDys.size()) {
            for (int i = 0; i < maxAdvanceReps.size(); i++) {
                BillServiceAdvAfterResp resp = maxAdvanceReps.get(i);
                if (!resp.isPassCheck()) {
                    addRespIntoFailMsgs(billEntryDys.get(i), failMsgs, resp, SwShiftValidateEnum.LATEST_PRE_SUBMIT);
                }
            }
        }

        List<BillServiceAdvAfterResp> afterReps = resMap.get(BillAdvanceAfterEnum.AFTER);
        if (afterReps != null && afterReps.size() == billEntryDys.size()) {
            for (int i = 0; i < afterReps.size(); i++) {
                BillServiceAdvAfterResp resp = afterReps.get(i);
                if (!resp.isPassCheck()) {
                    addRespIntoFailMsgs(billEntryDys.get(i), failMsgs, resp, SwShiftValidateEnum.REPAIR_SUBMIT);
                }
            }
        }

        return failMsgs;
    }

    private void addRespIntoFailMsgs(DynamicObject billEntryDy, List<SwValidateMsgVo> failMsgs,
            BillServiceAdvAfterResp resp, SwShiftValidateEnum swShiftValidateEnum) {
        String tip;
        // With a period unit the tip comes from the period service; with any other unit it is
        // built locally from the limit number and unit.
        if (BaseSetUnitTypeEnum.PERIOD.getCode().equals(resp.getLimitUnit())) {
            BillPeriodInfoResp billPeriodInfoResp = resp.getBillPeriodInfoResp();
            if (billPeriodInfoResp == null) {
                throw new KDBizException(
                        ResManager.loadKDString("考勤期间信息返回为空，请联系管理员。", "SwShiftBillValidateService_0", "wtc-wts-business"));
            }

            // 期间单位时提示由接口返回；最晚提前提交未通过期间存在校验且无提示时不提示
            tip = billPeriodInfoResp.getTipInfo();
            // For the latest-advance check, a failed period-existence check with no tip adds no
            // message; any other failed period response must carry a tip or the whole validation
            // is stopped.
            if (swShiftValidateEnum == SwShiftValidateEnum.LATEST_PRE_SUBMIT && !billPeriodInfoResp.isPassPeriodExistCheck()
                    && HRStringUtils.isEmpty(tip)) {
                return;
            }
            if (HRStringUtils.isEmpty(tip)) {
                throw new KDBizException(
                        ResManager.loadKDString("考勤期间信息返回为空，请联系管理员。", "SwShiftBillValidateService_0", "wtc-wts-business"));
            }
        } else {
            tip = getDefaulPreSubmitTip(resp, swShiftValidateEnum);
        }
        failMsgs.add(getFailMsgVo(billEntryDy, tip, swShiftValidateEnum.getValidateType()));
    }

    /**
     * Picks the wording by check kind: the earliest-advance code gets the advance text, the
     * latest-advance code gets the max-advance text, and anything else gets the repair text. All
     * three are filled with the unit text built from the response's limit number and unit.
     */
    private String getDefaulPreSubmitTip(BillServiceAdvAfterResp resp, SwShiftValidateEnum swShiftValidateEnum) {
        String tip;
        if (SwShiftValidateEnum.EARLIEST_PRE_SUBMIT == swShiftValidateEnum) {
            tip = SwShiftBillKDString
                    .advance(SwShiftBillKDString.buildUnitInfoByBaseSet(resp.getLimitNum(), resp.getLimitUnit()));
        } else if (SwShiftValidateEnum.LATEST_PRE_SUBMIT == swShiftValidateEnum) {
            tip = SwShiftBillKDString
                    .maxAdvance(SwShiftBillKDString.buildUnitInfoByBaseSet(resp.getLimitNum(), resp.getLimitUnit()));
        } else {
            tip = SwShiftBillKDString
                    .after(SwShiftBillKDString.buildUnitInfoByBaseSet(resp.getLimitNum(), resp.getLimitUnit()));
        }
        return tip;
    }

    /**
     * Works per bill rather than per entry: a bill needs an attachment when any of its entries'
     * base sets has attachmentmust set, and the message carries only the bill id.
     */
    public List<SwValidateMsgVo> validateAttachmentMust(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billDy : swShiftBillContext.getBillDys()) {
            DynamicObjectCollection dyColl = billDy.getDynamicObjectCollection("entryentity");
            boolean isMust = false;
            for (DynamicObject billEntryDy : dyColl) {
                Date swDate = billEntryDy.getDate("swdate");
                long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");

                DynamicObject baseSetDy = swShiftBillContext.getSwShiftBaseSetDy(fromFileBoId, swDate);
                // The OR keeps the flag set once any entry requires it; an entry with no base set
                // contributes false.
                isMust |= (baseSetDy != null && baseSetDy.getBoolean("attachmentmust"));
            }
            if (isMust) {
                long pkId = billDy.getLong("id");
                // When the current operation is uploading for this very bill, as shown by its PkId
                // text matching the bill id, the bill counts as having an attachment.
                Object pkIdObj = swShiftBillContext.getCurrOpAttachmentMap().get("PkId");
                if (pkIdObj != null && HRStringUtils.equals(Long.toString(pkId), pkIdObj.toString())) {
                    // 当前操作已带该单据的附件
                    continue;
                }

                // Otherwise the stored attachment rows for the bill id must exist and be
                // non-empty.
                List<Map<String, Object>> maps = swShiftBillContext.getAttachmentDataMap().get(pkId);
                if (maps == null || maps.isEmpty()) {
                    failMsgs.add(SwValidateMsgVo.of(pkId, SwShiftBillKDString.attachmentMustTip(),
                            SwShiftValidateEnum.ATTACH_MUST.getValidateType()));
                }
            }
        }
        return failMsgs;
    }

    /**
     * Returns at once when no file versions are loaded; otherwise, for each entry with a swap date
     * and versions for its source file, asks the attendance-file service for the parts of the
     * one-day range from swDate to swDate that no version covers.
     */
    public List<SwValidateMsgVo> validateWorkExperience(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        Map<Long, List<DynamicObject>> attFileVersionDyMap = swShiftBillContext.getAttFileVersionDyMap();
        if (WTCCollections.isEmpty(attFileVersionDyMap)) {
            return Collections.emptyList();
        }

        BillAttFileService attFileService = BillAttFileService.getInstance();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            Date swDate = billEntryDy.getDate("swdate");
            if (swDate == null) {
                continue;
            }
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            List<DynamicObject> dynamicObjects = attFileVersionDyMap.get(fromFileBoId);

            if (WTCCollections.isEmpty(dynamicObjects)) {
                continue;
            }

            // Start and end are the same day, so a non-empty result means the source person has no
            // file version on the swap date.
            List<Tuples.Tuple2<LocalDate, LocalDate>> missWorkExperience = attFileService
                    .missWorkExperience(WTCDateUtils.toLocalDate(swDate), WTCDateUtils.toLocalDate(swDate), dynamicObjects);

            if (WTCCollections.isEmpty(missWorkExperience)) {
                continue;
            }

            // The gaps are rendered as text by handleTimePariInfo and placed into the
            // work-experience tip through MessageFormat.
            String info = MessageFormat.format(SwShiftBillKDString.workExperience(),
                    BillCommonService.getInstance().handleTimePariInfo(missWorkExperience));
            failMsgs.add(getFailMsgVo(billEntryDy, info, SwShiftValidateEnum.WORK_EXPERIENCE.getValidateType()));
        }
        return failMsgs;
    }

    /**
     * Runs only when the context asks for warnings. It flags entries whose swap date falls outside
     * the source file's work-experience records, and the messages carry ErrorLevel.Warning rather
     * than the default level.
     */
    public List<SwValidateMsgVo> validateNotInWorkExperience(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();

        if (!swShiftBillContext.isCheckWarning()) {
            return failMsgs;
        }

        Map<Long, List<FileEmpPosOrgRelDto>> attFileBoAndAttFileWorkExp = swShiftBillContext.getAttFileBoAndAttFileWorkExp();
        BillAttFileService attFileService = BillAttFileService.getInstance();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            List<FileEmpPosOrgRelDto> fileEmpPosOrgRelDtos = attFileBoAndAttFileWorkExp.get(fromFileBoId);

            // Files with no work-experience records are skipped rather than flagged.
            if (WTCCollections.isEmpty(fileEmpPosOrgRelDtos)) {
                continue;
            }

            Date swDate = billEntryDy.getDate("swdate");
            if (swDate == null) {
                continue;
            }

            if (!attFileService.inExpInfo(fileEmpPosOrgRelDtos, Sets.newHashSet(swDate))) {
                SwValidateMsgVo failMsgVo = getFailMsgVo(billEntryDy, BillCommonKDString.notInAttFileWorkExp(),
                        SwShiftValidateEnum.NOTIN_WORK_EXPERIENCE.getValidateType());
                failMsgVo.setErrorLevel(ErrorLevel.Warning);
                failMsgs.add(failMsgVo);
            }
        }
        return failMsgs;
    }

    /**
     * An empty reason is an error only when the base set for the source file on the swap date has
     * reasonmust set; entries with any reason text, or with no base set, pass.
     */
    public List<SwValidateMsgVo> validateReasonMust(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            String reason = billEntryDy.getString("reason");
            if (HRStringUtils.isNotEmpty(reason)) {
                continue;
            }
            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");

            DynamicObject baseSetDy = swShiftBillContext.getSwShiftBaseSetDy(fromFileBoId, swDate);
            if (baseSetDy != null && baseSetDy.getBoolean("reasonmust")) {
                failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.reasonMustTip(),
                        SwShiftValidateEnum.REASON_MUST.getValidateType()));
            }
        }
        return failMsgs;
    }

    /**
     * Applies only to scopes containing "B", where date types are swapped. A swap between two
     * different date types fails when the day being changed away from is a holiday, and at most
     * one message is added per entry.
     */
    public List<SwValidateMsgVo> validateHoliday(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            String swapScopes = billEntryDy.getString("swapscope");
            if (HRStringUtils.isEmpty(swapScopes) || !swapScopes.contains("B")) {
                continue;
            }

            long beforeDateTypeId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "beforedatetype");
            long afterDateTypeId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "afterdatetype");
            // Ids are compared first, so two equal ids, including both 0, never need a lookup.
            if (beforeDateTypeId == afterDateTypeId) {
                continue;
            }
            DateType beforeDateType = swShiftBillContext.getDateTypeMap().get(beforeDateTypeId);
            DateType afterDateType = swShiftBillContext.getDateTypeMap().get(afterDateTypeId);

            // The before-type side is checked first and reports swdate; only when it passes is the
            // after-type side checked, and that case reports todate.
            if (beforeDateType != null && beforeDateType.getDateAttribute() == DateAttribute.HOLIDAY) {
                Date date = billEntryDy.getDate("swdate");
                failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.unAllowDateTypeAdjInHolidayTip(WTSDateUtils.userDate2Str(date)),
                        SwShiftValidateEnum.HOLIDAY_EX.getValidateType()));
                continue;
            }
            if (afterDateType != null && afterDateType.getDateAttribute() == DateAttribute.HOLIDAY) {
                Date date = billEntryDy.getDate("todate");
                failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.unAllowDateTypeAdjInHolidayTip(WTSDateUtils.userDate2Str(date)),
                        SwShiftValidateEnum.HOLIDAY_EX.getValidateType()));
            }
        }
        return failMsgs;
    }

    /**
     * Two passes over the entries, both under the ALLOW_DATETYPE_ADJ code, so one entry can get
     * two messages: first whether the base set allows a date-type swap, then whether a roster edit
     * changes anything at all.
     */
    public List<SwValidateMsgVo> validateAllowAdjDateType(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            String swapScopes = billEntryDy.getString("swapscope");
            if (HRStringUtils.isEmpty(swapScopes) || !swapScopes.contains("B")) {
                continue;
            }
            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            DynamicObject baseSetDy = swShiftBillContext.getSwShiftBaseSetDy(fromFileBoId, swDate);
            // A date-type swap is refused when the base set for the source file on the swap date
            // has allowdatetypeadj off; with no base set the check is skipped.
            if (baseSetDy != null && !baseSetDy.getBoolean("allowdatetypeadj")) {
                String swType = billEntryDy.getString("swtype");
                // For swtype "1" with a chosen after type equal to the before type nothing
                // changes, so no message; an after type of 0 still counts as a change.
                if ("1".equals(swType)) {
                    // 修改排班且日期类型未变化时不提示
                    long beforeDateTypeId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "beforedatetype");
                    long afterDateTypeId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "afterdatetype");
                    if (afterDateTypeId != 0L && beforeDateTypeId == afterDateTypeId) {
                        continue;
                    }
                }
                failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.unAllowDateTypeAdjTip(),
                        SwShiftValidateEnum.ALLOW_DATETYPE_ADJ.getValidateType()));
            }
        }
        // Second pass: a swtype "1" edit whose date type and shift both stay the same (with a real
        // shift, not 0) does nothing and is reported.
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            String swType = billEntryDy.getString("swtype");
            if ("1".equals(swType)) {
                long beforeDateTypeId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "beforedatetype");
                long afterDateTypeId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "afterdatetype");

                long beforeShiftId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "beforeshift");
                long afterShiftId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "aftershift");
                // 修改排班时如果变更类型和班次均无修改，无实际意义
                if ((beforeDateTypeId == afterDateTypeId) && (beforeShiftId == afterShiftId) && beforeShiftId != 0L) {
                    failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.modRosterNoChangeTip(),
                            SwShiftValidateEnum.ALLOW_DATETYPE_ADJ.getValidateType()));
                }
            }
        }
        return failMsgs;
    }

    /**
     * Runs only when shift-group authorisation is switched on, and only for scopes containing "A".
     * Each person must be allowed to use the shift they will receive: the source person gets
     * aftershift on swdate, and the target person gets beforeshift on todate.
     */
    public List<SwValidateMsgVo> validateShiftRight(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        // When authorisation is off, the method returns before reading any entry.
        boolean shiftGrpAuth = RosterService.getInstance().getShiftGrpAuth();
        if (!shiftGrpAuth) {
            return failMsgs;
        }

        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            String swapScopes = billEntryDy.getString("swapscope");
            if (HRStringUtils.isEmpty(swapScopes) || !swapScopes.contains("A")) {
                continue;
            }
            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");

            Date toDate = billEntryDy.getDate("todate");
            long toFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");

            // Source side: aftershift is checked against the source file's version on swdate.
            if (swDate != null || fromFileBoId != 0L) {
                long toShiftId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "aftershift");
                DynamicObject fileVersion = swShiftBillContext.getFileVersion(fromFileBoId, swDate);
                addNoShiftRightMsg(swShiftBillContext, failMsgs, billEntryDy, toShiftId, fileVersion);
            }

            // Target side: runs only with both a date and a file, and checks the source's old
            // shift against the target's version on todate.
            if (toDate != null && toFileBoId != 0L) {
                long shiftId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "beforeshift");
                DynamicObject toFileVersion = swShiftBillContext.getFileVersion(toFileBoId, toDate);
                addNoShiftRightMsg(swShiftBillContext, failMsgs, billEntryDy, shiftId, toFileVersion);
            }
        }
        return failMsgs;
    }

    /**
     * A shift id of 0 or a missing file version adds nothing. Otherwise the version's admin org
     * picks the allowed shift id set from getShiftGrpMap, and an org with no set counts as no
     * right. For example, if org 5 maps to {100, 101}, shift 102 fails.
     */
    private void addNoShiftRightMsg(SwShiftBillContext swShiftBillContext, List<SwValidateMsgVo> failMsgs,
            DynamicObject billEntryDy, long toShiftId, DynamicObject fileVersion) {
        if (toShiftId == 0L) {
            return;
        }
        if (fileVersion != null) {
            long adminOrgId = WTCDynamicObjectUtils.getBaseDataId(fileVersion, "affiliateadminorg");
            Set<Long> shiftIdSet = swShiftBillContext.getShiftGrpMap().get(adminOrgId);
            if (shiftIdSet == null || !shiftIdSet.contains(toShiftId)) {
                DynamicObject shiftDy = swShiftBillContext.getShiftDyMap().get(toShiftId);
                failMsgs.add(getFailMsgVo(billEntryDy,
                        SwShiftBillKDString.shiftNoRightTip(fileVersion.getString("attperson.name"),
                                shiftDy == null ? "" : shiftDy.getString("name")),
                        SwShiftValidateEnum.SHIFT_USE_RIGHT.getValidateType()));
            }
        }
    }

    /**
     * Only for scopes containing "A": each shift a person will receive must already be in force on
     * the day it is used, so aftershift is checked on swdate and beforeshift on todate.
     */
    public List<SwValidateMsgVo> validateShiftEffective(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            String swapScopes = billEntryDy.getString("swapscope");
            if (HRStringUtils.isEmpty(swapScopes) || !swapScopes.contains("A")) {
                continue;
            }
            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            long toShiftId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "aftershift");
            if (swDate != null && fromFileBoId != 0L) {
                addUnEffectiveMsgs(swShiftBillContext, failMsgs, billEntryDy, swDate, toShiftId);
            }

            long shiftId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "beforeshift");
            Date toDate = billEntryDy.getDate("todate");
            long toFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");
            if (toDate != null && toFileBoId != 0L) {
                addUnEffectiveMsgs(swShiftBillContext, failMsgs, billEntryDy, toDate, shiftId);
            }
        }
        return failMsgs;
    }

    /**
     * A shift whose first-effective date (firstbsed) is after the day fails; a shift that is not
     * loaded or has no firstbsed passes.
     */
    private void addUnEffectiveMsgs(SwShiftBillContext swShiftBillContext, List<SwValidateMsgVo> failMsgs,
            DynamicObject billEntryDy, Date swDate, long toShiftId) {
        DynamicObject toShiftDy = swShiftBillContext.getShiftDyMap().get(toShiftId);
        if (toShiftDy != null) {
            Date firstBsed = toShiftDy.getDate("firstbsed");
            if (firstBsed != null && firstBsed.after(swDate)) {
                failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.shiftUnEffectiveTip(toShiftDy.getString("name"),
                        WTSDateUtils.userDate2Str(swDate)), SwShiftValidateEnum.SHIFT_EFFECTIVE.getValidateType()));
            }
        }
    }

    /**
     * Both persons in a swap must belong to the same admin org on their own days. The org is read
     * from each file's version on swdate and todate, and entries missing a date, file or version
     * are skipped.
     */
    public List<SwValidateMsgVo> validateAffiliationAdminOrg(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");

            Date toDate = billEntryDy.getDate("todate");
            long toFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");

            if (swDate == null || fromFileBoId == 0L || toDate == null || toFileBoId == 0L) {
                continue;
            }

            DynamicObject fileVersion = swShiftBillContext.getFileVersion(fromFileBoId, swDate);
            DynamicObject toFileVersion = swShiftBillContext.getFileVersion(toFileBoId, toDate);
            if (fileVersion == null || toFileVersion == null) {
                continue;
            }
            long adminOrgId = WTCDynamicObjectUtils.getBaseDataId(fileVersion, "affiliateadminorg");
            long toAdminOrgId = WTCDynamicObjectUtils.getBaseDataId(toFileVersion, "affiliateadminorg");
            // Orgs are compared by id; an id of 0 on one side against a real id on the other also
            // fails.
            if (adminOrgId != toAdminOrgId) {
                failMsgs.add(getFailMsgVo(billEntryDy,
                        SwShiftBillKDString.notSameAdminOrgTip(fileVersion.getString("attperson.name"),
                                toFileVersion.getString("attperson.name")),
                        SwShiftValidateEnum.SAME_ADMINORG.getValidateType()));
            }
        }
        return failMsgs;
    }

    /**
     * When the context allows swaps on locked rosters, the rule returns empty at once; otherwise
     * both sides of each entry are checked against the roster kind named by fromrostertype.
     */
    public List<SwValidateMsgVo> validateRosterLock(SwShiftBillContext swShiftBillContext) {
        if (swShiftBillContext.isAllowSwInLock()) {
            return new LinkedList<SwValidateMsgVo>();
        }
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            String rosterType = billEntryDy.getString("fromrostertype");
            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");

            Date toDate = billEntryDy.getDate("todate");
            long toFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");

            // The same roster kind from the source entry is used for the target side as well.
            addRosterLockMsg(swShiftBillContext, failMsgs, billEntryDy, rosterType, swDate, fromFileBoId);

            addRosterLockMsg(swShiftBillContext, failMsgs, billEntryDy, rosterType, toDate, toFileBoId);

        }
        return failMsgs;
    }

    /**
     * Skips a side with no date or file. getRosterDys returns the rows for the file and day, and
     * the side fails when the row for the requested kind has islock set.
     */
    private void addRosterLockMsg(SwShiftBillContext swShiftBillContext, List<SwValidateMsgVo> failMsgs,
            DynamicObject billEntryDy, String rosterType, Date swDate, long fromFileBoId) {
        if (swDate == null || fromFileBoId == 0L) {
            return;
        }
        DynamicObject[] rosterDys = swShiftBillContext.getRosterDys(fromFileBoId, swDate);
        // 0 计划排班  1 实际排班
        int index = "0".equals(rosterType) ? 0 : 1;
        // fromrostertype "0" selects the plan row at index 0; any other value, including empty,
        // selects index 1.
        if (rosterDys != null && rosterDys[index] != null && rosterDys[index].getBoolean("islock")) {
            DynamicObject attFileBoDy = swShiftBillContext.getAttFileBoDyMap().get(fromFileBoId);
            failMsgs.add(getFailMsgVo(billEntryDy,
                    SwShiftBillKDString.lockRosterTip(attFileBoDy.getString("attperson.name"), WTSDateUtils.userDate2Str(swDate)),
                    SwShiftValidateEnum.ROSTER_LOCK.getValidateType()));
        }
    }

    /**
     * Only plan-roster entries (fromrostertype "0") are checked: a plan roster already marked
     * complete on either side's day cannot be swapped.
     */
    public List<SwValidateMsgVo> validateRosterPlanComplete(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            String rosterType = billEntryDy.getString("fromrostertype");
            if (!"0".equals(rosterType)) {
                continue;
            }
            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");

            Date toDate = billEntryDy.getDate("todate");
            long toFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");

            addRosterPlanCompleteMsg(swShiftBillContext, failMsgs, billEntryDy, swDate, fromFileBoId);

            addRosterPlanCompleteMsg(swShiftBillContext, failMsgs, billEntryDy, toDate, toFileBoId);

        }
        return failMsgs;
    }

    /**
     * Reads the file's roster map keyed by defaultDate2Str of the day. A file with no map, a day
     * with no rows or a missing plan row at index 0 all pass; only a plan row with plancomplete
     * set fails.
     */
    private void addRosterPlanCompleteMsg(SwShiftBillContext swShiftBillContext, List<SwValidateMsgVo> failMsgs,
            DynamicObject billEntryDy, Date swDate, long fromFileBoId) {
        if (swDate == null || fromFileBoId == 0L) {
            return;
        }
        Map<Long, Map<String, DynamicObject[]>> fileRosterDyMap = swShiftBillContext.getFileRosterDyMap();
        Map<String, DynamicObject[]> rosterDyMap = fileRosterDyMap.get(fromFileBoId);
        if (rosterDyMap == null) {
            return;
        }
        DynamicObject[] rosterDys = rosterDyMap.get(WTSDateUtils.defaultDate2Str(swDate));
        if (rosterDys != null && rosterDys[0] != null && rosterDys[0].getBoolean("plancomplete")) {
            DynamicObject attFileBoDy = swShiftBillContext.getAttFileBoDyMap().get(fromFileBoId);
            failMsgs.add(getFailMsgVo(billEntryDy,
                    SwShiftBillKDString.planCompleteTip(attFileBoDy.getString("attperson.name"),
                            WTSDateUtils.userDate2Str(swDate)),
                    SwShiftValidateEnum.PLAN_ROSTER_COMPLETE.getValidateType()));
        }
    }

    /**
     * Uses the base set for the source file on swdate. Plan swaps fail when allowplan is off and
     * actual swaps fail when allowactual is off; entries without a base set are skipped.
     */
    public List<SwValidateMsgVo> validateAllowRosterType(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            String rosterType = billEntryDy.getString("fromrostertype");
            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            DynamicObject swShiftBaseSetDy = swShiftBillContext.getSwShiftBaseSetDy(fromFileBoId, swDate);
            if (swShiftBaseSetDy == null) {
                continue;
            }
            // Only the values "0" and "1" can be refused; any other roster type passes both tests.
            boolean isIllegal = (!swShiftBaseSetDy.getBoolean("allowplan") && "0".equals(rosterType)) || (
                    !swShiftBaseSetDy.getBoolean("allowactual") && "1".equals(rosterType));
            if (isIllegal) {
                String typeName = "";
                IDataEntityProperty rosterTypeProp =
                        billEntryDy.getDataEntityType().getProperties().get("fromrostertype");
                // The message shows the combo item's label for the code; if the property is not a
                // combo, an empty name is used.
                if (rosterTypeProp instanceof ComboProp) {
                    typeName = ((ComboProp) rosterTypeProp).getItemByName(rosterType);
                }

                DynamicObject attFileBoDy = swShiftBillContext.getAttFileBoDyMap().get(fromFileBoId);
                failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.unAllowSwShiftTypeTip(
                        attFileBoDy.getString("attperson.name"), WTSDateUtils.userDate2Str(swDate), typeName),
                        SwShiftValidateEnum.ALLOWROSTERTYPE.getValidateType()));
            }
        }
        return failMsgs;
    }

    /**
     * Both persons must have a roster on their day: the source file on swdate and the target file
     * on todate.
     */
    public List<SwValidateMsgVo> validateRosterData(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");

            Date toDate = billEntryDy.getDate("todate");
            long toFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");

            addNoRosterDataTipMsg(swShiftBillContext, failMsgs, billEntryDy, swDate, fromFileBoId);
            addNoRosterDataTipMsg(swShiftBillContext, failMsgs, billEntryDy, toDate, toFileBoId);
        }
        return failMsgs;
    }

    /**
     * A side with no date or file is skipped. Only the row at index 0 is read, whatever
     * fromrostertype says.
     */
    private void addNoRosterDataTipMsg(SwShiftBillContext swShiftBillContext, List<SwValidateMsgVo> failMsgs,
            DynamicObject billEntryDy, Date swDate, long fromFileBoId) {
        if (swDate == null || fromFileBoId == 0L) {
            return;
        }

        DynamicObject[] rosterDys = swShiftBillContext.getRosterDys(fromFileBoId, swDate);
        // A missing array, a missing row at index 0, or a row whose shift id is 0 all count as no
        // roster data.
        boolean noHasRoster = rosterDys == null || rosterDys[0] == null
                || WTCDynamicObjectUtils.getBaseDataId(rosterDys[0], "shift") == 0L;
        if (noHasRoster) {
            DynamicObject attFileBoDy = swShiftBillContext.getAttFileBoDyMap().get(fromFileBoId);
            failMsgs.add(getFailMsgVo(billEntryDy,
                    SwShiftBillKDString.noRosterDataTip(attFileBoDy.getString("attperson.name"), WTSDateUtils.userDate2Str(swDate)),
                    SwShiftValidateEnum.ROSTER_DATA.getValidateType()));
        }
    }

    /**
     * Three duplicate checks share the REPEAT_BILL code and one message list, in this order: a
     * self swap onto the same day, days used more than once in the current bills, and days already
     * held by bills that are being approved.
     */
    public List<SwValidateMsgVo> validateRepeat(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        validateSelfRepeat(swShiftBillContext, failMsgs);
        validateCurrRepeatDate(swShiftBillContext, failMsgs);
        validateInAuditWayRepeatDate(swShiftBillContext, failMsgs);
        return failMsgs;
    }

    /**
     * For each entry, both the (swdate, source file) pair and the (todate, target file) pair are
     * checked against the context's in-approval day sets.
     */
    private void validateInAuditWayRepeatDate(SwShiftBillContext swShiftBillContext, List<SwValidateMsgVo> failMsgs) {
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            Date toDate = billEntryDy.getDate("todate");
            long toFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");
            Map<Long, Set<String>> inAuditWayMap = swShiftBillContext.getInAuditWayMap();
            Stream.of(Tuple.of(swDate, fromFileBoId), Tuple.of(toDate, toFileBoId)).forEach(dateFileTp -> addInAuditWayMsgs(
                    swShiftBillContext, failMsgs, billEntryDy, inAuditWayMap, dateFileTp));
        }
    }

    /**
     * The map gives, per file id, the day texts already taken by bills being approved. A side with
     * no date or a file of 0 is skipped, and a match adds one message naming that person and day.
     */
    private void addInAuditWayMsgs(SwShiftBillContext swShiftBillContext, List<SwValidateMsgVo> failMsgs,
            DynamicObject billEntryDy, Map<Long, Set<String>> inAuditWayMap, Tuple<Date, Long> dateFileTp) {
        if (dateFileTp.getKey() != null && dateFileTp.getValue() != 0L) {
            Set<String> dateStrs = inAuditWayMap.get(dateFileTp.getValue());
            String dateStr = WTSDateUtils.defaultDate2Str(dateFileTp.getKey());
            if (dateStrs != null && !dateStrs.isEmpty() && dateStrs.contains(dateStr)) {
                DynamicObject attFileBoDy = swShiftBillContext.getAttFileBoDyMap().get(dateFileTp.getValue());
                failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString
                        .inAuditRepeatDateTip(attFileBoDy.getString("attperson.name"), WTSDateUtils.userDate2Str(dateFileTp.getKey())),
                        SwShiftValidateEnum.REPEAT_BILL.getValidateType()));
            }
        }
    }

    /**
     * Counts each (file, day) use across this run's entries and the other current bill entries,
     * then flags every entry of this run whose day is used more than once. For example, if two
     * entries both use file 7 on day D, the list for 7/"D" holds two rows and both entries are
     * flagged.
     */
    private void validateCurrRepeatDate(SwShiftBillContext swShiftBillContext, List<SwValidateMsgVo> failMsgs) {
        Map<Long, Map<String, List<DynamicObject>>> countMap = Maps
                .newHashMapWithExpectedSize(swShiftBillContext.getBillEntryDys().size() * 2);
        // Other current entries are counted but never flagged; only this run's entries get
        // messages.
        Stream.concat(swShiftBillContext.getBillEntryDys().stream(), swShiftBillContext.getOtherCurrBillEntryDys().stream())
                .forEach(billEntryDy -> {
                    Date swDate = billEntryDy.getDate("swdate");
                    long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
                    addCountMap(countMap, billEntryDy, swDate, fromFileBoId);
                    String swType = billEntryDy.getString("swtype");
                    // swtype "1" uses only the source side, so its todate never counts as a use.
                    if (!"1".equals(swType)) {
                        Date toDate = billEntryDy.getDate("todate");
                        long toFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");
                        addCountMap(countMap, billEntryDy, toDate, toFileBoId);
                    }
                });

        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            Date swDate = billEntryDy.getDate("swdate");
            long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");

            String swType = billEntryDy.getString("swtype");
            // 单个人，同一天，单方调休不存在重复日期异常
            if ("2".equals(billEntryDy.getString("swtype"))) {
                Date toDate = billEntryDy.getDate("todate");
                if (swDate != null && swDate.equals(toDate)) {
                    continue;
                }
            }

            addCountRepeatFailMsgs(swShiftBillContext, failMsgs, countMap, billEntryDy, swDate, fromFileBoId);

            if (!"1".equals(swType)) {
                Date toDate = billEntryDy.getDate("todate");
                long toFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");
                addCountRepeatFailMsgs(swShiftBillContext, failMsgs, countMap, billEntryDy, toDate, toFileBoId);
            }
        }

    }

    /**
     * Adds a message when the (file, day) list built by addCountMap holds more than one row; a
     * file of 0 or a null date is ignored, matching what addCountMap skipped.
     */
    private void addCountRepeatFailMsgs(SwShiftBillContext swShiftBillContext, List<SwValidateMsgVo> failMsgs,
            Map<Long, Map<String, List<DynamicObject>>> countMap, DynamicObject billEntryDy, Date swDate, long fromFileBoId) {
        if (fromFileBoId == 0L || swDate == null) {
            return;
        }

        Map<String, List<DynamicObject>> dateCountMap = countMap.get(fromFileBoId);
        if (dateCountMap != null) {
            List<DynamicObject> dys = dateCountMap.get(WTSDateUtils.defaultDate2Str(swDate));
            if (dys != null && dys.size() > 1) {
                DynamicObject attFileBoDy = swShiftBillContext.getAttFileBoDyMap().get(fromFileBoId);
                failMsgs.add(getFailMsgVo(billEntryDy,
                        SwShiftBillKDString.currBillRepeatDateTip(attFileBoDy.getString("attperson.name"),
                                WTSDateUtils.userDate2Str(swDate)),
                        SwShiftValidateEnum.REPEAT_BILL.getValidateType()));
            }
        }
    }

    /**
     * Adds the entry under file id and then under the defaultDate2Str day text; the inner lists
     * grow in the order the entries are streamed.
     */
    private void addCountMap(Map<Long, Map<String, List<DynamicObject>>> countMap, DynamicObject billEntryDy, Date swDate, long fromFileBoId) {
        if (fromFileBoId == 0L || swDate == null) {
            return;
        }
        Map<String, List<DynamicObject>> dateCountMap = countMap.computeIfAbsent(fromFileBoId, k -> new HashMap<>());
        List<DynamicObject> lists = dateCountMap.computeIfAbsent(WTSDateUtils.defaultDate2Str(swDate), k -> new LinkedList<>());
        lists.add(billEntryDy);
    }

    /**
     * A swtype "2" entry whose from and to days are equal swaps a day with itself and is reported;
     * a null swdate never matches.
     */
    private void validateSelfRepeat(SwShiftBillContext swShiftBillContext, List<SwValidateMsgVo> failMsgs) {
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            if ("2".equals(billEntryDy.getString("swtype"))) {
                Date swDate = billEntryDy.getDate("swdate");
                Date toDate = billEntryDy.getDate("todate");
                if (swDate != null && swDate.equals(toDate)) {
                    failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.selfRepeatDateTip(),
                            SwShiftValidateEnum.REPEAT_BILL.getValidateType()));
                }
            }
        }
    }

    /**
     * isFrom picks which side to check: the source file on swdate with the FROM_FILE code, or the
     * target file on todate with the TO_FILE code. Each text returned by the private check becomes
     * one message on the entry.
     */
    public List<SwValidateMsgVo> validateAttFile(SwShiftBillContext swShiftBillContext, boolean isFrom) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            if (isFrom) {
                long attFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
                Date swDate = billEntryDy.getDate("swdate");
                List<String> selfMsgs = validateAttFile(attFileBoId, swDate, swShiftBillContext, false);
                if (selfMsgs != null && !selfMsgs.isEmpty()) {
                    failMsgs.addAll(selfMsgs.stream().map(msg -> getFailMsgVo(billEntryDy, msg,
                            SwShiftValidateEnum.FROM_FILE.getValidateType())).collect(Collectors.toList()));
                }
            } else {
                long toAttFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo");
                Date toDate = billEntryDy.getDate("todate");
                List<String> otherMsgs = validateAttFile(toAttFileBoId, toDate, swShiftBillContext, false);
                if (otherMsgs != null && !otherMsgs.isEmpty()) {
                    failMsgs.addAll(otherMsgs.stream().map(msg -> getFailMsgVo(billEntryDy, msg,
                            SwShiftValidateEnum.TO_FILE.getValidateType())).collect(Collectors.toList()));
                }
            }
        }
        return failMsgs;
    }

    /**
     * Returns null for a missing id, a missing date or a file that is not loaded, and callers
     * treat null like an empty list. The start and end checks each return right away with one
     * message, while the version-right and frozen checks can both add to the list.
     */
    private List<String> validateAttFile(long attFileBoId, Date swDate, SwShiftBillContext swShiftBillContext, boolean isSelf) {
        if (attFileBoId == 0L || swDate == null) {
            return null;
        }
        Map<Long, DynamicObject> attFileBoDyMap = swShiftBillContext.getAttFileBoDyMap();
        DynamicObject attFileBoDy = attFileBoDyMap.get(attFileBoId);
        if (attFileBoDy == null) {
            return null;
        }

        List<String> failMsgs = new LinkedList<>();
        // Start and end are cut to midnight, so a swap on the start day or on the end day itself
        // is inside the file's range.
        Date startDate = WTCDateUtils.getZeroDate(attFileBoDy.getDate("startdate"));
        if (swDate.before(startDate)) {
            failMsgs.add(
                    SwShiftBillKDString.fileUnEffectiveTip(attFileBoDy.getString("attperson.name"),
                            attFileBoDy.getString("number"), WTSDateUtils.userDate2Str(swDate)));
            return failMsgs;
        }

        Date endDate = WTCDateUtils.getZeroDate(attFileBoDy.getDate("enddate"));
        if (swDate.after(endDate)) {
            failMsgs.add(
                    SwShiftBillKDString.fileStopAttTip(attFileBoDy.getString("attperson.name"),
                            attFileBoDy.getString("number"), WTSDateUtils.userDate2Str(swDate)));
            return failMsgs;
        }

        // In strict authorisation mode, the file must have a permitted version that covers the
        // date; if the file has no permitted versions at all, that also fails.
        boolean billCheckIsStrict = BillCommonService.billAuthCheckIsStrict();
        if (!isSelf && billCheckIsStrict) {
            Map<Long, List<DynamicObject>> attFileHasRightVersionDyMap = swShiftBillContext.getAttFileHasRightVersionDyMap();
            List<DynamicObject> attFileVersionDys = attFileHasRightVersionDyMap.get(attFileBoId);
            if (attFileVersionDys == null ||
                    BillAttFileService.getInstance().getAttFileVersionByDate(attFileVersionDys, swDate) == null) {
                failMsgs.add(SwShiftBillKDString.fileNoHasVersionRightTip(attFileBoDy.getString("attperson.name"),
                        WTSDateUtils.userDate2Str(swDate)));
            }
        }

        // Only the first entry of the file's frozen map is used as the frozen range, which
        // includes both ends; for example, with a range from day 10 to day 20, days 10 and 20 are
        // both refused.
        Map<Long, Map<Date, Date>> frozenInfoMap = swShiftBillContext.getFrozenInfoMap();
        Map<Date, Date> dateDateMap = frozenInfoMap.get(attFileBoId);
        if (dateDateMap != null && !dateDateMap.isEmpty()) {
            Map.Entry<Date, Date> dateDateEntry = dateDateMap.entrySet().stream().findFirst().get();
            Date frozenStartDate = dateDateEntry.getKey();
            Date frozenEndDate = dateDateEntry.getValue();
            if (frozenStartDate != null && frozenEndDate != null && !swDate.before(frozenStartDate) && !swDate.after(frozenEndDate)) {
                failMsgs.add(SwShiftBillKDString.fileFrozenTip(WTSDateUtils.userDate2Str(frozenStartDate),
                        WTSDateUtils.userDate2Str(frozenEndDate)));
            }
        }
        return failMsgs;
    }

    /**
     * Checks that the base set for the source file on swdate allows the chosen swtype: "1" needs
     * modifyroster, "2" needs selfexchange and "3" needs otherexchange. Entries missing a date,
     * file, type or base set are skipped.
     */
    public List<SwValidateMsgVo> validateSwShiftType(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        // The quote pattern is loaded at most once per call, and only when some entry fails.
        String quotaMark = null;
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            String swType = billEntryDy.getString("swtype");
            long attFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            Date date = billEntryDy.getDate("swdate");

            if (date != null && attFileBoId != 0L && !WTCStringUtils.isEmpty(swType)) {
                DynamicObject swShiftBaseSetDy = swShiftBillContext.getSwShiftBaseSetDy(attFileBoId, date);
                if (swShiftBaseSetDy == null) {
                    continue;
                }
                boolean modifyRoster = swShiftBaseSetDy.getBoolean("modifyroster");
                boolean selfExchange = swShiftBaseSetDy.getBoolean("selfexchange");
                boolean otherExchange = swShiftBaseSetDy.getBoolean("otherexchange");

                boolean isUnAllowSwType =
                        (!modifyRoster && "1".equals(swType)) || (!selfExchange
                                && "2".equals(swType)) || (!otherExchange
                                && "3".equals(swType));

                if (isUnAllowSwType) {
                    if (quotaMark == null) {
                        quotaMark = SwShiftBillKDString.quotaMark();
                    }
                    // The tip lists the allowed type labels, each wrapped by the quote pattern
                    // with String.format and joined with "、"; if nothing is allowed, the list is
                    // empty.
                    ComboProp prop = ((ComboProp) billEntryDy.getDataEntityType().getProperties().get("swtype"));
                    List<String> supportTypeNames = new ArrayList<>(3);
                    if (modifyRoster) {
                        supportTypeNames.add(prop.getItemByName("1"));
                    }
                    if (selfExchange) {
                        supportTypeNames.add(prop.getItemByName("2"));
                    }
                    if (otherExchange) {
                        supportTypeNames.add(prop.getItemByName("3"));
                    }
                    String finalQuotaMark = quotaMark;
                    String supportTypes = supportTypeNames.stream().map(name -> String.format(finalQuotaMark, name))
                            .collect(Collectors.joining("、"));

                    DynamicObject attFileBoDy = swShiftBillContext.getAttFileBoDyMap().get(attFileBoId);
                    String personName = attFileBoDy == null ? "" : attFileBoDy.getString("attperson.name");
                    failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.noMatchSwShiftTypeTip2(personName, WTSDateUtils.userDate2Str(date),
                            supportTypes), SwShiftValidateEnum.MATCH_SW_SHIFT_TYPE.getValidateType()));
                }
            }
        }
        return failMsgs;
    }

    /**
     * When no base set matches the source file on swdate, this finds out why, and reports exactly
     * one reason per entry: no plan, then plan but no rule, and otherwise a general no-base-set
     * message.
     */
    public List<SwValidateMsgVo> validateConfig(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            long attFileBoId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo");
            Date date = billEntryDy.getDate("swdate");

            if (date != null && attFileBoId != 0L) {
                DynamicObject wtsSwShiftBaseSetDy = swShiftBillContext.getSwShiftBaseSetDy(attFileBoId, date);

                if (wtsSwShiftBaseSetDy == null) {
                    DynamicObject attFileBoDy = swShiftBillContext.getAttFileBoDyMap().get(attFileBoId);
                    String personName = attFileBoDy == null ? "" : attFileBoDy.getString("attperson.name");
                    DynamicObject wtsSwShiftPlanDy = swShiftBillContext.getSwShiftPlanDy(attFileBoId, date);
                    // A missing plan is reported under MATCH_PLAN, so the entry is marked even
                    // though MATCH_PLAN has no rule of its own.
                    if (wtsSwShiftPlanDy == null) {
                        failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.noMatchPlanTip(personName, WTSDateUtils.defaultDate2Str(date)),
                                SwShiftValidateEnum.MATCH_PLAN.getValidateType()));
                        continue;
                    }
                    // A plan with no rule is reported under MATCH_RULE.
                    DynamicObject wtsSwShiftRuleDy = swShiftBillContext.getSwShiftRuleDy(attFileBoId, date);
                    if (wtsSwShiftRuleDy == null) {
                        failMsgs.add(getFailMsgVo(billEntryDy, SwShiftBillKDString.noMatchRuleTip(personName, WTSDateUtils.defaultDate2Str(date)),
                                SwShiftValidateEnum.MATCH_RULE.getValidateType()));
                        continue;
                    }
                    // Plan and rule both exist, yet no base set matched; only this message uses
                    // the user date format, while the two above use defaultDate2Str.
                    failMsgs.add(getFailMsgVo(billEntryDy,
                            SwShiftBillKDString.noMatchBaseSetTip(personName, WTSDateUtils.userDate2Str(date)),
                            SwShiftValidateEnum.MATCH_BASESET.getValidateType()));
                }

            }
        }
        return failMsgs;
    }

    /**
     * Flags the entries that have no message of their own but belong to a bill that already has
     * messages in the context list, so every row of a failed bill shows up. It must run after the
     * rules whose results it reads.
     */
    public List<SwValidateMsgVo> validateOtherBillErr(SwShiftBillContext swShiftBillContext) {
        List<SwValidateMsgVo> failMsgs = new LinkedList<>();
        List<SwValidateMsgVo> swValidateMsgVos = swShiftBillContext.getSwValidateMsgVos();
        // Groups every message gathered so far in this run by bill id; bill-level messages are
        // included too.
        Map<Long, List<SwValidateMsgVo>> failMsgMap =
                swValidateMsgVos.stream().collect(Collectors.groupingBy(SwValidateMsgVo::getBillId));

        for (DynamicObject billEntryDy : swShiftBillContext.getBillEntryDys()) {
            if (!(billEntryDy.getParent() instanceof DynamicObject)) {
                continue;
            }
            long billId = ((DynamicObject) billEntryDy.getParent()).getLong("id");
            List<SwValidateMsgVo> entryFaliMsgs = failMsgMap.get(billId);
            int seq = billEntryDy.getInt("seq");
            // Rows are matched by seq: an entry is flagged only when its bill has messages and
            // none of them has this entry's seq.
            if (entryFaliMsgs != null && !entryFaliMsgs.isEmpty()
                    && entryFaliMsgs.stream().noneMatch(msg -> msg.getEntrySeq() == seq)) {
                failMsgs.add(
                        getFailMsgVo(billEntryDy, SwShiftBillKDString.otherEntryErrTip(), SwShiftValidateEnum.OTHER_ENTRY_ERR.getValidateType()));
            }
        }

        return failMsgs;
    }

    /**
     * Builds a message on the entry: the bill id comes from the parent record and is 0 when the
     * parent is not a DynamicObject, and the entry's own id and seq are stored so the message can
     * be matched back to its row.
     */
    private SwValidateMsgVo getFailMsgVo(DynamicObject billEntryDy, String failMsg, String validateType) {
        long billId = 0L;
        if (billEntryDy.getParent() instanceof DynamicObject) {
            billId = ((DynamicObject) billEntryDy.getParent()).getLong("id");
        }
        SwValidateMsgVo vo = SwValidateMsgVo.of(billId, failMsg, validateType);
        vo.setEntryId(billEntryDy.getLong("id"));
        vo.setEntrySeq(billEntryDy.getInt("seq"));
        return vo;
    }
}
