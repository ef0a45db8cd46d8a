// Stand-in of a neighbouring module: app parameters, read from the settings file appparam.properties.
package kd.wtc.wtbs.common.util;

import kd.wtc.wtbs.common.helper.WTCAppContextHelper;

public class SystemParamQueryUtil {

    private SystemParamQueryUtil() {
    }

    /** The parameter "appNumber.key" of WTCParam: an Integer, a Boolean or a String, or null when it is not set. */
    public static Object loadAppParameterFromCache(String key, String appNumber) {
        String value = WTCAppContextHelper.getWTCParamWithProjectCompat().getString(appNumber + "." + key);
        if (value == null) {
            return null;
        }
        value = value.trim();
        if (value.matches("-?\\d+")) {
            return Integer.valueOf(value);
        }
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? Boolean.valueOf(value) : value;
    }
}
