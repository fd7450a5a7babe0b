/*
 * Notification payload with a topic, a text and an optional data map; its toString renders the
 * whole object as JSON through one Jackson mapper shared by all instances.
 */
package ru.ixravik.delta.psd.shellapi.model.notification;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Map;

@Getter
@AllArgsConstructor
@NoArgsConstructor
public class NoticeMessage {

    private String topic;
    private String text;

    private Map<String, Object> data;

    /**
     * Leaves data null, which the default mapper still writes out as a null field.
     */
    public NoticeMessage(String topic, String text) {
        this.topic = topic;
        this.text = text;
    }

    @Override
    public String toString() {
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        // Reached only when serialization fails, so callers then get an empty string.
        return "";
    }

    private static ObjectMapper mapper = new ObjectMapper();
    static {
        // lets the mapper serialize java.time values
        mapper.registerModule(new JavaTimeModule());
    }
}
