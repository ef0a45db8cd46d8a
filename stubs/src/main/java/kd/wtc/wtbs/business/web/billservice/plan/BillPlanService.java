// Stand-in of a neighbouring module: the bill plans assigned to attendance files.
package kd.wtc.wtbs.business.web.billservice.plan;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.model.billservice.BillDutyDatePlanInfo;

/**
 * A plan reaches a file through the file's schedule link of the plan's kind (wtp_attfile&lt;key&gt;), whose
 * period covers the day.
 */
public class BillPlanService {

    /** Sets on each request the plan of its file on its day, or null. */
    public void fillPlanByAttFileAndDate(List<BillDutyDatePlanInfo> infos, AttFileScheduleEnum scheduleType,
            String planEntity) {
        List<Date> dates = infos.stream().map(BillDutyDatePlanInfo::getQueryDate).filter(Objects::nonNull)
                .sorted().collect(Collectors.toList());
        if (dates.isEmpty()) {
            return;
        }
        Set<Long> fileBoIds = infos.stream().map(BillDutyDatePlanInfo::getAttFileBoId).filter(Objects::nonNull)
                .collect(Collectors.toSet());
        AttFileScheduleQueryParam param = new AttFileScheduleQueryParam();
        param.setFileBoIdSet(fileBoIds);
        param.setStartDate(dates.get(0));
        param.setEndDate(dates.get(dates.size() - 1));
        param.setProperties("attfileid,bsed,bsled," + scheduleType.getKey());
        Map<Long, List<DynamicObject>> links = AttFileScheduleServiceImpl.getInstance()
                .queryAttFileSchedule(scheduleType, param);
        HRBaseServiceHelper planHelper = new HRBaseServiceHelper(planEntity);
        for (BillDutyDatePlanInfo info : infos) {
            List<DynamicObject> fileLinks = links.get(info.getAttFileBoId());
            if (fileLinks == null || info.getQueryDate() == null) {
                continue;
            }
            fileLinks.stream()
                    .filter(link -> WTCHisServiceHelper.coversDay(link.getDate("bsed"), link.getDate("bsled"),
                            info.getQueryDate()))
                    .map(link -> WTCDynamicObjectUtils.getBaseDataId(link, scheduleType.getKey()))
                    .filter(planId -> planId != 0L).findFirst()
                    .ifPresent(planId -> info.setPlanDy(planHelper.loadDynamicObject(planId)));
        }
    }
}
