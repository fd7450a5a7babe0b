/*
 * Maps one setting row of DELTA_NSI_CO_STATUS, keyed by ID, where only VALUE can change after
 * insert, through its setter. For JSON, the nullable text fields are read through getters that
 * turn null into an empty string, so clients get "" rather than null for value, minValue,
 * maxValue, def and flags.
 */
package ru.ixravik.delta.psd.nsi.entity;

import com.fasterxml.jackson.annotation.JsonGetter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "DELTA_NSI_CO_STATUS")
@Builder
public class DeltaNsiCoStatus {
	@Id
	@Column(name = "ID", nullable = false, updatable = false, length = 30)
	private String id;

	@Column(name = "TITLE", nullable = false, updatable = false, length = 100)
	private String title;

	/**
	 * A null value stays null in the database but is sent as "" by getNotNullValue.
	 */
	@Column(name = "VALUE", nullable = true, updatable = true, length = 100)
	@Setter
    private String value;

	@Column(name = "TYPE", nullable = false, updatable = false, length = 1)
	private String type;

	@Column(name = "MIN_VALUE", nullable = true, updatable = false, length = 100)
	private String minValue;

	@Column(name = "MAX_VALUE", nullable = true, updatable = false, length = 100)
	private String maxValue;

	@Column(name = "DEF", nullable = true, updatable = false, length = 100)
	private String def;

	@Column(name = "FLAGS", nullable = true, updatable = false, length = 10)
	private String flags;

	/**
	 * Lombok also generates getValue; the explicit JSON name makes Jackson use this method for the
	 * value property.
	 */
	@JsonGetter("value")
	public String getNotNullValue() {
		return value == null ? "" : value;
	}

	@JsonGetter("minValue")
	public String getNotNullMinValue() {
		return minValue == null ? "" : minValue;
	}

	@JsonGetter("maxValue")
	public String getNotNullMaxValue() {
		return maxValue == null ? "" : maxValue;
	}

	@JsonGetter("def")
	public String getNotNullDef() {
		return def == null ? "" : def;
	}

	@JsonGetter("flags")
	public String getNotNullFlags() {
		return flags == null ? "" : flags;
	}

}
