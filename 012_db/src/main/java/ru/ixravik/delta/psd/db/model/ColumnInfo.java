/*
 * Gson-mapped column description with three string fields, name, colcode and width, each read and
 * written under a JSON key equal to its field name.
 */
package ru.ixravik.delta.psd.db.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Setter
@Getter
public class ColumnInfo {

  @SuppressWarnings("CanBeFinal")
  @SerializedName("name")
  @Expose
  public String name;

  @SerializedName("colcode")
  @Expose
  public String colcode;

  @SerializedName("width")
  @Expose
  public String width;

}
