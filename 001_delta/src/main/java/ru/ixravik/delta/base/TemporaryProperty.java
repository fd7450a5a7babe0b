/*
 * Sets a system property for the span of a try-with-resources block. The constructor stores the
 * value it replaced, and close puts that value back, or removes the key if there was none.
 */
package ru.ixravik.delta.base;

import java.util.Properties;

public class TemporaryProperty implements AutoCloseable {
    private final String key;
    private final String value;
    private final Properties props = System.getProperties();

    public TemporaryProperty(String k, String v) {
        this.key = k;
    	this.value = (String) props.setProperty(k, v);
    }
    
    public TemporaryProperty(Class<?> cls, String v) {
    	this(cls.getName(), v);
    }

    @Override
    public void close() {
        if (value != null)
        	props.setProperty(key, value);
        else
        	props.remove(key);
    }
}
