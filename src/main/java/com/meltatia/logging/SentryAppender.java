/*
 * Ships logging events to Sentry in batches. start attaches the context's alert filter, starts the
 * base appender and then the worker threads. sendBulk turns each deferred event into an
 * EventBuilder through writeBody and hands it to the sentry client. When enabled, a rate limiter
 * per logger and exception type drops bursts, with its count and period taken from the
 * copy-of-props context map.
 */
package com.meltatia.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;

import com.netflix.archaius.api.Property;

import io.github.resilience4j.ratelimiter.RateLimiterConfig;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.ExceptionInterface;
import io.sentry.event.interfaces.MessageInterface;
import io.sentry.event.interfaces.SentryException;
import io.sentry.event.interfaces.StackTraceInterface;

import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

public class SentryAppender extends AbstractAppender {

	private static final String RATE_LIMITER_SENTRY_APPENDER_KEY_PREFIX = "rate-limiter-sentry-appender.";
	private static final String DOT_REGEX = "\\.";
	private static final String UNDERSCORE = "_";
	private static final String COPY_OF_PROPS = "copy-of-props";
	private static final String LOGBACK_RATE_LIMITER_KEY_PREFIX = "logback.rate.limiter.sentry.appender.";
	// cap of each unique exception: e.g. 50 per minute
	public static final Duration PERIOD = Duration.ofMinutes(1);
	public static final int COUNT = 50;

	@Override
	public void start() {
		// The filter is optional; a context object stored under this key must be an
		// AlertLoggingFilter or the cast fails.
		AlertLoggingFilter filter = (AlertLoggingFilter) context.getObject(Logback.SENTRY_LOGGING_FILTER);
		if (Objects.nonNull(filter)) {
			addFilter(filter);
		}
		super.start();

		// Marks the appender started before any worker thread starts.
		started = true;
		for (int i = 0; i < threads; i++) {
			workers[i].start();
		}
	}

	@Override
	protected boolean dryRun() {
		return alertsDryRun();
	}

	@Override
	protected void sendBulk(List<SequencedDeferredEvent> list) {
		// With no sentry client the whole batch is dropped without any report.
		if (Objects.nonNull(sentry)) {
			for (SequencedDeferredEvent next : list) {
				ILoggingEvent event = next.event();

				String logEventKey = generateLogEventKey(event);
				// With the limiter disabled every event is sent; otherwise a refused permit drops
				// the event, and only dropped events that carry an exception are reported through
				// addError with their formatted message.
				if (!logbackRateLimiterEnabled() || acquirePermission(logEventKey)) {
					sentry.sendEvent(writeBody(next));
				} else {
					if (Objects.nonNull(event.getThrowableProxy())) {
						addError(event.getFormattedMessage());
					}
				}
			}
		}
	}

	/**
	 * Builds the limiter key from the logger name plus the exception's simple class name, e.g.
	 * logger com.app.Db with java.sql.SQLException gives com.app.Db_SQLException; without an
	 * exception the key is the logger name alone, so all such events of one logger share a
	 * limiter.
	 */
	private static String generateLogEventKey(ILoggingEvent loggingEvent) {
		String logEventKey = loggingEvent.getLoggerName();

		if (loggingEvent.getThrowableProxy() != null && StringUtils.isNotBlank(loggingEvent.getThrowableProxy().getClassName())) {
			String exceptionClassName = loggingEvent.getThrowableProxy().getClassName();
			String[] split = exceptionClassName.split(DOT_REGEX);
			// A name made only of dots splits to an empty array, which gives an empty suffix.
			String exceptionClassSimpleName = split.length > 0 ? split[split.length - 1] : "";
			logEventKey = logEventKey + UNDERSCORE + exceptionClassSimpleName;
		}
		return logEventKey;
	}

