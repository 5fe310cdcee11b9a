/*
 * Turns class names, alone or in a separated list, into Throwable class objects, logging and
 * skipping any name that cannot be loaded or is not a Throwable subtype.
 */
package com.meltatia.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassUtils {
    private static final Logger logger = LoggerFactory.getLogger( ClassUtils.class );

    private ClassUtils() {
    }

    /**
     * The name is trimmed before loading; a null name throws inside the try and is caught, so it
     * also yields an empty Optional.
     */
    public static Optional<Class<? extends Throwable>> parseThrowableClass(String classStr) {
        try {
            Class<?> clazz = Class.forName( classStr.trim() );
            if ( Throwable.class.isAssignableFrom( clazz ) ) {
                @SuppressWarnings("unchecked") Class<? extends Throwable> clzz = (Class<? extends Throwable>) clazz;
                return Optional.of( clzz );
            }
            logger.error( "Class is not Throwable: {}", classStr );
        }
        catch ( Exception ex ) {
            logger.error( "Class can't be parsed: {}", classStr, ex );
        }
        return Optional.empty();
    }

    /**
     * The separator is a regular expression for String.split; blank input gives an empty list, and
     * a bad piece drops only itself.
     */
    public static List<Class<? extends Throwable>> parseThrowableClasses(String classesStr, String separator) {
        List<Class<? extends Throwable>> exceptions = new ArrayList<>();
        if ( !classesStr.trim().isEmpty() ) {

            for ( String exClass : classesStr.split( separator ) ) {
                parseThrowableClass( exClass )
                    .ifPresent( exceptions::add );
            }
        }
        return exceptions;
    }
}
