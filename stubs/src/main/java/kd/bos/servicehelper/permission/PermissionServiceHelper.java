// Stand-in of the platform: a user's rights, computed from the stand-in's rights data (PermRights).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean isSuperUser(long userId) {
        return PermRights.isSuperUser(userId);
    }

    /** A super user has every org; any other user the orgs granted to him. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        if (isSuperUser(userId)) {
            return new HasPermOrgResult(true, new ArrayList<>(0));
        }
        return PermRights.permOrgs(userId, appId, entityNum, permItemId, null);
    }

    /** The stand-in keeps a single org structure, so every org view gives the same orgs. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewNumber, String appId, String entityNum,
            String permItemId) {
        return getAllPermOrgs(userId, appId, entityNum, permItemId);
    }
}
