/*
 * Notification payload of topic, text and optional data map that renders itself as JSON through
 * one shared Jackson mapper. JavaTimeModule is registered once, when the class loads, so java.time
 * values inside data serialize.
 */
package ru.ixravik.delta.common.dto;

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
		mapper.registerModule(new JavaTimeModule());
	}
	
	public NoticeMessage(String topic, String text) {
		this.topic = topic;
		this.text = text;
	}

	@Override
	public String toString() {
		try {
			// The getters decide which properties appear: topic, text and data.
			return mapper.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
			// On a serialization failure the trace is printed and toString returns null, not a
			// string.
			return null;
		}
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
