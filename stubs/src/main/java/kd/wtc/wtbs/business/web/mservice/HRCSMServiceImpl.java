// Stand-in of a neighbouring module: the HR data rules of users, from the stand-in's rights data.
package kd.wtc.wtbs.business.web.mservice;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermRights;

public class HRCSMServiceImpl {
    private static final HRCSMServiceImpl INSTANCE = new HRCSMServiceImpl();

    public static HRCSMServiceImpl getInstance() {
        return INSTANCE;
    }

    /** The user's data rule on the entity's rows, or null. */
    public QFilter getDataRule(long userId, String appId, String entityNum, String permItemId,
            Map<String, Object> customParam) {
        return PermRights.dataRule(userId, appId, entityNum, permItemId, null);
    }

    /** The user's data rule on the base data that the entity's property propKey refers to, or null. */
    public QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey, String permItemId,
            Map<String, Object> customParam) {
        return PermRights.dataRule(userId, appId, entityNum, permItemId, propKey);
    }
}
