/*
 * Buffers logback events for asynchronous bulk delivery. append stamps each event with an
 * appender-wide sequence number and hands it to a randomly chosen WorkerThread. The worker drains
 * its lock-free queue at a limited rate and splits the events into byte-capped chunks for the
 * subclass's sendBulk. start must run before any append, because it resolves the context
 * properties, the meter and rate-limiter registries, the worker array, and the Sentry and
 * Elasticsearch endpoints that the rest of the code reads. Operational alerts go to Sentry through
 * sendSentryAlert, throttled to one per configured window, and queue depth, discards and latencies
 * are published as Micrometer meters.
 */
package com.meltatia.logging;

import static java.lang.String.format;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static java.util.Objects.requireNonNull;
import static org.apache.commons.lang3.BooleanUtils.isFalse;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.LoggerContextVO;
import ch.qos.logback.core.UnsynchronizedAppenderBase;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.RateLimiter;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Timer;
import io.sentry.Sentry;
import io.sentry.SentryClient;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.ExceptionInterface;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.mutable.MutableLong;
import org.jctools.queues.MessagePassingQueue.Consumer;
import org.jctools.queues.MpscChunkedArrayQueue;
import org.slf4j.Marker;
import org.slf4j.event.KeyValuePair;
import org.springframework.cloud.service.UriBasedServiceInfo;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

public abstract class AbstractAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {

    /**
     * Chunk size for the MPSC queues: 8 << 7 is 1024 slots per chunk, while queueSize bounds the
     * total capacity.
     */
    public static final int MPSC_CHUNK_SIZE                      = 8 << 7;
    /**
     * Suffix marking a UPS_ environment variable whose value is a file path; the file's contents
     * hold the URI.
     */
    public static final String FILE_SUFFIX                       = "_FILE";
    public static final String ENV_UPS_PREFIX                    = "UPS_";

    /**
     * Used only to pick the worker index in append; SecureRandom is thread-safe, which matters
     * because UnsynchronizedAppenderBase lets several threads call append at once.
     */
    private final SecureRandom random                            = new SecureRandom();
    /**
     * Appender-wide counter; each appended event takes the next value, starting at 1, giving one
     * total order across all workers.
     */
    private final AtomicLong seq                                 = new AtomicLong();
    private Timer inboundLag;
    private Timer outboundLag;
    private Counter outboundCounter;

    /**
     * Starts empty; start copies every logback context property into it and then initialises each
     * field.
     */
    protected DocumentProperties properties                      = new DocumentProperties();
    protected boolean trace;
    /**
     * When true, a full worker queue drops the event and counts it, instead of going through
     * queue.add.
     */
    protected boolean neverBlock                                 = true;
    protected int threads                                        = 8;
    /**
     * Upper bound in bytes for one event's formatted message, since larger ones are skipped, and,
     * together with MDC bytes, for one chunk handed to sendBulk.
     */
    protected int maxPayloadSize                                 = 1024 * 1024;               // 1M by default
    protected int maxBulkSize                                    = 512;
    /**
     * Evaluated once at construction from the defaults, 8 * 512 = 4096; later setThreads or
     * setMaxBulkSize calls leave it unchanged, and only setQueueSize alters it.
     */
    protected int queueSize                                      = threads * maxBulkSize;
    /**
     * Permits per second for each worker's RateLimiter, so each worker drains at most this many
     * batches per second.
     */
    protected int rate                                           = 100;
    protected int socketTimeout                                  = 30;
    /**
     * Minimum gap between Sentry alerts, in minutes; the default 10 means 600000 ms.
     */
    protected int sentryRateLimit                                = 10;                        // minutes

    protected Set<String> mdcNames                               = new HashSet<>();

    private String space;
    private String slot;
    private String host;
    private String service;
    private String release;
    private URL elasticEndpoint;
    private URL sentryEndpoint;

    /**
     * Created in start with one entry per thread; append indexes it with a random value below
     * threads.
     */
    protected WorkerThread[] workers;
    /**
     * Epoch millis of the last alert attempt; it is 0 initially, so the first alert is never
     * throttled.
     */
    protected AtomicLong lastSentryAlert                         = new AtomicLong();
    protected SentryClient sentry;
    /**
     * True only when start created the Sentry client itself, so stop closes just that client and
     * leaves an injected one open.
     */
    private boolean closeSentry;

