/*
 * Maps one row of DELTA_NSI_STREAM, which tracks a source identified by the triple of names
 * nsiName, fileName and srcName. The three key fields have no setters and are set only by the
 * constructors. The size, date and status fields stay mutable, so one instance can be updated in
 * place. Its two dates serialize to JSON as formatted strings.
 */
package ru.ixravik.delta.psd.nsi.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "DELTA_NSI_STREAM")
@IdClass(DeltaNsiStreamPK.class)
@Getter
@EqualsAndHashCode
@NoArgsConstructor
public class DeltaNsiStream {
    @Id
    @Column(name = "NSINAME", nullable = false, updatable = false, length = 30)
    private String nsiName;
    @Id
    @Column(name = "FILENAME", nullable = false, updatable = false, length = 30)
    private String fileName;
    @Id
    @Column(name = "SRCNAME", nullable = false, updatable = false, length = 30)
    private String srcName;
    /**
     * A primitive long, so an unset length reads as 0 rather than null.
     */
    @Setter
    @Column(name="SRCLEN", nullable = false)
    private long srcLen;
    /**
     * Stored as a full timestamp and written to JSON as text in the pattern, for example
     * 2000-01-31 13:05:09.
     */
    @Setter
    @Column(name="SRCDATE", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private Date srcDate;
    /**
     * Limited to one character by the column length.
     */
    @Setter
    @Column(name = "STATUS", nullable = false, length = 1)
    private String status;
    @Setter
    @Column(name = "STSDATE", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private Date stsDate;
    @Setter
    @Column(name = "STSDESC", nullable = false, length = 100)
    private String stsDesc;

    /**
     * Copies the three key parts out of the key object, so the entity and the key object do not
     * share state afterwards.
     */
    public DeltaNsiStream(DeltaNsiStreamPK pk, long srcLen, Date srcDate, String status, Date stsDate, String stsDesc) {
        this.nsiName = pk.getNsiName();
        this.fileName = pk.getFileName();
        this.srcName = pk.getSrcName();
        this.srcLen = srcLen;
        this.srcDate = srcDate;
        this.status = status;
        this.stsDate = stsDate;
        this.stsDesc = stsDesc;
    }

    /**
     * Fills only the key; srcDate, status, stsDate and stsDesc start as null but their columns are
     * declared non-null, so the setters must fill them before the row is written.
     */
    public DeltaNsiStream(String nsiName, String fileName, String srcName) {
        this.nsiName = nsiName;
        this.fileName = fileName;
        this.srcName = srcName;
        this.srcLen = 0;
        this.srcDate = null;
        this.status = null;
        this.stsDate = null;
        this.stsDesc = null;
    }

    /**
     * Joins the three key parts with hyphens; names N1, F1 and S1 give N1-F1-S1.
     */
    public String getStreamId() {
        return String.format("%s-%s-%s", nsiName, fileName, srcName);
    }
}
