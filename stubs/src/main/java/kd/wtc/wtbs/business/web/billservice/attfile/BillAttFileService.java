// Stand-in of a neighbouring module: attendance-file checks of the bills.
package kd.wtc.wtbs.business.web.billservice.attfile;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.model.attfile.FileEmpPosOrgRelDto;
import kd.wtc.wtbs.common.util.Tuples;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class BillAttFileService {
    private static final BillAttFileService INSTANCE = new BillAttFileService();

    public static BillAttFileService getInstance() {
        return INSTANCE;
    }

    /** The runs of days of [start, end] that no file version's validity [bsed, bsled] covers. */
    public List<Tuples.Tuple2<LocalDate, LocalDate>> missWorkExperience(LocalDate start, LocalDate end,
            List<DynamicObject> fileVersions) {
        List<Tuples.Tuple2<LocalDate, LocalDate>> gaps = new ArrayList<>();
        LocalDate gapStart = null;
        for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
            Date date = WTCDateUtils.toDate(day);
            boolean covered = fileVersions.stream()
                    .anyMatch(dy -> WTCHisServiceHelper.coversDay(dy.getDate("bsed"), dy.getDate("bsled"), date));
            if (!covered && gapStart == null) {
                gapStart = day;
            } else if (covered && gapStart != null) {
                gaps.add(new Tuples.Tuple2<>(gapStart, day.minusDays(1)));
                gapStart = null;
            }
        }
        if (gapStart != null) {
            gaps.add(new Tuples.Tuple2<>(gapStart, end));
        }
        return gaps;
    }

    /** Whether every date lies in one of the work-experience records (an open end when it has none). */
    public boolean inExpInfo(List<FileEmpPosOrgRelDto> exps, Set<Date> dates) {
        return dates.stream().allMatch(date -> exps.stream()
                .anyMatch(exp -> WTCHisServiceHelper.coversDay(exp.getStartDate(), exp.getEndDate(), date)));
    }

    public DynamicObject getAttFileVersionByDate(List<DynamicObject> fileVersions, Date date) {
        return WTCHisServiceHelper.getHisVersionDy(date, fileVersions);
    }

    /** File boid -> the work-experience records (hrpi_empposorgrel) of the file's person, by start date. */
    public Map<Long, List<FileEmpPosOrgRelDto>> queryAttFileWorkExp(Collection<DynamicObject> attFileBoDys) {
        Set<Long> personIds = attFileBoDys.stream().map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attperson"))
                .collect(Collectors.toSet());
        Map<Long, List<FileEmpPosOrgRelDto>> personExps = new HRBaseServiceHelper("hrpi_empposorgrel")
                .queryOriginalCollection("person,startdate,enddate", new QFilter[]{new QFilter("person", "in", personIds)},
                        "startdate").stream()
                .map(dy -> new FileEmpPosOrgRelDto(dy.getLong("person"), dy.getDate("startdate"), dy.getDate("enddate")))
                .collect(Collectors.groupingBy(FileEmpPosOrgRelDto::getPersonId));
        Map<Long, List<FileEmpPosOrgRelDto>> fileExps = new HashMap<>(attFileBoDys.size());
        for (DynamicObject attFileBoDy : attFileBoDys) {
            List<FileEmpPosOrgRelDto> exps = personExps.get(WTCDynamicObjectUtils.getBaseDataId(attFileBoDy, "attperson"));
            if (exps != null) {
                fileExps.put(attFileBoDy.getLong("boid"), exps);
            }
        }
        return fileExps;
    }
}
