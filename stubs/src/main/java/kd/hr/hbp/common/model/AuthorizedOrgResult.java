// Stand-in of the platform: the admin orgs a user may see.
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.List;

public class AuthorizedOrgResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean hasAllOrgPerm;
    private final List<Long> orgIds;

    public AuthorizedOrgResult(boolean hasAllOrgPerm, List<Long> orgIds) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.orgIds = orgIds;
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }
}
