/*
 * Gathers, for a batch of shift swap bills, everything their validation checks read, so each check
 * looks up a map instead of querying. The caller builds it with the bills, sets the options
 * (checkWarning, otherCurrBillDys and the rest), then calls fillBillEntryInfo once; options set
 * before that call shape what it loads. fillBillEntryInfo collects the files and days of both
 * sides of every entry, takes the earliest and latest day as one window, and runs its loaders in
 * an order where each later one reads what an earlier one filled. Checks then read the results
 * through the getters and add their messages to swValidateMsgVos.
 */
package kd.wtc.wts.business.web.swshift.model;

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
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.wtc.wts.common.SwRuleCalInfo;
import kd.sdk.wtc.wts.common.SwRuleQuery;
import kd.sdk.wtc.wts.common.SwRuleResp;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.servicehelper.WTCServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.billservice.attfile.BillAttFileService;
import kd.wtc.wtbs.business.web.datetype.DateTypeService;
import kd.wtc.wtbs.common.model.attfile.FileEmpPosOrgRelDto;
import kd.wtc.wtbs.common.model.common.DateType;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wts.business.sdk.SWApplySdkHelper;
import kd.wtc.wts.business.web.roster.RosterDataService;
import kd.wtc.wts.business.web.roster.RosterService;
import kd.wtc.wts.business.web.roster.RosterValidateService;
import kd.wtc.wts.business.web.roster.ShiftGroupService;
import kd.wtc.wts.business.web.swshift.SwShiftBillService;
import kd.wtc.wts.business.web.util.WTSDateUtils;
import kd.wtc.wts.common.util.RosterSysParamQueryUtil;

/**
 * The shift swap bills under validation and what their checks read. The caller gives the bills and
 * its options; fillBillEntryInfo loads the rest for the files and days of the entries: files and their
 * versions, the rosters of both sides (with the day before and after, for the overlap check), the plan,
 * rule and base set of each source file and day, shifts, date types, the shifts of the admin orgs, the
 * days held by other bills in approval, frozen scopes, attachments and work experience.
 */
public class SwShiftBillContext {

    private static final Log LOG = LogFactory.getLog(SwShiftBillContext.class);

    private static final String BILL_ENTITY = "wts_swshiftbill";

    private static final String ENTRY_KEY = "entryentity";

    /**
     * The bills to validate, held as given; every derived map is built from them in
     * fillBillEntryInfo.
     */
    private final List<DynamicObject> billDys;
    /**
     * Messages the checks add; the getter returns this list itself, so additions made through it
     * land here.
     */
    private final List<SwValidateMsgVo> swValidateMsgVos = new ArrayList<>(16);
    /**
     * Null until setIgnoreValidateTypes is called.
     */
    private Collection<String> ignoreValidateTypes;
    private boolean checkWarning;
    /**
     * Read from the system parameter inside fillBillEntryInfo, so it stays false before that call.
     */
    private boolean allowSwInLock;
    private Map<String, Object> currOpAttachmentMap = new HashMap<>(0);
    private List<DynamicObject> otherCurrBillDys = new ArrayList<>(0);

    /**
     * These fields start as empty collections and keep those values when fillBillEntryInfo returns
     * early for lack of any entry side with both a file and a date.
     */
    private List<DynamicObject> billEntryDys = new ArrayList<>(0);
    private List<DynamicObject> otherCurrBillEntryDys = new ArrayList<>(0);
    /**
     * Entries keyed by their parent bill id, in the order the entries appear.
     */
    private Map<Long, List<DynamicObject>> groupByBillMap = new HashMap<>(0);
    private Map<Long, DynamicObject> billDyMap = new HashMap<>(0);
    private Map<Long, DynamicObject> attFileBoDyMap = new HashMap<>(0);
    private Map<Long, List<DynamicObject>> attFileVersionDyMap = new HashMap<>(0);
    private Map<Long, List<DynamicObject>> attFileHasRightVersionDyMap = new HashMap<>(0);
    private Map<Long, List<FileEmpPosOrgRelDto>> attFileBoAndAttFileWorkExp = new HashMap<>(0);
    /**
     * File boid, then day string from WTSDateUtils.defaultDate2Str, then a two-slot array: plan
     * roster at index 0, actual at index 1.
     */
    private Map<Long, Map<String, DynamicObject[]>> fileRosterDyMap = new HashMap<>(0);
    private List<DynamicObject> normalAttRosterDys = new ArrayList<>(0);
    /**
     * Keyed by key(source file boid, swap date), one response per file and day.
     */
    private Map<String, SwRuleResp> swRuleRespMap = new HashMap<>(0);
    private Map<Long, DynamicObject> shiftDyMap = new HashMap<>(0);
    private Map<Long, DateType> dateTypeMap = new HashMap<>(0);
    private Map<Long, Set<Long>> shiftGrpMap = new HashMap<>(0);
    /**
     * File boid to the day strings already held by other bills in approval.
     */
    private Map<Long, Set<String>> inAuditWayMap = new HashMap<>(0);
    private Map<Long, Map<Date, Date>> frozenInfoMap = new HashMap<>(0);
    private Map<Long, List<Map<String, Object>>> attachmentDataMap = new HashMap<>(0);

