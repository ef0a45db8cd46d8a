// Stand-in of the platform: an org's unit in an org view, from the entity bos_org_structure.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OrgViewServiceHelper {

    private OrgViewServiceHelper() {
    }

    /** The org's id, number and name when it belongs to the view, else an empty map. */
    public static Map<String, Object> getOrgUnitInfo(long orgId, String viewNumber) {
        QFilter filter = new QFilter("view", "=", viewNumber).and(new QFilter("org", "=", orgId));
        DynamicObject[] rows = new HRBaseServiceHelper("bos_org_structure")
                .queryOriginalArray("org,org.number,org.name", new QFilter[]{filter});
        Map<String, Object> info = new HashMap<>(4);
        if (rows.length > 0) {
            info.put("id", rows[0].getLong("org"));
            info.put("number", rows[0].getString("org.number"));
            info.put("name", rows[0].getString("org.name"));
        }
        return info;
    }
}
