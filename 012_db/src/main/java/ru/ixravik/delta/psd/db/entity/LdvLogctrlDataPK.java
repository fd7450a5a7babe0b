/*
 * Identifier class for LdvLogctrlData, repeating its @Id fields ccode, scode and bdate by name and
 * type; it is Serializable and compares all three fields, so a lookup by key matches only an
 * identical triple.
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

@Getter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class LdvLogctrlDataPK implements Serializable {

    @Id
    @Column(name = "CCODE", nullable = false, length = 30)
    private String ccode;

    @Id
    @Column(name = "SCODE", nullable = false, length = 30)
    private String scode;

    /**
     * Stored as a TIMESTAMP, so the time of day is part of the key.
     */
    @Id
    @Column(name = "B_DATE", nullable = false)
    @Temporal(value = TemporalType.TIMESTAMP)
    private Date bdate;
    
}
