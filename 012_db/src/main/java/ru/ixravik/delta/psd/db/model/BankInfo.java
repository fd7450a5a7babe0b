/*
 * Bank profile record copied from a BankDto and rendered as JSON by toString. Gson annotations
 * give each public field a JSON key, but toString uses Jackson. Jackson reads the public fields
 * under their Java names and ignores those keys.
 */
package ru.ixravik.delta.psd.db.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.annotations.SerializedName;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;
import ru.ixravik.delta.psd.profile.model.dto.BankDto;

@Slf4j
@Setter
public class BankInfo {

  /**
   * For realBik, linkBik and bnkPzn the Gson key differs from the snake_case field name, so Gson
   * and Jackson output name these three fields differently.
   */
  @SerializedName("date")
  public Integer date;
  @SerializedName("bik")
  public Integer bik;
  @SerializedName("realBik")
  public String real_bik;
  @SerializedName("linkBik")
  public Integer link_bik;
  @SerializedName("regnom")
  public String regnom;
  @SerializedName("fname")
  public String fname;
  @SerializedName("ename")
  public String ename;
  @SerializedName("addr")
  public String addr;
  @SerializedName("okpo")
  public String okpo;
  @SerializedName("okato")
  public String okato;
  @SerializedName("bnkPzn")
  public Integer bnk_pzn;
  @SerializedName("ogrn")
  public String ogrn;
  @SerializedName("actual")
  public Integer actual;
  @SerializedName("org_head")
  public String org_head;
  @SerializedName("inn")
  public String inn;
  @SerializedName("chiefName")
  public String chiefName;
  @SerializedName("chiefPost")
  public String chiefPost;
  @SerializedName("accName")
  public String accName;
  @SerializedName("accPost")
  public String accPost;
  @SerializedName("chiefControlName")
  public String chiefControlName;
  @SerializedName("chiefControlPost")
  public String chiefControlPost;
  @SerializedName("execName")
  public String execName;
  @SerializedName("execPost")
  public String execPost;
  @SerializedName("execPhone")
  public String execPhone;
  @SerializedName("execFax")
  public String execFax;
  @SerializedName("execEmail")
  public String execEmail;

  /**
   * Package-private and static, so every instance shares one mapper created when the class loads.
   */
  static ObjectMapper mapper = new ObjectMapper();

  /**
   * Copies names, codes and officer data from the DTO; date, actual, org_head, inn and all exec*
   * contact fields are left null.
   */
  public BankInfo(BankDto bank){
    fname = bank.getFname();
    ename = bank.getEname();
    bnk_pzn = bank.getBnkPzn();
    bik = bank.getBik();
    link_bik = bank.getLinkBik();
    real_bik = bank.getRealBik();
    regnom = bank.getRegnom();
    addr = bank.getAddr();
    okato = bank.getOkato();
    okpo = bank.getOkpo();
    ogrn  = bank.getOgrn();
    chiefName = bank.getChiefName();
    chiefPost = bank.getChiefPos();
    accName = bank.getAccName();
    accPost = bank.getAccPos();
    chiefControlName = bank.getContName();
    chiefControlPost = bank.getContPos();
  }

  /**
   * Returns the Jackson JSON of this object; on a serialization failure it logs the message and
   * returns null instead of throwing.
   */
  @Override
  public String toString() {
    try {
      return mapper.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      log.error(e.getMessage());
    }
    return null;
  }

}
