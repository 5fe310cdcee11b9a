package com.meltatia.logging;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.sentry.SentryClient;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.cloud.service.UriBasedServiceInfo;
import org.springframework.test.util.ReflectionTestUtils;

class ElasticSearchAppenderTest {
    private final LoggerContext context = ( LoggerContext ) LoggerFactory.getILoggerFactory();
    private final Logger logger = context.getLogger( "app" );
    private final MockWebServer server = new MockWebServer();
    private final SentryClient sentry = Mockito.mock( SentryClient.class );
    private final SimpleMeterRegistry meters = new SimpleMeterRegistry();
    private final String today = LocalDate.now( ZoneOffset.UTC ).toString();

    @BeforeEach
    void setUp() {
        ( ( QueueDispatcher ) server.getDispatcher() ).setFailFast( new MockResponse() );
    }

    @AfterEach
    void tearDown() throws IOException {
        context.reset();
        server.shutdown();
        MDC.clear();
    }

    private void configure(String path, String settings, Supplier<Boolean> loggingDryRun, Supplier<Boolean> alertsDryRun) throws Exception {
        String xml = "<configuration><appender name='es' class='com.meltatia.logging.ElasticSearchAppender'>" + settings
                + "</appender><root level='INFO'><appender-ref ref='es'/></root></configuration>";
        Map<String, String> options = Map.of( "space", "dev", "host", "h1", "slot", "s1", "service", "svc", "release", "1.0", "level", "%level", "message", "%message" );
        UriBasedServiceInfo elastic = new UriBasedServiceInfo( "elastic-search", "http://u:p@localhost:" + server.getPort() + path ) {};
        Logback.configureFrom( context, null, new ByteArrayInputStream( xml.getBytes( UTF_8 ) ), options, sentry, RateLimiterRegistry.ofDefaults(), meters,
                loggingDryRun, alertsDryRun, null, elastic );
    }

    private String takeBody() throws InterruptedException {
        return server.takeRequest( 10, TimeUnit.SECONDS ).getBody().readUtf8();
    }

    @Test
    void shipsEventsAsBulkDocuments() throws Exception {
        configure( "/es/", "<trace>true</trace>", () -> false, () -> false );
        MDC.put( TraceIdUtils.TRACE_ID, "t1" );
        logger.error( "failed {} à münchen", 1, new IllegalStateException( "boom" ) );

        RecordedRequest request = server.takeRequest( 10, TimeUnit.SECONDS );
        assertEquals( "POST", request.getMethod() );
        assertEquals( "/es/logs-svc-" + today + "/_bulk", request.getPath() );
        assertEquals( "Basic dTpw", request.getHeader( "Authorization" ) );
        assertEquals( "application/x-ndjson", request.getHeader( "Content-Type" ) );
        String[] lines = request.getBody().readUtf8().split( "\n" );
        assertEquals( 2, lines.length );
        assertTrue( lines[ 0 ].startsWith( "{\"index\":{\"_id\":\"s1" ), lines[ 0 ] );
        for ( String field : new String[] { "\"@timestamp\":\"" + today + "T", "\"@sequence\":1,", "\"host\":\"h1\"", "\"slot\":\"s1\"", "\"release\":\"1.0\"",
                "\"level\":\"ERROR\"", "\"message\":\"failed 1 à münchen\"", "\"traceId\":\"t1\"" } )
            assertTrue( lines[ 1 ].contains( field ), field + " in " + lines[ 1 ] );
    }

    @Test
    void indexNameEndpointPathAndMdcNames() throws Exception {
        configure( "/", "<hourly>true</hourly>", () -> false, () -> false );
        ( ( ElasticSearchAppender ) context.getLogger( Logger.ROOT_LOGGER_NAME ).getAppender( "es" ) ).setMdcNames( Set.of( "traceId" ) );
        MDC.put( TraceIdUtils.TRACE_ID, "t1" );
        MDC.put( "user", "u1" );
        logger.info( "hello" );

        RecordedRequest request = server.takeRequest( 10, TimeUnit.SECONDS );
        assertTrue( request.getPath().matches( "/logs-svc-" + today + "-\\d\\d/_bulk" ), request.getPath() );
        String body = request.getBody().readUtf8();
        assertTrue( body.contains( "\"traceId\":\"t1\"" ), body );
        assertFalse( body.contains( "u1" ), body );
    }

    @Test
    void dryRunSendsNothing() throws Exception {
        AtomicBoolean dryRun = new AtomicBoolean( true );
        configure( "", "", dryRun::get, () -> false );
        logger.info( "hidden" );
        Thread.sleep( 500 );
        dryRun.set( false );
        logger.info( "shown" );

        String body = takeBody();
        assertTrue( body.contains( "shown" ) && !body.contains( "hidden" ), body );
    }