    public SwShiftBillContext(List<DynamicObject> billDys) {
        this.billDys = billDys;
    }

    /** Loads everything the checks read; run once before them. */
    @SuppressWarnings("unchecked")
    public void fillBillEntryInfo() {
        // Keyed by bill id, first bill kept on a duplicate id; LinkedHashMap keeps the given bill
        // order, which the attachment loop at the end follows.
        billDyMap = billDys.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(),
                (a, b) -> a, LinkedHashMap::new));
        billEntryDys = entries(billDys);
        // otherCurrBillDys must be set before this call, since its entries are flattened only
        // here.
        otherCurrBillEntryDys = entries(otherCurrBillDys);
        // Each entry's parent is its bill, so grouping by the parent's id lines the entries up
        // with billDyMap; LinkedHashMap keeps first-seen bill order.
        groupByBillMap = billEntryDys.stream().collect(Collectors.groupingBy(
                dy -> ((DynamicObject) dy.getParent()).getLong("id"), LinkedHashMap::new, Collectors.toList()));
        allowSwInLock = RosterSysParamQueryUtil.allowSwInLock();

        // Files and dates come from both sides of each entry; a side counts only when it has both
        // a file and a date.
        Set<Long> fileBoIds = new HashSet<>(16);
        List<Date> dates = new ArrayList<>(16);
        for (DynamicObject entryDy : billEntryDys) {
            addSide(fileBoIds, dates, entryDy, "fromattfilebo", "swdate");
            addSide(fileBoIds, dates, entryDy, "toattfilebo", "todate");
        }
        LOG.info("SwShiftBillContext.fillBillEntryInfo:{},{},{}", billDyMap.keySet(), fileBoIds, dates.size());
        // With no usable side there is no window to query, so every loaded map keeps its empty
        // value and no attachments are read.
        if (fileBoIds.isEmpty() || dates.isEmpty()) {
            return;
        }
        // The window spans the earliest to the latest entry day of either side, e.g. swap dates on
        // days 3 and 7 and a target date on day 5 give days 3 to 7 for every file, even a file
        // that touches only one of them.
        Date startDate = WTCDateUtils.getZeroDate(dates.stream().min(Date::compareTo).get());
        Date endDate = WTCDateUtils.getZeroDate(dates.stream().max(Date::compareTo).get());

        // Order matters: loadRosters reads attFileBoDyMap, loadShifts adds the shifts of
        // normalAttRosterDys, and the admin-org lookup below reads attFileVersionDyMap.
        loadAttFiles(fileBoIds, startDate, endDate);
        loadRosters(fileBoIds, startDate, endDate);
        loadSwRules();
        loadShifts();
        // Ids of the three date type fields of every entry; 0 marks an empty field and is dropped
        // before the lookup.
        dateTypeMap = DateTypeService.getInstance().getDateTypeMapByIds(billEntryDys.stream()
                .flatMap(dy -> Stream.of("beforedatetype", "afterdatetype", "todatetype")
                        .map(field -> WTCDynamicObjectUtils.getBaseDataId(dy, field)))
                .filter(id -> id != 0L).distinct().collect(Collectors.toList()));
        // Shifts by admin org are loaded only when shift group authority applies, otherwise
        // shiftGrpMap stays empty; the orgs come from every loaded version of each file within the
        // window.
        if (RosterService.getInstance().getShiftGrpAuth()) {
            shiftGrpMap = ShiftGroupService.getInstance().getShiftIdsByAdminOrgIds(attFileVersionDyMap.values()
                    .stream().flatMap(List::stream)
                    .map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "affiliateadminorg"))
                    .collect(Collectors.toSet()));
        }
        // The bills under validation are excluded, so their own entries are not reported as days
        // already held by a bill in approval.
        inAuditWayMap = SwShiftBillService.getInstance().getSwsDataInAuditing(fileBoIds, startDate, endDate,
                billDyMap.keySet());
        if (RosterSysParamQueryUtil.isEnableFrozen()) {
            // The remote result is cast without a check; this is the cast the method's unchecked
            // suppression covers.
            frozenInfoMap = (Map<Long, Map<Date, Date>>) WTCServiceHelper.invokeWtcWtpBizService(
                    "IAttStateInfoService", "queryFrozenScopeByFileBoId", new ArrayList<>(fileBoIds));
        }
        for (Long billId : billDyMap.keySet()) {
            attachmentDataMap.put(billId, AttachmentServiceHelper.getAttachments(BILL_ENTITY, billId, "attachmentpanel"));
        }
    }

    private static List<DynamicObject> entries(List<DynamicObject> bills) {
        // Flattens the entry collections bill by bill, keeping each bill's entry order.
        return bills.stream().flatMap(dy -> dy.getDynamicObjectCollection(ENTRY_KEY).stream())
                .collect(Collectors.toList());
    }

    private static void addSide(Set<Long> fileBoIds, List<Date> dates, DynamicObject entryDy, String fileField,
            String dateField) {
        long fileBoId = WTCDynamicObjectUtils.getBaseDataId(entryDy, fileField);
        Date date = entryDy.getDate(dateField);
        // A side with a file but no date, or a date but no file, adds neither, so the two
        // collections grow in step.
        if (fileBoId != 0L && date != null) {
            fileBoIds.add(fileBoId);
            dates.add(date);
        }
    }

    private void loadAttFiles(Set<Long> fileBoIds, Date startDate, Date endDate) {
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("wtp_attfilebase");
        // Current versions only, keyed by boid; when a boid has several rows the first is kept.
        attFileBoDyMap = Arrays.stream(fileHelper.query("",
                new QFilter[]{new QFilter("boid", "in", fileBoIds), WTCHisServiceHelper.isCurrentVersion(true)}))
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity(), (a, b) -> a));
        // All versions of each file across the window, read by getFileVersion and by the admin-org
        // lookup.
        attFileVersionDyMap = WTCHisServiceHelper.queryHisVersionDyMap("wtp_attfilebase", fileBoIds, startDate,
                endDate, null);
        // Under strict bill authority, the versions in the window that pass the file authority
        // filter are grouped by boid; a file absent here has no such version.
        if (BillCommonService.billAuthCheckIsStrict()) {
            QFilter dateFilter = WTCHisServiceHelper.validQFilterByBoNoStatus(fileBoIds)
                    .and(WTCHisServiceHelper.getDateQFilter(startDate, endDate));
            attFileHasRightVersionDyMap = Arrays.stream(fileHelper.query("",
                    new QFilter[]{dateFilter, RosterDataService.getInstance().getAttFileAuthQFilter()}, "bsed"))
                    .collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
        }
        // Work experience is loaded only for warning-level checks, so setCheckWarning must be
        // called before fillBillEntryInfo.
        if (checkWarning) {
            attFileBoAndAttFileWorkExp = BillAttFileService.getInstance().queryAttFileWorkExp(attFileBoDyMap.values());
        }
    }

    /** The current plan ([0]) and actual ([1]) rosters of the files from the day before to the day after. */
    private void loadRosters(Set<Long> fileBoIds, Date startDate, Date endDate) {
        // The window widens by a day on each side: days 10 to 12 give rosterdate >= day 9 and <
        // day 14, taking in days 9 through 13, so the overlap check sees the neighbouring days.
        DynamicObject[] rosterDys = new HRBaseServiceHelper("wts_personroster").query("",
                new QFilter[]{new QFilter("attfilebase.id", "in", fileBoIds),
                        new QFilter("rosterdate", ">=", WTCDateUtils.addDays(startDate, -1)),
                        new QFilter("rosterdate", "<", WTCDateUtils.addDays(endDate, 2)),
                        WTCHisServiceHelper.isCurrentVersion(true)});
        fileRosterDyMap = new HashMap<>(fileBoIds.size());
        for (DynamicObject rosterDy : rosterDys) {
            DynamicObject[] dayRosterDys = fileRosterDyMap
                    .computeIfAbsent(WTCDynamicObjectUtils.getBaseDataId(rosterDy, "attfilebase"), k -> new HashMap<>())
                    .computeIfAbsent(WTSDateUtils.defaultDate2Str(rosterDy.getDate("rosterdate")),
                            k -> new DynamicObject[2]);
            // Type "0" fills slot 0 and any other type slot 1; a later row for the same file, day
            // and slot replaces the earlier one.
            dayRosterDys["0".equals(rosterDy.getString("rostertype")) ? 0 : 1] = rosterDy;
        }
        // Normal-status rosters are picked from all rows loaded, the extra days included;
        // loadShifts reads them next.
        normalAttRosterDys = RosterValidateService.getInstance()
                .getNormalAttStatusRosterDys(Arrays.asList(rosterDys), attFileBoDyMap);
    }

    /** The plan, rule and base set of each entry's source file on its swap date, the entry fitting the rule. */
    private void loadSwRules() {
        List<SwRuleQuery> queries = new ArrayList<>(billEntryDys.size());
        for (DynamicObject billDy : billDys) {
            List<DynamicObject> entryDys = billDy.getDynamicObjectCollection(ENTRY_KEY);
            // The index is the entry's position within its own bill, passed to the query together
            // with that bill.
            for (int index = 0; index < entryDys.size(); index++) {
                DynamicObject entryDy = entryDys.get(index);
                long fileBoId = WTCDynamicObjectUtils.getBaseDataId(entryDy, "fromattfilebo");
                // Entries without a source file or swap date get no query, so the rule getters
                // return null for them.
                if (fileBoId != 0L && entryDy.getDate("swdate") != null) {
                    queries.add(new SwRuleQuery(fileBoId, entryDy.getDate("swdate"), billDy, index));
                }
            }
        }
        for (SwRuleResp resp : new SWApplySdkHelper().fillSWRuleInfo(queries)) {
            SwRuleQuery query = resp.getSwRuleQuery();
            // Two entries with the same source file and day share one key, so the last response
            // for it wins.
            swRuleRespMap.put(key(query.getAttFileBoId(), query.getQueryDate()), resp);
        }
    }

    /** The current versions of the shifts of the entries and of the loaded rosters, by boid. */
    private void loadShifts() {
        Set<Long> shiftIds = billEntryDys.stream()
                .flatMap(dy -> Stream.of("beforeshift", "aftershift", "toshift")
                        .map(field -> WTCDynamicObjectUtils.getBaseDataId(dy, field)))
                .collect(Collectors.toSet());
        // Shifts of normal-status rosters join the entry shifts; the 0 from empty fields is
        // removed just below.
        normalAttRosterDys.forEach(dy -> shiftIds.add(WTCDynamicObjectUtils.getBaseDataId(dy, "shift")));
        shiftIds.remove(0L);
        // Current versions only, keyed by boid, first row kept on a duplicate boid.
        shiftDyMap = Arrays.stream(new HRBaseServiceHelper("wtbd_shift").query("",
                new QFilter[]{new QFilter("boid", "in", shiftIds), WTCHisServiceHelper.isCurrentVersion(true)}))
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity(), (a, b) -> a));
    }

    private static String key(long fileBoId, Date date) {
        // The day string is the one fileRosterDyMap uses; two dates that give the same string
        // share a key.
        return fileBoId + "_" + WTSDateUtils.defaultDate2Str(date);
    }

    public List<DynamicObject> getBillDys() {
        return billDys;
    }

    public Collection<String> getIgnoreValidateTypes() {
        return ignoreValidateTypes;
    }

    /** The type codes of the checks to leave out. */
    public void setIgnoreValidateTypes(Collection<String> ignoreValidateTypes) {
        this.ignoreValidateTypes = ignoreValidateTypes;
    }

    public boolean isCheckWarning() {
        return checkWarning;
    }

    /** Whether the warning-level checks run too. */
    public void setCheckWarning(boolean checkWarning) {
        this.checkWarning = checkWarning;
    }

    public boolean isAllowSwInLock() {
        return allowSwInLock;
    }

    public Map<String, Object> getCurrOpAttachmentMap() {
        return currOpAttachmentMap;
    }

    /** The attachment the current operation uploads, its bill id under "PkId". */
    public void setCurrOpAttachmentMap(Map<String, Object> currOpAttachmentMap) {
        this.currOpAttachmentMap = currOpAttachmentMap;
    }

    /** Bills of the same operation that are not validated but whose days count for the repeat check. */
    public void setOtherCurrBillDys(List<DynamicObject> otherCurrBillDys) {
        this.otherCurrBillDys = otherCurrBillDys;
    }

    public List<SwValidateMsgVo> getSwValidateMsgVos() {
        return swValidateMsgVos;
    }

    public List<DynamicObject> getBillEntryDys() {
        return billEntryDys;
    }

    public List<DynamicObject> getOtherCurrBillEntryDys() {
        return otherCurrBillEntryDys;
    }

    public Map<Long, List<DynamicObject>> getGroupByBillMap() {
        return groupByBillMap;
    }

    public Map<Long, DynamicObject> getBillDyMap() {
        return billDyMap;
    }

    public List<DynamicObject> getNormalAttRosterDys() {
        return normalAttRosterDys;
    }

    public Map<Long, DynamicObject> getShiftDyMap() {
        return shiftDyMap;
    }

    public Map<Long, DynamicObject> getAttFileBoDyMap() {
        return attFileBoDyMap;
    }

    public Map<Long, List<DynamicObject>> getAttFileVersionDyMap() {
        return attFileVersionDyMap;
    }

    public Map<Long, List<DynamicObject>> getAttFileHasRightVersionDyMap() {
        return attFileHasRightVersionDyMap;
    }

    public Map<Long, List<FileEmpPosOrgRelDto>> getAttFileBoAndAttFileWorkExp() {
        return attFileBoAndAttFileWorkExp;
    }

    public Map<Long, Map<String, DynamicObject[]>> getFileRosterDyMap() {
        return fileRosterDyMap;
    }

    /** The plan ([0]) and actual ([1]) roster of the file on the day, either may be null; null without any. */
    public DynamicObject[] getRosterDys(long fileBoId, Date date) {
        Map<String, DynamicObject[]> dayRosterMap = fileRosterDyMap.get(fileBoId);
        // An unknown file, a null date or a day outside the loaded window all give null.
        return dayRosterMap == null || date == null ? null : dayRosterMap.get(WTSDateUtils.defaultDate2Str(date));
    }

    /** The roster of the kind ("0" plan, any other actual) of the file on the day, or null. */
    public DynamicObject getRosterDy(long fileBoId, Date date, String rosterType) {
        DynamicObject[] rosterDys = getRosterDys(fileBoId, date);
        // Uses the same slot rule as loadRosters, so any type other than "0" reads the actual
        // slot.
        return rosterDys == null ? null : rosterDys["0".equals(rosterType) ? 0 : 1];
    }

    public DynamicObject getSwShiftPlanDy(long fileBoId, Date date) {
        // Null when the file and day had no rule query or got no response.
        SwRuleResp resp = swRuleRespMap.get(key(fileBoId, date));
        return resp == null ? null : resp.getPlanDy();
    }

    public DynamicObject getSwShiftRuleDy(long fileBoId, Date date) {
        SwRuleResp resp = swRuleRespMap.get(key(fileBoId, date));
        return resp == null ? null : resp.getRuleDy();
    }

    /** The base set of the first calculation entry of the rule that fits, in its version of the day. */
    public DynamicObject getSwShiftBaseSetDy(long fileBoId, Date date) {
        SwRuleResp resp = swRuleRespMap.get(key(fileBoId, date));
        if (resp == null) {
            return null;
        }
        // Calculation entries without a base set are skipped; null when none has one.
        return resp.getSwRuleCalInfoParams().stream().map(SwRuleCalInfo::getBaseSetDy).filter(Objects::nonNull)
                .findFirst().orElse(null);
    }

    /** The file version valid on the day, or null. */
    public DynamicObject getFileVersion(long fileBoId, Date date) {
        // Only versions loaded for the window are searched, so a day outside it may find none.
        return WTCHisServiceHelper.getHisVersionDy(date, attFileVersionDyMap.get(fileBoId));
    }

    public Map<Long, DateType> getDateTypeMap() {
        return dateTypeMap;
    }

    public Map<Long, Set<Long>> getShiftGrpMap() {
        return shiftGrpMap;
    }

    public Map<Long, Set<String>> getInAuditWayMap() {
        return inAuditWayMap;
    }

    public Map<Long, Map<Date, Date>> getFrozenInfoMap() {
        return frozenInfoMap;
    }

    public Map<Long, List<Map<String, Object>>> getAttachmentDataMap() {
        return attachmentDataMap;
    }
}
