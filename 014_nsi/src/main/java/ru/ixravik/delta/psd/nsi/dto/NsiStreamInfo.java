/*
 * Read-only JSON view of one NSI load stream: the stream's file, source and status data joined
 * with the title of its NSI table. The constructor copies the values out of a DeltaNsiStream and a
 * DeltaNsiTable. It also resolves a readable status title through
 * NsiStreamLoadService.StreamStatus. Lombok generates getters and an equals/hashCode over all
 * fields. toString serializes the object with a shared static ObjectMapper, using the lower-case
 * JSON names given by JsonProperty.
 */
package ru.ixravik.delta.psd.nsi.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

import ru.ixravik.delta.psd.nsi.entity.DeltaNsiStream;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiTable;
import ru.ixravik.delta.psd.nsi.service.NsiStreamLoadService;

@Getter
@EqualsAndHashCode
@NoArgsConstructor
public class NsiStreamInfo {
    private String id;
    @JsonProperty("nsiname")
    private String nsiName;
    private String title;
    @JsonProperty("filename")
    private String fileName;
    @JsonProperty("srcname")
    private String srcName;
    @JsonProperty("srclen")
    private long srcLen;
    /**
     * Written as date and time in the mapper's time zone, which is the JVM default.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = JsonFormat.DEFAULT_TIMEZONE)
    @JsonProperty("srcdate")
    private Date srcDate;
    private String status;
    @JsonProperty("ststitle")
    private String stsTitle;
    /**
     * stsDate uses the same pattern and zone as srcDate.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = JsonFormat.DEFAULT_TIMEZONE)
    @JsonProperty("stsdate")
    private Date stsDate;
    @JsonProperty("stsdesc")
    private String stsDesc;

    /**
     * Shared by all instances. This SimpleDateFormat does not have its zone set explicitly, unlike
     * the one in NsiDbfFile.
     */
    static ObjectMapper mapper = new ObjectMapper();
    static {
        mapper.setTimeZone(TimeZone.getDefault());
        mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Neither argument may be null, because both are dereferenced here. The table is used only for
     * its title. The id follows the same "name-file-source" pattern as NsiDbfFile.getId, for
     * example "A-b.dbf-c.zip".
     */
    public NsiStreamInfo(DeltaNsiStream nsiStream, DeltaNsiTable nsiTable) {
        this.id = String.format("%s-%s-%s", nsiStream.getNsiName(), nsiStream.getFileName(), nsiStream.getSrcName());
        this.nsiName = nsiStream.getNsiName();
        this.title = nsiTable.getTitle();
        this.fileName = nsiStream.getFileName();
        this.srcName = nsiStream.getSrcName();
        this.srcLen = nsiStream.getSrcLen();
        this.srcDate = nsiStream.getSrcDate();
        this.status = nsiStream.getStatus();
        // Turns the raw status code into display text, which the JSON carries next to the code.
        this.stsTitle = NsiStreamLoadService.StreamStatus.getStsTitle(nsiStream.getStatus());
        this.stsDate = nsiStream.getStsDate();
        this.stsDesc = nsiStream.getStsDesc();
    }

    @Override
    public String toString() {
        try {
            // On a serialization error, prints the stack trace and returns null.
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
    }
}
