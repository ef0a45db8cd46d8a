// Stand-in of a neighbouring module: a submit-time check request: a file, its person, a base set and the days.
package kd.wtc.wtbs.common.model.billservice;

import java.time.LocalDate;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class BillServiceBaseNewSetInfo {
    private long attFileBoId;
    private long personId;
    private DynamicObject baseSetDy;
    private Set<LocalDate> checkDates;

    public long getAttFileBoId() {
        return attFileBoId;
    }

    public void setAttFileBoId(long attFileBoId) {
        this.attFileBoId = attFileBoId;
    }

    public long getPersonId() {
        return personId;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    public DynamicObject getBaseSetDy() {
        return baseSetDy;
    }

    public void setBaseSetDy(DynamicObject baseSetDy) {
        this.baseSetDy = baseSetDy;
    }

    public Set<LocalDate> getCheckDates() {
        return checkDates;
    }

    public void setCheckDates(Set<LocalDate> checkDates) {
        this.checkDates = checkDates;
    }
}
