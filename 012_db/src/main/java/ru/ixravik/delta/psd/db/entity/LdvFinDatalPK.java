/*
 * Identifier class for LdvFinDatal: its five fields repeat that entity's @Id fields by name and
 * type, as @IdClass requires, and equals and hashCode cover all five, so a key built with the
 * all-args constructor finds only the row matching on every column.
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
public class LdvFinDatalPK implements Serializable {
    
    /**
     * Primitive int, so the no-args constructor leaves it 0.
     */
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
    
}
