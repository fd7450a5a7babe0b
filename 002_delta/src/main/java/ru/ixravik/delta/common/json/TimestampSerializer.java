/*
 * Jackson serializer that writes a java.sql.Timestamp as one formatted string instead of a number.
 * The formatter is built once per instance from the default or a given pattern.
 */
package ru.ixravik.delta.common.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimestampSerializer extends JsonSerializer<Timestamp> {
    
    private static final Logger log = LoggerFactory.getLogger(TimestampSerializer.class);

    static final String DEF_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private final DateTimeFormatter dateTimeFormatter;
    
    public TimestampSerializer() {
        // The default pattern renders to whole seconds, dropping any fractional part of the
        // timestamp.
        dateTimeFormatter = DateTimeFormatter.ofPattern(DEF_PATTERN);
    }

    public TimestampSerializer(String pattern) {
        // An invalid pattern fails here with IllegalArgumentException, at construction, not on
        // first use.
        dateTimeFormatter = DateTimeFormatter.ofPattern(pattern);
    }

    @Override
    public void serialize(Timestamp value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        try {
            // toLocalDateTime reads the instant in the JVM default time zone, so the output is
            // local wall-clock time; the pattern "HH:mm" would give "14:05" for 14:05:09.
            String s = value.toLocalDateTime().format(dateTimeFormatter);
            gen.writeString(s);
        } catch (DateTimeParseException e) {
            log.error("TimestampSerializer error: {}", e.getMessage());
            // After a caught failure an empty string is written so the JSON output stays
            // well-formed.
            gen.writeString("");
        }       
    }
}
