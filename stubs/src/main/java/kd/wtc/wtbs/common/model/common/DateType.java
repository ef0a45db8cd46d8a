// Stand-in of a neighbouring module: a date type and its date property.
package kd.wtc.wtbs.common.model.common;

import java.io.Serializable;

import kd.wtc.wtbs.common.enums.DateAttribute;

public class DateType implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String number;
    private final String name;
    private final DateAttribute dateAttribute;

    public DateType(long id, String number, String name, DateAttribute dateAttribute) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dateAttribute = dateAttribute;
    }

    public Long getId() {
        return id;
    }

    public DateAttribute getDateAttribute() {
        return dateAttribute;
    }

    @Override
    public String toString() {
        return "DateType{" + id + ' ' + number + ' ' + name + ' ' + dateAttribute + '}';
    }
}