    private MeterRegistry meterRegistry;
    protected RateLimiterRegistry rateLimiterRegistry;

    /**
     * 
     * @see ch.qos.logback.core.Appender#start()
     */
    @Override
    public void start() {
        DropSentryFilter dropSentry = new DropSentryFilter();                   // do not log loggers used for sending
                                                                                // event to Sentry - drop them out
        addFilter(dropSentry);
        dropSentry.start();
        // Context properties are merged in before init, so each field is initialised against the
        // full context.
        getContext().getCopyOfPropertyMap().forEach((k, v) -> properties.addProperty(k, v));
        for ( DocumentProperty field : properties.getProperties() )
            field.init(getContext());

        // Each identity value keeps an explicitly set value and otherwise falls back to the
        // context; requireNonNull makes start fail with NullPointerException when neither is
        // present.
        if ( isEmpty(space) )
            space = requireNonNull(getContext().getProperty(Logback.SPACE));
        if ( isEmpty(host) )
            host = requireNonNull(getContext().getProperty(Logback.HOST));
        if ( isEmpty(slot) )
            slot = requireNonNull(getContext().getProperty(Logback.SLOT));
        if ( isEmpty(service) )
            service = requireNonNull(getContext().getProperty(Logback.SERVICE));
        if ( isEmpty(release) )
            release = requireNonNull(getContext().getProperty(Logback.RELEASE));
        // Registries follow the same rule: the setter first, then a context object, and otherwise
        // start fails.
        if ( isNull(meterRegistry) )
            meterRegistry = requireNonNull((MeterRegistry) getContext().getObject(Logback.METER_REGISTRY));
        if ( isNull(rateLimiterRegistry) )
            rateLimiterRegistry = requireNonNull((RateLimiterRegistry) getContext().getObject(Logback.RATE_LIMITER_REGISTRY));

        // The tags need name, host and service, so this must come after the fallbacks above.
        List<Tag> commonTags = getCommonMeterRegistryTags();
        inboundLag = meterRegistry.timer("appender.in.latency", commonTags);
        outboundLag = meterRegistry.timer("appender.out.latency", commonTags);
        outboundCounter = meterRegistry.counter("appender.out.count", commonTags);

        // Each worker gets a filter that denies events logged on that worker's own thread, so
        // messages produced while sending a bulk are not appended back into the queues to feed on
        // themselves.
        workers = new WorkerThread[threads];
        for ( int i = 0; i < threads; i++ ) {
            WorkerThread workerThread = new WorkerThread(i, commonTags);
            workers[i] = workerThread;
            Filter<ILoggingEvent> filter = new Filter<ILoggingEvent>() {
                @Override
                public FilterReply decide(ILoggingEvent event) {
                    String threadName = event.getThreadName();
                    if ( workerThread.getName().equals(threadName) )
                        return FilterReply.DENY;
                    return FilterReply.NEUTRAL;
                }
            };
            filter.setName(workerThread.getName());
            addFilter(filter);
            filter.start();
        }

        // locate relevant support service endpoint - cloud friendly

        for ( Entry<String, String> entry : System.getenv().entrySet() )
            if ( entry.getKey().startsWith(ENV_UPS_PREFIX) ) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Strips the prefix and lowercases, so UPS_ABC gives abc, while UPS_ABC_FILE gives
                // abc_file until the file branch below.
                String serviceId = key.substring(ENV_UPS_PREFIX.length()).trim().toLowerCase();
                // For a _FILE key the value is a path: its trimmed UTF-8 contents become the URI
                // and the suffix is cut, so UPS_ABC_FILE also yields abc. If reading fails, the
                // error is reported and both serviceId and value stay unchanged.
                if ( key.endsWith(FILE_SUFFIX) ) {
                    File f = new File(value);
                    try {
                        byte[] encoded = Files.readAllBytes(f.toPath());
                        value = new String(encoded, StandardCharsets.UTF_8).trim();
                        serviceId = serviceId.substring(0, serviceId.length() - FILE_SUFFIX.length());
                    } catch ( IOException err ) {
                        addError(err.getMessage(), err);
                    }
                }
                // A match here overwrites any endpoint set before start; a malformed URI is
                // reported and leaves the earlier value in place.
                try {
                    if ( Logback.UPS_SENTRY.equals(serviceId) ) {
                        addInfo("found sentry UPS from ENV variable: " + serviceId);
                        sentryEndpoint = new URI(value).toURL();
                    } else if ( Logback.UPS_ELASTIC_SEARCH.equals(serviceId) ) {
                        addInfo("found ELK UPS from ENV variable: " + serviceId);
                        elasticEndpoint = new URI(value).toURL();
                    }
                } catch ( IOException | URISyntaxException err ) {
                    addError(err.getMessage(), err);
                }
            }
        // Sentry client resolution order: an explicitly set client, then a client object in the
        // context, then a new client built from an endpoint.
        if ( isNull(sentry) )
            sentry = (SentryClient) getContext().getObject(Logback.SENTRY_CLIENT);
        if ( nonNull(sentry) )
            addInfo("found sentry client in context, will use " + sentry);

