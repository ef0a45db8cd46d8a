/*
 * Gathers the admin org check results. Texts per admin org go into failMsgMap in the order the
 * orgs first appear, while overlaps pile up in timeOverLapMap through addTimeOverLap.
 * addTimeOverLapMsgs writes one text per (org, date), appends it to that org's list and then
 * empties the overlap map. adminOrgNameMap must be set before that call for names to show, and a
 * second call adds nothing new.
 */
package kd.wtc.wts.common.model.roster;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wts.business.web.util.WTSDateUtils;
import kd.wtc.wts.common.constants.roster.RosterKDString;

/**
 * Outcome of the admin org roster checks. Failures are texts per admin org; shift overlaps are
 * collected with addTimeOverLap and turned into texts by addTimeOverLapMsgs.
 */
public class RosterOrgValidateResult extends RosterValidateResult {
    private List<DynamicObject> allDataList;
    /** admin org id -> (number, name) */
    private Map<Long, Tuple<String, String>> adminOrgNameMap = new HashMap<>();
    private final Map<Long, List<String>> failMsgMap = new LinkedHashMap<>();
    /** admin org id -> date -> the neighbouring dates whose shift it overlaps */
    private final Map<Long, Map<Date, Set<Date>>> timeOverLapMap = new LinkedHashMap<>();

    public List<DynamicObject> getAllDataList() {
        return allDataList;
    }

    public void setAllDataList(List<DynamicObject> allDataList) {
        this.allDataList = allDataList;
    }

    public Map<Long, Tuple<String, String>> getAdminOrgNameMap() {
        return adminOrgNameMap;
    }

    public void setAdminOrgNameMap(Map<Long, Tuple<String, String>> adminOrgNameMap) {
        // A null map becomes an empty one, so the name lookup in addTimeOverLapMsgs never meets a
        // null map.
        this.adminOrgNameMap = adminOrgNameMap == null ? new HashMap<>() : adminOrgNameMap;
    }

    public Map<Long, List<String>> getFailMsgMap() {
        return failMsgMap;
    }

    public void addTimeOverLap(long adminOrgId, Date date, Date comparedDate) {
        // TreeMap and TreeSet keep dates ascending and drop repeats: adding (7, Mar 2, Mar 3)
        // twice and then (7, Mar 2, Mar 1) leaves Mar 2 -> {Mar 1, Mar 3}. A null date throws
        // NullPointerException.
        timeOverLapMap.computeIfAbsent(adminOrgId, key -> new TreeMap<>())
                .computeIfAbsent(date, key -> new TreeSet<>()).add(comparedDate);
    }

    public void addTimeOverLapMsgs() {
        for (Map.Entry<Long, Map<Date, Set<Date>>> orgEntry : timeOverLapMap.entrySet()) {
            Tuple<String, String> adminOrg = adminOrgNameMap.get(orgEntry.getKey());
            // An org without a name entry is reported with an empty name.
            String orgName = adminOrg != null ? adminOrg.getValue() : "";
            List<String> failMsgs = failMsgMap.computeIfAbsent(orgEntry.getKey(), key -> new LinkedList<>());
            for (Map.Entry<Date, Set<Date>> dateEntry : orgEntry.getValue().entrySet()) {
                // For example, {Mar 1, Mar 3} becomes the two formatted dates joined by 、, in
                // ascending order.
                String comparedDates = dateEntry.getValue().stream().map(WTSDateUtils::userDate2Str)
                        .collect(Collectors.joining("、"));
                failMsgs.add(String.format(RosterKDString.TIP_ORG_ROSTER_TIME_OVERLAP.loadKDString(), orgName,
                        WTSDateUtils.userDate2Str(dateEntry.getKey()), comparedDates));
            }
        }
        // Emptied so that a later call only reports overlaps added since this one.
        timeOverLapMap.clear();
    }
}
