/*
 * Gson model for one column error: the column code, the message and the affected row numbers,
 * written under the Cyrillic keys, and gathered in lists by FormFormatErrorInfo.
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
public class FormatErrorInfo {

    @SerializedName("Код колонки")
    @Expose
    public String colcode;
    @SerializedName("Описание ошибки")
    @Expose
    public String message;
    @SerializedName("Номера строк")
    @Expose
    public List<Long> rows;
}
