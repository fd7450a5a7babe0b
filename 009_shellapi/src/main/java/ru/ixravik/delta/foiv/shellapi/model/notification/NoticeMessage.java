/*
 * Notification payload made of a topic, text and an optional data map, which serializes itself to
 * JSON through toString using a shared Jackson mapper. Jackson reads the three getters, so the
 * JSON has topic, text and data fields. On a serialization failure, toString prints the stack
 * trace and returns null.
 */
package ru.ixravik.delta.foiv.shellapi.model.notification;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.Map;

public class NoticeMessage {
    private String topic;
    private String text;
    private Map<String, Object> data;

    private static ObjectMapper mapper = new ObjectMapper();
    static {
        // Registering JavaTimeModule lets java.time values placed in data be serialized. Without
        // it, Jackson rejects them and toString returns null.
        mapper.registerModule(new JavaTimeModule());
    }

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
        return null;
    }

    public String getTopic() {
        return topic;
    }

    public String getText() {
        return text;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public NoticeMessage(final String topic, final String text, final Map<String, Object> data) {
        this.topic = topic;
        this.text = text;
        this.data = data;
    }

    public NoticeMessage() {
    }
}
