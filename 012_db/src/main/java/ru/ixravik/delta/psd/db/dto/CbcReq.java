/*
 * Request object carrying a required CbcTypes value plus five optional strings, created through
 * the explicit constructor or the Lombok builder. The only rule it enforces is that cbcType is
 * non-null, checked both at construction and in the setter, while every string field accepts null.
 * Lombok's Getter and Setter annotations generate nothing here because each accessor is already
 * written out, and ToString produces the text form from all six fields.
 */
package ru.ixravik.delta.psd.db.dto;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import ru.ixravik.delta.psd.db.model.CbcTypes;

@Builder
@ToString
@Setter
@Getter
public class CbcReq {
    @NonNull
    private CbcTypes cbcType;
    private String dictName;
    private String displayField;
    private String storeField;
    private String dbQuery;
    private String tableNameForQuery;

    public CbcReq(@NonNull final CbcTypes cbcType, final String dictName, final String displayField, final String storeField, final String dbQuery, final String tableNameForQuery) {
        // The builder's build() passes every field to a constructor of this signature, so a
        // builder that never sets cbcType also fails here instead of producing a half-filled
        // request.
        if (cbcType == null) throw new NullPointerException("cbcType is marked non-null but is null");
        this.cbcType = cbcType;
        this.dictName = dictName;
        this.displayField = displayField;
        this.storeField = storeField;
        this.dbQuery = dbQuery;
        this.tableNameForQuery = tableNameForQuery;
    }

    @NonNull
    public CbcTypes getCbcType() {
        return this.cbcType;
    }

    public String getDictName() {
        return this.dictName;
    }

    public String getDisplayField() {
        return this.displayField;
    }

    public String getStoreField() {
        return this.storeField;
    }

    public String getDbQuery() {
        return this.dbQuery;
    }

    public String getTableNameForQuery() {
        return this.tableNameForQuery;
    }

    public void setCbcType(@NonNull final CbcTypes cbcType) {
        // Applies the constructor's null rule again, so cbcType stays non-null for the whole life
        // of the object.
        if (cbcType == null) throw new NullPointerException("cbcType is marked non-null but is null");
        this.cbcType = cbcType;
    }

    public void setDictName(final String dictName) {
        this.dictName = dictName;
    }

    public void setDisplayField(final String displayField) {
        this.displayField = displayField;
    }

    public void setStoreField(final String storeField) {
        this.storeField = storeField;
    }

    public void setDbQuery(final String dbQuery) {
        this.dbQuery = dbQuery;
    }

    public void setTableNameForQuery(final String tableNameForQuery) {
        this.tableNameForQuery = tableNameForQuery;
    }
}
