/*
 * Maps ELO_USERS, one row per usrid, to an entity with getters only. JPA fills it through the
 * Lombok no-argument constructor and field access, while code creating rows uses the five-argument
 * constructor.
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

import lombok.Getter;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "ELO_USERS")
@Getter
@NoArgsConstructor
@IdClass(EloUsersPK.class)
public class EloUsers {

    @Column(name = "USRNAME", nullable = false)
    private String usrname;
    @Column(name = "USRPWD", nullable = false)
    private String usrpwd;
    /**
     * Only usrid is the key, so EloUsersPK holds just this int. Without Lombok equality, separate
     * instances compare by reference.
     */
    @Id
    @Column(name = "USRID", nullable = false)
    private int usrid;
    /**
     * TIMESTAMP keeps both the date and the time of day of DATE_.
     */
    @Column(name = "DATE_")
    @Temporal(TemporalType.TIMESTAMP)
    private Date date;
    @Column(name = "IBD_ARX")
    private int ibdArx;

    public EloUsers(final String usrname, final String usrpwd, final int usrid, final Date date, final int ibdArx) {
        this.usrname = usrname;
        this.usrpwd = usrpwd;
        this.usrid = usrid;
        this.date = date;
        this.ibdArx = ibdArx;
    }
}
