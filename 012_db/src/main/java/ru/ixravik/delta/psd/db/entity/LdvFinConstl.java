/*
 * JPA entity for LDV_FIN_CONSTL: a val text stored per code, strcode, B_DATE timestamp and keyr,
 * which together form the key described by LdvFinConstlPK.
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
import lombok.ToString;

@Entity
@Table(name = "LDV_FIN_CONSTL")
@IdClass(LdvFinConstlPK.class)
@Getter
@ToString
@EqualsAndHashCode(of = {"code", "strcode", "bdate", "keyr"})
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties({"code", "bdate"})
public class LdvFinConstl {

  @Id
  @Column(name = "CODE", nullable = false, length = 30)
  private String code;

  @Id
  @Column(name = "STRCODE", nullable = false, length = 30)
  private String strcode;

  // Length permits values of up to 10485760 characters.
  @Column(name = "VAL", nullable = true, length = 10485760)
  private String val;

  @Id
  @Column(name = "B_DATE", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date bdate;

  @Id
  @Column(name = "KEY_R", nullable = false, length = 50)
  private String keyr;
}
