/*
 * Checks that AlertLoggingFilter.test picks out the throwable to report for a log call, or reports
 * nothing. Each case gives five ignore lists, a level, a format with its arguments, an explicit
 * error and the expected throwable; the cases come from testLoggingFilterData. The ignore lists
 * are served through mocked Archaius properties, and each case builds a fresh filter, so no state
 * is shared between cases.
 */
package com.meltatia.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.netflix.archaius.api.Property;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.Mockito;

public class AlertLoggingFilterTest {
	/**
	 * Shared by several cases so that assertEquals can compare the returned throwable by identity;
	 * its cause and message play no part in the expectations.
	 */
	private static final Throwable exception = new RuntimeException( new IllegalArgumentException( "ex message" ) );

	/**
	 * Each row gives, in order: exception classes, exception messages, exception patterns, log
	 * messages and logger names to ignore, then level, format, params, explicit error and expected
	 * result; null as the expected result means an empty Optional.
	 */
	public static Stream<Arguments> testLoggingFilterData() {
		// With error null and the NPE last in params, the row expects the filter to take the
		// throwable from the trailing argument, even when the format is null.
		NullPointerException NPE = new NullPointerException();
		return Stream.of( /*
			 * the very first case should be captured as argument
			 */
				Arguments.of( Arrays.asList(), Arrays.asList(), Arrays.asList(), Arrays.asList(), Arrays.asList(), Level.ERROR, null, new Object[] { null, NPE }, null, NPE ),
				Arguments.of( Arrays.asList(), Arrays.asList(), Arrays.asList(), Arrays.asList(), Arrays.asList(), Level.ERROR, "test {}", new Object[] { "res", exception }, null, exception ),
				/*
				 * the case should be captured with respect to the logger name
				 */
				Arguments.of( Arrays.asList(), Arrays.asList(), Arrays.asList(), Arrays.asList(), Arrays.asList( "ignore" ), Level.ERROR, "test {}", new Object[] { "res" }, exception, exception ),
				/*
				 * the case should be captured as argument although exception types, messages and patterns to ignore are given
				 */
				Arguments.of( Arrays.asList( StackOverflowError.class ), Arrays.asList( "foo" ), Arrays.asList( "bar" ), Arrays.asList(), Arrays.asList(), Level.ERROR, "test {}", new Object[] { "res", exception }, null, exception ),
				/*
				 * the case shouldn't be captured as argument due to not matching logging level
				 */
				Arguments.of( Arrays.asList(), Arrays.asList(), Arrays.asList(), Arrays.asList(), Arrays.asList(), Level.INFO, "test {}", new Object[] { "res", exception }, null, null ),
				/*
				 * right cases
				 */
				Arguments.of( Arrays.asList(), Arrays.asList(), Arrays.asList(), Arrays.asList( "target: CONFIG_API" ), Arrays.asList(), Level.ERROR,
						"target: {}; address: {}", new Object[] { "CONFIG_API", "192.168.0.1", exception }, null, null ),
				Arguments.of( Arrays.asList(), Arrays.asList(), Arrays.asList(), Arrays.asList(), Arrays.asList(), Level.WARN,
						"target: {}; address: {}", new Object[] { "CONFIG_API", "192.168.0.1", exception }, null, null ),
				/*
				 * the case shouldn't be captured due to the ignored logger name
				 */
				Arguments.of( Arrays.asList(), Arrays.asList(), Arrays.asList(), Arrays.asList(), Arrays.asList( "test" ), Level.ERROR,
						"target: {}; address: {}", new Object[] { "CONFIG_API", "192.168.0.1", exception }, null, null ) );
	}

	/**
	 * Each row runs as its own invocation with fresh mocks.
	 */
	@ParameterizedTest
	@MethodSource(value = "testLoggingFilterData")
	public void testLoggingFilter(
			List<Class<? extends Throwable>> exceptionClassesToIgnore,
			List<String> exceptionMessagesToIgnore,
			List<String> exceptionPatternsToIgnore,
			List<String> logMessagesToIgnore,
			List<String> loggersToIgnore,
			Level level,
			String format,
			Object[] params,
			Throwable error,
			Throwable expected) {

		// given
		Property classToIngoreProp = Mockito.mock( Property.class );
		Mockito.when( classToIngoreProp.get() ).thenReturn( exceptionClassesToIgnore );
		Property msgToIgnoreProp = Mockito.mock( Property.class );
		Mockito.when( msgToIgnoreProp.get() ).thenReturn( exceptionMessagesToIgnore );
		Property patternsToIgnoreProp = Mockito.mock( Property.class );
		Mockito.when( patternsToIgnoreProp.get() ).thenReturn( exceptionPatternsToIgnore );
		Property logMessagesToIgnoreProp = Mockito.mock( Property.class );
		// The log-message list reaches the filter through this property's get(); with "target:
		// CONFIG_API" and the formatted "target: CONFIG_API; address: ..." the row expects an
		// empty result.
		Mockito.when( logMessagesToIgnoreProp.get() ).thenReturn( logMessagesToIgnore );
		Property loggersToIgnoreProp = Mockito.mock( Property.class );
		// The logger-name list is read the same way; "test" matches the logger built below, while
		// "ignore" does not, so that row still returns its error.
		Mockito.when( loggersToIgnoreProp.get() ).thenReturn( loggersToIgnore );

		// Only two of the mocked properties are handed to the filter.
		AlertLoggingFilter filter = new AlertLoggingFilter( logMessagesToIgnoreProp, loggersToIgnoreProp );
		// when
		Logger logger = new LoggerContext().getLogger( "test" );
		// then
		Assertions.assertEquals( expected, filter.test( logger.getName(), level, format, params, error ).orElse( null ) );
	}
}
