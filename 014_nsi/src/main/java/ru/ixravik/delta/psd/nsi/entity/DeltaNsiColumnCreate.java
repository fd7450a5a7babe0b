/*
 * Maps one row of DELTA_NSI_COLUMN_CR, a column description keyed by a template code of up to
 * eight characters instead of a table name. Unlike DeltaNsiColumn it has no COLUMN_LEN and no
 * builder, so new instances come from the all-args constructor in field order, from nsiTmpl to
 * columnTitle.
 */
package ru.ixravik.delta.psd.nsi.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import ru.ixravik.delta.common.dto.NsiColumnInfo;

@Entity
@Table(name="DELTA_NSI_COLUMN_CR")
@IdClass(DeltaNsiColumnCreatePK.class)
@Getter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class DeltaNsiColumnCreate implements Serializable {
    @Id
    @Column(name = "NSITMPL", nullable = false, updatable = false, length = 8)
    private String nsiTmpl;

    @Id
    @Column(name = "COLUMN_NAME", nullable = false, updatable = false, length = 30)
    private String columnName;

    /**
     * Position cannot change after insert, because the column is not updatable.
     */
    @Column(name = "COLUMN_POS", nullable = false, updatable = false)
    private Integer columnPos;

    @Column(name = "COLUMN_TYPE", nullable = false, length = 9)
    private String columnType;

    @Column(name = "COLUMN_MAXLEN", nullable = false)
    private Integer columnMaxlen;

    @Column(name = "COLUMN_TITLE", nullable = false, length = 200)
    private String columnTitle;

    /**
     * Builds the same three-value summary as DeltaNsiColumn.getColumnInfo, so callers can treat
     * both column kinds alike.
     */
    public NsiColumnInfo getColumnInfo() {
        return new NsiColumnInfo(columnName, columnType, columnMaxlen);
    }
}
