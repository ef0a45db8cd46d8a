// Stand-in of a neighbouring module: the admin orgs the current user may see, from the stand-in's rights data.
package kd.wtc.wtbs.business.web;

import java.util.ArrayList;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermRights;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public class WTCInvokeServiceHelper {

    private WTCInvokeServiceHelper() {
    }

    /** A super user has every admin org; any other user those granted to him on the field orgField. */
    public static AuthorizedOrgResult getAuthorizedAdminOrgSet(String appId, String entityNum, String permItemId,
            String orgField) {
        long userId = RequestContext.get().getCurrUserId();
        if (PermRights.isSuperUser(userId)) {
            return new AuthorizedOrgResult(true, new ArrayList<>(0));
        }
        HasPermOrgResult orgs = PermRights.permOrgs(userId, appId, entityNum, permItemId, orgField);
        return new AuthorizedOrgResult(orgs.hasAllOrgPerm(), orgs.getHasPermOrgs());
    }
}
