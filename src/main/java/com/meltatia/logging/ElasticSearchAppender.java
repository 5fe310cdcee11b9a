/*
 * Ships logging events to an Elasticsearch HTTP endpoint through its _bulk API, writing each event
 * as an NDJSON action line plus a document line into a daily or hourly index named
 * designator-service-date. start builds one OkHttp client, optionally uploads an index template,
 * starts the worker threads and schedules a timer task that deletes aged indexes; stop cancels the
 * timer and releases the client. In trace mode each response's full HTTP log is parked in a
 * short-lived cache keyed by the response, so sendUnexpectedHttpStatus can dump it when a request
 * fails; every request path invalidates its entry afterwards.
 */
package com.meltatia.logging;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;

import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.MessageInterface;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.BufferedSink;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;

public class ElasticSearchAppender extends AbstractAppender {

    /**
     * JSON is the content type of the template upload; NDJSON marks the _bulk body, where every
     * line is a standalone JSON value.
     */
    public static final MediaType X_JSON = MediaType.get( "application/json" );
    public static final MediaType X_NDJSON = MediaType.get( "application/x-ndjson" );

    /**
     * Field names written first in every bulk document; the constants of the same name in Logback
     * carry the same values.
     */
    public static final String TIMESTAMP = "@timestamp";
    public static final String SEQUENCE = "@sequence";

    private final JsonFactory jf = new JsonFactory();
    /**
     * The timer runs on a daemon thread, so the retention task alone does not keep the JVM alive.
     */
    private final Timer timer = new Timer( true );
    /**
     * Trace lines per HTTP response, filled only when trace is on; an entry lives at most one
     * minute after it is written.
     */
    private final Cache<Response, List<String>> corr = CacheBuilder.newBuilder().expireAfterWrite( Duration.ofMinutes( 1 ) ).build();

    private OkHttpClient httpClient;

    private String template;
    private boolean hourly;
    /**
     * Days of indexes to keep; zero or below turns the retention task into a no-op on every run.
     */
    private int retention = 7;
    /**
     * First part of every index name, used alike for writing and for deleting.
     */
    private String designator = "logs";
    /**
     * Seconds an idle pooled connection may stay open before the pool evicts it.
     */
    private int keepAliveTimeout = 30;
    private boolean retryOnConnectionFailure = true;

