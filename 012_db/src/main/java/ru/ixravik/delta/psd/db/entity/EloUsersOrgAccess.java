/*
 * Maps ELO_USERS_ORG_ACCESS, whose two mapped columns together form the whole key: a user id
 * paired with a bik string. Lombok adds getters, setters and both constructors.
 */
package ru.ixravik.delta.psd.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "ELO_USERS_ORG_ACCESS")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@IdClass(EloUsersOrgAccessPK.class)
public class EloUsersOrgAccess {

    @Id
    @Column(name = "USERID", nullable = false)
    private int userid;

    @Id
    @Column(name = "BIK", nullable = false)
    private String bik;

}
