/*
 * Decides whether a logging call passes: only ERROR-level calls pass, and only when their
 * formatted message contains none of the ignored substrings and their logger name is not in the
 * ignored collection. Either collection may be null, which turns that check off.
 */
package com.meltatia.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.EventArgUtil;

import java.util.Collection;
import java.util.Optional;

import org.slf4j.helpers.MessageFormatter;

public class LoggingEventFilter {
	private final Collection<String> ignoreLogMessages;
	private final Collection<String> ignoreLoggers;

	public LoggingEventFilter(Collection<String> ignoreLogMessages, Collection<String> ignoreLoggers) {
		this.ignoreLogMessages = ignoreLogMessages;
		this.ignoreLoggers = ignoreLoggers;
	}

	public boolean test(String loggerName, Level level, String format, Object[] params, Throwable error) {
		// The checks short-circuit left to right, so calls below ERROR never reach the message
		// formatting.
		return level.toInt() == Level.ERROR_INT && !ignore(params, error) && !ignoreByLogMessage(format, params) && !ignoreByLogger(loggerName);
	}

	private boolean ignoreByLogger(String loggerName) {
		return Optional.ofNullable(ignoreLoggers).map(l -> l.contains(loggerName)).orElse(false);
	}

	private boolean ignoreByLogMessage(String format, Object[] params) {
		if (format == null) {
			return false;
		}
		if (ignoreLogMessages == null || ignoreLogMessages.isEmpty()) {
			return false;
		}

		// Fills the {} placeholders from params, e.g. format "user {} failed" with params ["bob"]
		// gives "user bob failed", which an ignore entry "bob failed" matches.
		final String formattedMessage = MessageFormatter.arrayFormat(format, params).getMessage();
		for (String logMessageToIgnore : ignoreLogMessages) {
			if (formattedMessage.contains(logMessageToIgnore)) {
				return true;
			}
		}
		return false;
	}

	private static boolean ignore(Object[] params, Throwable t) {
		Throwable throwable = t;
		if (throwable == null) {
			throwable = EventArgUtil.extractThrowable(params);
			if (throwable == null) {
				return false;
			}
		}
		return false;
	}
}
