/*
 * JPA entity for LDV_ADD_INFO: a vol value stored under a composite key of unicode and code,
 * described by LdvAddInfoPK.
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

/**
 * Дополнительная информация
 */
@Entity
@Table(name = "LDV_ADD_INFO")
@IdClass(LdvAddInfoPK.class)
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class LdvAddInfo {

    @Id
    @Column(name = "UNICODE", nullable = false, length = 50)
    private String unicode;

    @Id
    @Column(name = "CODE", nullable = false, length = 50)
    private String code;

    @Column(name = "VOL", length = 255)
    private String vol;
}
