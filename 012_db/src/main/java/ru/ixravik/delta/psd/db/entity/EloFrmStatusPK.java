/*
 * Id class for EloFrmStatus, holding its three key fields with matching names and types.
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

@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class EloFrmStatusPK implements Serializable{
    @Id
    @Column(name="FRMNAME", nullable = false, length = 50)
    @Getter
    private String frmname;
    
    @Id
    @Column(name="TDATE", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @Getter
    private Date tdate;
    
    @Id
    @Column(name="BIK", nullable = false)
    @Getter
    private int bik;
}
