/*
 * Gson-mapped record of one user action on a form, with three exposed string fields written under
 * snake_case JSON keys. The fields are public and are also reachable through Lombok accessors.
 */
package ru.ixravik.delta.psd.db.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Информация о действии пользователя с формой сведений
 */
@ToString
@Getter
@Setter
public class ActionInfo {
  /**
   * Название действия
   */
  @SerializedName("action_name")
  @Expose
  public String actionName = null;
  /**
   * Дата действия, строковое представление
   */
  @SerializedName("action_date")
  @Expose
  public String actionDate = null;
  /**
   * ФИО пользователя
   */
  @SerializedName("user_name")
  @Expose
  public String userName = null;

  /**
   * The only constructor sets all three fields straight from its arguments without checks, so a
   * null argument leaves that key null.
   */
  public ActionInfo(final String actionName, final String actionDate, final String userName){
    this.actionName = actionName;
    this.actionDate = actionDate;
    this.userName = userName;
  }

}
