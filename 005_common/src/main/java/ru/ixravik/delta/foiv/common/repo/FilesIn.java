/*
 * Maps one incoming file's tracking record: its size and date, type, status with the status time,
 * receipt check result and branch. FilesInRepository reads and bulk-updates these rows, matching
 * mostly on the file name without regard to case.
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
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Row of FILES_IN. The id spans fileName and pkgName. Lombok generates the accessors,
 * equals and the builder.
 */
@Entity
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@IdClass(FilesInPK.class)
@Table(name="FILES_IN")
public class FilesIn {

    /**
     * Forms the composite key together with pkgName; these field names and types must stay
     * identical to those in FilesInPK for the id class mapping to work. Updates never write
     * FILE_NAME.
     */
    @Id
    @Column(name="FILE_NAME", nullable = false, updatable = false, length = 250)
    private String fileName;

    @Id
    @Column(name = "PKG_NAME",nullable = false,length = 60)
    private String pkgName;

    @Column(name = "FILE_LEN",nullable = false)
    private long fileLen;

    @Setter
    @Column(name = "FILE_DATE",nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private Date fileDate;

    @Column(name = "TYPE_ID", nullable = false)
    private int typeId;

    @Column(name = "ITV_ID", nullable = false,length=2)
    private String itvId;

    /**
     * The repository's update queries set this together with statusId, and the period searches
     * filter on this date, not on fileDate.
     */
    @Column(name = "STATUS_DATE", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private Date statusDate;

    @Column(name = "STATUS_ID", nullable = false)
    private int statusId;

    /**
     * Empty until a receipt is matched, so not part of the id: Hibernate drops rows with a null id part.
     */
    @Column(name = "OUT_FILE_NAME",length = 250)
    private String outFileName;

    @Column(name = "CHECK_CODE", length=10)
    private String checkCode;

    @Column(name = "CHECK_MESSAGE", length=2000)
    private String checkMessage;

    /**
     * Nullable wrapper; rows holding null here are the ones setNullBranchIds fills in.
     */
    @Column(name="BRANCH_ID", length=9)
    private Integer branchId;

    /**
     * Hand-written setter; Lombok generates no setter where a method of that name already exists.
     */
    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public void setPkgName(final String pkgName) {
        this.pkgName = pkgName;
    }

    public void setOutFileName(final String outFileName) {
        this.outFileName = outFileName;
    }

}
