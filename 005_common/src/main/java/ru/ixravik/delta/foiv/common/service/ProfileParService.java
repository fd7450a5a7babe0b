/*
 * Contract for reading interview and bank-block parameters of the profile, plus a way to resolve
 * an interview's communication path. The typed getters declare MismatchedItvParType, which
 * ProfileParServiceImpl throws when the parameter's type does not match the getter. In that
 * implementation the interview getters also return null for an unused interview.
 */
package ru.ixravik.delta.foiv.common.service;

import ru.ixravik.delta.foiv.common.enums.FoivItv;
import ru.ixravik.delta.foiv.common.enums.ItvDir;
import ru.ixravik.delta.foiv.common.enums.ItvSubDir;
import ru.ixravik.delta.foiv.common.profile.enums.BankPar;
import ru.ixravik.delta.foiv.common.profile.enums.CommKind;
import ru.ixravik.delta.foiv.common.profile.enums.ItvPar;
import ru.ixravik.delta.foiv.common.profile.exception.MismatchedItvParType;

public interface ProfileParService {
    boolean isItvUsed(FoivItv foivItv);

    boolean isItvInLocked(FoivItv foivItv);

    boolean isItvIOutLocked(FoivItv foivItv);

    String getItvStringPar(FoivItv foivItv, ItvPar itvPar) throws MismatchedItvParType;

    Boolean getItvBooleanPar(FoivItv foivItv, ItvPar itvPar) throws MismatchedItvParType;

    CommKind getItvKindPar(FoivItv foivItv, ItvPar itvPar) throws MismatchedItvParType;

    String getItvAfSubDir(FoivItv foivItv, ItvDir inout, ItvSubDir subDir);

    String getBankStringPar(BankPar bankPar) throws MismatchedItvParType;
    
    Integer getBankIntPar(BankPar bankPar) throws MismatchedItvParType;

    String getCommItvPar(FoivItv foivItv, ItvDir inout);
}
