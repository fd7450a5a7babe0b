/*
 * Describes a produced file and the source it came from, with a path, name, length and date for
 * each, plus a source type, a validity flag and a message. Both Date fields carry a JsonFormat
 * pattern of year-month-day then hours-minutes-seconds. The shared mapper is set to the same
 * pattern and the JVM default time zone, so dates travel as text rather than epoch numbers.
 * toString serializes through that mapper. The no-argument constructor and the setters let Jackson
 * build instances from JSON.
 */
package ru.ixravik.delta.psd.nsi.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FileInfo {
    private String filePath;
    private String fileName;
    private long fileLen;
    /**
     * The zone value ##default is Jackson's marker for no explicit zone, so the zone comes from
     * the mapper, which the static block sets to the JVM default.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "##default")
    private Date fileDate;
    private String sourcePath;
    private String sourceName;
    private long sourceLen;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "##default")
    private Date sourceDate;
    private String sourceType;
    private boolean valid;
    private String msg;

    @Override
    public String toString(){
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            // A serialization failure prints the stack trace and yields null instead of an
            // exception.
            return null;
        }
    }

    /**
     * Static initializers run in textual order, so this mapper is created and then configured by
     * the block below before any toString can use it.
     */
    static ObjectMapper mapper = new ObjectMapper();
    static {
        // Jackson formats dates in UTC by default, so without this the written times would differ
        // from the JVM's local clock.
        mapper.setTimeZone(TimeZone.getDefault());
        // This format is used for any Date that has no JsonFormat annotation of its own.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Gives the format the same default zone, so it agrees with the zone used for the
        // annotated fields.
        df.setTimeZone(TimeZone.getDefault());
        mapper.setDateFormat(df);
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileLen() {
        return fileLen;
    }

    public Date getFileDate() {
        return fileDate;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getSourceName() {
        return sourceName;
    }

    public long getSourceLen() {
        return sourceLen;
    }

    public Date getSourceDate() {
        return sourceDate;
    }

    public String getSourceType() {
        return sourceType;
    }

    public boolean isValid() {
        return valid;
    }

    public String getMsg() {
        return msg;
    }

    public void setFilePath(final String filePath) {
        this.filePath = filePath;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public void setFileLen(final long fileLen) {
        this.fileLen = fileLen;
    }

    /**
     * Repeats the field's JsonFormat on the setter, so deserializing through the setter parses the
     * same pattern.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "##default")
    public void setFileDate(final Date fileDate) {
        this.fileDate = fileDate;
    }

    public void setSourcePath(final String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setSourceName(final String sourceName) {
        this.sourceName = sourceName;
    }

    public void setSourceLen(final long sourceLen) {
        this.sourceLen = sourceLen;
    }

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "##default")
    public void setSourceDate(final Date sourceDate) {
        this.sourceDate = sourceDate;
    }

    public void setSourceType(final String sourceType) {
        this.sourceType = sourceType;
    }

    public void setValid(final boolean valid) {
        this.valid = valid;
    }

    public void setMsg(final String msg) {
        this.msg = msg;
    }

    /**
     * Sets all eleven properties in declaration order. Both lengths are primitive longs, so
     * neither can be null, and they default to 0 when Jackson omits them.
     */
    public FileInfo(final String filePath, final String fileName, final long fileLen, final Date fileDate, final String sourcePath, final String sourceName, final long sourceLen, final Date sourceDate, final String sourceType, final boolean valid, final String msg) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.fileLen = fileLen;
        this.fileDate = fileDate;
        this.sourcePath = sourcePath;
        this.sourceName = sourceName;
        this.sourceLen = sourceLen;
        this.sourceDate = sourceDate;
        this.sourceType = sourceType;
        this.valid = valid;
        this.msg = msg;
    }

    public FileInfo() {
    }
}
