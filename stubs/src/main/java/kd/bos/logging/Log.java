// Stand-in of the platform: a logger.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void warn(String format, Object... args);

    void warn(String message, Throwable e);

    void error(String message);

    void error(String message, Throwable e);

    void error(String format, Object... args);

    void debug(String format, Object... args);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
