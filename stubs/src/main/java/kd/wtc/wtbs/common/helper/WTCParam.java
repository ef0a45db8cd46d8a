// Stand-in of a neighbouring module: the WTC parameters, read from the settings file appparam.properties.
package kd.wtc.wtbs.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** A parameter is a line "<key>=<value>" of appparam.properties; a JVM system property of the same key wins. */
public final class WTCParam {
    private static WTCParam instance;
    private final Properties values = new Properties();

    private WTCParam() {
    }

    static synchronized WTCParam get() {
        if (instance == null) {
            WTCParam param = new WTCParam();
            try (InputStream in = WTCParam.class.getClassLoader().getResourceAsStream("appparam.properties")) {
                if (in != null) {
                    param.values.load(in);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read appparam.properties", e);
            }
            instance = param;
        }
        return instance;
    }

    /** The value of the key, or null when it is not set. */
    public String getString(String key) {
        return System.getProperty(key, values.getProperty(key));
    }

    public int getInteger(String key, int defaultValue) {
        String value = getString(key);
        return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
    }
}
