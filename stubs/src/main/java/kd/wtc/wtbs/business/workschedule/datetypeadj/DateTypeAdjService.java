// Stand-in of a neighbouring module: the date type adjustments (wtbd_datetypeadj, rules in its entry).
package kd.wtc.wtbs.business.workschedule.datetypeadj;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.model.workschdule.datetypeadj.DateTypeAdj;

/**
 * A rule row: weekdays ("1,2" Monday 1 to Sunday 7, empty for every day), fromdatetype (none for any),
 * offshift ("1" a rest shift, "0" a work shift, empty for either), todatetype and todateproperty.
 */
public class DateTypeAdjService {
    private static final DateTypeAdjService INSTANCE = new DateTypeAdjService();
    private static final HRBaseServiceHelper ADJ_HELPER = new HRBaseServiceHelper("wtbd_datetypeadj");

    public static DateTypeAdjService getInstance() {
        return INSTANCE;
    }

    /** id -> adjustment; the rule rows carry the new date property, so needDateType loads nothing more. */
    public Map<Long, DateTypeAdj> getDateTypeAdjMap(Set<Long> dateTypeAdjIds, boolean needDateType) {
        Map<Long, DateTypeAdj> adjMap = new HashMap<>();
        for (DynamicObject adjDy : ADJ_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", dateTypeAdjIds)})) {
            adjMap.put(adjDy.getLong("id"), toDateTypeAdj(adjDy));
        }
        return adjMap;
    }

    public DateTypeAdj getDateTypeAdj(long dateTypeAdjId) {
        return getDateTypeAdjMap(Collections.singleton(dateTypeAdjId), true).get(dateTypeAdjId);
    }

    private static DateTypeAdj toDateTypeAdj(DynamicObject adjDy) {
        DateTypeAdj dateTypeAdj = new DateTypeAdj(adjDy.getLong("id"));
        for (DynamicObject rule : adjDy.getDynamicObjectCollection("entryentity")) {
            String offShift = rule.getString("offshift");
            dateTypeAdj.addRule(rule.getString("weekdays"), WTCDynamicObjectUtils.getBaseDataId(rule, "fromdatetype"),
                    offShift == null || offShift.isEmpty() ? null : "1".equals(offShift),
                    WTCDynamicObjectUtils.getBaseDataId(rule, "todatetype"),
                    WTCDynamicObjectUtils.getBaseDataId(rule, "todateproperty"));
        }
        return dateTypeAdj;
    }
}
