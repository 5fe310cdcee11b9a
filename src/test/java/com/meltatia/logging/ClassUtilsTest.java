package com.meltatia.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ClassUtilsTest {

    @Test
    void onlyThrowableClassesAreKept() {
        assertEquals( List.of( IOException.class, IllegalStateException.class ),
                ClassUtils.parseThrowableClasses( "java.io.IOException, java.lang.String,no.Such, java.lang.IllegalStateException", "," ) );
        assertEquals( List.of(), ClassUtils.parseThrowableClasses( " ", "," ) );
        assertEquals( Optional.empty(), ClassUtils.parseThrowableClass( null ) );
    }
}
