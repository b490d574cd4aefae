package logging;

import logevents.LoggerContext;

/**
 * Creates loggers through a shared registry.
 */
public final class LoggerFactory {
    /**
     * One registry serves every getLogger call.
     */
    private static LoggerRegistry<Logger> loggers = new DefaultLoggerRegistry();

    /**
     * Returns the logger for the given class.
     * @param type the class that is requesting the logging.
     * @param framework the logger context passed to the registry.
     */
    public static Logger getLogger(Class type, LoggerContext framework) {
        // Looks up by the class name; a null type throws NullPointerException.
        return loggers.lookup(type.getName(), framework, false);
    }
}
