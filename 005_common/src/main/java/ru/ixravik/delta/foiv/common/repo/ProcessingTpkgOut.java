/*
 * Maps one row of PROCESSING_TPKG_OUT, keyed by tpkgId through ProcessingTpkgOutPK, holding itvId,
 * branch, creation time, status and name. The key and itvId have getters only, so they are set
 * through the all-args constructor (order tpkgId, itvId, branchId, createDate, status, tpkgName)
 * and are never written by updates; ProcessingTpkgOutRepository lists these rows and changes their
 * status.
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
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "PROCESSING_TPKG_OUT")
@IdClass(ProcessingTpkgOutPK.class)
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ProcessingTpkgOut {
	
	@Id
	@Column(name = "TPKG_ID", nullable = false, updatable = false)
	@Getter
	private Integer tpkgId;

	@Column(name = "ITV_ID", nullable = false, updatable = false, length = 2)
	@Getter
	private String itvId;

	/**
	 * The setter changes the field in memory only, because updatable = false keeps this column out
	 * of UPDATE statements.
	 */
	@Column(name = "BRANCH_ID", updatable = false, length = 9)
	@Getter
	@Setter
	private Integer branchId;

	/**
	 * Serialized to JSON as text in the pattern below, using Jackson's default time zone marker.
	 */
	@Column(name = "CREATE_DATE", nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "##default")
	@Getter
	@Setter
	private Date createDate;

	/**
	 * Primitive, so an instance built by the no-arg constructor starts with status 0.
	 */
	@Column(name = "STATUS", nullable = false)
	@Getter
	@Setter
	private int status;

	@Column(name = "TPKG_NAME", length = 60)
	@Getter
	@Setter
	private String tpkgName;
}
