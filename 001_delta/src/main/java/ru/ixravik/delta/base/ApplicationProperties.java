/*
 * Looks up settings in a properties file in the process working directory, with a fixed prefix
 * added to each key. Every call reads the file again, so edits take effect without a restart. The
 * typed overloads build on the plain lookup and fall back to a default.
 */
package ru.ixravik.delta.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationProperties {
    private static final Logger log = LoggerFactory.getLogger(ApplicationProperties.class);
    private static final String FILENAME = "application.properties";
    private static final String PREFIX = "app.deltako.core.";

    /**
     * Returns null when the file is absent, the key is unset, or reading fails; a failure is only
     * logged. For key "timeout" the property read is "app.deltako.core.timeout".
     */
    public static String get(String key) {
        File file = new File(FILENAME);
        if (file.exists()) {
            try (InputStream inputStream = new FileInputStream(file)) {
                Properties props = new Properties();
                props.load(inputStream);
                return props.getProperty(PREFIX + key);
            } catch (IOException e) {
                log.error("getProperty: {}", e.getMessage());
            }
        }
        return null;
    }

    public static String get(String key, String defaultValue) {
        String value = get(key);
        return value != null ? value : defaultValue;
    }

    public static long get(String key, long defaultValue, long minValue, long maxValue) {
        // A default outside min..max is rejected up front, so every value returned lies in the
        // range.
        if (defaultValue< minValue || defaultValue> maxValue)
            throw new InvalidParameterException(String.format("Значение по-умолчанию '%d' вне диапазона '%d'..'%d'",
                    defaultValue, minValue, maxValue));
        String text = get(key);
        if (text == null || text.isEmpty())
            return defaultValue;
        try {
            long value = Long.valueOf(text);
            // Out-of-range or unparsable text falls back to the default. For example, with default
            // 10 and range 1..100, "500" logs a warning and yields 10.
            if (value< minValue || value> maxValue) {
                log.warn("key={} value={} default={} min={} max={}", key, value, defaultValue, minValue, maxValue);
                return defaultValue;
            }
            return value;
        } catch (NumberFormatException e) {
            log.error("get(key={}, value={}): {}", key, text, e.getMessage());
        }
        return defaultValue;
    }
}
