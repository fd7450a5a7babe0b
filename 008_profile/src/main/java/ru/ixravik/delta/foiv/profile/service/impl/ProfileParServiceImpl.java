/*
 * Checks parameter types and interface usage before passing reads on to the injected
 * ProfileService, holding no state of its own. Each typed getter first throws MismatchedItvParType
 * when the requested parameter is not of the getter's type. It then returns null when the
 * interface is unused, and string and subdirectory reads also return null when the in or out side
 * they concern is locked. getCommItvPar builds on getItvKindPar and getItvStringPar to choose the
 * in or out address for the communication kind. Bank string getters turn null into an empty
 * string.
 */
package ru.ixravik.delta.foiv.profile.service.impl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;
import ru.ixravik.delta.foiv.profile.enums.ItvSubDir;
import ru.ixravik.delta.foiv.profile.exception.MismatchedItvParType;
import ru.ixravik.delta.foiv.profile.model.enums.BankPar;
import ru.ixravik.delta.foiv.profile.model.enums.BankSysPar;
import ru.ixravik.delta.foiv.profile.model.enums.CommKind;
import ru.ixravik.delta.foiv.profile.model.enums.ItvPar;
import ru.ixravik.delta.foiv.profile.model.enums.SystemTu;
import ru.ixravik.delta.foiv.profile.service.ProfileParService;
import ru.ixravik.delta.foiv.profile.service.ProfileService;
import ru.ixravik.delta.foiv.profile.utility.ProfileUtil;

@Service
@Deprecated
public class ProfileParServiceImpl implements ProfileParService {

    private static final Logger log = LoggerFactory.getLogger(ProfileParServiceImpl.class);
    /**
     * Every read in this class goes through this service; the class only adds type, usage and lock
     * checks on top.
     */
    @Autowired ProfileService profileService;

    @Override
    public boolean isItvUsed(FoivItv foivItv) {
        return profileService.isItvUsed(foivItv);
    }

    @Override
    public boolean isItvInLocked(FoivItv foivItv) {
        return profileService.isItvInLocked(foivItv);
    }

    @Override
    public boolean isItvIOutLocked(FoivItv foivItv) {
        return profileService.isItvOutLocked(foivItv);
    }

    @Override
    public String getItvStringPar(FoivItv foivItv, ItvPar itvPar) throws MismatchedItvParType {
        // The type check runs before the usage check, so a wrong parameter type throws even for an
        // unused interface.
        if (!itvPar.isString()) {
            throw new MismatchedItvParType();
        }
        if (!profileService.isItvUsed(foivItv)) {
            return null;
        }
        // The direction comes from the parameter itself, and the two checks are separate ifs, so a
        // direction that reports both in and out returns null when either lock is set.
        if (itvPar.getItvDir().isIn()) {
            if (profileService.isItvInLocked(foivItv)) {
                return null;
            }
        }
        if (itvPar.getItvDir().isOut()) {
            if (profileService.isItvOutLocked(foivItv)) {
                return null;
            }
        }
        return profileService.getItvStringPar(foivItv, itvPar);
    }

    @Override
    public List<String> getItvListStringPar(FoivItv foivItv, ItvPar itvPar, String delimiter) throws MismatchedItvParType {
        // Same as the four-argument overload with trim set to false.
        return getItvListStringPar(foivItv, itvPar, delimiter, false);
    }

    @Override
    public List<String> getItvListStringPar(FoivItv foivItv, ItvPar itvPar, String delimiter, boolean trim) throws MismatchedItvParType {
        // The string is read through getItvStringPar, so the type, usage and lock checks apply
        // before ProfileUtil splits it on the delimiter.
        return ProfileUtil.getListFromString(getItvStringPar(foivItv, itvPar), delimiter, trim);
    }

    @Override
    public Boolean getItvBooleanPar(FoivItv foivItv, ItvPar itvPar) throws MismatchedItvParType {
        if (!itvPar.isBool()) {
            throw new MismatchedItvParType();
        }
        if (!profileService.isItvUsed(foivItv)) {
            return null;
        }
        // Unlike the string getter, no lock check is made here; the service's validated read may
        // force the value to false when the flags it depends on are off.
        return profileService.getItvBooleanParWithValidation(foivItv, itvPar);
    }

