/*
 * Shared key names plus static helpers that configure a Logback context. configureFrom resets the
 * context, copies options in as properties, stores each non-null service object under a fixed key,
 * registers an empty watch list and only then runs Joran on the XML stream, so the configuration
 * can read all of them. resetToLevel discards any setup and leaves one console appender on the
 * root logger at the given level.
 */
package com.meltatia.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.joran.spi.ConfigurationWatchList;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.joran.util.ConfigurationWatchListUtil;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.micrometer.core.instrument.MeterRegistry;
import io.sentry.SentryClient;

import java.io.InputStream;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.LoggerFactory;
import org.springframework.cloud.service.UriBasedServiceInfo;

public interface Logback {
    String SPACE = "space";
    String HOST = "host";
    String SLOT = "slot";
    String SERVICE = "service";
    String RELEASE = "release";

    /**
     * Keys for the context's object map, filled by configureFrom.
     */
    String LOGGING_DRY_RUN = "logging-dryRun";
    String ALERTS_DRY_RUN = "alerts-dryRun";
    String METER_REGISTRY = "meter-registry";
    String RATE_LIMITER_REGISTRY = "rate-limiter-registry";
    String SENTRY_LOGGING_FILTER = "sentry-logging-filter";
    String SENTRY_CLIENT = "sentry-client";
    String UPS_SENTRY = "sentry";
    String UPS_ELASTIC_SEARCH = "elastic-search";

    /**
     * Same field names and values as the constants in ElasticSearchAppender.
     */
    String TIMESTAMP = "@timestamp";
    String SEQUENCE = "@sequence";

    static void configureFrom(LoggerContext loggerContext, AlertLoggingFilter alertLoggingFilter, InputStream io, Map<String, String> options, SentryClient sentry, RateLimiterRegistry rateLimiterRegistry,
            MeterRegistry meterRegistry, Supplier<Boolean> loggingDryRun, Supplier<Boolean> alertsDryRun, UriBasedServiceInfo sentryUps, UriBasedServiceInfo elasticUps) throws JoranException {
        // reset drops earlier appenders, properties and objects, so everything below starts from
        // an empty context.
        loggerContext.reset();

        for ( Map.Entry<String, String> entry : options.entrySet() ) {
            loggerContext.putProperty( entry.getKey(), entry.getValue() );
        }

        // Null arguments are skipped by putObjectToLoggerContext, so a missing service leaves its
        // key absent rather than mapped to null.
        putObjectToLoggerContext( loggerContext, SENTRY_CLIENT, sentry );
        putObjectToLoggerContext( loggerContext, UPS_SENTRY, sentryUps );
        putObjectToLoggerContext( loggerContext, UPS_ELASTIC_SEARCH, elasticUps );
        putObjectToLoggerContext( loggerContext, SENTRY_LOGGING_FILTER, alertLoggingFilter );
        putObjectToLoggerContext( loggerContext, RATE_LIMITER_REGISTRY, rateLimiterRegistry );
        putObjectToLoggerContext( loggerContext, LOGGING_DRY_RUN, loggingDryRun );
        putObjectToLoggerContext( loggerContext, ALERTS_DRY_RUN, alertsDryRun );
        putObjectToLoggerContext( loggerContext, METER_REGISTRY, meterRegistry );

        ConfigurationWatchListUtil.registerConfigurationWatchList( loggerContext, new ConfigurationWatchList() );
        configure( loggerContext, io );
    }

    static void putObjectToLoggerContext(LoggerContext loggerContext, String key, Object value) {
        // A null context, key or value makes the call a silent no-op.
        if ( Objects.nonNull( loggerContext ) && Objects.nonNull( key ) && Objects.nonNull( value ) ) {
            loggerContext.putObject( key, value );
        }
    }

    static void configure(LoggerContext loggerContext, InputStream io) throws JoranException {
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext( loggerContext );
        configurator.addInfo( String.format( "starting configuration of logback ctx(%s) using props", loggerContext.getName() ) );
        // Every context property, including all copied options, is written as a key=value status
        // line before parsing.
        for ( Map.Entry<String, String> entry : loggerContext.getCopyOfPropertyMap().entrySet() ) {
            configurator.addInfo( entry.getKey() + "=" + entry.getValue() );
        }
        // Parsing happens last, so properties and objects set above are already visible to the
        // configuration.
        configurator.doConfigure( io );
        configurator.addInfo( String.format( "configured logback ctx(%s) ...", loggerContext.getName() ) );
    }

    static void resetToLevel(Level level) {
        // The cast requires Logback to be the SLF4J binding; any other factory throws
        // ClassCastException.
        LoggerContext lc = ( LoggerContext ) LoggerFactory.getILoggerFactory();
        lc.reset();

        PatternLayoutEncoder enc = new PatternLayoutEncoder();
        enc.setContext( lc );
        // Pattern: timestamp to milliseconds, thread, level padded to five, logger name shortened
        // to about 36 characters, message, newline.
        enc.setPattern( "%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} %msg%n" );
        enc.start();

        // Encoder and appender each need the context and must be started before use; an unstarted
        // appender does not output events.
        ConsoleAppender console = new ConsoleAppender();
        console.setContext( lc );
        console.setName( "console" );
        console.setEncoder( enc );
        console.start();

        // ROOT is Logback's root logger name, so level and appender apply to every logger that
        // inherits from it.
        Logger root = ( Logger ) LoggerFactory.getLogger( "ROOT" );
        root.setLevel( level );
        root.addAppender( console );
    }

    static void resetToInfo() {
        resetToLevel( Level.INFO );
    }

    static void resetToDebug() {
        resetToLevel( Level.DEBUG );
    }
}
