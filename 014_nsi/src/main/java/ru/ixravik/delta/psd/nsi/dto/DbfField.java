/*
 * Describes one DBF table field: its name, one-character type code, type name, length and decimal
 * count. toString renders the object as JSON through one shared ObjectMapper, which picks up the
 * getters as properties.
 */
package ru.ixravik.delta.psd.nsi.dto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class DbfField {
    private String name;
    private char typeCode;
    private String typeName;
    /**
     * len and decCount are boxed Integers, so they may be null and then serialize as JSON null;
     * typeCode is written as a one-character string.
     */
    private Integer len;
    private Integer decCount;

    @Override
    public String toString(){
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            // A serialization failure prints the stack trace and returns null instead of throwing,
            // so logging code may show the text null.
            return null;
        }
    }

    /**
     * Shared by every instance and left with default settings; ObjectMapper can serialize from
     * several threads once configured.
     */
    static ObjectMapper mapper = new ObjectMapper();


    public String getName() {
        return name;
    }

    public char getTypeCode() {
        return typeCode;
    }

    public String getTypeName() {
        return typeName;
    }

    public Integer getLen() {
        return len;
    }

    public Integer getDecCount() {
        return decCount;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setTypeCode(final char typeCode) {
        this.typeCode = typeCode;
    }

    public void setTypeName(final String typeName) {
        this.typeName = typeName;
    }

    public void setLen(final Integer len) {
        this.len = len;
    }

    public void setDecCount(final Integer decCount) {
        this.decCount = decCount;
    }

    public DbfField(final String name, final char typeCode, final String typeName, final Integer len, final Integer decCount) {
        this.name = name;
        this.typeCode = typeCode;
        this.typeName = typeName;
        this.len = len;
        this.decCount = decCount;
    }

    public DbfField() {
    }
}
