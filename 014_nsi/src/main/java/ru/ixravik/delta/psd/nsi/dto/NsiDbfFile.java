/*
 * Mutable description of a DBF file that is to be loaded into an NSI table, together with its
 * source file, load options, status flags and a reason text. Lombok supplies the accessors,
 * builder and constructors. toString renders the object as JSON through one static ObjectMapper.
 * The stored id is never returned: getId builds it from nsiName, dbfName and source.
 */
package ru.ixravik.delta.psd.nsi.dto;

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

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
/**
 * Информация по файлу DBF для загрузки в таблицу НСИ
 */
public class NsiDbfFile {
    private String id;
    private String nsiName;
    private String nsiTitle;
    private String dbfName;
    private String nsiType;
    private long dbfLen;
    /**
     * JsonFormat.DEFAULT_TIMEZONE defers to the mapper's time zone, which the static block sets to
     * the JVM default.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="yyyy-MM-dd HH:mm:ss", timezone = JsonFormat.DEFAULT_TIMEZONE)
    private Date dbfDate;
    /**
     * Only the date part is written for nsiDate, with no time.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="yyyy-MM-dd", timezone = JsonFormat.DEFAULT_TIMEZONE)
    private Date nsiDate;
    private String source;
    private long sourceLen;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="yyyy-MM-dd HH:mm:ss", timezone = JsonFormat.DEFAULT_TIMEZONE)
    private Date sourceDate;
    private String sourceId;
    private String sourceType;
    private String loadtype;
    private boolean canload;
    private boolean tocreate;
    private String nsiTmpl;
    private String tmplName;
    private boolean selected;
    private boolean loaded;
    private boolean warn;
    private String reason;

    /**
     * Shared by all instances and configured once. The field-level JsonFormat patterns take
     * precedence over this mapper-wide date format.
     */
    static ObjectMapper mapper = new ObjectMapper();
    static {
        // Jackson writes dates in UTC by default, so this makes them appear in the local zone
        // instead.
        mapper.setTimeZone(TimeZone.getDefault());
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getDefault());
        mapper.setDateFormat(df);
    }

    /**
     * Overrides the Lombok getter, so the JSON id is also this composed value. For example, "A",
     * "b.dbf" and "c.zip" give "A-b.dbf-c.zip", and a null part shows as "null".
     */
    public String getId() {
        return String.format("%s-%s-%s", getNsiName(), getDbfName(), getSource());
    }

    @Override
    public String toString() {
        // On a serialization error, prints the stack trace and returns null instead of text.
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
    }
}
