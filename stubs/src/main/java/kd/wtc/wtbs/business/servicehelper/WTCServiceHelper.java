// Stand-in of a neighbouring module: calls of the attendance-file module's services, answered from its stand-in data.
package kd.wtc.wtbs.business.servicehelper;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WTCServiceHelper {

    private WTCServiceHelper() {
    }

    /**
     * Only IAttStateInfoService.queryFrozenScopeByFileBoId is answered here, from wtp_attstateinfo
     * rows; any other call throws, whereas the platform helper passes it to the named service of
     * the wtp app.
     */
    public static Object invokeWtcWtpBizService(String serviceName, String methodName, Object... args) {
        if ("IAttStateInfoService".equals(serviceName) && "queryFrozenScopeByFileBoId".equals(methodName)) {
            return queryFrozenScopeByFileBoId((Collection<?>) args[0]);
        }
        throw new KDBizException(new ErrorCode("", "No stand-in of " + serviceName + "." + methodName));
    }

    /** File boid -> frozen period start -> its end, from the attendance states of the files. */
    private static Map<Long, Map<Date, Date>> queryFrozenScopeByFileBoId(Collection<?> attFileBoIds) {
        Map<Long, Map<Date, Date>> scopeMap = new HashMap<>(attFileBoIds.size());
        DynamicObject[] states = new HRBaseServiceHelper("wtp_attstateinfo").queryOriginalArray(
                "attfileboid,frozenstartdate,frozenenddate", new QFilter[]{new QFilter("attfileboid", "in", attFileBoIds)});
        for (DynamicObject state : states) {
            scopeMap.computeIfAbsent(state.getLong("attfileboid"), key -> new HashMap<>())
                    .put(state.getDate("frozenstartdate"), state.getDate("frozenenddate"));
        }
        return scopeMap;
    }
}
