/*
 * Form metadata read and written by Gson under the serialized names, while Jackson's NON_NULL rule
 * leaves any field that is still null out of its output.
 */
package ru.ixravik.delta.psd.db.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@ToString
@Getter
@Setter
public class FormMeta {

    @SerializedName("name")
    @Expose
    public String name = null;
    @SerializedName("summ")
    @Expose
    public String summ = null;
    @SerializedName("rgl")
    @Expose
    public String rgl = null;
    @SerializedName("hlp_frm")
    @Expose
    public String hlp_frm = null;
    @SerializedName("Key_R")
    @Expose
    public String Key_R = null;
    @SerializedName("caption")
    @Expose
    public String caption = null;
    @SerializedName("group")
    @Expose
    public String group = null;
    @SerializedName("ongroup")
    @Expose
    public String ongroup = null;
    @SerializedName("okud")
    @Expose
    public String okud = null;
    @SerializedName("button")
    @Expose
    public String button = null;
    /**
     * JSON key FRM maps to the lower-case field frm; fileCtrlOkud and bigDataEditor rename their
     * keys in the same way.
     */
    @SerializedName("FRM")
    @Expose
    public String frm = null;
    @SerializedName("path")
    @Expose
    public String path = null;
    @SerializedName("bdate")
    @Expose
    public String bdate = null;
    @SerializedName("edate")
    @Expose
    public String edate = null;
    @SerializedName("Key_R_Add")
    @Expose
    public String Key_R_Add = null;
    public String startdate = null;
    public String enddate = null;
    @SerializedName("FileCtrlOKUD")
    @Expose
    public String fileCtrlOkud = null;
    @SerializedName("BigDataEditor")
    @Expose
    public String bigDataEditor = null;
    @SerializedName("subname")
    @Expose
    public String subname = null;
}
