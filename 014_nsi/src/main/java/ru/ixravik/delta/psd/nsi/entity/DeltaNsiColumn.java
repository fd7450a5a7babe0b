/*
 * Maps one row of DELTA_NSI_COLUMN, which describes a single column of a named table by its
 * position, type, two lengths and a title. A row is identified by the pair of table name and
 * column name, and getColumnInfo reduces it to the name, type and maximum length carried by
 * NsiColumnInfo.
 */
package ru.ixravik.delta.psd.nsi.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import ru.ixravik.delta.common.dto.NsiColumnInfo;

@Entity
@Table(name = "DELTA_NSI_COLUMN")
@IdClass(DeltaNsiColumnPK.class)
@Getter
@EqualsAndHashCode
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class DeltaNsiColumn implements Serializable {
    @Id
    @Column(name = "TABLE_NAME", nullable = false, updatable = false, length = 30)
    private String tableName;

    @Id
    @Column(name = "COLUMN_NAME", nullable = false, updatable = false, length = 30)
    private String columnName;

    /**
     * Not updatable, so a column's position is fixed once the row is inserted.
     */
    @Column(name = "COLUMN_POS", nullable = false, updatable = false)
    private Integer columnPos;

    @Column(name = "COLUMN_TYPE", nullable = false, length = 9)
    private String columnType;

    @Column(name = "COLUMN_MAXLEN", nullable = false)
    private Integer columnMaxlen;

    @Column(name = "COLUMN_LEN", nullable = false)
    private Integer columnLen;

    @Column(name = "COLUMN_TITLE", nullable = false, length = 200)
    private String columnTitle;

    /**
     * Drops position, columnLen and title, and passes only columnMaxlen on as the length.
     */
    public NsiColumnInfo getColumnInfo() {
        return new NsiColumnInfo(columnName, columnType, columnMaxlen);
    }
}
