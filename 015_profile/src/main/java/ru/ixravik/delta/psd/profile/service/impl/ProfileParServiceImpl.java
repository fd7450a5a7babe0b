/*
 * Gives read access to profile parameters held by a ProfileService. Whole sections come from
 * getProfileDto through its clone helpers, while single values are read from the model returned by
 * getProfile. Each single-value getter first rejects a null key. The Str and Int variants then
 * check that the enum marks the parameter as that type, and only after that read the value.
 * Failures raise ProfileException with a formatted message, and bank values are reached either by
 * bik or by list position bounded by getBankParsNum.
 */
package ru.ixravik.delta.psd.profile.service.impl;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.psd.profile.exception.ProfileException;
import ru.ixravik.delta.psd.profile.model.Bank;
import ru.ixravik.delta.psd.profile.model.dto.BankDto;
import ru.ixravik.delta.psd.profile.model.dto.DbConnDto;
import ru.ixravik.delta.psd.profile.model.dto.PathDto;
import ru.ixravik.delta.psd.profile.model.dto.ProfileDto;
import ru.ixravik.delta.psd.profile.model.dto.TmplDto;
import ru.ixravik.delta.psd.profile.model.enums.BankPar;
import ru.ixravik.delta.psd.profile.model.enums.DbConnPar;
import ru.ixravik.delta.psd.profile.model.enums.PathPar;
import ru.ixravik.delta.psd.profile.model.enums.TmplPar;
import ru.ixravik.delta.psd.profile.service.ProfileParService;
import ru.ixravik.delta.psd.profile.service.ProfileService;

@Service
public class ProfileParServiceImpl implements ProfileParService {
  private static final Logger log = LoggerFactory.getLogger(ProfileParServiceImpl.class);

  /**
   * Message templates for ProfileException. Their %s receives the enum title, except for the bank
   * messages, which receive the bik or the position.
   */
  final String NOPATHPAR = "Идентификатор параметра пути к каталогам не задан";
  final String NOPATHPARSTR = "Параметр пути к каталогам \'%s\' не строковый";

  final String NOTMPLPAR = "Идентификатор параметра шаблонов файлов не задан";
  final String NOTMPLPARSTR = "Параметр шаблонов файлов \'%s\' не строковый";

  final String NODBCONNPAR = "Идентификатор параметра соединения с БД не задан";
  final String NODBCONNPARSTR = "Параметр соединения с БД \'%s\' не строковый";

  final String NOBANKBIK = "Код КО не задан";
  /**
   * Formatted with the requested bik, so bik 123 yields the message with '123' inserted.
   */
  final String NOBANKBIKFIND = "КО с кодом \'%s\' в профиле не существует";
  /**
   * Formatted with the rejected position, including negative values such as -1.
   */
  final String NOBANKNUM = "Некорректный номер описания КО в профиле \'%s\'";
  final String NOBANKPAR = "Идентификатор реквизита КО не задан";
  final String NOBANKPARSTR = "Реквизит КО \'%s\' не строковый";
  final String NOBANKPARINT = "Реквизит КО \'%s\' не целочисленный";

  /**
   * Every read delegates to this service and nothing is cached in this class, so each call sees
   * whatever profile the service holds at that moment.
   */
  final ProfileService profileService;

  public ProfileParServiceImpl(ProfileService profileService) {
    this.profileService = profileService;
  }

  @Override
  public ProfileDto getProfilePars() {
    return profileService.getProfileDto().deepClone();
  }

  @Override
  public PathDto getPathPars() {
    return profileService.getProfileDto().pathClone();
  }

  @Override
  public String getPathPar(PathPar pathPar) throws ProfileException {
    if (pathPar == null) {
      throw new ProfileException(NOPATHPAR);
    }
    // Unlike getPathStrPar there is no type check, so any non-null PathPar is looked up.
    return profileService.getProfile().getPath().getPar(pathPar);
  }

