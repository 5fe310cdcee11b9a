package com.meltatia.logging;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Context;

/**
 * One document field: a context property whose value is a Logback pattern, formatted for each
 * event.
 */
public class DocumentProperty {
    private final String name;
    private final PatternLayout layout = new PatternLayout();

    public DocumentProperty(String name, String pattern) {
        this.name = name;
        layout.setPattern( pattern );
        // Gives the pattern's output alone; by default a stack trace is appended for a throwable.
        layout.setPostCompileProcessor( null );
    }

    public void init(Context context) {
        layout.setContext( context );
        layout.start();
    }

    public String format(ILoggingEvent event) {
        return layout.doLayout( event );
    }

    public String getName() {
        return name;
    }
}
