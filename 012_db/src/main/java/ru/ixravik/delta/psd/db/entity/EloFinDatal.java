/*
 * JPA entity for ELO_FIN_DATAL, where six columns form the key and VAL is the only non-key column.
 * @Data gives getters and setters, and @Builder offers fluent construction next to the two
 * constructors.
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
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity
@Table(name="ELO_FIN_DATAL")
@IdClass(EloFinDatalPK.class)
@Data
@EqualsAndHashCode(of = {"bik", "date", "code", "strcode", "colcode", "keyR"})
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Builder
public class EloFinDatal {
    @Id
    @Column(name="BIK", nullable = false)
    private int bik;
    
    @Id
    @Column(name="DATE_", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date date;
    
    @Id
    @Column(name="CODE", nullable = false, length = 30)
    private String code;
  
    @Id
    @Column(name="STRCODE", nullable = false, length = 250)
    private String strcode;
    
    @Id
    @Column(name="COLCODE", nullable = false, length = 20)
    private String colcode;
    
    @Id
    @Column(name="KEY_R", nullable = false, length = 50)
    private String keyR;
    
    // Nullable and outside the key, so it can be changed without changing the row's identity.
    @Column(name="VAL", length = 250)
    private String val;
    
}
