// Stand-in of a neighbouring module: the date properties (work day, rest day, holiday), by the id of their row.
package kd.wtc.wtbs.common.enums;

public enum DateAttribute {
    WORKDAY(1L), RESTDAY(2L), HOLIDAY(3L);

    private final long id;

    DateAttribute(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /** The property of the id, or null for 0 or an unknown id. */
    public static DateAttribute fromById(long id) {
        for (DateAttribute attribute : values()) {
            if (attribute.id == id) {
                return attribute;
            }
        }
        return null;
    }
}
