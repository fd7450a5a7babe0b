/*
 * Tree node of a report-form catalogue. Each node has a type, a FormMeta with its attributes and
 * optional child nodes in content, so Gson deserializes a whole hierarchy recursively. Jackson
 * serialization omits null fields, so leaf nodes drop content.
 */
package ru.ixravik.delta.psd.db.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ReportForms {

    @SerializedName("type")
    @Expose
    public String type;
    @SerializedName("meta")
    @Expose
    public FormMeta meta;
    @SerializedName("content")
    @Expose
    public List<ReportForms> content = null;

    /**
     * Looks up a meta attribute by name through a chain of exact, case-sensitive comparisons. For
     * example, "Key_R" returns meta.Key_R and "BigDataEditor" returns meta.bigDataEditor, while
     * unknown names return null. A null fieldName throws, and a null meta throws once a name
     * matches.
     */
    public String getFieldValue(String fieldName) {

        if (fieldName.equals("group"))
            return meta.group;
        else if (fieldName.equals("hlp_frm"))
            return meta.hlp_frm;
        else if (fieldName.equals("summ"))
            return meta.summ;
        else if (fieldName.equals("ongroup"))
            return meta.ongroup;
        else if (fieldName.equals("okud"))
            return meta.okud;
        else if (fieldName.equals("name"))
            return meta.name;
        else if (fieldName.equals("Key_R"))
            return meta.Key_R;
        else if (fieldName.equals("caption"))
            return meta.caption;
        else if (fieldName.equals("BigDataEditor"))
            return meta.bigDataEditor;
        else if (fieldName.equals("subname"))
            return meta.subname;
        else return null;
    }

    /**
     * Goes through the getters, and the content list prints each child's toString, so the whole
     * subtree appears.
     */
    @Override
    public String toString() {
        return "ReportForms(" +
                "type=" + getType() +
                ", meta=" + getMeta() +
                ", content=" + getContent() +
                ")";
    }

    public String getType() {
        return type;
    }

    public FormMeta getMeta() {
        return meta;
    }

    public List<ReportForms> getContent() {
        return content;
    }
}
