// Stand-in of a neighbouring module: the submit-time checks of bill base sets.
package kd.wtc.wtbs.business.web.billservice.baseset;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.wtc.wtbs.common.enums.bill.BaseSetUnitTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillAdvanceAfterEnum;
import kd.wtc.wtbs.common.enums.bill.BillAdvanceAfterFieldEnum;
import kd.wtc.wtbs.common.model.billservice.BillPeriodInfoResp;
import kd.wtc.wtbs.common.model.billservice.BillServiceAdvAfterResp;
import kd.wtc.wtbs.common.model.billservice.BillServiceBaseNewSetInfo;

/**
 * A limit counts days, hours (to the start of the day) or attendance periods, which are calendar months
 * here, from now. ADVANCE: a day at most N ahead; MAX_ADVANCE: a coming day at least N ahead; AFTER: a
 * past day at most N behind. A check whose switch is off passes.
 */
public class BillBaseStateLessService {
    private static final BillBaseStateLessService INSTANCE = new BillBaseStateLessService();

    public static BillBaseStateLessService getInstance() {
        return INSTANCE;
    }

    /** For each kind of the field-name map, one answer per request, in request order. */
    public Map<BillAdvanceAfterEnum, List<BillServiceAdvAfterResp>> checkAdvanceAfter(
            List<BillServiceBaseNewSetInfo> reqs,
            Map<BillAdvanceAfterEnum, Map<BillAdvanceAfterFieldEnum, String>> fieldNames) {
        LocalDateTime now = LocalDateTime.now();
        Map<BillAdvanceAfterEnum, List<BillServiceAdvAfterResp>> result = new EnumMap<>(BillAdvanceAfterEnum.class);
        for (Map.Entry<BillAdvanceAfterEnum, Map<BillAdvanceAfterFieldEnum, String>> kind : fieldNames.entrySet()) {
            List<BillServiceAdvAfterResp> resps = new ArrayList<>(reqs.size());
            for (BillServiceBaseNewSetInfo req : reqs) {
                resps.add(check(kind.getKey(), kind.getValue(), req, now));
            }
            result.put(kind.getKey(), resps);
        }
        return result;
    }

    private static BillServiceAdvAfterResp check(BillAdvanceAfterEnum kind,
            Map<BillAdvanceAfterFieldEnum, String> names, BillServiceBaseNewSetInfo req, LocalDateTime now) {
        DynamicObject baseSetDy = req.getBaseSetDy();
        if (!baseSetDy.getBoolean(names.get(BillAdvanceAfterFieldEnum.CTRL))) {
            return new BillServiceAdvAfterResp(true, 0, null, null);
        }
        int limit = baseSetDy.getInt(names.get(BillAdvanceAfterFieldEnum.OFFSET));
        String unit = baseSetDy.getString(names.get(BillAdvanceAfterFieldEnum.UNIT));
        boolean pass = true;
        for (LocalDate day : req.getCheckDates()) {
            long ahead = ahead(unit, day, now);
            boolean past = day.isBefore(now.toLocalDate());
            if (kind == BillAdvanceAfterEnum.ADVANCE) {
                pass &= ahead <= limit;
            } else if (kind == BillAdvanceAfterEnum.MAX_ADVANCE) {
                pass &= past || ahead >= limit;
            } else {
                pass &= !past || -ahead <= limit;
            }
        }
        BillPeriodInfoResp periodResp = null;
        if (BaseSetUnitTypeEnum.PERIOD.getCode().equals(unit)) {
            periodResp = new BillPeriodInfoResp(true, pass ? "" : ResManager.loadKDString(
                    "The day is outside the {0} attendance period(s) allowed from the current one.",
                    "BillBaseStateLessService_0", "wtc-wtbs-business", limit));
        }
        return new BillServiceAdvAfterResp(pass, limit, unit, periodResp);
    }

    private static long ahead(String unit, LocalDate day, LocalDateTime now) {
        if (BaseSetUnitTypeEnum.HOUR.getCode().equals(unit)) {
            return Duration.between(now, day.atStartOfDay()).toHours();
        }
        if (BaseSetUnitTypeEnum.PERIOD.getCode().equals(unit)) {
            return ChronoUnit.MONTHS.between(YearMonth.from(now), YearMonth.from(day));
        }
        return ChronoUnit.DAYS.between(now.toLocalDate(), day);
    }
}
