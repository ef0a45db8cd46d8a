// Stand-in of the platform: the orgs of an org view, from the entity bos_org_structure.
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The ids of the orgs in the view, each once. */
    public static List<Long> getAllOrg(String viewNumber) {
        return Stream.of(new HRBaseServiceHelper("bos_org_structure")
                        .queryOriginalArray("org", new QFilter[]{new QFilter("view", "=", viewNumber)}))
                .map(row -> row.getLong("org")).distinct().collect(Collectors.toList());
    }
}
