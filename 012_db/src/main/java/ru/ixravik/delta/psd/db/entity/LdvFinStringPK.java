/*
 * Composite key of code, strcode and bdate. Lombok equals and hashCode cover all three fields, so
 * two keys match only when all three agree, and bdate is compared to the millisecond by
 * Date.equals.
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
 * Id class for LdvFinString: code, strcode and bdate.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class LdvFinStringPK implements Serializable {

    @Id
    @Column(name = "CODE", nullable = false, length = 30)
    private String code;

    @Id
    @Column(name = "STRCODE", nullable = false, length = 30)
    private String strcode;

    /**
     * TIMESTAMP keeps the time of day, not only the date.
     */
    @Id
    @Column(name = "B_DATE", nullable = false)
    @Temporal(value = TemporalType.TIMESTAMP)
    private Date bdate;

}
