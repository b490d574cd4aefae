/*
 * Forwards logging to a wrapped EventLogger. Each level method first asks isEnabled, and only if
 * that passes does it build an event from delegate.newEvent. It marks the event with flag 1 when
 * isEnabledFor also holds, fills in plain text or formatted arguments, and hands the event to
 * emit. The remaining EventLogger methods forward straight to the delegate, so the wrapper keeps
 * no state beyond that reference.
 */
package logging;

import logevents.Caller;
import logevents.EventArgs;
import logevents.EventBuilder;
import logevents.EventLogger;
import logevents.LoggerContext;

/**
 * Default implementation for a wrapper around a delegated logger.
 */
public class LoggerWrapper implements Logger {
    /**
     * Every call ends up here; the constructor stores it as given, so a null delegate fails on the
     * first logging call.
     */
    private EventLogger delegate;

    public LoggerWrapper(EventLogger e) {
        delegate = e;
    }

    public void debug(final Caller fqcn, final String message, final Object obj1, final Object obj2, final Object obj3,
                      final Object obj4) {
        // Goes through this class's isEnabled, not the delegate's directly, so a subclass that
        // overrides isEnabled changes the gating for every level method.
        if(isEnabled(fqcn, null, null)) {
            // The try-with-resources closes the builder after emit returns, and also when format
            // or emit throws.
            try (final EventBuilder event = delegate.newEvent(fqcn, delegate.getContext(), null, null)) {
                // This second check only decides the flag; once isEnabled has passed, the event is
                // emitted whether or not isEnabledFor holds.
                if(delegate.isEnabledFor(fqcn, delegate.getContext(), null)) {
                    event.setFlags(1);
                }
                event.format(message, obj1, obj2, obj3, obj4);
                emit(event);
            }
        }
    }

    public void info(final Caller fqcn, final String message, final Object obj1, final Object obj2) {
        if(isEnabled(fqcn, null, null)) {
            try (final EventBuilder event = delegate.newEvent(fqcn, delegate.getContext(), null, null)) {
                if(delegate.isEnabledFor(fqcn, delegate.getContext(), null)) {
                    event.setFlags(1);
                }
                event.format(message, obj1, obj2);
                emit(event);
            }
        }
    }

    public void warn(final Caller fqcn, final String message, final Object obj1) {
        if(isEnabled(fqcn, null, null)) {
            try (final EventBuilder event = delegate.newEvent(fqcn, delegate.getContext(), null, null)) {
                if(delegate.isEnabledFor(fqcn, delegate.getContext(), null)) {
                    event.setFlags(1);
                }
                event.format(message, obj1);
                emit(event);
            }
        }
    }

    public void trace(final Caller fqcn, final String message) {
        // Unlike debug, info, warn, error and notice, which pass null here, trace passes the
        // delegate's own context to isEnabled.
        if(isEnabled(fqcn, delegate.getContext(), null)) {
            try (final EventBuilder event = delegate.newEvent(fqcn, delegate.getContext(), null, null)) {
                if(delegate.isEnabledFor(fqcn, delegate.getContext(), null)) {
                    event.setFlags(1);
                }
                event.text(message);
                emit(event);
            }
        }
    }

    public void error(final Caller fqcn, final Throwable throwable, final String message, final Object... objs) {
        // The throwable is passed to both checks and to newEvent, so the delegate can decide and
        // record using it.
        if(isEnabled(fqcn, null, throwable)) {
            try (final EventBuilder event = delegate.newEvent(fqcn, delegate.getContext(), throwable, null)) {
                if(delegate.isEnabledFor(fqcn, delegate.getContext(), throwable)) {
                    event.setFlags(1);
                }
                // The whole varargs array is passed on as the argument list for formatting.
                event.format(message, objs);
                emit(event);
            }
        }
    }

    public void fatal(final Caller fqcn, final Throwable throwable, final String message) {
        // Like trace, fatal passes the delegate's context rather than null to isEnabled.
        if(isEnabled(fqcn, delegate.getContext(), throwable)) {
            try (final EventBuilder event = delegate.newEvent(fqcn, delegate.getContext(), throwable, null)) {
                if(delegate.isEnabledFor(fqcn, delegate.getContext(), throwable)) {
                    event.setFlags(1);
                }
                event.text(message);
                emit(event);
            }
        }
    }

    public void notice(final Caller fqcn, final String message, final Object obj1, final Object obj2, final Object obj3) {
        if(isEnabled(fqcn, null, null)) {
            try (final EventBuilder event = delegate.newEvent(fqcn, delegate.getContext(), null, null)) {
                if(delegate.isEnabledFor(fqcn, delegate.getContext(), null)) {
                    event.setFlags(1);
                }
                event.format(message, obj1, obj2, obj3);
                emit(event);
            }
        }
    }


    @Override
    public boolean isEnabled(Caller fqcn, LoggerContext level, Throwable t) {
        return delegate.isEnabled(fqcn, level, t);
    }

    @Override
    public boolean isEnabledFor(Caller fqcn, LoggerContext level, Throwable t) {
        return delegate.isEnabledFor(fqcn, level, t);
    }

    @Override
    public void emit(EventBuilder builder) {
        delegate.emit(builder);
    }

    @Override
    public EventBuilder newEvent(Caller fqcn, LoggerContext level, Throwable t, EventArgs args) {
        return delegate.newEvent(fqcn, level, t, args);
    }

    @Override
    public LoggerContext getContext() {
        return delegate.getContext();
    }
}
