package com.meltatia.logging;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.read.ListAppender;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.sentry.SentryClient;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.service.UriBasedServiceInfo;

class LogbackTest {
    private final LoggerContext context = ( LoggerContext ) LoggerFactory.getILoggerFactory();
    private final Logger root = context.getLogger( Logger.ROOT_LOGGER_NAME );

    @AfterEach
    void tearDown() {
        context.reset();
    }

    @Test
    void configureFromResetsTheContextThenReadsTheXml() throws Exception {
        context.putProperty( "stale", "1" );
        context.putObject( "stale", "1" );
        root.addAppender( new ListAppender<>() );
        String xml = "<configuration><appender name='${appender}' class='ch.qos.logback.core.read.ListAppender'/>"
                + "<root><appender-ref ref='list'/></root></configuration>";
        AlertLoggingFilter filter = Mockito.mock( AlertLoggingFilter.class );
        SentryClient sentry = Mockito.mock( SentryClient.class );
        RateLimiterRegistry rateLimiters = RateLimiterRegistry.ofDefaults();
        SimpleMeterRegistry meters = new SimpleMeterRegistry();
        Supplier<Boolean> loggingDryRun = () -> true;
        Supplier<Boolean> alertsDryRun = () -> true;
        UriBasedServiceInfo sentryUps = new UriBasedServiceInfo( "sentry", "http://localhost/1" ) {};
        UriBasedServiceInfo elasticUps = new UriBasedServiceInfo( "elastic-search", "http://localhost:9200" ) {};

        Logback.configureFrom( context, filter, new ByteArrayInputStream( xml.getBytes( UTF_8 ) ), Map.of( "appender", "list" ), sentry, rateLimiters, meters, loggingDryRun,
                alertsDryRun, sentryUps, elasticUps );

        assertNull( context.getProperty( "stale" ) );
        assertNull( context.getObject( "stale" ) );
        assertEquals( "list", context.getProperty( "appender" ) );
        Map<String, Object> objects = Map.of( Logback.SENTRY_LOGGING_FILTER, filter, Logback.SENTRY_CLIENT, sentry, Logback.RATE_LIMITER_REGISTRY, rateLimiters,
                Logback.METER_REGISTRY, meters, Logback.LOGGING_DRY_RUN, loggingDryRun, Logback.ALERTS_DRY_RUN, alertsDryRun, Logback.UPS_SENTRY, sentryUps,
                Logback.UPS_ELASTIC_SEARCH, elasticUps );
        objects.forEach( (key, value) -> assertSame( value, context.getObject( key ), key ) );
        assertEquals( List.of( "list" ), appenderNames() );
    }

    @Test
    void resetToLevelLeavesOneConsoleAppender() {
        root.addAppender( new ListAppender<>() );
        Logback.resetToLevel( Level.WARN );

        assertEquals( Level.WARN, root.getLevel() );
        assertEquals( List.of( "console" ), appenderNames() );
        assertTrue( root.getAppender( "console" ) instanceof ConsoleAppender && root.getAppender( "console" ).isStarted() );
    }

    private List<String> appenderNames() {
        List<String> names = new ArrayList<>();
        for ( java.util.Iterator<Appender<ILoggingEvent>> it = root.iteratorForAppenders(); it.hasNext(); )
            names.add( it.next().getName() );
        return names;
    }
}
