/*
 * Logback filter that lets an event through as NEUTRAL only when a LoggingEventFilter built from
 * two dynamic string lists accepts it, and denies every other event. Each change to either list
 * rebuilds that filter, and the volatile fields make the new filter visible to threads calling
 * decide.
 */
package com.meltatia.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.EventArgUtil;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import com.netflix.archaius.api.Property;

import java.util.List;
import java.util.Optional;

public class AlertLoggingFilter extends Filter<ILoggingEvent> {
    private volatile List<String> logMessagesToIgnore;
    private volatile List<String> loggersToIgnore;
    private volatile LoggingEventFilter loggingFilter;

    public AlertLoggingFilter(Property<List<String>> logMessagesToIgnoreProperty, Property<List<String>> loggersToIgnore) {
        this.logMessagesToIgnore = logMessagesToIgnoreProperty.get();
        this.loggersToIgnore = loggersToIgnore.get();
        this.loggingFilter = new LoggingEventFilter(logMessagesToIgnore, this.loggersToIgnore);
        subscribeToProperties(logMessagesToIgnoreProperty, loggersToIgnore);
    }

    /**
     * 
     * @see ch.qos.logback.core.filter.Filter#decide(java.lang.Object)
     */
    @Override
    public FilterReply decide(ILoggingEvent event) {
        Throwable exception = null;
        // The throwable is taken only from a ThrowableProxy; any other proxy type leaves it null,
        // so that test looks for one among the arguments.
        if ( event.getThrowableProxy() instanceof ThrowableProxy )
            exception = ((ThrowableProxy) event.getThrowableProxy()).getThrowable();

        return test(event.getLoggerName(), event.getLevel(), event.getMessage(), event.getArgumentArray(), exception).isPresent() ? FilterReply.NEUTRAL
                : FilterReply.DENY;
    }

    private void subscribeToProperties(Property<List<String>> logMessagesToIgnoreProperty, Property<List<String>> loggersToIgnoreProperty) {
        logMessagesToIgnoreProperty.subscribe(value -> {
            // An equal list keeps the current filter; otherwise a new filter is built from both
            // current lists.
            if ( logMessagesToIgnore.equals(value) ) {
                return;
            }

            logMessagesToIgnore = value;
            loggingFilter = new LoggingEventFilter(logMessagesToIgnore, loggersToIgnore);
        });
        loggersToIgnoreProperty.subscribe(value -> {
            if ( loggersToIgnore.equals(value) ) {
                return;
            }

            loggersToIgnore = value;
            loggingFilter = new LoggingEventFilter(logMessagesToIgnore, loggersToIgnore);
        });
    }

    /**
     * When no throwable is given, EventArgUtil takes one from the arguments. On a match the result
     * holds that throwable, or a fresh Exception when there is none, so a matched event always
     * yields a present Optional.
     */
    public Optional<Throwable> test(String loggerName, Level level, String format, Object[] params, Throwable t) {
        if ( t == null ) {
            t = EventArgUtil.extractThrowable(params);
        }

        if ( loggingFilter.test(loggerName, level, format, params, t) ) {
            return Optional.of((t == null) ? new Exception() : t);
        } else {
            return Optional.empty();
        }
    }
}
