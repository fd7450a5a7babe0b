/*
 * Composite JPA key of code and colcode, each up to 30 characters, plus B_DATE; all three are
 * non-null and take part in equals and hashCode. B_DATE is mapped as a TIMESTAMP, so its time of
 * day is part of the key.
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
 * Id class for LdvFinColumn: code, colcode and bdate.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class LdvFinColumnPK implements Serializable {

    @Id
    @Column(name = "CODE", nullable = false, length = 30)
    private String code;

    @Id
    @Column(name = "COLCODE", nullable = false, length = 30)
    private String colcode;

    @Id
    @Column(name = "B_DATE", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date bdate;

}
