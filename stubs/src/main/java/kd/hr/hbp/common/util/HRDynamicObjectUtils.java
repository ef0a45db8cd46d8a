// Stand-in of the platform: copies between entity objects.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    /** Copies every field of the source that the target's entity also has. */
    public static void copy(DynamicObject src, DynamicObject dest) {
        src.getValues().forEach((name, value) -> {
            if (dest.getDataEntityType().getField(name) != null) {
                dest.set(name, value);
            }
        });
    }
}