    @Override
    public CommKind getItvKindPar(FoivItv foivItv, ItvPar itvPar) throws MismatchedItvParType {
        // Only ItvPar.KIND is accepted; any other parameter throws.
        if (itvPar != ItvPar.KIND) {
            throw new MismatchedItvParType();
        }
        if (!profileService.isItvUsed(foivItv)) {
            return null;
        }
        return profileService.getItvKindPar(foivItv, itvPar);
    }

    @Override
    public String getItvAfSubDir(FoivItv foivItv, ItvDir inout, ItvSubDir subDir) {
        if (!profileService.isItvUsed(foivItv)) {
            return null;
        }
        // Same lock rules as getItvStringPar, but the direction is the caller's inout argument
        // rather than the parameter's own.
        if (inout.isIn()) {
            if (profileService.isItvInLocked(foivItv)) {
                return null;
            }
        }
        if (inout.isOut()) {
            if (profileService.isItvOutLocked(foivItv)) {
                return null;
            }
        }
        return profileService.getItvAfSubDir(foivItv, inout, subDir);
    }

    @Override
    public String getBankStringPar(BankPar bankPar) throws MismatchedItvParType {
        if (!bankPar.isStr()) {
            throw new MismatchedItvParType();
        }
        String value =  profileService.getBankStringPar(bankPar);
        // A missing bank string is returned as "" so callers need not null-check.
        return value != null? value: "";
    }

    @Override
    public Integer getBankIntPar(BankPar bankPar) throws MismatchedItvParType {
        if (!bankPar.isInt()) {
            throw new MismatchedItvParType();
        }
        // The integer is returned as the service gives it, with no default substituted.
        return profileService.getBankIntPar(bankPar);
    }

    @Override
    public String getBankSysStringPar(BankSysPar bankSysPar) throws MismatchedItvParType {
        if (!bankSysPar.isStr()) {
            throw new MismatchedItvParType();
        }
        String value = profileService.getBankSysStringPar(bankSysPar);
        return value != null? value: "";
    }

    @Override
    public SystemTu getBankSysSystemTuPar(BankSysPar bankSysPar) throws MismatchedItvParType {
        if (!bankSysPar.isSystemTu()) {
            throw new MismatchedItvParType();
        }
        return profileService.getBankSysSystemTuPar(bankSysPar);
    }

    @Override
    public String getCommItvPar(FoivItv foivItv, ItvDir inout) {
        CommKind kind = null;
        String res = null;
        boolean isIn = inout.isIn();
        try {
            // A null kind, which getItvKindPar returns for an unused interface, ends the lookup at
            // once.
            kind = getItvKindPar(foivItv, ItvPar.KIND);
            //ИТВ не используется
            if (kind == null) {
                return null;
            }
            // DIR maps to DIRTAIN/DIRTAOUT, MAIL to MAILTAIN/MAILTAOUT and CAB to
            // ROUTETAIN/ROUTETAOUT. Any other kind yields null. For example, kind MAIL with an out
            // direction reads MAILTAOUT, and gives null if the lock for that parameter's own
            // direction is set.
            switch (kind) {
                case DIR:
                    res = isIn? getItvStringPar(foivItv, ItvPar.DIRTAIN): getItvStringPar(foivItv, ItvPar.DIRTAOUT);
                    break;
                case MAIL:
                    res = isIn? getItvStringPar(foivItv, ItvPar.MAILTAIN): getItvStringPar(foivItv, ItvPar.MAILTAOUT);
                    break;
                case CAB:
                    res = isIn? getItvStringPar(foivItv, ItvPar.ROUTETAIN): getItvStringPar(foivItv, ItvPar.ROUTETAOUT);
                    break;
                default:
                    res = null;
            }
        } catch (MismatchedItvParType e) {
            log.error("MismatchedItvParType: for '{}'", foivItv.getId());
            res = null;
        }
        return res;
    }

}
