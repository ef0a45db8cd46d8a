// Stand-in of a neighbouring module: permission filters on admin-org fields.
package kd.wtc.wtbs.business.util;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.wtc.wtbs.business.web.WTCInvokeServiceHelper;

public class WTCPermUtils {

    private WTCPermUtils() {
    }

    /**
     * Restricts targetField to the admin orgs that the current user may see on the field orgField of
     * the entity; no restriction with every admin org.
     */
    public static QFilter getPermAdminOrgIdsQFilter(String appId, String entityNum, String orgField, String permItemId,
            String targetField) {
        AuthorizedOrgResult result = WTCInvokeServiceHelper.getAuthorizedAdminOrgSet(appId, entityNum, permItemId, orgField);
        if (result.isHasAllOrgPerm()) {
            return new QFilter("1", "=", 1);
        }
        return new QFilter(targetField, "in", result.getOrgIds());
    }
}
