/*
 * Maps DELTA_NSI_TABLE_CR rows describing load templates, keyed by template code. There are
 * getters but no setters, so fields are set only through the all-args constructor or by JPA when a
 * row is read.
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

/**
 * Таблицы для шаблонов загрузки.
 */

@Entity
@Getter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "DELTA_NSI_TABLE_CR")
public class DeltaNsiTableCreate {

	/**
	 * Allows at most 8 characters, while DeltaNsiTable.nsiTmpl allows 30.
	 */
	@Id
	@Column(name = "NSITMPL", length = 8, nullable = false, updatable = false)
	private String nsiTmpl;

	@Column(name = "NSITMPL_ORD", nullable = false)
	private Integer nsiTmplOrder;
	
	@Column(name = "TITLE", length = 200, nullable = false)
	private String title;
	
	@Column(name = "TMPL_NAME", length = 30, nullable = false)
	private String tmplName;

	@Column(name = "PKLIST", length = 200)
	private String pkList;
	
}
