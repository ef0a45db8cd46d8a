// Stand-in of a neighbouring module: reads of the administrative organisation structure (haos).
package kd.wtc.wtbs.business.web.mservice;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;

public class HAOSMServiceImpl {
    private static final HAOSMServiceImpl INSTANCE = new HAOSMServiceImpl();
    private static final HRBaseServiceHelper ADMIN_ORG = new HRBaseServiceHelper("haos_adminorghr");

    public static HAOSMServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * String(boid) -> id, boid, number, name and, if asked, longname (the names from the top
     * organisation down, joined by "_") of each organisation as it stands on the date.
     */
    public Map<String, Map<String, Object>> adminOrgStructQuery(List<Long> adminOrgBoIds, Date date,
            boolean withLongName) {
        Map<String, Map<String, Object>> result = new HashMap<>(adminOrgBoIds.size());
        for (Long boId : adminOrgBoIds) {
            DynamicObject org = orgOn(boId, date);
            if (org == null) {
                continue;
            }
            Map<String, Object> info = new HashMap<>(8);
            info.put("id", org.getPkValue());
            info.put("boid", boId);
            info.put("number", org.getString("number"));
            info.put("name", org.getString("name"));
            if (withLongName) {
                StringBuilder longName = new StringBuilder(org.getString("name"));
                // parentorg holds the parent's boid; a cycle in the links ends the walk after 64 levels.
                for (int depth = 0; depth < 64 && (org = orgOn(org.getLong("parentorg"), date)) != null; depth++) {
                    longName.insert(0, org.getString("name") + "_");
                }
                info.put("longname", longName.toString());
            }
            result.put(String.valueOf(boId), info);
        }
        return result;
    }

    /** The version of the organisation (by boid, or by id for a row without versions) valid on the date, or null. */
    private DynamicObject orgOn(long boId, Date date) {
        if (boId == 0L) {
            return null;
        }
        QFilter filter = new QFilter("boid", "=", boId).or("id", "=", boId);
        DynamicObject[] versions = ADMIN_ORG.query("", new QFilter[]{filter}, "bsed");
        return WTCHisServiceHelper.getHisVersionDy(date, Arrays.asList(versions));
    }
}
