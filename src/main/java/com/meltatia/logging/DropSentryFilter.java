package com.meltatia.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

/**
 * Denies the events of the Sentry client's own loggers, so that sending to Sentry is not logged
 * back into an appender.
 */
public class DropSentryFilter extends Filter<ILoggingEvent> {
    public static final String SENTRY_LOGGERS = "io.sentry";

    @Override
    public FilterReply decide(ILoggingEvent event) {
        String loggerName = event.getLoggerName();
        if ( SENTRY_LOGGERS.equals( loggerName ) || loggerName.startsWith( SENTRY_LOGGERS + "." ) )
            return FilterReply.DENY;
        return FilterReply.NEUTRAL;
    }
}
