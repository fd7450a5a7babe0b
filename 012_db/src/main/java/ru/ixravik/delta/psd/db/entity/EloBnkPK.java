/*
 * Id class for EloBnk: its single bik field must keep the same name and type as EloBnk's @Id
 * field.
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
 * Value equality on bik lets the persistence context match entity identities.
 */
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class EloBnkPK implements Serializable{
    
    @Id
    @Column(name="BIK", nullable = false)
    @Getter
    private int bik;
}
