/*
 * Tests the rate limiting in SentryAppender.sendBulk by running the real sendBulk on a Mockito
 * mock whose other methods are stubbed. Each test passes single-event batches through sendBulk and
 * counts calls to a mocked SentryClient.sendEvent. Configuration reaches the appender as a map of
 * Property objects, which the mocked Context returns under "copy-of-props" and which getPropMap
 * and getProp build. Events come from getLoggingEvent and are wrapped by a mocked
 * SequencedDeferredEvent whose event() is stubbed.
 */
package com.meltatia.logging;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.isA;
import static org.mockito.Mockito.doCallRealMethod;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.Context;

import com.netflix.archaius.api.Property;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.sentry.SentryClient;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;

import java.time.Clock;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class SentryAppenderTest {

	/**
	 * With a limit of 5 per 1-second period and one repeated message, the test expects 5 of the
	 * first 100 sends to go through, then another 5 after one period has passed.
	 */
	@Test
	void testCallBullRateLimiterBaseScenery() throws InterruptedException {
		LoggingEvent loggingEvent = getLoggingEvent("repeatebale message: {}");
		long rateLimitPeriodSeconds = 1L;
		int rateLimitCount = 5;
		Map<String, Property<?>> cfgMap = getPropMap(rateLimitPeriodSeconds, rateLimitCount);
		RateLimiterRegistry rateLimiterRegistry = RateLimiterRegistry.ofDefaults();

		// This is a mock rather than a real appender, so sendBulk runs its real code (see
		// doCallRealMethod below) while writeBody, getContext and logbackRateLimiterEnabled return
		// stubbed values.
		SentryAppender testable = mock(SentryAppender.class);
		SentryClient sentryClientMock = mock(SentryClient.class);
		// The field is assigned directly because no constructor runs for a mock, so its fields
		// start unset.
		testable.sentry = sentryClientMock;
		Context contextMock = mock(Context.class);
		EventBuilder eventBuilderMock = mock(EventBuilder.class);
		AbstractAppender.SequencedDeferredEvent as = mock(AbstractAppender.SequencedDeferredEvent.class);

		when(as.event()).thenReturn(loggingEvent);
		when(testable.writeBody(any())).thenReturn(eventBuilderMock);
		when(testable.logbackRateLimiterEnabled()).thenReturn(true);
		doNothing().when(sentryClientMock).sendEvent(isA(Event.class));
		doCallRealMethod().when(testable).sendBulk(anyList());
		when(testable.getContext()).thenReturn(contextMock);
		when(contextMock.getObject("copy-of-props")).thenReturn(cfgMap);

		// The registry is set by reflection, and ofDefaults makes a new registry in each test, so
		// limiter state does not carry from one test to the next.
		ReflectionTestUtils.setField(testable, "rateLimiterRegistry", rateLimiterRegistry);

		// when
		for (int i = 0; i < 100; ++i) {
			testable.sendBulk(List.of(as));
		}
		// then
		verify(sentryClientMock, times(rateLimitCount)).sendEvent(eventBuilderMock);

		// wait for rate limit reset
		Thread.sleep(rateLimitPeriodSeconds * 1000);

		for (int j = 0; j < 100; ++j) {
			testable.sendBulk(List.of(as));
		}

		// times counts every call since the mock was created, so the expected total is 5 + 5 = 10.
		verify(sentryClientMock, times(rateLimitCount * 2)).sendEvent(eventBuilderMock);
	}

	/**
	 * Count and period match the first test, but each event carries a different message ("msg0" to
	 * "msg99"). The test expects all 100 to be sent, so it expects limits to apply per message
	 * rather than to the appender as a whole.
	 */
	@Test
	void testCallBullRateLimiterWithNotRepeatableMessage() throws InterruptedException {

		long rateLimitPeriodSeconds = 1L;
		int rateLimitCount = 5;
		Map<String, Property<?>> cfgMap = getPropMap(rateLimitPeriodSeconds, rateLimitCount);
		RateLimiterRegistry rateLimiterRegistry = RateLimiterRegistry.ofDefaults();

		SentryAppender testable = mock(SentryAppender.class);
		SentryClient sentryClientMock = mock(SentryClient.class);
		testable.sentry = sentryClientMock;
		Context contextMock = mock(Context.class);
		EventBuilder eventBuilderMock = mock(EventBuilder.class);
		AbstractAppender.SequencedDeferredEvent as = mock(AbstractAppender.SequencedDeferredEvent.class);

		// logbackRateLimiterEnabled is not stubbed here, so the mock returns false for it.
		when(testable.writeBody(any())).thenReturn(eventBuilderMock);
		doNothing().when(sentryClientMock).sendEvent(isA(Event.class));
		doCallRealMethod().when(testable).sendBulk(anyList());
		when(testable.getContext()).thenReturn(contextMock);
		when(contextMock.getObject("copy-of-props")).thenReturn(cfgMap);

		ReflectionTestUtils.setField(testable, "rateLimiterRegistry", rateLimiterRegistry);

		// when
		String msg = "msg";
		for (int i = 0; i < 100; ++i) {
			// Re-stubbing event() before each call gives sendBulk a new message on every
			// iteration.
			when(as.event()).thenReturn(getLoggingEvent(msg + i));
			testable.sendBulk(List.of(as));
		}

		verify(sentryClientMock, times(100)).sendEvent(eventBuilderMock);
	}

	/**
	 * The configuration map is empty, so it has no period or count keys, and
	 * logbackRateLimiterEnabled is unstubbed and returns false. The test expects all 100 repeated
	 * events to be sent.
	 */
	@Test
	void testCallBullWithAbsentRateLimitPropsThatSkipRatelimiter() throws InterruptedException {
		LoggingEvent loggingEvent = getLoggingEvent("repeatebale message: {}");
		Map<String, Property<?>> cfgMap = new HashMap<String, Property<?>>();
		RateLimiterRegistry rateLimiterRegistry = RateLimiterRegistry.ofDefaults();

		SentryAppender testable = mock(SentryAppender.class);
		SentryClient sentryClientMock = mock(SentryClient.class);
		testable.sentry = sentryClientMock;
		Context contextMock = mock(Context.class);
		EventBuilder eventBuilderMock = mock(EventBuilder.class);
		AbstractAppender.SequencedDeferredEvent as = mock(AbstractAppender.SequencedDeferredEvent.class);

		when(as.event()).thenReturn(loggingEvent);
		when(testable.writeBody(any())).thenReturn(eventBuilderMock);
		doNothing().when(sentryClientMock).sendEvent(isA(Event.class));
		doCallRealMethod().when(testable).sendBulk(anyList());
		when(testable.getContext()).thenReturn(contextMock);
		when(contextMock.getObject("copy-of-props")).thenReturn(cfgMap);

		ReflectionTestUtils.setField(testable, "rateLimiterRegistry", rateLimiterRegistry);

		// when
		for (int i = 0; i < 100; ++i) {
			testable.sendBulk(List.of(as));
		}
		// then
		verify(sentryClientMock, times(100)).sendEvent(eventBuilderMock);
	}

	/**
	 * This test uses the same empty map as the previous one, but stubs logbackRateLimiterEnabled
	 * to false explicitly. All 100 events are expected to be sent.
	 */
	@Test
	void testCallBullWithEnabledFalseProp() throws InterruptedException {
		LoggingEvent loggingEvent = getLoggingEvent("repeatebale message: {}");
		Map<String, Property<?>> cfgMap = new HashMap<String, Property<?>>();
		RateLimiterRegistry rateLimiterRegistry = RateLimiterRegistry.ofDefaults();

		SentryAppender testable = mock(SentryAppender.class);
		when(testable.logbackRateLimiterEnabled()).thenReturn(false);

		SentryClient sentryClientMock = mock(SentryClient.class);
		testable.sentry = sentryClientMock;
		Context contextMock = mock(Context.class);
		EventBuilder eventBuilderMock = mock(EventBuilder.class);
		AbstractAppender.SequencedDeferredEvent as = mock(AbstractAppender.SequencedDeferredEvent.class);

		when(as.event()).thenReturn(loggingEvent);
		when(testable.writeBody(any())).thenReturn(eventBuilderMock);
		doNothing().when(sentryClientMock).sendEvent(isA(Event.class));
		doCallRealMethod().when(testable).sendBulk(anyList());
		when(testable.getContext()).thenReturn(contextMock);
		when(contextMock.getObject("copy-of-props")).thenReturn(cfgMap);

		ReflectionTestUtils.setField(testable, "rateLimiterRegistry", rateLimiterRegistry);

		// when
		for (int i = 0; i < 100; ++i) {
			testable.sendBulk(List.of(as));
		}
		// then
		verify(sentryClientMock, times(100)).sendEvent(eventBuilderMock);
	}

	/**
	 * Builds the map under the period and count keys. For (1, 5) it holds a Duration of one second
	 * and the Integer 5.
	 */
	private Map<String, Property<?>> getPropMap(long rateLimitPeriodSeconds, int rateLimitCount) {
		Map<String, Property<?>> cfgMap = new HashMap<String, Property<?>>();

		cfgMap.put(
				"logback.rate.limiter.sentry.appender.period",
				getProp("logback.rate.limiter.sentry.appender.period", Duration.ofSeconds(rateLimitPeriodSeconds)));

		cfgMap.put("logback.rate.limiter.sentry.appender.count", getProp("logback.rate.limiter.sentry.appender.count", rateLimitCount));
		return cfgMap;
	}

	/**
	 * Returns an anonymous raw Property whose get returns the given value unchanged and whose
	 * getKey returns the key.
	 */
	private <T> Property getProp(String key, Object value) {
		return new Property() {

			@Override
			public Object get() {
				return value;
			}

			public String getKey() {
				return key;
			}
		};
	}

	// =========================== PRIVATE ============================== //

	private LoggingEvent getLoggingEvent(String message) {
		// Builds an ERROR event stamped with the current UTC time in milliseconds and this test
		// class as logger name. The message is stored as given and no arguments are set.
		LoggingEvent loggingEvent = new LoggingEvent();
		loggingEvent.setLoggerName(getClass().getName());
		loggingEvent.setMessage(message);
		loggingEvent.setLevel(Level.ERROR);
		loggingEvent.setTimeStamp(Clock.systemUTC().millis());
		return loggingEvent;
	}
}
