/*
 * Declares read access to profile parameters grouped as paths, templates, database connection and
 * banks. The path, template and connection groups each have a DTO getter plus two String lookups
 * keyed by an enum constant. Banks are reachable as a list, a count, or a single entry addressed
 * by an Integer bik or an int number. Every per-key lookup may throw the checked ProfileException.
 */
package ru.ixravik.delta.psd.profile.service;

import java.util.List;

import ru.ixravik.delta.psd.profile.exception.ProfileException;
import ru.ixravik.delta.psd.profile.model.dto.BankDto;
import ru.ixravik.delta.psd.profile.model.dto.DbConnDto;
import ru.ixravik.delta.psd.profile.model.dto.PathDto;
import ru.ixravik.delta.psd.profile.model.dto.ProfileDto;
import ru.ixravik.delta.psd.profile.model.dto.TmplDto;
import ru.ixravik.delta.psd.profile.model.enums.BankPar;
import ru.ixravik.delta.psd.profile.model.enums.DbConnPar;
import ru.ixravik.delta.psd.profile.model.enums.PathPar;
import ru.ixravik.delta.psd.profile.model.enums.TmplPar;

public interface ProfileParService {
    ProfileDto getProfilePars();

    PathDto getPathPars();

    String getPathPar(PathPar path) throws ProfileException;

    String getPathStrPar(PathPar path) throws ProfileException;

    TmplDto getTmplPars();

    String getTmplPar(TmplPar path) throws ProfileException;

    String getTmplStrPar(TmplPar path) throws ProfileException;

    DbConnDto getDbConnPars();

    String getDbConnPar(DbConnPar path) throws ProfileException;

    String getDbConnStrPar(DbConnPar path) throws ProfileException;

    List<BankDto> getBankParsList();

    int getBankParsNum();

    /**
     * bik is a boxed Integer while num is a primitive int, so only the bik lookup can be passed
     * null.
     */
    BankDto getBankParsByBik(Integer bik);

    BankDto getBankParsByNum(int num);

    String getBankParByBik(Integer bik, BankPar par) throws ProfileException;

    String getBankStrParByBik(Integer bik, BankPar par) throws ProfileException;

    /**
     * The declared Integer return type permits null, so callers that unbox the result into an int
     * should allow for it.
     */
    Integer getBankIntParByBik(Integer bik, BankPar par) throws ProfileException;

    String getBankParByNum(int num, BankPar par) throws ProfileException;

    String getBankStrParByNum(int num, BankPar par) throws ProfileException;

    Integer getBankIntParByNum(int num, BankPar par) throws ProfileException;

}
