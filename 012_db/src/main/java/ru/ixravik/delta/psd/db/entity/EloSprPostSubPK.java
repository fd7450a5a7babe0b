/*
 * Composite JPA key of posttype and code, non-null strings of at most 10 and 50 characters; Lombok
 * supplies getters, equality over both fields and the no-argument constructor JPA needs.
 */
package ru.ixravik.delta.psd.db.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Id class for EloSprPostSub: posttype plus code.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class EloSprPostSubPK implements Serializable {

    @Id
    @Column(name = "POSTTYPE", nullable = false, length = 10)
    private String posttype;

    @Id
    @Column(name = "CODE", nullable = false, length = 50)
    private String code;

}
