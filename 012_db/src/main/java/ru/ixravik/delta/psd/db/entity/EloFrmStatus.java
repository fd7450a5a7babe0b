/*
 * JPA entity for ELO_FRM_STATUS, keyed by form name, TDATE and BIK, that Jackson can also
 * serialize. Four fields carry upper-case JSON names matching their columns, while poststatus and
 * mdate keep Jackson's default property names.
 */
package ru.ixravik.delta.psd.db.entity;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity
@Table(name="ELO_FRM_STATUS")
@IdClass(EloFrmStatusPK.class)
@Data
@EqualsAndHashCode(of = {"frmname", "tdate", "bik"})
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class EloFrmStatus {
    
    @Id
    @Column(name="FRMNAME", nullable = false, length = 50)
    @JsonProperty(value="FRMNAME")
    private String frmname;
    
    // No JsonFormat here, so tdate follows the mapper's default date handling, unlike mdate.
    @Id
    @Column(name="TDATE", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @JsonProperty(value="TDATE")
    private Date tdate;
    
    // Primitive int and non-null, unlike poststatus, which is an Integer and may hold null.
    @Column(name="FRMSTATUS", nullable = false)
    @JsonProperty(value="FRMSTATUS")
    private int frmstatus;
    
    @Id
    @Column(name="BIK", nullable = false)
    @JsonProperty(value="BIK")
    private int bik;
    
    @Column(name="POSTSTATUS")
    private Integer poststatus;
    
    // Written to JSON as text with a four-digit year, then month, day, hours, minutes and seconds.
    @Column(name="MDATE")
    @Temporal(TemporalType.TIMESTAMP)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private Date mdate;
    
}
