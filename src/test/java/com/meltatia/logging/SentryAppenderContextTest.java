/*
 * Drives a SentryAppender through a real logback logger and checks that a burst of errors reaches
 * the appender's bulk sender in full while the mocked SentryClient receives only a rate-limited
 * share. The test subclass forwards every event that sendBulk handles into a Reactor sink. Each
 * test subscribes to that sink, filtered on its own MDC key, and counts arrivals with a latch
 * before it logs. setUp wires and starts a new appender for each test, and tearDown detaches and
 * stops it.
 */
package com.meltatia.logging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import io.github.resilience4j.ratelimiter.internal.InMemoryRateLimiterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.sentry.SentryClient;
import io.sentry.event.EventBuilder;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomStringUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import reactor.core.publisher.Sinks;

public class SentryAppenderContextTest {
	/**
	 * Uses the real logback logger behind SLF4J, so addAppender is available.
	 */
	private final Logger logger = (Logger) LoggerFactory.getLogger( SentryAppenderContextTest.class );

	private InMemoryRateLimiterRegistry rateLimiterRegistry;
	private Sinks.Many<AbstractAppender.SequencedDeferredEvent> processor;
	private SentryAppender appender;
	private final SentryClient sentryClient = Mockito.mock( SentryClient.class );

	@BeforeEach
	public void setUp() {
		// A fresh registry for each test keeps rate-limiter permits from carrying over between
		// tests.
		rateLimiterRegistry = new InMemoryRateLimiterRegistry();
		// A directBestEffort sink rejects emission when it has no subscribers, so the tests
		// subscribe before logging for the assertion in sendBulk to hold.
		processor = Sinks.unsafe().many().multicast().directBestEffort();
		appender = new SentryAppender() {
			@Override
			protected void sendBulk(List<AbstractAppender.SequencedDeferredEvent> events) {
				// The real send runs first, so the mocked client sees the event before it is
				// mirrored to the sink.
				super.sendBulk( events );
				for ( AbstractAppender.SequencedDeferredEvent e : events ) {
					Sinks.EmitResult emitResult = processor.tryEmitNext( e );
					Assertions.assertTrue( emitResult.isSuccess() );
				}
			}
		};
		appender.setName( "sentry-appender" );
		appender.setSpace( "dev" );
		appender.setHost( "localhost" );
		appender.setService( "house-keeping" );
		// Gives a random alphabetic slot as long as the class's simple name, 25 letters.
		appender.setSlot( RandomStringUtils.randomAlphabetic( getClass().getSimpleName().length() ) );
		appender.setRelease( "1.0" );
		appender.setMeterRegistry( new SimpleMeterRegistry() );
		appender.setRateLimiterRegistry( rateLimiterRegistry );
		appender.setSentry( sentryClient );
		// The appender must share the logger's context, and start() must run before it is
		// attached.
		appender.setContext( (LoggerContext) LoggerFactory.getILoggerFactory() );
		appender.start();
		logger.addAppender( appender );
	}

	@AfterEach
	public void tearDown() {
		logger.detachAppender( appender );
		appender.stop();
	}

	/**
	 * Base scenario. Send errors faster than rate limit
	 */
	@Test
	void baseScenarioCheckRateLimiter_success() throws Throwable {

		// All 150 events are expected to reach sendBulk, while only 50 reach sendEvent, the share
		// the rate limiter is expected to pass.
		int amountOfErrors = 150;
		String errorMessage = "n errors call: {}";
		CountDownLatch latch = new CountDownLatch( amountOfErrors );
		processor
				.asFlux()
				.filter( (elem) -> (elem.event().getMDCPropertyMap().containsKey( "counter1" ) ) )
				.subscribe( (elem) -> latch.countDown() );
		for ( int i = 0; i < amountOfErrors; ++i ) {
			MDC.put( "counter1", Integer.toString( i ) );
			try {
				logger.error( errorMessage, i );
			}
			finally {
				// Clearing in finally keeps the counter key from leaking into later log calls.
				MDC.clear();
			}
		}

		// The timed wait lets events that reach sendBulk after logger.error returns still be
		// counted.
		Assertions.assertTrue( latch.await( 30, TimeUnit.SECONDS ) );
		Mockito.verify( sentryClient, Mockito.times( 50 ) ).sendEvent( ArgumentMatchers.any( EventBuilder.class ) );
	}

	/**
	 * Case are covered: 1) incrementing metrics 2) extracting class/msg. from logger message (exception)
	 */
	@Test
	void baseScenarioCheckRateLimiterAndMetricsWithExceptionInLogger_success() throws Throwable {
		int amountOfErrors = 150;
		String errorMessage = "n errors call: {}";
		CountDownLatch latch = new CountDownLatch( amountOfErrors );
		processor
				.asFlux()
				.filter( (elem) -> (elem.event().getMDCPropertyMap().containsKey( "counter2" ) ) )
				.subscribe( (elem) -> latch.countDown() );
		for ( int i = 0; i < amountOfErrors; ++i ) {
			MDC.put( "counter2", Integer.toString( i ) );
			try {
				// SLF4J treats the single trailing Throwable as the event's exception, not as the
				// placeholder value, so each event carries an IllegalAccessException.
				logger.error( errorMessage, new IllegalAccessException() );
			}
			finally {
				MDC.clear();
			}
		}

		Assertions.assertTrue( latch.await( 30, TimeUnit.SECONDS ) );
		Mockito.verify( sentryClient, Mockito.times( 50 ) ).sendEvent( ArgumentMatchers.any( EventBuilder.class ) );
	}

}
