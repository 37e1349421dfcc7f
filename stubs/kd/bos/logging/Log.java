package kd.bos.logging;

/** Stand-in for the platform's Log: a logger whose messages use {} placeholders; a trailing Throwable is logged. */
public interface Log {
    void debug(String msg, Object... args);

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void warn(Throwable e);

    void error(Throwable e);
}