    @Override
    public void start() {
        super.start();

        addInfo( String.format( "starting with settings hourly: %s, template: %s, retention: %s, designator: %s", hourly, template, retention, designator ) );

        OkHttpClient.Builder ok = new OkHttpClient.Builder();
        // socketTimeout is applied as the connect timeout in seconds; read and write timeouts keep
        // the OkHttp defaults.
        ok.connectTimeout( socketTimeout, TimeUnit.SECONDS );
        // The pool keeps at most threads idle connections.
        ok.connectionPool( new ConnectionPool( threads, keepAliveTimeout, TimeUnit.SECONDS ) );
        ok.retryOnConnectionFailure( retryOnConnectionFailure );

        if ( trace ) {
            // A new BODY-level logging interceptor is built per call and writes into a list
            // private to that call; the list is parked in corr under the response and is read only
            // if sendUnexpectedHttpStatus fires for it.
            ok.addInterceptor( new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    List<String> l = Lists.newLinkedList();
                    HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor( new HttpLoggingInterceptor.Logger() {
                        @Override
                        public void log(String message) {
                            l.add( message );
                        }
                    } );
                    interceptor.setLevel( HttpLoggingInterceptor.Level.BODY );

                    Response response = interceptor.intercept( chain );
                    corr.put( response, l );

                    return response;
                }
            } );
        }
        else {
            // Without trace, BASIC level sends request and response summary lines straight to the
            // status log.
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor( new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    addInfo( message );
                }
            } );
            interceptor.setLevel( HttpLoggingInterceptor.Level.BASIC );
            ok.addInterceptor( interceptor );
        }

        httpClient = ok.build();

        // Without an endpoint the client exists but no template, workers or retention timer start,
        // and started is left unchanged.
        if ( Objects.nonNull( getElasticEndpoint() ) ) {
            if ( StringUtils.isNotEmpty( template ) ) {
                // Runs synchronously on the starting thread, so the template upload finishes or
                // fails before any worker starts.
                registerTemplate();
            }

            started = true;

            for ( int i = 0; i < threads; i++ ) {
                workers[ i ].start();
            }

            Random rnd = new SecureRandom();

            // Rate is 1 to 24 hours: nextInt(24) yields 0..23, plus one; a draw of 5 gives 6
            // hours, or 21,600,000 ms, well inside int range.
            int intervalRandom = 1 + rnd.nextInt( ( int ) TimeUnit.DAYS.toHours( 1 ) );
            int interval = ( int ) TimeUnit.HOURS.toMillis( intervalRandom );

            // Initial delay is 1 to 60 minutes the same way; a draw of 14 gives 15 minutes, or
            // 900,000 ms.
            int delayRandom = 1 + rnd.nextInt( ( int ) TimeUnit.HOURS.toMinutes( 1 ) );

            int delay = ( int ) TimeUnit.MINUTES.toMillis( delayRandom );
            addInfo( String.format( "log removal task with run hourly at rate: %s hour(s) and initial delay: %s min(s)", intervalRandom, delayRandom ) );

            timer.scheduleAtFixedRate( new TimerTask() {
                @Override
                public void run() {
                    if ( retention > 0 ) {
                        String op = "delete_old_indexes_by_retention";

                        // The window runs from one month back to retention days back in UTC, end
                        // day excluded; with retention 7 and a 30-day previous month, between is
                        // 23, so days 30 to 8 back are targeted while 7 back and newer stay. Older
                        // indexes are never revisited, and a retention at or beyond the month
                        // length gives no days at all.
                        LocalDate from = LocalDate.now( ZoneOffset.UTC ).minusMonths( 1 );
                        LocalDate to = LocalDate.now( ZoneOffset.UTC ).minusDays( retention );

                        addInfo( String.format( "running log retention task from: %s, to: %s", from, to ) );

                        for ( int d = 0; d < ChronoUnit.DAYS.between( from, to ); d++ ) {
                            LocalDate date = from.plusDays( d );
                            Collection<String> indexes = Lists.newArrayList();

                            if ( hourly ) {
                                // Hourly mode targets 24 indexes per day, suffixes 00 through 23.
                                for ( int i = 0; i < TimeUnit.DAYS.toHours( 1 ); i++ ) {
                                    LocalDateTime hours = date.atStartOfDay().plusHours( i );

                                    String pattern = DateTimeFormatter
                                            .ofPattern( "yyyy-MM-dd-HH" )
                                            .format( hours );

                                    // Must produce the same name sendBulk used for that day or
                                    // hour, or the delete misses the index.
                                    String index = String.format( "%s-%s-%s", designator, getService(), pattern );
                                    indexes.add( index );
                                }
                            }
                            else {
                                String pattern = DateTimeFormatter
                                        .ofPattern( "yyyy-MM-dd" )
                                        .format( date );

                                String index = String.format( "%s-%s-%s", designator, getService(), pattern );
                                indexes.add( index );
                            }

                            List<String> success = new LinkedList<>();

                            for ( String index : indexes ) {
                                Request.Builder reqb = new Request.Builder();
                                reqb.url( baseUrl().addPathSegment( index ).build() );
                                reqb.delete();

                                addAuthInfo( reqb );

                                Request req = reqb.build();
                                // A non-2xx answer, such as for an index that does not exist, is
                                // only left out of success with no alert; just thrown errors reach
                                // Sentry.
                                try ( Response response = httpClient.newCall( req ).execute() ) {
                                    try {
                                        if ( response.isSuccessful() ) {
                                            addInfo( String.format( "deleted index at: %s", index ) );
                                            success.add( index );
                                        }
                                    }
                                    finally {
                                        // The trace entry is dropped here since nothing reads it
                                        // on this path.
                                        corr.invalidate( response );
                                    }
                                }
                                catch ( Exception err ) {
                                    sendSentryAlert( op, err );
                                    addError( op, err );
                                }
                            }

                            if ( !success.isEmpty() ) {
                                addInfo( "successfully deleted: " + success );
                            }
                        }

                    }
                }
            }, delay, interval );
        }
    }

    @Override
    public void stop() {
        super.stop();

        // Cancelling a java.util.Timer is permanent, so this final timer cannot schedule again and
        // a later start on this instance fails at scheduleAtFixedRate.
        timer.cancel();

        // The null check covers stop without a prior start; dispatcher threads are shut down, the
        // pool emptied and any cache closed.
        if ( Objects.nonNull( httpClient ) ) {
            httpClient.dispatcher().executorService().shutdown();
            httpClient.connectionPool().evictAll();

            if ( httpClient.cache() != null ) {
                try {
                    httpClient.cache().close();
                }
                catch ( IOException err ) {
                    addError( "unable to close OK cache", err );
                }
            }
        }
    }

    @Override
    protected boolean dryRun() {
        return loggingDryRun();
    }

    @Override
    protected void sendBulk(List<SequencedDeferredEvent> list) {
        // The index comes from the UTC clock at send time, not from event timestamps; in hourly
        // mode an event logged at 13:59 but sent at 14:00 lands in the -14 index.
        LocalDateTime now = LocalDateTime.now( ZoneOffset.UTC );
        String pattern = DateTimeFormatter
                .ofPattern( hourly ? "yyyy-MM-dd-HH" : "yyyy-MM-dd" )
                .format( now );

        String op = "send_bulk_logs";
        // Captured before the body is written, because writeTo empties list and the Sentry tag
        // needs the batch count.
        final int size = list.size();
        try {
            Request.Builder reqb = new Request.Builder();
            reqb.url( baseUrl()
                    .addPathSegment( String.format( "%s-%s-%s", designator, getService(), pattern ) )
                    .addPathSegment( "_bulk" )
                    .build() );

            reqb.post( new RequestBody() {
                @Override
                public MediaType contentType() {
                    return X_NDJSON;
                }

                @Override
                public boolean isOneShot() {
                    return true;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    try {
                        // The generator writes through the BufferedWriter, so JSON output and the
                        // raw newLine calls share one character stream in order.
                        try ( OutputStreamWriter out = new OutputStreamWriter( sink.outputStream(), StandardCharsets.UTF_8 ); BufferedWriter writer = new BufferedWriter( out ); JsonGenerator json = jf.createGenerator( writer ); ) {
                            json.setRootValueSeparator( null ); // we will use \n only (new line)
                            // Each event becomes two NDJSON lines, the action and the document.
                            // newLine sits in finally so the pairing holds even when a write
                            // fails. Written events are removed from the caller's list, so the
                            // body is one-shot: okhttp neither logs nor retries it.
                            for ( Iterator<SequencedDeferredEvent> it = list.iterator(); it.hasNext(); ) {
                                SequencedDeferredEvent next = it.next();

                                // processing {"index": {"_id":"..."}}
                                try {
                                    json.writeStartObject();
                                    json.writeFieldName( "index" );

                                    // The _id joins slot, the hex bit pattern of a random double,
                                    // the absolute event hash and the sequence with no separators;
                                    // a random 0.5 gives hex 3fe0000000000000.
                                    String hex = Long.toHexString( Double.doubleToLongBits( Math.random() ) );
                                    int hash = Math.abs( next.hashCode() );

                                    json.writeStartObject();
                                    json.writeStringField( "_id", getSlot() + hex + hash + next.seq() );
                                    json.writeEndObject();

                                    json.writeEndObject();
                                    // The generator buffers on its own, so it is flushed before
                                    // the writer's newline, or the line break would land ahead of
                                    // the JSON.
                                    json.flush();
                                }
                                finally {
                                    writer.newLine();
                                }

                                // processing actual body
                                try {
                                    writeBody( json, next );
                                }
                                finally {
                                    writer.newLine();
                                }

                                // delete processed log line (once)
                                it.remove();
                            }
                        }
                    }
                    catch ( IOException err ) {
                        // I/O errors pass through unchanged and any other failure is wrapped, so
                        // OkHttp only sees IOException and execute below fails into the outer
                        // catches.
                        addError( err.getMessage(), err );
                        throw err;
                    }
                    catch ( Exception err ) {
                        addError( err.getMessage(), err );
                        throw new IOException( err );
                    }
                }
            } );

            addAuthInfo( reqb );

            Request req = reqb.build();
            try ( Response response = httpClient.newCall( req ).execute() ) {
                try {
                    // Only the HTTP status is checked; the response body is not read on success.
                    if ( !response.isSuccessful() ) {
                        sendUnexpectedHttpStatus( op, req, response, new Consumer<EventBuilder>() {
                            @Override
                            public void accept(EventBuilder event) {
                                event.withTag( "batch-size", Integer.toString( size ) );
                            }
                        } );
                    }
                }
                finally {
                    corr.invalidate( response );
                }
            }
        }
        catch ( InterruptedIOException err ) {
            // An interrupt is logged as info with no alert; events writeTo already removed from
            // list are not put back.
            addInfo( "got interrupted while sending data", err );
        }
        catch ( Exception err ) {
            sendSentryAlert( op, err );
            addError( op, err );
        }
        finally {
            // Guava evicts expired entries lazily, so cleanUp forces removal of trace lists past
            // their minute.
            corr.cleanUp();
        }
    }

    private void registerTemplate() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        String op = "register_logging_template";

        // The template is a class path resource, tried through the context loader first and then
        // this class's loader; if both miss, openStream on null throws and the catch below reports
        // it.
        URL resource = classLoader.getResource( template );
        if ( Objects.isNull( resource ) ) {
            resource = this.getClass().getClassLoader().getResource( template );
        }

        try ( InputStream io = resource.openStream(); ) {
            String raw = IOUtils.toString( io, StandardCharsets.UTF_8 );
            StringSubstitutor str = new StringSubstitutor();
            // No variable source is given, so any ${...} placeholder in the template counts as
            // undefined and throws, which the catch below reports.
            str.setEnableUndefinedVariableException( true );
            String body = str.replace( raw );

            Request.Builder reqb = new Request.Builder();
            // The template is PUT to _template/logging-service, one per service name.
            reqb.url( baseUrl().addPathSegment( "_template" ).addPathSegment( "logging-" + getService() ).build() );
            reqb.put( RequestBody.create( body, X_JSON ) );

            addAuthInfo( reqb );

            Request req = reqb.build();

            try ( Response response = httpClient.newCall( req ).execute(); ) {
                try {
                    if ( response.isSuccessful() ) {
                        addInfo( String.format( "successfully registered logging template from %s", resource.toExternalForm() ) );
                    }
                    else {
                        sendUnexpectedHttpStatus( op, req, response, new Consumer<EventBuilder>() {
                            @Override
                            public void accept(EventBuilder event) {
                                event.withTag( "template", template );
                            }
                        } );
                    }
                }
                finally {
                    corr.invalidate( response );
                }
            }
        }
        catch ( Exception err ) {
            sendSentryAlert( op, err );
            addError( op, err );
        }
    }

    private void writeBody(JsonGenerator json, SequencedDeferredEvent data) throws IOException {
        // Event milliseconds rendered as ISO-8601 in UTC, always ending in Z.
        String timestamp = DateTimeFormatter.ISO_INSTANT.format( Instant.ofEpochMilli( data.getTimeStamp() ).atZone( ZoneOffset.UTC ) );
        try {

            json.writeStartObject();
            json.writeStringField( TIMESTAMP, timestamp );
            json.writeNumberField( SEQUENCE, data.seq() );
            json.writeStringField( Logback.HOST, getHost() );
            json.writeStringField( Logback.SLOT, getSlot() );
            json.writeStringField( Logback.RELEASE, getRelease() );

            // Configured properties come next, each formatted against the event; a null or empty
            // result writes no field.
            for ( DocumentProperty field : properties.getProperties() ) {
                String formatted = field.format( data );
                if ( StringUtils.isNotEmpty( formatted ) ) {
                    json.writeStringField( field.getName(), formatted );
                }
            }

            Map<String, String> mdc = data.getMDCPropertyMap();
            if ( Objects.nonNull( mdc ) ) {
                for ( Map.Entry<String, String> entry : mdc.entrySet() ) {

                    boolean toInclude = true;
                    // An empty mdcNames list lets every MDC key through; otherwise only listed
                    // keys are written, and empty values never are.
                    if ( BooleanUtils.isFalse( mdcNames.isEmpty() ) ) {
                        toInclude = mdcNames.contains( entry.getKey() );
                    }

                    if ( toInclude && StringUtils.isNotEmpty( entry.getValue() ) ) {
                        json.writeStringField( entry.getKey(), entry.getValue() );
                    }
                }
            }
            json.writeEndObject();
        }
        finally {
            // Flushed in finally so a partly written document still reaches the writer before the
            // caller's newLine.
            json.flush();
        }
    }

    /**
     * Alerts are rate-limited: nothing is sent in alerts dry-run, without a Sentry client, or
     * sooner than sentryRateLimit minutes after the last alert; with a limit of 5 and a prior
     * alert 3 minutes ago, the call returns quietly.
     */
    private void sendUnexpectedHttpStatus(String operation, Request req, Response response, Consumer<EventBuilder> customizer) {
        long now = System.currentTimeMillis();
        long prev = this.lastSentryAlert.get();
        long period = now - prev;

        if ( BooleanUtils.isFalse( alertsDryRun() ) && Objects.nonNull( this.getSentry() ) && period >= TimeUnit.MINUTES.toMillis( sentryRateLimit ) ) {
            EventBuilder builder = new EventBuilder();
            builder.withTimestamp( new Date() );
            builder.withMessage( operation );
            builder.withLogger( getClass().getName() );
            builder.withLevel( Event.Level.ERROR );

            try {
                // The response body becomes the message; if reading it throws, the error is logged
                // and the event still goes out without the request tags.
                MessageInterface intf = new MessageInterface( response.body().string() );
                builder.withSentryInterface( intf );
                // Both callers send a POST or PUT with a typed body, so req.body() and its content
                // type are present here.
                builder.withTag( "content-type", req.body().contentType().toString() );
                builder.withTag( "method", req.method() );
                builder.withTag( "url", req.url().toString() );
                builder.withTag( "status", Integer.toString( response.code() ) );
                customizer.accept( builder );
            }
            catch ( IOException err ) {
                addError( err.getMessage(), err );
            }
            finally {
                // compareAndSet moves the stamp only if no other thread changed it since it was
                // read, whatever happened in the block above.
                this.lastSentryAlert.compareAndSet( prev, now );
            }

            this.getSentry().sendEvent( builder );
            // Trace lines are dumped as one error only when trace mode stored them, the entry has
            // not expired, and the rate limit let this alert through.
            List<String> debug = this.corr.asMap().remove( response );
            if ( Objects.nonNull( debug ) ) {
                try ( ByteArrayOutputStream stream = new ByteArrayOutputStream();) {
                    try ( PrintWriter writer = new PrintWriter( stream, false, StandardCharsets.UTF_8 ); ) {
                        for ( String it : debug ) {
                            writer.println( it );
                        }
                    }
                    stream.flush();
                    addError( stream.toString( StandardCharsets.UTF_8 ) );
                }
                catch ( IOException err ) {
                    addError( err.getMessage(), err );
                }
            }
        }
    }

    private void addAuthInfo(Request.Builder req) {
        // URL user info such as u:p is Base64-encoded with the platform charset into Basic dTpw;
        // no user info means no header.
        String userInfo = getElasticEndpoint().getUserInfo();
        if ( userInfo != null && !userInfo.isEmpty() ) {
            String auth = Base64.getEncoder().encodeToString( userInfo.getBytes() );
            req.addHeader( "Authorization", "Basic " + auth );
        }
    }

    private HttpUrl.Builder baseUrl() {
        HttpUrl.Builder url = new HttpUrl.Builder();
        url.scheme( getElasticEndpoint().getProtocol() );
        url.host( getElasticEndpoint().getHost() );
        // A missing port reads as -1 and falls back to the scheme default, 443 for https.
        url.port( getElasticEndpoint().getPort() == -1 ? getElasticEndpoint().getDefaultPort() : getElasticEndpoint().getPort() );
        // A non-empty endpoint path, without its leading slash, is added segment by segment ahead
        // of index names, _bulk and _template.
        String path = StringUtils.removeStart( getElasticEndpoint().getPath(), "/" );
        if ( StringUtils.isNotEmpty( path ) ) {
            url.addPathSegments( path );
        }
        return url;
    }

    /**
     * Configuration **
     */
    public void setTemplate(String template) {
        this.template = template;
    }

    /**
     * Read both when naming bulk indexes and when building retention names, so the two always
     * agree.
     */
    public void setHourly(boolean hourly) {
        this.hourly = hourly;
    }

    public void setRetention(int retention) {
        this.retention = retention;
    }

    public void setDesignator(String designator) {
        this.designator = designator;
    }

    public void setKeepAliveTimeout(int keepAliveTimeout) {
        this.keepAliveTimeout = keepAliveTimeout;
    }

    public void setRetryOnConnectionFailure(boolean retryOnConnectionFailure) {
        this.retryOnConnectionFailure = retryOnConnectionFailure;
    }
}
