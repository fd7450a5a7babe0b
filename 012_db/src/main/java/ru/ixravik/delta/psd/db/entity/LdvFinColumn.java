/*
 * JPA entity for LDV_FIN_COLUMN rows, each describing one column colcode under a code, keyed
 * together with the B_DATE timestamp via LdvFinColumnPK.
 */
package ru.ixravik.delta.psd.db.entity;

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
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "LDV_FIN_COLUMN")
@IdClass(LdvFinColumnPK.class)
@Getter
@Setter
@ToString
@EqualsAndHashCode(of = {"code", "colcode", "bdate"})
@NoArgsConstructor
@AllArgsConstructor
public class LdvFinColumn {
  
  @Id
  @Column(name = "CODE", nullable = false, length = 30)
  private String code;
  
  @Id
  @Column(name = "COLCODE", nullable = false, length = 30)
  private String colcode;
  
  @Column(name = "NAME", nullable = true, length = 255)
  private String name;
  
  // Held as a primitive int, so an instance built without it carries 0; alignment and autoheight
  // behave the same way.
  @Column(name = "AORDER", nullable = true)
  private int aorder;
  
  @Id
  @Column(name = "B_DATE", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date bdate;
  
  @Column(name = "FORMAT", nullable = true, length = 50)
  private String format;
  
  @Column(name = "ATYPE", nullable = true, length = 50)
  private String atype;
  
  @Column(name = "ALIGNMENT", nullable = true)
  private int alignment;
  
  @Column(name = "ARRCODE", nullable = true, length = 20)
  private String arrcode;
  
  @Column(name = "AUTOHEIGHT", nullable = true)
  private int autoheight;
  
  @Column(name = "ADD_INFO", nullable = true, length = 255)
  private String addInfo;

  // Sets the three key fields and atype; the parameter order puts atype before bdate.
  public LdvFinColumn(String code, String colcode, String atype, Date bdate) {
	super();
	this.code = code;
	this.colcode = colcode;
	this.atype = atype;
	this.bdate = bdate;
  }

  // Sets code, colcode and name only; bdate stays null and the int fields stay 0.
  public LdvFinColumn(String code, String colcode, String name) {
	super();
	this.code = code;
	this.colcode = colcode;
	this.name = name;
  }
}
