// Stand-in of a neighbouring module: the schedules linked to attendance files for periods (wtp_attfile<kind key>).
package kd.wtc.wtbs.business.web.file.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;

/**
 * A link row holds the file's boid (attfileid), the file version (attfilevid), the schedule under the
 * kind's key (ws) and the period [bsed, bsled] the file follows it.
 */
public class AttFileScheduleServiceImpl {
    private static final AttFileScheduleServiceImpl INSTANCE = new AttFileScheduleServiceImpl();

    public static AttFileScheduleServiceImpl getInstance() {
        return INSTANCE;
    }

    /** File boid -> its links whose period meets [startDate, endDate] and pass the param's filter, by bsed. */
    public Map<Long, List<DynamicObject>> queryAttFileSchedule(AttFileScheduleEnum scheduleType,
            AttFileScheduleQueryParam param) {
        List<QFilter> filters = new ArrayList<>();
        if (param.getFileBoIdSet() != null) {
            filters.add(new QFilter("attfileid.id", "in", param.getFileBoIdSet()));
        }
        if (param.getEndDate() != null) {
            filters.add(new QFilter("bsed", "<=", param.getEndDate()));
        }
        if (param.getStartDate() != null) {
            filters.add(new QFilter("bsled", ">=", param.getStartDate()));
        }
        filters.add(param.getqFilter());
        DynamicObject[] links = new HRBaseServiceHelper("wtp_attfile" + scheduleType.getKey())
                .query(param.getProperties(), filters.toArray(new QFilter[0]), "bsed");
        return Arrays.stream(links).collect(Collectors.groupingBy(
                dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attfileid"), LinkedHashMap::new, Collectors.toList()));
    }
}
