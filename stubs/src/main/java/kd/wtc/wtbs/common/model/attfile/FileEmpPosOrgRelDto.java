// Stand-in of a neighbouring module: one work-experience record (employment, position, org) of a file's person.
package kd.wtc.wtbs.common.model.attfile;

import java.io.Serializable;
import java.util.Date;

public class FileEmpPosOrgRelDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long personId;
    private final Date startDate;
    private final Date endDate;

    public FileEmpPosOrgRelDto(long personId, Date startDate, Date endDate) {
        this.personId = personId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public long getPersonId() {
        return personId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
