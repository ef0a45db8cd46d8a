// Stand-in of the platform: object helpers.
package kd.hr.hbp.common.util;

import java.util.Objects;

public class HRObjectUtils {

    private HRObjectUtils() {
    }

    public static boolean equals(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
