/*
 * JPA entity for rows of the PROCESSING_JOURNAL table, each describing one file with its type,
 * size, date, direction, status and error text. Rows are identified by file name together with
 * branch id through the ProcessingJournalPK id class, whose fields must match the two @Id fields
 * here by name and type. Lombok generates getters, setters, equals, hashCode, toString and both
 * constructors.
 */
package ru.ixravik.delta.foiv.common.repo;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Entity
@IdClass(ProcessingJournalPK.class)
@Table(name="PROCESSING_JOURNAL")
public class ProcessingJournal {


    /**
     * First part of the composite key; updatable = false keeps the name fixed once the row is
     * inserted.
     */
    @Id
    @Column(name="FILE_NAME", length = 60, nullable = false, updatable = false)
    private String fileName;


    @Column(name="FILE_TYPE", nullable = false)
    private String fileType;


    @Column(name="FILE_LEN", nullable = false)
    private long fileLen;

    /**
     * Stored with time of day; in JSON it is a string in the mapper's default time zone.
     */
    @Column(name="FILE_DATE", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @JsonFormat(
            shape = JsonFormat.Shape.STRING,
            pattern = "yyyy-MM-dd HH:mm:ss",
            timezone = "##default")
    private Date fileDate;


    @Column(name="ITV_ID", nullable = false)
    private String itvId;


    @Column(name="DIRECTION_ID", nullable = false)
    private int directionId;


    @Column(name="STATUS_ID", nullable = false)
    private String statusId;

    @Column(name="STATUS_DATE", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @JsonFormat(
            shape = JsonFormat.Shape.STRING,
            pattern = "yyyy-MM-dd HH:mm:ss",
            timezone = "##default")
    private Date statusDate;


    @Column(name="STATUS_DESC", length =500)
    private String statusDesc;


    @Column(name="TPKG_NAME", length = 60)
    private String tpkgName;


    /**
     * Second key part; as a boxed Integer it can hold null, which the column allows.
     */
    @Id
    @Column(name="BRANCH_ID", nullable = true, updatable = false, length = 9)
    private Integer branchId;


    @Column(name="PROCESSING_STATUS", length = 100)
    private String processingStatus;


    @Column(name="ERROR_DESC", length = 500)
    private String errorDesc;


}
