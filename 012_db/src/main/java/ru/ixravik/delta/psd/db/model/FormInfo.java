/*
 * Gson-mapped form descriptor holding name, caption and okud, all set together by the all-args
 * constructor, since no no-args constructor is declared.
 */
package ru.ixravik.delta.psd.db.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@ToString
@Getter
@Setter
public class FormInfo {

    @SerializedName("name")
    @Expose
    public String name = null;
    @SerializedName("caption")
    @Expose
    public String caption = null;
    @SerializedName("okud")
    @Expose
    public String okud = null;
}