	public EventBuilder writeBody(SequencedDeferredEvent data) {
		EventBuilder builder = new EventBuilder();

		builder.withTimestamp(new Date(data.getTimeStamp()));
		builder.withMessage(data.getFormattedMessage());
		builder.withLogger(data.getLoggerName());
		builder.withLevel(formatLevel(data.getLevel()));
		builder.withExtra(Logback.SEQUENCE, data.seq());

		for (DocumentProperty field : properties.getProperties()) {
			String formatted = field.format(data);
			// Properties that format to null or empty text add no tag.
			if (StringUtils.isEmpty(formatted)) {
				continue;
			}
			builder.withTag(field.getName(), formatted);
		}

		if (data.getArgumentArray() != null) {
			List<String> args = new ArrayList<>();
			for (Object argument : data.getArgumentArray()) {
				// Null arguments stay null in the list, so positions still line up with the
				// placeholders.
				args.add(argument != null ? argument.toString() : null);
			}
			builder.withSentryInterface(new MessageInterface(data.getMessage(), args, data.getFormattedMessage()));
		}

		// An attached exception takes precedence; the caller stack is sent only when there is no
		// exception and caller data was captured.
		if (data.getThrowableProxy() != null) {
			builder.withSentryInterface(new ExceptionInterface(extractExceptionQueue(data)));
		} else if (data.getCallerData().length > 0) {
			builder.withSentryInterface(new StackTraceInterface(data.getCallerData()));
		}

		Map<String, String> mdc = data.getMDCPropertyMap();
		if (mdc != null) {
			for (Map.Entry<String, String> entry : mdc.entrySet()) {
				boolean toInclude = true;
				// An empty mdcNames admits every MDC key, otherwise only listed keys; entries with
				// empty values are never tagged.
				if (!mdcNames.isEmpty()) {
					toInclude = mdcNames.contains(entry.getKey());
				}
				if (toInclude && StringUtils.isNotEmpty(entry.getValue())) {
					builder.withTag(entry.getKey(), entry.getValue());
				}
			}
		}

		return builder;
	}

	/**
	 * Walks the cause chain from the logged exception inward and pushes each onto the front of the
	 * deque, so the result lists the deepest cause first and the logged exception last. Each trace
	 * is built with the previous, outer exception's frames as its enclosing trace, and the set
	 * ends the walk when a proxy repeats.
	 */
	private static Deque<SentryException> extractExceptionQueue(ILoggingEvent event) {
		IThrowableProxy throwable = event.getThrowableProxy();
		Deque<SentryException> exceptions = new ArrayDeque<>();
		Set<IThrowableProxy> circularityDetector = new HashSet<>();
		StackTraceElement[] enclosingStackTrace = new StackTraceElement[0];
		while (throwable != null && circularityDetector.add(throwable)) {
			final StackTraceElement[] stackTraceElements = toStackTraceElements(throwable);
			StackTraceInterface stackTrace = new StackTraceInterface(stackTraceElements, enclosingStackTrace);
			Map.Entry<String, String> mapping = extractPackageAndClassName(throwable.getClassName());
			exceptions.push(new SentryException(throwable.getMessage(), mapping.getValue(), mapping.getKey(), stackTrace));
			enclosingStackTrace = stackTraceElements;
			throwable = throwable.getCause();
		}
		return exceptions;
	}

	private static StackTraceElement[] toStackTraceElements(IThrowableProxy proxy) {
		StackTraceElementProxy[] elementProxies = proxy.getStackTraceElementProxyArray();
		StackTraceElement[] elements = new StackTraceElement[elementProxies.length];
		for (int i = 0; i < elementProxies.length; i++) {
			elements[i] = elementProxies[i].getStackTraceElement();
		}
		return elements;
	}

