/*
 * Maps ELO_SPR_POST_SUB, where posttype and code together identify a row that carries a kodOt
 * value. The key class EloSprPostSubPK must expose posttype and code with matching names and types
 * so JPA can build identities.
 */
package ru.ixravik.delta.psd.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;

/**
 * Lombok equality compares all three fields, kodOt included. Two objects with the same key but
 * different kodOt are therefore not equal.
 */
@Entity
@Table(name = "ELO_SPR_POST_SUB")
@EqualsAndHashCode
@IdClass(EloSprPostSubPK.class)
public class EloSprPostSub {
    
    @Id
    @Column(name = "POSTTYPE", nullable = false, length = 10)        
    private String posttype;
    @Id
    @Column(name = "CODE", nullable = false, length = 50)        
    private String code;

    @Column(name = "KOD_OT", length = 50)
    private String kodOt;

    public EloSprPostSub(String posttype, String code, String kodOt) {
        this.posttype = posttype;
        this.code = code;
        this.kodOt = kodOt;
    }
    
    public EloSprPostSub() {
    }
    
    public String getPosttype() {
        return posttype;
    }

    public String getCode() {
        return code;
    }

    public String getKodOt() {
        return kodOt;
    }    
}
