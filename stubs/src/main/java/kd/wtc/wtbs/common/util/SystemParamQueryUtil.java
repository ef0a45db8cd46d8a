// Stand-in of a neighbouring module: app parameters, read from the settings file appparam.properties.
package kd.wtc.wtbs.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SystemParamQueryUtil {
    private static final Properties PARAMS = new Properties();

    static {
        try (InputStream in = SystemParamQueryUtil.class.getClassLoader().getResourceAsStream("appparam.properties")) {
            if (in != null) {
                PARAMS.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read appparam.properties", e);
        }
    }

    private SystemParamQueryUtil() {
    }

    /** The parameter "appNumber.key": an Integer, a Boolean or a String, or null when it is not set. */
    public static Object loadAppParameterFromCache(String key, String appNumber) {
        String value = PARAMS.getProperty(appNumber + "." + key);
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
