/*
 * JPA entity for the ELO_BNK table, keyed by BIK through the EloBnkPK id class. Lombok supplies
 * only getters, so field values come from the all-args constructor or from the persistence
 * provider.
 */
package ru.ixravik.delta.psd.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Entity
@Table(name="ELO_BNK")
@IdClass(EloBnkPK.class)
@Getter
@EqualsAndHashCode(of = "bik")
@NoArgsConstructor
@AllArgsConstructor
public class EloBnk {
    
    @Id
    @Column(name="BIK", nullable = false)
    private int bik;
    
    /**
     * Wrapper Integer types are used for the nullable numeric columns so that SQL NULL maps to
     * null rather than zero.
     */
    @Column(name="REAL_BIK", nullable = true)
    private Integer realBik;
    
    @Column(name="LINK_BIK", nullable = true)
    private Integer linkBik;
    
    @Column(name="REGNOM", nullable = true, length = 10)
    private String regnom;
    
    @Column(name="FNAME", nullable = true, length = 255)
    private String fname;
    
    @Column(name="ADDR", nullable = true, length = 255)
    private String addr;
    
    @Column(name="OKPO", nullable = true, length = 8)
    private String okpo;
    
    @Column(name="OKATO", nullable = true, length = 17)
    private String okato;

    @Column(name="BNK_PZN", nullable = true)
    private Integer bnkPzn;
    
    @Column(name="ORG_HEAD", nullable = true, length = 1)
    private String orgHead;
    
    @Column(name="OGRN", nullable = true, length = 20)
    private String ogrn;
    
}