	/**
	 * Returns the package as key and the simple name as value, loading the class when possible; if
	 * loading fails it splits at the last dot, e.g. com.acme.BadThing gives (com.acme, BadThing)
	 * and a name without a dot gives ((default), name).
	 */
	private static Map.Entry<String, String> extractPackageAndClassName(String canonicalClassName) {
		Map.Entry<String, String> mapping;
		try {
			Class<?> exceptionClass = Class.forName(canonicalClassName);
			Package exceptionPackage = exceptionClass.getPackage();
			String k = exceptionPackage != null
					? exceptionPackage.getName()
					: "(default)";
			String v = exceptionClass.getSimpleName();
			mapping = new AbstractMap.SimpleEntry<>(k, v);
		} catch (ClassNotFoundException e) {
			int lastDot = canonicalClassName.lastIndexOf('.');
			if (lastDot != -1) {
				String k = canonicalClassName.substring(0, lastDot);
				String v = canonicalClassName.substring(lastDot + 1);
				mapping = new AbstractMap.SimpleEntry<>(k, v);
			} else {
				mapping = new AbstractMap.SimpleEntry<>("(default)", canonicalClassName);
			}
		}
		return mapping;
	}

	/**
	 * ERROR and above become ERROR, WARN becomes WARNING, INFO stays INFO, and DEBUG and TRACE
	 * become DEBUG.
	 */
	private static Event.Level formatLevel(Level level) {
		if (level.isGreaterOrEqual(Level.ERROR)) {
			return Event.Level.ERROR;
		} else if (level.isGreaterOrEqual(Level.WARN)) {
			return Event.Level.WARNING;
		} else if (level.isGreaterOrEqual(Level.INFO)) {
			return Event.Level.INFO;
		} else if (level.isGreaterOrEqual(Level.ALL)) {
			return Event.Level.DEBUG;
		}
		return null;
	}

	/**
	 * Each key gets its own limiter of count permits per period, read from copy-of-props with
	 * COUNT and PERIOD as defaults, and its configuration is registered the first time the key is
	 * used. A zero timeout makes a refusal return false at once instead of blocking the worker.
	 */
	private boolean acquirePermission(String key) {
		final String rateLimiterKey = RATE_LIMITER_SENTRY_APPENDER_KEY_PREFIX + key;

		// The supplier runs only for a key with no stored configuration, so period and count are
		// read once per key and later property changes do not reach a key already in use.
		final RateLimiterConfig current = rateLimiterRegistry.getConfiguration(rateLimiterKey)
				.orElseGet(new Supplier<RateLimiterConfig>() {
					@Override
					public RateLimiterConfig get() {
						RateLimiterConfig rateLimiterConfig = RateLimiterConfig.custom()
								.limitRefreshPeriod(logbackRateLimiterProperty("period", PERIOD))
								.limitForPeriod(logbackRateLimiterProperty("count", COUNT))
								.timeoutDuration(Duration.ZERO)
								.build();

						rateLimiterRegistry.addConfiguration(rateLimiterKey, rateLimiterConfig);
						return rateLimiterConfig;
					}
				});

		// get instance
		return rateLimiterRegistry.rateLimiter(rateLimiterKey, current).acquirePermission();
	}

	/**
	 * False sends every event to the client; the context object copy-of-props may set it, and it
	 * is true when absent.
	 */
	protected boolean logbackRateLimiterEnabled() {
		return logbackRateLimiterProperty("enabled", Boolean.TRUE);
	}

	/**
	 * Reads logback.rate.limiter.sentry.appender.NAME from the context object copy-of-props. A
	 * missing map, key or value gives the default.
	 */
	@SuppressWarnings("unchecked")
	private <T> T logbackRateLimiterProperty(String name, T defaultValue) {
		// The context object is cast without a check; a map whose values are not Property objects
		// fails on the assignment in the next step.
		Map<String, Property<?>> props = (Map<String, Property<?>>) getContext().getObject(COPY_OF_PROPS);
		Property<?> property = props == null ? null : props.get(LOGBACK_RATE_LIMITER_KEY_PREFIX + name);
		Object value = property == null ? null : property.get();
		// The cast to T is unchecked, so a stored value of another type, such as a String for
		// count, surfaces as a ClassCastException at the caller rather than here.
		return value == null ? defaultValue : (T) value;
	}
}
