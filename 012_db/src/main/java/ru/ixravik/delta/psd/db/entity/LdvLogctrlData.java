/*
 * Maps LDV_LOGCTRL_DATA rows keyed by ccode, scode and bdate, which mirror LdvLogctrlDataPK;
 * equals and hashCode use only those three. The class has getters but no setters, so values come
 * from JPA loading or the constructors.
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

/**
 * The all-args constructor follows declaration order, so bdate is the fifth argument: ccode,
 * scode, sdesc, form, bdate, addInfo, deactivate, calculate.
 */
@Entity
@Table(name = "LDV_LOGCTRL_DATA")
@IdClass(LdvLogctrlDataPK.class)
@Getter
@EqualsAndHashCode(of = { "ccode", "scode", "bdate" })
@AllArgsConstructor
@NoArgsConstructor
public class LdvLogctrlData {

    @Id
    @Column(name = "CCODE", nullable = false, length = 30)
    private String ccode;

    @Id
    @Column(name = "SCODE", nullable = false, length = 30)
    private String scode;

    @Column(name = "SDESC", nullable = false, length = 250)
    private String sdesc;

    @Column(name = "FORM", length = 16777216)
    private String form;

    @Id
    @Column(name = "B_DATE", nullable = false)
    @Temporal(value = TemporalType.TIMESTAMP)
    private Date bdate;

    @Column(name = "ADD_INFO", length = 255)
    private String addInfo;

    @Column(name = "DEACTIVATE")
    private int deactivate;

    @Column(name = "CALCULATE")
    private int calculate;
    
}
