package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Stand-in for the platform's LogFactory: loggers over java.util.logging. */
public class LogFactory {
    public static Log getLog(Class<?> cls) {
        Logger logger = Logger.getLogger(cls.getName());
        return new Log() {
            private void log(Level level, String msg, Object... args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
                String text = String.valueOf(msg);
                for (Object arg : args) {
                    if (arg != t && text.contains("{}")) {
                        text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                    }
                }
                logger.log(level, text, t);
            }

            public void debug(String msg, Object... args) {
                log(Level.FINE, msg, args);
            }

            public void info(String msg, Object... args) {
                log(Level.INFO, msg, args);
            }

            public void warn(String msg, Object... args) {
                log(Level.WARNING, msg, args);
            }

            public void warn(Throwable e) {
                log(Level.WARNING, String.valueOf(e), e);
            }

            public void error(Throwable e) {
                log(Level.SEVERE, String.valueOf(e), e);
            }
        };
    }
}
