/*
 * Composite key for EloUsersAccess. JPA matches userid and formname to the entity's @Id fields by
 * name and type, and compares identities with Lombok's equals and hashCode over both fields.
 */
package ru.ixravik.delta.psd.db.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class EloUsersAccessPK implements Serializable{
    
    @Id
    @Column(name = "USERID", nullable = false)
    private int userid;

    @Id
    @Column(name = "FORMNAME", nullable = false)
    private String formname;     
}