  @Override
  public String getPathStrPar(PathPar pathPar) throws ProfileException {
    if (pathPar == null) {
      throw new ProfileException(NOPATHPAR);
    }
    // The type guard runs before the lookup, so a non-string key fails even if a value exists for
    // it.
    if (!pathPar.isStr()) {
      throw new ProfileException(String.format(NOPATHPARSTR, pathPar.getTitle()));
    }
    return profileService.getProfile().getPath().getPar(pathPar);
  }

  @Override
  public TmplDto getTmplPars() {
    return profileService.getProfileDto().tmplClone();
  }

  @Override
  public String getTmplPar(TmplPar tmplPar) throws ProfileException {
    if (tmplPar == null) {
      throw new ProfileException(NOTMPLPAR);
    }
    return profileService.getProfile().getTmpl().getPar(tmplPar);
  }

  @Override
  public String getTmplStrPar(TmplPar tmplPar) throws ProfileException {
    if (tmplPar == null) {
      throw new ProfileException(NOTMPLPAR);
    }
    // Same order as the path getters: null check, then string check, then read.
    if (!tmplPar.isStr()) {
      throw new ProfileException(String.format(NOTMPLPARSTR, tmplPar.getTitle()));
    }
    return profileService.getProfile().getTmpl().getPar(tmplPar);
  }

  @Override
  public DbConnDto getDbConnPars() {
    return profileService.getProfileDto().dbConnClone();
  }

  @Override
  public String getDbConnPar(DbConnPar dbConnPar) throws ProfileException {
    if (dbConnPar == null) {
      throw new ProfileException(NODBCONNPAR);
    }
    return profileService.getProfile().getDbConn().getPar(dbConnPar);
  }

  @Override
  public String getDbConnStrPar(DbConnPar dbConnPar) throws ProfileException {
    if (dbConnPar == null) {
      throw new ProfileException(NODBCONNPAR);
    }
    // Same order as the path getters: null check, then string check, then read.
    if (!dbConnPar.isStr()) {
      throw new ProfileException(String.format(NODBCONNPARSTR, dbConnPar.getTitle()));
    }
    return profileService.getProfile().getDbConn().getPar(dbConnPar);
  }

  @Override
  public List<BankDto> getBankParsList() {
    return profileService.getProfileDto().banksClone();
  }

  @Override
  public int getBankParsNum() {
    return profileService.getProfileDto().banksNum();
  }

  @Override
  public BankDto getBankParsByBik(Integer bik) {
    // No null check on bik here, unlike the single-value bank getters; the value goes straight to
    // bankCloneByBik.
    return profileService.getProfileDto().bankCloneByBik(bik);
  }

  @Override
  public BankDto getBankParsByNum(int num) {
    // Out-of-range positions return null instead of throwing. With three banks, num 2 reaches
    // bankCloneByNum(2), while num 3 or -1 returns null.
    return (num >= 0 && num < getBankParsNum())
        ? profileService.getProfileDto().bankCloneByNum(num)
        : null;
  }

  @Override
  public String getBankParByBik(Integer bik, BankPar bankPar) throws ProfileException {
    if (bik == null) {
      throw new ProfileException(NOBANKBIK);
    }
    if (bankPar == null) {
      throw new ProfileException(NOBANKPAR);
    }
    // Linear scan where the first match wins, so duplicate biks resolve to the earliest bank in
    // the list. Objects.equals compares Integer values rather than references, which matters for
    // biks outside the -128..127 boxing cache.
    Optional<Bank> bank =
        profileService.getProfile().getBanks().getValue().stream()
            .filter(b -> (Objects.equals(b.getBik().getValue(), bik)))
            .findFirst();
    // An unknown bik is an error here, whereas getBankParsByBik hands the lookup to the DTO.
    if (bank.isEmpty()) {
      throw new ProfileException(String.format(NOBANKBIKFIND, bik));
    }
    return bank.get().getPar(bankPar);
  }

