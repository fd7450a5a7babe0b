/*
 * JPA entity for LDV_FIN_APPL rows keyed by code and the B_DATE timestamp through LdvFinApplPK,
 * with descriptive columns such as name, anumber, type codes and a large dwsyntax text.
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
@Table(name = "LDV_FIN_APPL")
@IdClass(LdvFinApplPK.class)
@Getter
@Setter
@ToString
@EqualsAndHashCode(of = {"code", "bDate"})
@NoArgsConstructor
@AllArgsConstructor
public class LdvFinAppl {

  @Id
  @Column(name = "CODE", nullable = false, length = 255)
  private String code;
  
  @Id
  @Column(name = "B_DATE", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date bDate;
      
  @Column(name = "NAME", nullable = true, length = 255)
  private String name;
  
  @Column(name = "ANUMBER", nullable = true, length = 255)
  private String anumber;
  
  @Column(name = "REGLAMENT", nullable = true)
  private Integer reglament;
  
  @Column(name = "ATYPE", nullable = true)
  private Integer atype;
  
  // Declared length allows up to 16777216 characters, far beyond the 255-character text columns
  // around it.
  @Column(name = "DWSYNTAX", nullable = true, length = 16777216)
  private String dwsyntax;
  
  @Column(name = "KOD_OT", nullable = true, length = 255)
  private String kodOt;
  
  @Column(name = "NFORM", nullable = true, length = 255)
  private String nform;
  
  @Column(name = "ADD_INFO", nullable = true, length = 255)
  private String addInfo;

  // Sets the key fields and atype only; every other field stays null.
  public LdvFinAppl(String code, Date bDate, Integer atype) {
	  super();
	  this.code = code;
	  this.bDate = bDate;
	  this.atype = atype;
  }

  // Same as the three-argument constructor but also sets name.
  public LdvFinAppl(String code, Date bDate, Integer atype, String name) {
	  super();
	  this.code = code;
	  this.bDate = bDate;
	  this.atype = atype;
	  this.name = name;
  }
}
