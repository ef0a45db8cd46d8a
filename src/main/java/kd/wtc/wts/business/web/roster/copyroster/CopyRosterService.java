package kd.wtc.wts.business.web.roster.copyroster;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wts.business.web.roster.RosterDataService;
import kd.wtc.wts.business.web.roster.cycleroster.CycleRosterService;
import kd.wtc.wts.common.model.RosterShiftModel;
import kd.wtc.wts.common.model.roster.RosterBO;
import kd.wtc.wts.common.model.roster.copyroster.CopyRosterBO;
import kd.wtc.wts.common.model.roster.viewmodel.AttFileRosterVO;

/**
 * Copies the roster of one attendance file to others.
 */
public class CopyRosterService {
    private static final CopyRosterService INS = WTCAppContextHelper.getBean(CopyRosterService.class);

    public static CopyRosterService getInstance() {
        return INS;
    }

    /**
     * The source file's shifts of its source range, repeated over the target range for each target
     * file as a cycle: a source day without a shift leaves the target day as it is, and an existing
     * shift is replaced only when the BO says so ("1" or empty).
     */
    public List<RosterShiftModel> getRosterShiftModels(CopyRosterBO copyRosterBO) {
        long sourceAttFileBoId = copyRosterBO.getSourceAttFileBoId();
        LocalDate sourceStart = WTCDateUtils.toLocalDate(copyRosterBO.getSourceStartDate());
        LocalDate sourceEnd = WTCDateUtils.toLocalDate(copyRosterBO.getSourceEndDate());
        List<Long> cycleShiftBoIds = new ArrayList<>();
        if (sourceStart != null && sourceEnd != null) {
            Map<LocalDate, AttFileRosterVO> sourceRosterMap = RosterDataService.getInstance()
                    .getCurrRosterInfoMap(Collections.singletonList(sourceAttFileBoId), sourceStart, sourceEnd,
                            new QFilter("rostertype", "=", copyRosterBO.getRosterType()))
                    .getOrDefault(sourceAttFileBoId, Collections.emptyMap());
            for (LocalDate day = sourceStart; !day.isAfter(sourceEnd); day = day.plusDays(1)) {
                AttFileRosterVO attFileRosterVO = sourceRosterMap.get(day);
                RosterBO rosterBO = attFileRosterVO == null ? null : attFileRosterVO.getRosterBO(copyRosterBO.getRosterType());
                cycleShiftBoIds.add(rosterBO == null ? 0L : rosterBO.getShiftBoId());
            }
        }
        String replaceExistShift = copyRosterBO.getReplaceExistShift();
        boolean replaceExist = StringUtils.isEmpty(replaceExistShift) || "1".equals(replaceExistShift);
        return CycleRosterService.getInstance().genCycleRosterShiftModels(copyRosterBO.getTargetAttFileBaseBoIds(),
                copyRosterBO.getStartDate(), copyRosterBO.getEndDate(), copyRosterBO.getRosterType(), cycleShiftBoIds,
                replaceExist, true);
    }
}
