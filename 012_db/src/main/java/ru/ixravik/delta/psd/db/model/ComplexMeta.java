/*
 * Gson-mapped container for a named query, holding its column descriptions, its rows as raw maps,
 * a link and an error string. The columns and data fields stay null until they are set or parsed.
 */
package ru.ixravik.delta.psd.db.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class ComplexMeta {

  @SerializedName("name")
  @Expose
  public String name;

  @SerializedName("query")
  @Expose
  public String query;

  @SerializedName("columns")
  @Expose
  public List<ColumnInfo> columns = null;

  @SerializedName("data")
  @Expose
  public List<Map> data = null;

  @SerializedName("link")
  @Expose
  public String link;

  @SerializedName("error")
  @Expose
  String error;
}
