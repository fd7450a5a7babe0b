/*
 * Maps one row of DELTA_NSI_CO_CLS, keyed by class name, whose version column is the only field
 * with a setter and the only one JPA may update.
 */
package ru.ixravik.delta.psd.nsi.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "DELTA_NSI_CO_CLS")
public class DeltaNsiCoCls {
	/**
	 * Fixed after insert, so a different class name needs a new row.
	 */
	@Id
	@Column(name = "NAME_CLS", nullable = false, updatable = false, length=30)
	String nameCls;
	
	@Column(name = "VER_CLS", nullable = false, updatable = true, length=30)
	@Setter
	String verCls;
}
