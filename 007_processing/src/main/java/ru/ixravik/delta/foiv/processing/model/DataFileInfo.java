/*
 * File-description bean whose toString writes the object as JSON through one shared static
 * ObjectMapper that uses the default time zone.
 */
package ru.ixravik.delta.foiv.processing.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DataFileInfo {

    /**
     * All instances share this mapper, and the static block configures it before any toString
     * call.
     */
    static ObjectMapper mapper = new ObjectMapper();
    static {
        mapper.setTimeZone(TimeZone.getDefault());
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getDefault());
        // This format matches the JsonFormat pattern on fileDate, so dates are written as
        // yyyy-MM-dd HH:mm:ss strings.
        mapper.setDateFormat(df);
    }

    private String filePath;
    private String fileType;
    private FoivItv itv;
    private String itvId;
    private String fileName;
    private long fileLen;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="yyyy-MM-dd HH:mm:ss")
    private Date fileDate;
    private boolean selected;
    private String comment;
    private boolean ok;
    /**
     * Boxed, so it may be null, unlike the primitive flags next to it.
     */
    private Long actionId;
    private boolean resending;

    @Override
    public String toString(){
        // On a serialization failure, the stack trace is printed and an empty string is returned
        // instead of an exception being thrown.
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) { e.printStackTrace();}
        return "";
    }


}
