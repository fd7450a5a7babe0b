/*
 * Flat holder for one organisation's profile values. The all-args constructor takes arguments in
 * field declaration order, which ProfileDto.toBankDto follows. bnkPzn, bik and linkBik are
 * Integer, so they keep no leading zeros and may be null.
 */
package ru.ixravik.delta.psd.profile.model.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * Реквизиты организации профиля
 */
@Data
@Builder(toBuilder = true)
@AllArgsConstructor
public class BankDto {
    private String fname;
    private String ename;
    private Integer bnkPzn;
    private Integer bik;
    private Integer linkBik;
    private String realBik;
    private String regnom;
    private String inn;
    private String addr;
    private String okato;
    private String okpo;
    private String tu;
    private String ogrn;
    private String chiefName;
    private String chiefPos;
    private String accName;
    private String accPos;
    private String contName;
    private String contPos;
}
