/*
 * Serializable, read-only value holding a modification date string and a version string, plus an
 * id that Jackson leaves out of JSON output because of @JsonIgnore.
 */
package ru.ixravik.delta.psd.metadata.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class VaxRetData implements Serializable {
    private String data_modify="";
    private String version="";
    @JsonIgnore
    private String id;

    /**
     * This form leaves id null, so getId returns null for objects built here.
     */
    public VaxRetData(String dat_in, String version_in){
        data_modify=dat_in;
        version=version_in;
    }

    public VaxRetData(String id_in, String dat_in, String version_in){
        id=id_in;
        data_modify=dat_in;
        version=version_in;
    }

    public String getData_modify(){return data_modify;}
    public String getVersion(){return version;}
    public String getId(){return id;}
}
