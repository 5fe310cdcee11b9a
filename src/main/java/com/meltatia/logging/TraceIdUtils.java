/*
 * Stores a trace id in the SLF4J MDC under the traceId key so log output can include it; callers
 * set or generate one, read it back, then remove it.
 */
package com.meltatia.logging;

import java.util.Optional;
import java.util.UUID;

import org.slf4j.MDC;

public class TraceIdUtils {
	public static final String TRACE_ID_HEADER = "X-Logging-Trace-Id";
	public static final String TRACE_ID = "traceId";

	public static void addTraceId() {
		// Only add a new trace id if one is not already present
		if ( !getTraceId().isPresent() )
			MDC.put( TRACE_ID, generateTraceId() );
	}

	/**
	 * Unlike the no-argument version, this overwrites any existing id; null gets a fresh UUID.
	 */
	public static void addTraceId(final String traceId) {
		MDC.put( TRACE_ID, traceId == null ? generateTraceId() : traceId );
	}

	public static Optional<String> getTraceId() {
		return Optional.ofNullable( MDC.get( TRACE_ID ) );
	}

	public static String generateTraceId() {
		return UUID.randomUUID().toString();
	}

	public static void clearTraceId() {
		MDC.remove( TRACE_ID );
	}
}
