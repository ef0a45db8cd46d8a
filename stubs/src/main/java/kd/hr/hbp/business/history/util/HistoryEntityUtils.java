// Stand-in of the platform: reads of history-entity references.
package kd.hr.hbp.business.history.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HistoryEntityUtils {

    private HistoryEntityUtils() {
    }

    /** The boid of the history object the field refers to (its id when it has no boid), 0 when empty. */
    public static Long getDynamicObjectFieldId(DynamicObject dy, String field) {
        DynamicObject ref = dy.getDynamicObject(field);
        if (ref == null) {
            return 0L;
        }
        long boId = ref.containsProperty("boid") ? ref.getLong("boid") : 0L;
        return boId != 0L ? boId : ref.getLong("id");
    }
}