    @Test
    void bulksSplitBeforeMaxPayloadSizeAndAreMeasured() throws Exception {
        configure( "", "<threads>1</threads><rate>1</rate><maxPayloadSize>100</maxPayloadSize>", () -> false, () -> false );
        Thread.sleep( 300 ); // the worker drains next after one second, all three at once
        logger.info( "a".repeat( 60 ) );
        logger.info( "b".repeat( 60 ) );
        logger.info( "c".repeat( 200 ) );

        String first = takeBody();
        String second = takeBody();
        assertTrue( first.contains( "a".repeat( 60 ) ) && !first.contains( "bbb" ), first );
        assertTrue( second.contains( "b".repeat( 60 ) ) && !second.contains( "ccc" ), second );
        assertNull( server.takeRequest( 500, TimeUnit.MILLISECONDS ) );
        assertEquals( 3, meters.get( "appender.out.count" ).tags( "name", "es", "host", "h1", "service", "svc" ).counter().count() );
        assertEquals( 1, meters.get( "appender.out.latency" ).timer().count() );
        assertEquals( 1, meters.get( "appender.queue.size" ).tag( "thread_idx", "0" ).gauges().size() );
    }

    @Test
    void templateIsRegisteredAtStartAndAVariableInItIsReported() throws Exception {
        configure( "", "<template>logging-template.json</template>", () -> false, () -> false );
        RecordedRequest request = server.takeRequest( 10, TimeUnit.SECONDS );
        assertEquals( "PUT /_template/logging-svc", request.getMethod() + " " + request.getPath() );
        assertEquals( IOUtils.resourceToString( "/logging-template.json", UTF_8 ), request.getBody().readUtf8() );

        context.reset();
        configure( "", "<template>variable-template.json</template>", () -> false, () -> false );
        assertEquals( 1, server.getRequestCount() );
        ArgumentCaptor<EventBuilder> alert = ArgumentCaptor.forClass( EventBuilder.class );
        Mockito.verify( sentry ).sendEvent( alert.capture() );
        assertEquals( "register_logging_template", alert.getValue().build().getMessage() );
    }

    @Test
    void failedCallAlertsOncePerSentryRateLimitUnlessAlertsDryRun() throws Exception {
        AtomicBoolean alertsDryRun = new AtomicBoolean( true );
        for ( int status : new int[] { 500, 503, 500 } )
            server.enqueue( new MockResponse().setResponseCode( status ).setBody( "bad" ) );
        configure( "", "", () -> false, alertsDryRun::get );

        logger.info( "first" );
        takeBody();
        Thread.sleep( 500 );
        alertsDryRun.set( false );
        logger.info( "second" );
        takeBody();
        Thread.sleep( 500 );
        logger.info( "third" );
        takeBody();

        ArgumentCaptor<EventBuilder> alert = ArgumentCaptor.forClass( EventBuilder.class );
        Mockito.verify( sentry, Mockito.after( 500 ).times( 1 ) ).sendEvent( alert.capture() );
        Event event = alert.getValue().build();
        assertEquals( "send_bulk_logs", event.getMessage() );
        assertEquals( Map.of( "status", "503", "method", "POST", "url", server.url( "/logs-svc-" + today + "/_bulk" ).toString(), "content-type",
                "application/x-ndjson", "batch-size", "1" ), event.getTags() );
    }

    @Test
    void retentionTaskDeletesOldIndexes() throws Exception {
        configure( "", "", () -> false, () -> false );
        ElasticSearchAppender appender = new ElasticSearchAppender();
        Timer timer = Mockito.mock( Timer.class );
        ReflectionTestUtils.setField( appender, "timer", timer );
        appender.setContext( context );
        appender.setName( "retention" );
        appender.start();
        ArgumentCaptor<TimerTask> task = ArgumentCaptor.forClass( TimerTask.class );
        Mockito.verify( timer ).scheduleAtFixedRate( task.capture(), ArgumentMatchers.anyLong(), ArgumentMatchers.anyLong() );
        task.getValue().run();
        appender.stop();

        LocalDate from = LocalDate.now( ZoneOffset.UTC ).minusMonths( 1 );
        LocalDate to = LocalDate.now( ZoneOffset.UTC ).minusDays( 7 );
        assertEquals( ChronoUnit.DAYS.between( from, to ), server.getRequestCount() );
        assertEquals( "DELETE /logs-svc-" + from, server.takeRequest().getRequestLine().replace( " HTTP/1.1", "" ) );
        RecordedRequest last = null;
        for ( int i = 1; i < server.getRequestCount(); i++ )
            last = server.takeRequest();
        assertEquals( "/logs-svc-" + to.minusDays( 1 ), last.getPath() );
    }
}
