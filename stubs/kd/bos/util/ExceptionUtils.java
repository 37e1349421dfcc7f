package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Stand-in for the platform's ExceptionUtils: an exception's stack trace as text. */
public class ExceptionUtils {
    public static String getExceptionStackTraceMessage(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
