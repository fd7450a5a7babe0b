/*
 * Key of table name and column name; Lombok equals and hashCode compare both, so lookups by this
 * key match on the pair.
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
public class DeltaNsiColumnPK implements Serializable {
    /**
     * Both parts are at most 30 characters.
     */
    @Id
    @Column(name = "TABLE_NAME", nullable = false, updatable = false, length = 30)
    private String tableName;

    @Id
    @Column(name = "COLUMN_NAME", nullable = false, updatable = false, length = 30)
    private String columnName;
}
