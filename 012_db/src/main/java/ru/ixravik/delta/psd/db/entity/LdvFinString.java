/*
 * Maps a row of LDV_FIN_STRING keyed by code, strcode and bdate through LdvFinStringPK; equality
 * and hash use only those three. Most fields have getters only, so after construction just refr,
 * arrcode and addInfo can be changed from Java code. Jackson skips code and bdate when writing
 * JSON and ignores them when reading, leaving strcode as the only key part exposed.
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

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The all-args constructor order is code, strcode, bdate, name, aorder, refr, arrcode, addInfo.
 */
@Entity
@Table(name="LDV_FIN_STRING")
@IdClass(LdvFinStringPK.class)
@JsonIgnoreProperties(value = { "code", "bdate" })
@Getter
@EqualsAndHashCode(of = { "code", "strcode", "bdate" })
@AllArgsConstructor
@NoArgsConstructor
public class LdvFinString {
    
    @Id
    @Column(name = "CODE", nullable = false, length = 30)
    private String code;

    @Id
    @Column(name = "STRCODE", nullable = false, length = 30)
    private String strcode;

    @Id
    @Column(name = "B_DATE", nullable = false)
    @Temporal(value = TemporalType.TIMESTAMP)
    private Date bdate;

    @Column(name = "NAME", nullable = false, length = 255)
    private String name;

    @Column(name = "AORDER", nullable = false)
    private int aorder;

    // Boxed Integer so a NULL column reads back as null rather than 0.
    @Column(name = "REFR", nullable = true)
    @Setter(value = AccessLevel.PUBLIC)
    private Integer refr;

    @Column(name = "ARRCODE", nullable = true, length = 10)
    @Getter(value = AccessLevel.PUBLIC)
    @Setter(value = AccessLevel.PUBLIC)
    private String arrcode;

    @Column(name = "ADD_INFO", nullable = true, length = 255)
    @Getter(value = AccessLevel.PUBLIC)
    @Setter(value = AccessLevel.PUBLIC)
    private String addInfo;

    
}
