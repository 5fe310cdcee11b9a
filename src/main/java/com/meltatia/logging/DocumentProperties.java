/*
 * Collects named document properties, keeping only values that contain a percent sign; any other
 * value is dropped silently.
 */
package com.meltatia.logging;

import java.util.ArrayList;
import java.util.List;

public class DocumentProperties {
    private final List<DocumentProperty> properties = new ArrayList<>();

    public void addProperty(String name, String value) {
        if ( value.contains( "%" ) ) {
            properties.add( new DocumentProperty( name, value ) );
        }
    }

    public List<DocumentProperty> getProperties() {
        return properties;
    }
}
