package kd.wtc.wts.business.web.roster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wts.common.constants.roster.RosterConst;
import kd.wtc.wts.common.model.ShiftModel;
import kd.wtc.wts.common.util.RosterSysParamQueryUtil;

/**
 * Roster settings and the shifts of shift groups.
 */
public class RosterService {
    private static final RosterService INSTANCE = WTCAppContextHelper.getBean(RosterService.class);

    private static final Log LOG = LogFactory.getLog(RosterService.class);

    public static RosterService getInstance() {
        return INSTANCE;
    }

    /**
     * Whether shift-group authorization is on: users may then roster only the shifts of the groups
     * authorized to the admin orgs of the files.
     */
    public boolean getShiftGrpAuth() {
        return RosterSysParamQueryUtil.isEnableShiftGroupAuth();
    }

    /**
     * The current versions of the shifts in the entries of the shift groups, ordered by number.
     */
    public List<ShiftModel> getShiftInfoByGroupId(Set<Long> shiftGroupIds) {
        DynamicObject[] entryDys = new HRBaseServiceHelper("wts_shiftgroup").queryOriginalArray(
                "wts_shiftentry.shift shift", new QFilter[]{new QFilter("id", "in", shiftGroupIds)});
        Set<Long> shiftBoIds = Arrays.stream(entryDys).map(dy -> dy.getLong("shift")).filter(id -> id != 0L)
                .collect(Collectors.toSet());
        LOG.info("RosterService.getShiftInfoByGroupId:{},{}", shiftGroupIds, shiftBoIds);
        if (shiftBoIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter("boid", "in", shiftBoIds).and(WTCHisServiceHelper.isCurrentVersion(true));
        DynamicObject[] shiftDys = new HRBaseServiceHelper("wtbd_shift").query(RosterConst.SHIFT_QUERY_PROS,
                filter.toArray(), "number");
        return Arrays.stream(shiftDys).map(ShiftModel::dyoConvertModel).collect(Collectors.toList());
    }
}
