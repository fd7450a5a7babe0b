/*
 * Maps ELO_USERS_ACCESS, one row per user and form name, with three int columns DS, DI and DD.
 * Lombok supplies getters, setters and a constructor taking userid, formname, ds, di and dd in
 * that order.
 */
package ru.ixravik.delta.psd.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "ELO_USERS_ACCESS")
@Getter
@Setter
@AllArgsConstructor
@IdClass(EloUsersAccessPK.class)
public class EloUsersAccess {

    @Id
    @Column(name = "USERID", nullable = false)
    private int userid;

    @Id
    @Column(name = "FORMNAME", nullable = false)
    private String formname;

    @Column(name = "DS")
    private int ds;

    @Column(name = "DI")
    private int di;

    @Column(name = "DD")
    private int dd;

    public EloUsersAccess() {
    }
    
}
