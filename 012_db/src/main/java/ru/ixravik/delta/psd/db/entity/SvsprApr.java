/*
 * JPA entity for SVSPR_APR rows, keyed by bs2, open and dopen through SvsprAprPK. Lombok exposes
 * only getters, and equality compares just those three key fields. JSON output omits bs1, open and
 * comments.
 */
package ru.ixravik.delta.psd.db.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Классификатор экономических районов РФ
 */
@Getter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties({ "bs1", "open", "comments" })
@Entity
@Table(name = "SVSPR_APR")
@IdClass(SvsprAprPK.class)
public class SvsprApr {

	// Only key fields are marked for equals/hashCode, so two instances with the same key are equal
	// even if other columns differ.
	@Id
	@EqualsAndHashCode.Include
	@Column(name = "BS2", nullable = false, length = 5)
	private String bs2;
	
	@Column(name = "AP")
	private int ap;

	@Column(name = "BS1", length=3)
	private String bs1;
	
	// Part of the key, yet excluded from JSON by the class-level ignore list.
	@Id
	@EqualsAndHashCode.Include
	@Column(name = "OPEN_", nullable = false)
	private int open;
	
	@Column(name = "NAIM", length=255)
	private String naim;
	
	@Column(name = "AREA", length=1)
	private String area;
	
	@Column(name = "PART")
	private int part;
	
	@Column(name = "DCLOSE")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dclose;

	// Stored as TIMESTAMP, so the time of day is part of the key, not just the date.
	@Id
	@EqualsAndHashCode.Include
	@Column(name = "DOPEN", nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date dopen;
	
	@Column(name = "COMMENTS", length=255)
	private String comments;
}
