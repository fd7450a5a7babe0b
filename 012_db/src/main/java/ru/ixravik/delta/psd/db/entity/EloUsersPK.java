/*
 * Single-field key class for EloUsers. Its usrid matches the entity's @Id field by name and type,
 * and Lombok supplies value equality.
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
public class EloUsersPK implements Serializable {

    @Id
    @Column(name = "USRID", nullable = false)
    private int usrid;
}
