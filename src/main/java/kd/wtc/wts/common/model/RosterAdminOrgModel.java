package kd.wtc.wts.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One admin org line of the roster view: the org's roster days over the shown dates, and for the
 * days whose org roster was cleared, the shift boid it had before (key yyyy-MM-dd).
 */
public class RosterAdminOrgModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final Date startDate;
    private final Date endDate;
    private final List<RosterInfoModel> adminOrgRosterList = new ArrayList<>();
    private final Map<String, String> delAdminOrgRosterMap = new HashMap<>();

    public RosterAdminOrgModel(String id, Date startDate, Date endDate) {
        this.id = id;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getId() {
        return id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public List<RosterInfoModel> getAdminOrgRosterList() {
        return adminOrgRosterList;
    }

    public Map<String, String> getDelAdminOrgRosterMap() {
        return delAdminOrgRosterMap;
    }
}
