// Stand-in of a neighbouring module: history versions of bill base data.
package kd.wtc.wtbs.business.web.applybill.commonhelper;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;

public class UnifyBillCommonHelper {

    private UnifyBillCommonHelper() {
    }

    /** The valid versions of the boids whose validity meets [start, end], by boid and bsed. */
    public static DynamicObject[] getAllSeqHisDys(String entity, Date start, Date end, Set<Long> boIds) {
        return new HRBaseServiceHelper(entity).query("",
                WTCHisServiceHelper.validQFilterByBoNoStatus(boIds).and(WTCHisServiceHelper.getDateQFilter(start, end))
                        .toArray(), "boid,bsed");
    }

    /** Among the versions, the one of the boid valid on the day of the date, or null. */
    public static DynamicObject getSeqHisDyByDate(Long boId, Date date, List<DynamicObject> hisDys) {
        List<DynamicObject> versions = hisDys.stream().filter(dy -> boId != null && dy.getLong("boid") == boId)
                .collect(Collectors.toList());
        return WTCHisServiceHelper.getHisVersionDy(date, versions);
    }
}
