package kd.wtc.wts.business.web.swshift;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wts.business.web.swshift.model.SwShiftBillContext;
import kd.wtc.wts.business.web.util.WTSDateUtils;
import kd.wtc.wts.common.enums.roster.RosterSourceEnum;

/**
 * What a shift swap bill does to the rosters, and which days bills in approval hold.
 * <p>
 * An entry changes the roster of its kind (fromrostertype) of the source file on swdate to aftershift
 * and afterdatetype. An exchange (swtype "2" with oneself, "3" with another person) also changes the
 * target file's roster on todate: it takes the source's former shift (beforeshift) when the swap scope
 * holds "A" and the former date type (beforedatetype) when it holds "B", and keeps its own (toshift,
 * todatetype) otherwise.
 */
public class SwShiftBillService {

    private static final Log LOG = LogFactory.getLog(SwShiftBillService.class);

    /** Bill status of a bill in approval. */
    private static final String IN_AUDIT_STATUS = "B";

    private static final String DETAIL_ENTITY = "wts_swshiftdetail";

    public static SwShiftBillService getInstance() {
        return WTCAppContextHelper.getBean(SwShiftBillService.class);
    }

    /**
     * The detail rows of the entry, one per roster it changes, added to detailDys (a new list when
     * null). A side with no date or file gives none.
     */
    public List<DynamicObject> genDetailDys(DynamicObject billDy, DynamicObject billEntryDy,
            List<DynamicObject> detailDys) {
        List<DynamicObject> result = detailDys == null ? new ArrayList<>(2) : detailDys;
        String rosterType = billEntryDy.getString("fromrostertype");
        addDetailDy(result, billEntryDy.getDate("swdate"),
                WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo"), rosterType,
                WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "aftershift"),
                WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "afterdatetype"));
        if (!"1".equals(billEntryDy.getString("swtype"))) {
            String swapScope = billEntryDy.getString("swapscope");
            boolean swapShift = swapScope != null && swapScope.contains("A");
            boolean swapDateType = swapScope != null && swapScope.contains("B");
            addDetailDy(result, billEntryDy.getDate("todate"),
                    WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo"), rosterType,
                    WTCDynamicObjectUtils.getBaseDataId(billEntryDy, swapShift ? "beforeshift" : "toshift"),
                    WTCDynamicObjectUtils.getBaseDataId(billEntryDy, swapDateType ? "beforedatetype" : "todatetype"));
        }
        LOG.info("SwShiftBillService.genDetailDys:{},{},{}", billDy.getPkValue(), billEntryDy.getPkValue(),
                result.size());
        return result;
    }

    private void addDetailDy(List<DynamicObject> detailDys, Date date, long attFileBoId, String rosterType,
            long shiftId, long dateTypeId) {
        if (date == null || attFileBoId == 0L) {
            return;
        }
        DynamicObject detailDy = new HRBaseServiceHelper(DETAIL_ENTITY).generateEmptyDynamicObject();
        detailDy.set("attfilebo", attFileBoId);
        detailDy.set("rosterdate", date);
        detailDy.set("rostertype", rosterType);
        detailDy.set("shift", shiftId);
        detailDy.set("datetype", dateTypeId);
        detailDys.add(detailDy);
    }

    /**
     * The person roster rows the details would leave: each the file's current roster of that kind on
     * the day (a new row when there is none) with the detail's shift and date type, not saved.
     */
    public List<DynamicObject> genRosterDys(SwShiftBillContext context, List<DynamicObject> detailDys) {
        HRBaseServiceHelper rosterHelper = new HRBaseServiceHelper("wts_personroster");
        List<DynamicObject> rosterDys = new ArrayList<>(detailDys.size());
        for (DynamicObject detailDy : detailDys) {
            long attFileBoId = WTCDynamicObjectUtils.getBaseDataId(detailDy, "attfilebo");
            Date rosterDate = detailDy.getDate("rosterdate");
            String rosterType = detailDy.getString("rostertype");
            DynamicObject rosterDy = rosterHelper.generateEmptyDynamicObject();
            DynamicObject currRosterDy = context.getRosterDy(attFileBoId, rosterDate, rosterType);
            if (currRosterDy != null) {
                HRDynamicObjectUtils.copy(currRosterDy, rosterDy);
                rosterDy.set("id", 0L);
            }
            DynamicObject attFileBoDy = context.getAttFileBoDyMap().get(attFileBoId);
            rosterDy.set("attfilebase", attFileBoId);
            rosterDy.set("attperson", WTCDynamicObjectUtils.getBaseDataId(attFileBoDy, "attperson"));
            rosterDy.set("rosterdate", rosterDate);
            rosterDy.set("rostertype", rosterType);
            rosterDy.set("rostersource", RosterSourceEnum.CUSTOMER.getCode());
            rosterDy.set("shift", WTCDynamicObjectUtils.getBaseDataId(detailDy, "shift"));
            rosterDy.set("datetype", WTCDynamicObjectUtils.getBaseDataId(detailDy, "datetype"));
            rosterDys.add(rosterDy);
        }
        return rosterDys;
    }

    /**
     * File boid -> the days (WTSDateUtils.defaultDate2Str) in [startDate, endDate] that a shift swap bill
     * in approval changes for the file; a null bound is open.
     */
    public Map<Long, Set<String>> getSwsDataInAuditing(List<Long> attFileBoIds, Date startDate, Date endDate) {
        return getSwsDataInAuditing(attFileBoIds, startDate, endDate, Collections.emptySet());
    }

    /** The same, leaving out the bills of excludeBillIds. */
    public Map<Long, Set<String>> getSwsDataInAuditing(Collection<Long> attFileBoIds, Date startDate, Date endDate,
            Set<Long> excludeBillIds) {
        Map<Long, Set<String>> result = new HashMap<>(16);
        if (attFileBoIds == null || attFileBoIds.isEmpty()) {
            return result;
        }
        Set<Long> fileBoIds = new HashSet<>(attFileBoIds);
        QFilter filter = new QFilter("billstatus", "=", IN_AUDIT_STATUS);
        if (!excludeBillIds.isEmpty()) {
            filter.and(new QFilter("id", "not in", excludeBillIds));
        }
        DynamicObject[] entryRows = new HRBaseServiceHelper("wts_swshiftbill").queryOriginalArray(
                "id,entryentity.swtype swtype,entryentity.fromattfilebo.id fromfile,entryentity.swdate swdate,"
                        + "entryentity.toattfilebo.id tofile,entryentity.todate todate", filter.toArray());
        for (DynamicObject row : entryRows) {
            addInAuditDay(result, fileBoIds, row.getLong("fromfile"), row.getDate("swdate"), startDate, endDate);
            if (!"1".equals(row.getString("swtype"))) {
                addInAuditDay(result, fileBoIds, row.getLong("tofile"), row.getDate("todate"), startDate, endDate);
            }
        }
        return result;
    }

    private void addInAuditDay(Map<Long, Set<String>> result, Set<Long> fileBoIds, long attFileBoId, Date date,
            Date startDate, Date endDate) {
        if (date != null && fileBoIds.contains(attFileBoId) && WTCHisServiceHelper.coversDay(startDate, endDate, date)) {
            result.computeIfAbsent(attFileBoId, k -> new HashSet<>()).add(WTSDateUtils.defaultDate2Str(date));
        }
    }
}
