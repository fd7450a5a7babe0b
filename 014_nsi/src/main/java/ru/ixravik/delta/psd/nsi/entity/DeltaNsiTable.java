/*
 * Maps one DELTA_NSI_TABLE row as a JPA entity, with Lombok supplying accessors, a builder,
 * equals/hashCode and constructors. New rows come from the four-argument constructor or the
 * builder, the database assigns the key, and Jackson writes the dates as strings.
 */
package ru.ixravik.delta.psd.nsi.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Таблицы, созданные при загрузке НСИ
 */

@Entity
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "DELTA_NSI_TABLE")
@ToString
@EqualsAndHashCode
public class DeltaNsiTable {
	
	/**
	 * The key comes from an identity column, so it stays null until the row is inserted; neither
	 * the four-argument constructor nor a builder without id sets it.
	 */
	@Id
	@Column(name = "ID")
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;
	
	/**
	 * Not updatable, like the next two columns: the value is written on insert, and later changes
	 * to the field are left out of UPDATE statements.
	 */
	@Column(name = "NSINAME", length = 30, nullable = false, updatable = false)
	private String nsiName;
	
	@Column(name = "NSITMPL", length = 30, nullable = true, updatable = false)
	private String nsiTmpl;

	@Column(name = "XMLNAME", length = 30, nullable = true, updatable = false)
	private String xmlName;

	@Column(name = "TITLE", length = 250, nullable = false)
	private String title;

	@Column(name = "TABNAME", length = 30, nullable = false)
	private String tabName;
	
	@Column(name = "LOADTYPE", length = 10, nullable = false)
	private String loadType;
	
	@Column(name = "PKLIST", length = 200)
	private String pkList;
	
	/**
	 * Stored as a date without time of day and serialized as year-month-day, unlike the two
	 * timestamp columns below, which keep the time to the second.
	 */
	@Column(name = "NSIDATE")
	@Temporal(TemporalType.DATE)
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
	private Date nsiDate;

	@Column(name = "LASTNAME", length = 100)
	private String lastName;
	
	@Column(name = "LASTLEN")
	private Integer lastLen;
	
	@Column(name = "LASTDATE")
	@Temporal(TemporalType.TIMESTAMP)
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
	private Date lastDate;

	@Column(name = "LOADTS")
	@Temporal(TemporalType.TIMESTAMP)
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
	private Date loadTs;
	
	@Column(name = "LOADROWS")
	private Integer loadRows;

	@Column(name = "FLAGS", length = 10)
	private String flags;
	
	/**
	 * Fills exactly the four non-nullable columns besides the key and leaves every other field
	 * null.
	 */
	public DeltaNsiTable(final String nsiName, final String title,
			final String tabName, final String loadType) {
		this.nsiName = nsiName;
		this.title = title;
		this.tabName = tabName;
		this.loadType = loadType;
	}

}
