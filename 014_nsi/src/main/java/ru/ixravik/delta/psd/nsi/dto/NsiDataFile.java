/*
 * Describes one data file by type, path, name, length, date and a selected flag. Lombok generates
 * the getters, setters, a builder and both constructors, while toString is written by hand to
 * render JSON through a shared mapper that uses the JVM default zone.
 */
package ru.ixravik.delta.psd.nsi.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NsiDataFile {
    private String fileType;
    private String pathName;
    private String dataFilename;
    private long fileLen;

    /**
     * The ##default zone makes Jackson take the zone from whichever mapper serializes this object.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "##default")
    private Date fileDate;
    /**
     * Lombok names the boolean getter isSelected, which Jackson reports as the property selected.
     */
    private boolean selected;

    @Override
    public String toString(){
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Because it is static, Lombok's constructors and builder leave it out.
     */
    static ObjectMapper mapper = new ObjectMapper();
    static {
        mapper.setTimeZone(TimeZone.getDefault());
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getDefault());
        mapper.setDateFormat(df);
    }
}
