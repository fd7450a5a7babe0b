/*
 * Describes a file together with the source it came from (path, name, length, date and type), a
 * validity flag and a message. toString renders the object as JSON through one shared Jackson
 * mapper, which a static initializer sets to the JVM default time zone with the "yyyy-MM-dd
 * HH:mm:ss" date format.
 */
package ru.ixravik.delta.foiv.common.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonFormat.Shape;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@SuppressWarnings("unused")
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
public class FileInfo {

	private String filePath;
	private String fileName;
	private long fileLen;
	/**
	 * The "##default" time zone makes Jackson use the mapper's configured zone, which the static
	 * block sets to the JVM default.
	 */
	@JsonFormat(shape = Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "##default")
	private Date fileDate;
	private String sourcePath;
	private String sourceName;
	private long sourceLen;
	@JsonFormat(shape = Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "##default")
	private Date sourceDate;
	private String sourceType;
	private boolean valid;
	private String msg;

	/**
	 * Shared by every instance and configured once when the class loads.
	 */
	static ObjectMapper mapper = new ObjectMapper();

	static {
		mapper.setTimeZone(TimeZone.getDefault());
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getDefault());
		mapper.setDateFormat(df);
	}

	/**
	 * If serialization fails, the stack trace is printed and an empty string is returned instead
	 * of throwing.
	 */
	@Override
	public String toString() {
		try {
			return mapper.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
			return "";
		}
	}
}