  @Override
  public String getBankStrParByBik(Integer bik, BankPar bankPar) throws ProfileException {
    if (bik == null) {
      throw new ProfileException(NOBANKBIK);
    }
    if (bankPar == null) {
      throw new ProfileException(NOBANKPAR);
    }
    // The type check precedes the lookup, so a wrong-type key is reported even when the bik does
    // not exist.
    if (!bankPar.isStr()) {
      throw new ProfileException(String.format(NOBANKPARSTR, bankPar.getTitle()));
    }
    Optional<Bank> bank =
        profileService.getProfile().getBanks().getValue().stream()
            .filter(b -> (Objects.equals(b.getBik().getValue(), bik)))
            .findFirst();
    if (bank.isEmpty()) {
      throw new ProfileException(String.format(NOBANKBIKFIND, bik));
    }
    // getStringPar is used instead of getPar, the only difference from getBankParByBik besides the
    // isStr guard.
    return bank.get().getStringPar(bankPar);
  }

  @Override
  public Integer getBankIntParByBik(Integer bik, BankPar bankPar) throws ProfileException {
    if (bik == null) {
      throw new ProfileException(NOBANKBIK);
    }
    if (bankPar == null) {
      throw new ProfileException(NOBANKPAR);
    }
    // Integer parameters are guarded by isInt and read through getIntegerPar, which returns the
    // boxed Integer declared by this method.
    if (!bankPar.isInt()) {
      throw new ProfileException(String.format(NOBANKPARINT, bankPar.getTitle()));
    }
    Optional<Bank> bank =
        profileService.getProfile().getBanks().getValue().stream()
            .filter(b -> (Objects.equals(b.getBik().getValue(), bik)))
            .findFirst();
    if (bank.isEmpty()) {
      throw new ProfileException(String.format(NOBANKBIKFIND, bik));
    }
    return bank.get().getIntegerPar(bankPar);
  }

  @Override
  public String getBankParByNum(int num, BankPar bankPar) throws ProfileException {
    // The range check comes first, so an out-of-range num with a null bankPar reports the position
    // error rather than the missing-parameter error. For example, num -1 formats NOBANKNUM with
    // -1.
    if (num >= 0 && num < getBankParsNum()) {
      if (bankPar == null) {
        throw new ProfileException(NOBANKPAR);
      }
      // Reaching this line requires 0 <= num < getBankParsNum(), so get(num) is called only with a
      // position inside that bound.
      return profileService.getProfile().getBanks().getValue().get(num).getPar(bankPar);
    } else {
      throw new ProfileException(String.format(NOBANKNUM, num));
    }
  }

  @Override
  public String getBankStrParByNum(int num, BankPar bankPar) throws ProfileException {
    if (num >= 0 && num < getBankParsNum()) {
      if (bankPar == null) {
        throw new ProfileException(NOBANKPAR);
      }
      // Checked after the range test and null test, following the same precedence as
      // getBankParByNum.
      if (!bankPar.isStr()) {
        throw new ProfileException(String.format(NOBANKPARSTR, bankPar.getTitle()));
      }
      return profileService.getProfile().getBanks().getValue().get(num).getStringPar(bankPar);
    } else {
      throw new ProfileException(String.format(NOBANKNUM, num));
    }
  }

  @Override
  public Integer getBankIntParByNum(int num, BankPar bankPar) throws ProfileException {
    if (num >= 0 && num < getBankParsNum()) {
      if (bankPar == null) {
        throw new ProfileException(NOBANKPAR);
      }
      // Same precedence for integer parameters: range, then null, then isInt, before reading
      // through getIntegerPar.
      if (!bankPar.isInt()) {
        throw new ProfileException(String.format(NOBANKPARINT, bankPar.getTitle()));
      }
      return profileService.getProfile().getBanks().getValue().get(num).getIntegerPar(bankPar);
    } else {
      throw new ProfileException(String.format(NOBANKNUM, num));
    }
  }
}
