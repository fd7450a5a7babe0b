/*
 * Gson model that pairs a section code with its FormatErrorInfo list; @SerializedName sets the
 * JSON keys and @Expose keeps both fields under Gson's expose-only mode.
 */
package ru.ixravik.delta.psd.db.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@ToString
public class FormFormatErrorInfo {

    @SerializedName("Код раздела")
    @Expose
    public String code;
    @SerializedName("Список ошибок")
    @Expose
    public List<FormatErrorInfo> errorList;

}
