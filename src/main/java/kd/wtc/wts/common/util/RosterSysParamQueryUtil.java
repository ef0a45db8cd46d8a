package kd.wtc.wts.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The roster's system parameters, read from the settings file wts.properties; a JVM system property
 * of the same name overrides the file.
 */
public final class RosterSysParamQueryUtil {
    private static final String SETTINGS = "wts.properties";
    private static final Properties PARAMS = new Properties();

    static {
        try (InputStream in = RosterSysParamQueryUtil.class.getClassLoader().getResourceAsStream(SETTINGS)) {
            if (in != null) {
                PARAMS.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + SETTINGS, e);
        }
    }

    private RosterSysParamQueryUtil() {
    }

    /** Whether the roster's rights are controlled on their own (on the roster view) rather than on the file. */
    public static boolean isEnableAloneControlRight() {
        return Boolean.parseBoolean(get("kd.wtc.wts.roster.aloneControlRight", "false"));
    }

    /** The app whose attendance-file rights govern rostering. */
    public static String getRosterFileRightAppId() {
        return get("kd.wtc.wts.roster.fileRightAppId", "wtp");
    }

    /** How many years after the begin year the scheduled sync rosters files ahead. */
    public static int getRosterFileSyncYear() {
        return Integer.parseInt(get("kd.wtc.wts.roster.fileSyncYear", "1"));
    }

    /** Whether rostering is allowed while a shift swap bill of the day is in audit. */
    public static boolean allowRosterInSws() {
        return Boolean.parseBoolean(get("kd.wtc.wts.roster.allowRosterInSws", "false"));
    }

    /** Whether a shift swap bill may change a locked roster. */
    public static boolean allowSwInLock() {
        return Boolean.parseBoolean(get("kd.wtc.wts.roster.allowSwInLock", "false"));
    }

    /** Whether the locking of attendance accounts (frozen rosters) is enabled. */
    public static boolean isEnableFrozen() {
        return Boolean.parseBoolean(get("kd.wtc.wts.roster.enableFrozen", "false"));
    }

    /** Whether users may roster only the shifts of the shift groups authorized to their admin orgs. */
    public static boolean isEnableShiftGroupAuth() {
        return Boolean.parseBoolean(get("kd.wtc.wts.roster.shiftGroupAuth", "false"));
    }

    private static String get(String key, String defaultValue) {
        return System.getProperty(key, PARAMS.getProperty(key, defaultValue)).trim();
    }
}
