/*
 * Builds the query filter that limits which records of an entity a user may see for one permission
 * item. It starts from an always-true condition and returns that condition unchanged for
 * superusers. Otherwise it ANDs on the data-rule filter and then an HR organization filter.
 */
package kd.wtc.wts.business.web.util;

import java.util.Collections;
import java.util.Map;

import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.wtc.wtbs.business.web.mservice.HRCSMServiceImpl;

/**
 * @description 安全性配置共用工具类
 */
public class WTSPermUtils{
    private static final Log LOG = LogFactory.getLog(WTSPermUtils.class);

    public static QFilter getDataRule(long userId, String appNumber, String entityNumber, String orgKey,
        String perm, Map<String, Object> customParam) {
        QFilter qFilter = new QFilter("1", "=", 1);
        // The superuser check is for the user the rule is built for.
        if (PermissionServiceHelper.isSuperUser(userId)) {
            return qFilter;
        }

        String appId = AppMetadataCache.getAppInfo(appNumber).getId();
        // A null customParam is passed as an empty map, and a null result adds no condition.
        QFilter dimQfilter = HRCSMServiceImpl.getInstance().getDataRule(userId, appId, entityNumber, perm, customParam == null ? Collections.emptyMap() : customParam);
        if (dimQfilter != null) {
            qFilter.and(dimQfilter);
        }

        // 增加HR组织维度权限
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, appNumber, entityNumber, perm);
        // 有hr维度的，查询相应业务维度下的数据信息
        if (allPermOrgs != null && !allPermOrgs.hasAllOrgPerm()) {
            if (allPermOrgs.getHasPermOrgs() != null && !allPermOrgs.getHasPermOrgs().isEmpty()) {
                // The permitted organization ids restrict the orgKey field.
                qFilter.and(new QFilter(orgKey, "in", allPermOrgs.getHasPermOrgs()));
            } else {
                // No permitted organizations gives an always-false condition, so no rows match.
                qFilter.and(new QFilter("1", "<>", 1));
            }
        }
        return qFilter;
    }
}
