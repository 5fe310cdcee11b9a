package com.meltatia.logging;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.netflix.archaius.DefaultPropertyFactory;
import com.netflix.archaius.api.Property;
import com.netflix.archaius.config.DefaultSettableConfig;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.sentry.SentryClient;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.ExceptionInterface;
import io.sentry.event.interfaces.MessageInterface;
import io.sentry.event.interfaces.SentryException;
import io.sentry.event.interfaces.StackTraceInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.cloud.service.UriBasedServiceInfo;

class SentryAppenderJobsTest {
    private final LoggerContext context = ( LoggerContext ) LoggerFactory.getILoggerFactory();
    private final Logger logger = context.getLogger( "app" );
    private final SentryClient sentry = Mockito.mock( SentryClient.class );
    private final SimpleMeterRegistry meters = new SimpleMeterRegistry();
    private final DefaultSettableConfig config = new DefaultSettableConfig();
    private final DefaultPropertyFactory properties = DefaultPropertyFactory.from( config );

    @AfterEach
    void tearDown() {
        context.reset();
        MDC.clear();
    }

    private void configure(String settings, AlertLoggingFilter filter, SentryClient client, UriBasedServiceInfo sentryUps) throws Exception {
        String xml = "<configuration><appender name='sentry' class='com.meltatia.logging.SentryAppender'>" + settings
                + "</appender><root level='INFO'><appender-ref ref='sentry'/></root></configuration>";
        Map<String, String> options = Map.of( "space", "dev", "host", "h1", "slot", "s1", "service", "svc", "release", "1.0", "level", "%level" );
        Logback.configureFrom( context, filter, new ByteArrayInputStream( xml.getBytes( UTF_8 ) ), options, client, RateLimiterRegistry.ofDefaults(), meters, () -> false,
                () -> false, sentryUps, null );
    }

    private List<Event> sent(int times) {
        ArgumentCaptor<EventBuilder> events = ArgumentCaptor.forClass( EventBuilder.class );
        Mockito.verify( sentry, Mockito.after( 1000 ).times( times ) ).sendEvent( Mockito.any( EventBuilder.class ) );
        Mockito.verify( sentry, Mockito.times( times ) ).sendEvent( events.capture() );
        return events.getAllValues().stream().map( EventBuilder::build ).collect( Collectors.toList() );
    }

    @Test
    void sendsEachEventToSentry() throws Exception {
        configure( "<threads>1</threads>", null, sentry, null );
        MDC.put( TraceIdUtils.TRACE_ID, "t1" );
        logger.error( "failed {}", "order", new IllegalStateException( "outer", new IOException( "inner" ) ) );
        logger.error( "plain" );

        List<Event> events = sent( 2 );
        Event event = events.get( 0 );
        assertEquals( "failed order", event.getMessage() );
        assertEquals( "app", event.getLogger() );
        assertEquals( Event.Level.ERROR, event.getLevel() );
        assertEquals( 1L, event.getExtra().get( "@sequence" ) );
        assertEquals( Map.of( "level", "ERROR", "traceId", "t1" ), event.getTags() );
        MessageInterface message = ( MessageInterface ) event.getSentryInterfaces().get( MessageInterface.MESSAGE_INTERFACE );
        assertEquals( "failed {} [order]", message.getMessage() + " " + message.getParameters() );
        List<SentryException> chain = List.copyOf( ( ( ExceptionInterface ) event.getSentryInterfaces().get( ExceptionInterface.EXCEPTION_INTERFACE ) ).getExceptions() );
        assertEquals( "java.io.IOException: inner", chain.get( 0 ).getExceptionPackageName() + "." + chain.get( 0 ).getExceptionClassName() + ": " + chain.get( 0 ).getExceptionMessage() );
        assertEquals( "IllegalStateException", chain.get( 1 ).getExceptionClassName() );

        StackTraceInterface callers = ( StackTraceInterface ) events.get( 1 ).getSentryInterfaces().get( StackTraceInterface.STACKTRACE_INTERFACE );
        assertEquals( getClass().getName(), callers.getStackTrace()[ 0 ].getModule() );
    }

    @Test
    void rateLimitIsSetByCopyOfProps() throws Exception {
        configure( "", null, sentry, null );
        String prefix = "logback.rate.limiter.sentry.appender.";
        config.setProperty( prefix + "count", 2 );
        Map<String, Property<?>> props = Map.of( prefix + "count", properties.get( prefix + "count", Integer.class ), prefix + "enabled",
                properties.get( prefix + "enabled", Boolean.class ) );
        context.putObject( "copy-of-props", props );
        for ( int i = 0; i < 5; i++ )
            logger.error( "limited" );
        sent( 2 );

        config.setProperty( prefix + "enabled", false );
        for ( int i = 0; i < 5; i++ )
            logger.error( "unlimited" );
        Mockito.verify( sentry, Mockito.after( 1000 ).times( 7 ) ).sendEvent( Mockito.any( EventBuilder.class ) );
    }

    @Test
    void alertFilterFollowsLiveProperties() throws Exception {
        AlertLoggingFilter filter = new AlertLoggingFilter( properties.getList( "ignore.messages", String.class ).orElse( List.of() ),
                properties.getList( "ignore.loggers", String.class ).orElse( List.of() ) );
        configure( "<threads>1</threads>", filter, sentry, null );
        logger.warn( "not an error" );
        logger.error( "noise {}", 1 );
        config.setProperty( "ignore.messages", "noise" );
        logger.error( "noise {}", 2 );
        config.setProperty( "ignore.loggers", "app" );
        logger.error( "from app" );
        context.getLogger( "other" ).error( "from other" );

        assertEquals( List.of( "noise 1", "from other" ), sent( 2 ).stream().map( Event::getMessage ).collect( Collectors.toList() ) );
    }

    @Test
    void clientIsBuiltFromTheSentryEndpoint() throws Exception {
        try ( MockWebServer server = new MockWebServer() ) {
            configure( "", null, null, new UriBasedServiceInfo( "sentry", "http://public:secret@localhost:" + server.getPort() + "/1" ) {} );
            logger.error( "to sentry" );

            RecordedRequest request = server.takeRequest( 10, TimeUnit.SECONDS );
            assertEquals( "/api/1/store/", request.getPath() );
            String event = IOUtils.toString( new GZIPInputStream( request.getBody().inputStream() ), UTF_8 );
            for ( String field : new String[] { "\"message\":\"to sentry\"", "\"environment\":\"dev\"", "\"server_name\":\"svc/s1\"", "\"release\":\"1.0\"" } )
                assertTrue( event.contains( field ), field + " in " + event );
        }
    }

    @Test
    void ownEventsAreNotFedBackAndAFullQueueDrops() throws Exception {
        configure( "<threads>1</threads><rate>1</rate><maxBulkSize>1</maxBulkSize><queueSize>2048</queueSize>", null, sentry, null );
        context.getLogger( "io.sentry.connection.HttpConnection" ).error( "sentry's own" );
        Thread worker = new Thread( () -> logger.error( "worker's own" ), "sentry-worker-0" );
        worker.start();
        worker.join();
        for ( int i = 0; i < 2100; i++ )
            logger.error( "event {}", i );

        ArgumentCaptor<EventBuilder> events = ArgumentCaptor.forClass( EventBuilder.class );
        Mockito.verify( sentry, Mockito.timeout( 5000 ).atLeastOnce() ).sendEvent( events.capture() );
        assertEquals( "event 0", events.getAllValues().get( 0 ).build().getMessage() );
        assertTrue( meters.get( "appender.discarded.count" ).counter().count() > 0 );
    }
}
