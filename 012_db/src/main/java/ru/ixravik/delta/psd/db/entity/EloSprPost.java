/*
 * Maps ELO_SPR_POST, one row per posttype, to an entity whose getters, equality and both
 * constructors Lombok generates from the ten fields. The all-arguments constructor takes them in
 * declaration order, from posttype to pathSet.
 */
package ru.ixravik.delta.psd.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "ELO_SPR_POST")
@Getter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class EloSprPost {

    /**
     * This is the single-column primary key. POSTTYPE also appears as a key column in ELO_SPR_BIK
     * and ELO_SPR_POST_SUB.
     */
    @Id
    @Column(name = "POSTTYPE", nullable = false, length = 10)
    private String posttype;
    @Column(name = "POSTNAME", nullable = true, length = 100)
    private String postname;
    /**
     * Wrapper types such as Short and Integer let each nullable column load as null rather than
     * zero.
     */
    @Column(name = "ENABLE_", nullable = true)
    private Short enable;
    @Column(name = "DTYPE", nullable = true)
    private Integer dtype;
    @Column(name = "KOD_OT", nullable = true, length = 10)
    private String kodOt;
    @Column(name = "PATH_ID", nullable = true)
    private Integer pathId;
    @Column(name = "VER_ELO", nullable = true, length = 6)
    private String verElo;
    @Column(name = "DATATYPE", nullable = true)
    private Integer datatype;
    @Column(name = "SET_ECP_AUTO", nullable = true)
    private Short setEcpAuto;
    @Column(name = "PATH_SET", nullable = true)
    private Integer pathSet;
}
