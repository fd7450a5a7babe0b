/*
 * Maps a row of LDV_FIN_DATAL, keyed by five columns (bik, date, code, strcode, keyR) whose names
 * and types mirror LdvFinDatalPK, which JPA uses to look rows up; val carries the only non-key
 * data. Equality and hash use just the key fields, so two instances with the same key but
 * different val are equal.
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

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "LDV_FIN_DATAL")
@IdClass(LdvFinDatalPK.class)
@Getter
@EqualsAndHashCode(of = { "bik", "date", "code", "strcode", "keyR" })
@Setter(value = AccessLevel.PUBLIC)
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class LdvFinDatal {

    @Id
    @Column(name = "BIK", nullable = false)
    private int bik;

    @Id
    @Column(name = "DATE_", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date date;

    @Id
    @Column(name = "CODE", nullable = false, length = 30)
    private String code;

    @Id
    @Column(name = "STRCODE", nullable = false, length = 30)
    private String strcode;

    @Id
    @Column(name = "KEY_R", nullable = false, length = 50)
    private String keyR;

    // Declared length 16777216; the generated toString prints this value in full.
    @Column(name = "VAL", nullable = false, length = 16777216)
    private String val;

}
