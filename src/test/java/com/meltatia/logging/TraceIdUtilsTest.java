package com.meltatia.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class TraceIdUtilsTest {

    @Test
    void addKeepsAnIdAndAddWithAnIdReplacesIt() {
        TraceIdUtils.clearTraceId();
        TraceIdUtils.addTraceId();
        String first = TraceIdUtils.getTraceId().orElseThrow();
        TraceIdUtils.addTraceId();
        assertEquals( first, TraceIdUtils.getTraceId().orElseThrow() );

        TraceIdUtils.addTraceId( "given" );
        assertEquals( Optional.of( "given" ), TraceIdUtils.getTraceId() );
        TraceIdUtils.addTraceId( null );
        assertTrue( TraceIdUtils.getTraceId().isPresent() );
        assertNotEquals( Optional.of( "given" ), TraceIdUtils.getTraceId() );

        TraceIdUtils.clearTraceId();
        assertEquals( Optional.empty(), TraceIdUtils.getTraceId() );
    }
}
