/*
 * Id class for EloFinDatal, holding the same six key fields with the same names and types as that
 * entity's @Id fields.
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
 * Equality and hashing span all six fields, matching the key equality that EloFinDatal declares.
 */
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class EloFinDatalPK implements Serializable{
    
    @Id
    @Column(name="BIK", nullable = false)
    @Getter
    private int bik;
    
    /**
     * Compared by the Date value including its time part, so a key with a truncated date matches a
     * different row than one with the full time.
     */
    @Id
    @Column(name="DATE_", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @Getter
    private Date date;
    
    @Id
    @Column(name="CODE", nullable = false, length = 30)
    @Getter
    private String code;
  
    @Id
    @Column(name="STRCODE", nullable = false, length = 250)
    @Getter
    private String strcode;
    
    @Id
    @Column(name="COLCODE", nullable = false, length = 20)
    @Getter
    private String colcode;
    
    @Id
    @Column(name="KEY_R", nullable = false, length = 50)
    @Getter
    private String keyR;
    
}
