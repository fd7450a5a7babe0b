/*
 * Composite JPA key of unicode and code, non-null strings of up to 50 characters each; equality
 * and hash code cover both fields, and the no-argument constructor serves JPA.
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
 * Класс-идентификатор Дополнительной информации
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class LdvAddInfoPK implements Serializable {

    @Id
    @Column(name = "UNICODE", nullable = false, length = 50)
    private String unicode;

    @Id
    @Column(name = "CODE", nullable = false, length = 50)
    private String code;

}