        // A context UPS entry overrides an endpoint found in the environment; Sentry.init then
        // builds a client tagged with space, service/slot and release.
        if ( isNull(sentry) ) { // resolve out of spring-context if any
            UriBasedServiceInfo sentryUps = (UriBasedServiceInfo) getContext().getObject(Logback.UPS_SENTRY);
            if ( sentryUps != null )
                try {
                    sentryEndpoint = new URI(sentryUps.getUri()).toURL();
                } catch ( IOException | URISyntaxException err ) {
                    addError(err.getMessage(), err); // do not fail - just print
                }
            if ( nonNull(sentryEndpoint) ) {
                sentry = Sentry.init(sentryEndpoint.toString());
                sentry.setEnvironment(space);
                sentry.setServerName(service + "/" + slot);
                sentry.setRelease(release);
                closeSentry = true;
            }
        }

        // Elasticsearch is looked up in the context only when neither the setter nor the
        // environment gave an endpoint.
        if ( isNull(elasticEndpoint) ) { // resolve out of spring-context if any
            UriBasedServiceInfo elasticUps = (UriBasedServiceInfo) getContext().getObject(Logback.UPS_ELASTIC_SEARCH);
            if ( nonNull(elasticUps) )
                try {
                    elasticEndpoint = new URI(elasticUps.getUri()).toURL();
                } catch ( IOException | URISyntaxException err ) {
                    addError(err.getMessage(), err);  // do not fail - just print
                }
        }
    }

    /**
     * 
     * @see ch.qos.logback.core.Appender#stop()
     */
    @Override
    public void stop() {
        // super.stop clears the started flag that WorkerThread.run checks on each pass, so workers
        // leave their loop after the current batch; each worker is also interrupted.
        super.stop();
        if ( nonNull(workers) )
            for ( int i = 0; i < threads; i++ ) {
                workers[i].interrupt();
            }
        // Only a client created in start is closed.
        if ( closeSentry && nonNull(sentry) )
            sentry.closeConnection();
    }

    /**
     * 
     * @see ch.qos.logback.core.UnsynchronizedAppenderBase#append(java.lang.Object)
     */
    @Override
    protected void append(ILoggingEvent event) {
        // Freezes thread-bound data such as the MDC and the formatted message on the caller's
        // thread, since a worker thread reads the event later.
        event.prepareForDeferredProcessing();
        // Caller data is captured only for events without a throwable, which send their caller
        // frames instead, and it must be taken on the logging thread.
        if ( event.getThrowableProxy() == null )
            event.getCallerData(); // compute caller data for events without a throwable

        // A uniform random choice spreads load without coordination; events from one caller can
        // land on different workers, which is why each one carries seq.
        int idx = random.nextInt(threads);
        WorkerThread worker = workers[idx];
        SequencedDeferredEvent wrappedEvent = new SequencedDeferredEvent(seq.incrementAndGet(), event);
        worker.put(wrappedEvent);
    }

    protected boolean alertsDryRun() {
        // The context object is expected to be a Boolean supplier and is read on every call, so
        // the flag can change at runtime; when it is absent the result is false.
        Supplier<Boolean> prop = (Supplier<Boolean>) getContext().getObject(Logback.ALERTS_DRY_RUN);
        return prop != null ? prop.get() : false;
    }

    protected boolean loggingDryRun() {
        Supplier<Boolean> prop = (Supplier<Boolean>) getContext().getObject(Logback.LOGGING_DRY_RUN);
        return prop != null ? prop.get() : false;
    }

    /**
     * Sends at most one alert per sentryRateLimit window, and only when a client exists and the
     * dry-run flag is off. With the default 10 and a last alert at t, a call at t + 9 min is
     * dropped and one at t + 10 min is sent.
     */
    protected void sendSentryAlert(String message, Exception err) {
        long now = System.currentTimeMillis();
        long prev = lastSentryAlert.get();
        long period = now - prev;

        // do not spawn loads of alerts to the system
        if ( isFalse(alertsDryRun()) && nonNull(sentry) && period >= TimeUnit.MINUTES.toMillis(sentryRateLimit) ) {
            try {
                EventBuilder builder = new EventBuilder();
                builder.withTimestamp(new Date());
                builder.withMessage(message);
                builder.withLogger(getClass().getName());
                builder.withLevel(Event.Level.ERROR);
                builder.withSentryInterface(new ExceptionInterface(err));
                sentry.sendEvent(builder);
            } finally {
                // Updating in finally starts the window even when sendEvent throws; compareAndSet
                // against the value read above means that when two callers race, only the first to
                // finish moves the timestamp.
                lastSentryAlert.compareAndSet(prev, now);
            }
        }
    }

    /**
     * Returns a new mutable list on each call, so callers such as WorkerThread can extend it.
     */
    protected List<Tag> getCommonMeterRegistryTags() {
        List<Tag> commonTags = new ArrayList<>();
        commonTags.add(Tag.of("name", getName()));
        commonTags.add(Tag.of("host", host));
        commonTags.add(Tag.of("service", service));
        return commonTags;
    }

    /**
     * Called on a worker thread with one chunk; the worker clears the list after the call returns,
     * so implementations must not keep a reference to it.
     */
    protected abstract void sendBulk(List<SequencedDeferredEvent> items);

    /**
     * Checked once per drained batch; when true, the batch is logged as skipped and discarded.
     */
    protected abstract boolean dryRun();

    public void setProperties(DocumentProperties properties) {
        this.properties = properties;
    }

    public void setTrace(boolean trace) {
        this.trace = trace;
    }

    public void setNeverBlock(boolean neverBlock) {
        this.neverBlock = neverBlock;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }

    public void setMaxPayloadSize(int maxPayloadSize) {
        this.maxPayloadSize = maxPayloadSize;
    }

    public void setMaxBulkSize(int maxBulkSize) {
        this.maxBulkSize = maxBulkSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setSentryRateLimit(int sentryRateLimit) {
        this.sentryRateLimit = sentryRateLimit;
    }

    public void setMdcNames(Set<String> mdcNames) {
        this.mdcNames = mdcNames;
    }

    public void setSpace(String space) {
        this.space = space;
    }

    public String getSpace() {
        return space;
    }

    public void setSlot(String slot) {
        this.slot = slot;
    }

    public String getSlot() {
        return slot;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getService() {
        return service;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public String getRelease() {
        return release;
    }

    public void setElasticEndpoint(URL elasticEndpoint) {
        this.elasticEndpoint = elasticEndpoint;
    }

    public URL getElasticEndpoint() {
        return elasticEndpoint;
    }

    public void setSentryEndpoint(URL sentryEndpoint) {
        this.sentryEndpoint = sentryEndpoint;
    }

    public URL getSentryEndpoint() {
        return sentryEndpoint;
    }

    public void setSentry(SentryClient sentry) {
        this.sentry = sentry;
    }

    public SentryClient getSentry() {
        return sentry;
    }

    public void setMeterRegistry(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    public MeterRegistry getMeterRegistry() {
        return meterRegistry;
    }

    public void setRateLimiterRegistry(RateLimiterRegistry rateLimiterRegistry) {
        this.rateLimiterRegistry = rateLimiterRegistry;
    }

    public RateLimiterRegistry getRateLimiterRegistry() {
        return rateLimiterRegistry;
    }

    /**
     * Consumer for one queue: many logging threads offer into it and this thread alone drains it,
     * as the multi-producer single-consumer queue requires.
     */
    protected final class WorkerThread extends Thread {
        private final MpscChunkedArrayQueue<SequencedDeferredEvent> queue;
        private final RateLimiter limiter;
        private final List<Tag> tags;
        private final Counter discarded;

        private WorkerThread(int idx, Collection<Tag> commonTags) {
            // The name is the appender name plus -worker- and the index; the self-filter set up in
            // start matches on exactly this name.
            super(String.format("%s-worker-%d", AbstractAppender.this.getName(), idx));
            // A daemon, so a pending worker does not keep the JVM alive.
            setDaemon(true);
            queue = new MpscChunkedArrayQueue<>(MPSC_CHUNK_SIZE, queueSize);
            // One limiter per worker, so total throughput across all workers is up to threads
            // times rate batches per second.
            limiter = RateLimiter.create(rate);
            tags = ImmutableList.<Tag>builder().
                addAll(commonTags).
                add(Tag.of("thread_idx", String.valueOf(idx))).
                build();
            Gauge.
                    builder("appender.queue.size", queue, q -> q.size()).
                    tags(tags).
                    register(meterRegistry);
            Gauge.
                    builder("appender.queue.remaining", queue, new ToDoubleFunction<MpscChunkedArrayQueue<SequencedDeferredEvent>>() {

                        @Override
                        public double applyAsDouble(MpscChunkedArrayQueue<SequencedDeferredEvent> value) {
                            // Reads the enclosing queueSize and the captured queue rather than the
                            // gauge argument; both refer to the same queue.
                            return queueSize - queue.size();
                        }
                    }).
                    tags(tags).
                    register(meterRegistry);
            discarded = Counter.
                    builder("appender.discarded.count").
                    tags(tags).
                    register(meterRegistry);
        }

        @Override
        public void run() {
            // Loops while the appender is started; each pass waits for a permit, drains up to
            // maxBulkSize events into a fresh list, and moves on to the next pass when nothing was
            // queued.
            while ( isStarted() ) {
                // acquire returns the seconds spent waiting; multiplying by 1000 gives the
                // milliseconds printed by trace.
                double await = limiter.acquire();
                await *= 1000;
                List<SequencedDeferredEvent> toSend = Lists.newLinkedList();
                queue.drain(new Consumer<SequencedDeferredEvent>() {
                    @Override
                    public void accept(SequencedDeferredEvent next) {
                        toSend.add(next);
                    }
                }, maxBulkSize);
                if ( toSend.isEmpty() )
                    continue;

                try {
                    long now = System.currentTimeMillis();
                    int size = toSend.size();
                    if ( dryRun() )
                        addInfo("not sending bulk of: " + size);
                    else {
                        Timer.Sample timer = Timer.start(meterRegistry);
                        try {
                            MutableLong totalBytes = new MutableLong();
                            List<SequencedDeferredEvent> chunk = Lists.newLinkedList();
                            Iterator<SequencedDeferredEvent> it = toSend.iterator();
                            // Splits the batch by byte size: each event weighs its UTF-8 message
                            // bytes plus its MDC key and value bytes. With maxPayloadSize 1000,
                            // events of 400, 500 and 200 bytes give running totals of 400, then
                            // 900, then 1100 >= 1000, so the first two are sent and the third
                            // starts a new chunk.
                            while ( it.hasNext() ) {
                                SequencedDeferredEvent event = it.next();
                                try {
                                    int length = 0;

                                    String formattedMessage = event.getFormattedMessage();
                                    if ( isNotEmpty(formattedMessage) )
                                        length = formattedMessage.getBytes(StandardCharsets.UTF_8).length;
                                    // Null or empty messages count as 0 bytes; an event whose
                                    // message alone exceeds maxPayloadSize is skipped.
                                    if ( length <= maxPayloadSize ) {
                                        MutableLong totalToAdd = new MutableLong(length);
                                        Map<String, String> mdc = event.getMDCPropertyMap();
                                        if ( nonNull(mdc) )
                                            for ( Entry<String, String> entry : mdc.entrySet() ) {
                                                String key = entry.getKey();
                                                String value = entry.getValue();
                                                if ( isNotEmpty(key) )
                                                    totalToAdd.add(key.getBytes(StandardCharsets.UTF_8).length);
                                                if ( isNotEmpty(value) )
                                                    totalToAdd.add(value.getBytes(StandardCharsets.UTF_8).length);
                                            }
                                        // Reaching the limit exactly also flushes, since the test
                                        // is >=.
                                        if ( (totalBytes.longValue() + totalToAdd.longValue()) >= maxPayloadSize ) {
                                            totalBytes.setValue(0L);
                                            sendBulk(chunk);
                                            chunk.clear();
                                        }
                                        totalBytes.add(totalToAdd);
                                        chunk.add(event);
                                    }
                                } finally {
                                    // Removing each event in finally, even when sizing throws,
                                    // empties toSend as the loop goes.
                                    it.remove();
                                }
                            }
                            // Sends the remaining tail chunk.
                            if ( !chunk.isEmpty() ) {
                                sendBulk(chunk);
                            }
                            // Counts every drained event, including skipped oversized ones.
                            outboundCounter.increment(size);
                        } finally {
                            // outboundLag covers the sizing plus every sendBulk call for the
                            // batch, and it is recorded even when sending throws.
                            timer.stop(outboundLag);
                        }
                    }
                    if ( trace ) {
                        now = System.currentTimeMillis() - now;
                        addInfo(format("%s (items: %d, took: %d ms, await: %.2fms)", currentThread().getName().toLowerCase(), size, now, await));
                    }
                } catch ( Throwable err ) {
                    addError("failed to send bulk", err);
                }
            }
            // Events still queued when the loop ends are dropped.
            queue.clear();
        }

        /**
         * Called on the logging thread from append.
         */
        protected void put(SequencedDeferredEvent next) {
            if ( neverBlock ) { // no blocking
                // offer returns false when the queue already holds queueSize items; the event is
                // then dropped and counted.
                boolean sent = queue.offer(next);
                if ( isFalse(sent) )
                    discarded.increment();
            } else { // will block
                queue.add(next);
                // Inbound lag is the time from the event's timestamp to its enqueue, and it is
                // recorded only in this branch.
                long lag = System.currentTimeMillis() - next.timestamp();
                inboundLag.record(lag, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Pairs a logback event with the appender's sequence number and delegates every ILoggingEvent
     * method to it; Lombok generates the fluent seq() and event() accessors and a private all-args
     * constructor.
     */
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
    @Accessors(fluent = true)
    @Getter
    @ToString
    protected static class SequencedDeferredEvent implements ILoggingEvent {
        private final long seq;
        private final ILoggingEvent event;

        public long timestamp() {
            return event.getTimeStamp();
        }

        @Override
        public int hashCode() {
            // Both the hash and equals use seq together with the wrapped event.
            return Objects.hash(seq, event);
        }

        @Override
        public boolean equals(Object obj) {
            SequencedDeferredEvent other = (SequencedDeferredEvent) obj;
            return new EqualsBuilder().append(seq, other.seq).append(event, other.event).isEquals();
        }

        @Override
        public String getThreadName() {
            return event().getThreadName();
        }

        @Override
        public Level getLevel() {
            return event().getLevel();
        }

        @Override
        public String getMessage() {
            return event().getMessage();
        }

        @Override
        public Object[] getArgumentArray() {
            return event().getArgumentArray();
        }

        @Override
        public String getFormattedMessage() {
            return event().getFormattedMessage();
        }

        @Override
        public String getLoggerName() {
            return event().getLoggerName();
        }

        @Override
        public LoggerContextVO getLoggerContextVO() {
            return event().getLoggerContextVO();
        }

        @Override
        public IThrowableProxy getThrowableProxy() {
            return event().getThrowableProxy();
        }

        @Override
        public StackTraceElement[] getCallerData() {
            return event().getCallerData();
        }

        @Override
        public boolean hasCallerData() {
            return event().hasCallerData();
        }

        @Override
        @Deprecated
        public Marker getMarker() {
            return event().getMarker();
        }

        @Override
        public List<Marker> getMarkerList() {
            return event().getMarkerList();
        }

        @Override
        public Map<String, String> getMDCPropertyMap() {
            return event().getMDCPropertyMap();
        }

        @Override
        @Deprecated
        public Map<String, String> getMdc() {
            return event().getMdc();
        }

        @Override
        public long getTimeStamp() {
            return event().getTimeStamp();
        }

        @Override
        public int getNanoseconds() {
            return event().getNanoseconds();
        }

        @Override
        public Instant getInstant() {
            return event().getInstant();
        }

        /**
         * Returns the wrapped event's own sequence number, not the appender's seq.
         */
        @Override
        public long getSequenceNumber() {
            return event().getSequenceNumber();
        }

        @Override
        public List<KeyValuePair> getKeyValuePairs() {
            return event().getKeyValuePairs();
        }

        @Override
        public void prepareForDeferredProcessing() {
            event().prepareForDeferredProcessing();
        }
    }
}
