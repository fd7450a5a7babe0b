/*
 * Maps one row of the FILES_OUT table, identified by the pair of file name and package name
 * declared through FilesOutPK. Lombok generates accessors, equals/hashCode, a builder and both
 * constructors. Jackson writes the two dates as text in the form yyyy-MM-dd HH:mm:ss.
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

@Data
@Entity
@Builder
@NoArgsConstructor
@IdClass(FilesOutPK.class)
@Table(name="FILES_OUT")
@AllArgsConstructor
public class FilesOut {
		
	/**
	 * Part of the composite key; updatable=false keeps the persistence provider from writing a
	 * changed value back to this column.
	 */
	@Id
    @Column(name="FILE_NAME",nullable=false, updatable=false,length=250)
	private String fileName;
		
	@Id
    @Column(name="PKG_NAME",nullable=false,length=60)
	private String pkgName;
	
    @Column(name="FILE_LEN", nullable=false)
	private long fileLen;
	
    @Column(name="FILE_DATE", nullable=false)
    @Temporal(TemporalType.TIMESTAMP)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
	private Date fileDate;
	
    @Column(name="TYPE_ID", nullable=false)
	private int typeId;
	
    @Column(name="ITV_ID", nullable=false,length=2)
	private String itvId;
	
    @Column(name="STATUS_DATE", nullable=false)
    @Temporal(TemporalType.TIMESTAMP)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
	private Date statusDate;
	
    @Column(name="STATUS_ID", nullable=false)
	private int statusId;
	
    @Column(name="IN_FILE_NAME",length=250)
	private String inFileName;
	
    @Column(name="CHECK_CODE",length=10)
	private String checkCode;
	
    @Column(name="CHECK_MESSAGE",length=2000)
	private String checkMessage;
	
    /**
     * A wrapper type, so a row can have no branch at all; setNullBranchIds in the repository fills
     * exactly these empty values.
     */
    @Column(name="BRANCH_ID",length=9)
	private Integer branchId;

}
