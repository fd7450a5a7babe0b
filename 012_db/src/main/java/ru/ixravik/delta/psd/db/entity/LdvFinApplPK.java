/*
 * Composite JPA key of a code of up to 255 characters and the B_DATE timestamp; Lombok supplies
 * getters, equality over both fields and both constructors, and Serializable meets JPA's id-class
 * rules.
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
 * Id class for LdvFinAppl: code plus bDate.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class LdvFinApplPK implements Serializable {

    @Id
    @Column(name = "CODE", nullable = false, length = 255)
    private String code;

    @Id
    @Column(name = "B_DATE", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date bDate;

}
