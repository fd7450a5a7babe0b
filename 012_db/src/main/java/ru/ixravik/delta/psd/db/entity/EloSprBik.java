/*
 * Maps one row of ELO_SPR_BIK to an object identified by the pair posttype and bik. It has getters
 * but no setters, so values come from the two-argument constructor or from JPA writing the
 * annotated fields directly.
 */
package ru.ixravik.delta.psd.db.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;

@Entity
@Table(name = "ELO_SPR_BIK")
@IdClass(value = EloSprBik.class)
@EqualsAndHashCode
public class EloSprBik implements Serializable {
    
    @Id
    @Column(name = "POSTTYPE", nullable = true, length = 10)    
    private String posttype;
    @Id
    @Column(name = "BIK", nullable = true)    
    private Integer bik;

    public EloSprBik(String posttype, Integer bik) {
        this.posttype = posttype;
        this.bik = bik;
    }

    public String getPosttype() {
        return posttype;
    }

    public Integer getBik() {
        return bik;
    }

    /**
     * JPA needs this empty constructor to instantiate loaded rows.
     */
    public EloSprBik() {
    }    
}
