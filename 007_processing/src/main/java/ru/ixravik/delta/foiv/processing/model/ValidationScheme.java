/*
 * Scheme entry mapped by Gson: a prefix, a main XSD file, extra XSD files, and the strings bdate
 * and edate. Fields are public and also reachable through hand-written getters and setters, which
 * toString reads.
 */
package ru.ixravik.delta.foiv.processing.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ValidationScheme {
    /**
     * SerializedName fixes each JSON key, so renaming a field keeps the key; Expose only matters
     * when Gson is built to exclude unexposed fields.
     */
    @SerializedName("prefix")
    @Expose
    public String prefix;

    @SerializedName("xsdFile")
    @Expose
    public String xsdFile;

    @SerializedName("addXsdFiles")
    @Expose
    public List<String> addXsdFiles;

    /**
     * Kept as raw strings; nothing in this class parses or checks them.
     */
    @SerializedName("bdate")
    @Expose
    public String bdate;

    @SerializedName("edate")
    @Expose
    public String edate;

    public String getPrefix() {
        return prefix;
    }

    public String getXsdFile() {
        return xsdFile;
    }

    public List<String> getAddXsdFiles() {
        return addXsdFiles;
    }

    public String getBdate() {
        return bdate;
    }

    public String getEdate() {
        return edate;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setXsdFile(String xsdFile) {
        this.xsdFile = xsdFile;
    }

    public void setAddXsdFiles(List<String> addXsdFiles) {
        this.addXsdFiles = addXsdFiles;
    }

    public void setBdate(String bdate) {
        this.bdate = bdate;
    }

    public void setEdate(String edate) {
        this.edate = edate;
    }

    @Override
    public String toString() {
        // A null addXsdFiles prints as "null" rather than failing.
        return "ValidationScheme(prefix=" + getPrefix() + ", xsdFile=" + getXsdFile() + ", addXsdFiles=" + getAddXsdFiles() + ", bdate=" + getBdate() + ", edate=" + getEdate() + ")";
    }
}
