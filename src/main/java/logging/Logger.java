/*
 * Declares one logging method per level, each taking the Caller and a message. The level methods
 * differ in how many format arguments they accept, while error and fatal also take a Throwable,
 * and error alone takes a varargs array.
 */
package logging;

import logevents.Caller;
import logevents.EventLogger;

/**
 * A facade for the main logging methods.
 */
public interface Logger extends EventLogger {
    void debug(Caller fqcn, String message, Object obj1, Object obj2, Object obj3, Object obj4);

    void info(Caller fqcn, String message, Object obj1, Object obj2);

    void warn(Caller fqcn, String message, Object obj1);

    void trace(Caller fqcn, String message);

    void error(Caller fqcn, Throwable throwable, String message, Object... objs);

    void fatal(Caller fqcn, Throwable throwable, String message);

    void notice(Caller fqcn, String message, Object obj1, Object obj2, Object obj3);

}
