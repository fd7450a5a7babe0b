/*
 * Composite key for DeltaNsiColumnCreate. Its two fields match the entity's @Id fields by name and
 * type, and Lombok's equals and hashCode compare both fields.
 */
package ru.ixravik.delta.psd.nsi.entity;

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
public class DeltaNsiColumnCreatePK implements Serializable {
    @Id
    @Column(name = "NSITMPL", nullable = false, updatable = false, length = 8)
    private String nsiTmpl;

    @Id
    @Column(name = "COLUMN_NAME", nullable = false, updatable = false, length = 30)
    private String columnName;
}
