/*
 * Describes one data file by type, name, length, date text, selection flag and comment, and prints
 * itself as JSON through a shared Jackson mapper.
 */
package ru.ixravik.delta.psd.db.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Slf4j
public class DataFileInfo {

    private String fileType;
    private String dataFileName;
    private long fileLen;
    private String fileDate;
    private boolean selected;
    private String comment;

    /**
     * Shared by all instances and configured once in the static block, so dates are written in the
     * default time zone with this pattern.
     */
    static ObjectMapper mapper = new ObjectMapper();
    static {
        mapper.setTimeZone(TimeZone.getDefault());
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getDefault());
        mapper.setDateFormat(df);
    }

    /**
     * Serialises through the getters; on a Jackson error it logs the message and returns null
     * instead of throwing.
     */
    public String toString() {
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            log.error(e.getMessage());
            return null;
        }
    }
}
