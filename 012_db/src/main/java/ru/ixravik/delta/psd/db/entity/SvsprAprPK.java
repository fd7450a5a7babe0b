/*
 * Identifier class for SvsprApr. Its fields must match the names and types of the entity's @Id
 * fields bs2, open and dopen. Equality and hashing cover all three.
 */
package ru.ixravik.delta.psd.db.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Класс-идентификатор к Классификатору экономических районов РФ
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class SvsprAprPK implements Serializable {

	@Id
	@Column(name = "BS2", nullable = false, length = 5)
	private String bs2;
	
	@Id
	@Column(name = "OPEN_", nullable = false)
	private int open;

	/**
	 * Compared through Date.equals, so a one-millisecond difference gives a different key.
	 */
	@Id
	@Column(name = "DOPEN", nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date dopen;

}
