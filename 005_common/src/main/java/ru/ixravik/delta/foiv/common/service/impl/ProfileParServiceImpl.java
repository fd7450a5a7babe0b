/*
 * Checks profile parameters before handing the lookup to ProfileService. Each typed interview
 * getter first rejects a parameter of the wrong type with MismatchedItvParType, then returns null
 * when the interview is unused. The string and sub-directory getters also return null when the
 * matching direction is locked. Bank getters check only the type. getCommItvPar chains these: it
 * reads the interview's kind, then fetches that kind's inbound or outbound path through
 * getItvStringPar, so all of that method's checks apply.
 */
package ru.ixravik.delta.foiv.common.service.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.foiv.common.enums.FoivItv;
import ru.ixravik.delta.foiv.common.enums.ItvDir;
import ru.ixravik.delta.foiv.common.enums.ItvSubDir;
import ru.ixravik.delta.foiv.common.profile.enums.BankPar;
import ru.ixravik.delta.foiv.common.profile.enums.CommKind;
import ru.ixravik.delta.foiv.common.profile.enums.ItvPar;
import ru.ixravik.delta.foiv.common.profile.exception.MismatchedItvParType;
import ru.ixravik.delta.foiv.common.service.ProfileParService;
import ru.ixravik.delta.foiv.common.service.ProfileService;

@Service
public class ProfileParServiceImpl implements ProfileParService {
    private static final Logger log = LoggerFactory.getLogger(ProfileParServiceImpl.class);

    /**
     * Injected by Spring; every method reads the profile only through it.
     */
    @Autowired
    ProfileService profileService;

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
    public String getItvStringPar(FoivItv foivItv, ItvPar itvPar)
            throws MismatchedItvParType {
        // The type check runs before any profile access, so a wrong parameter throws even for an
        // unused interview.
        if (!itvPar.isString()) {
            throw new MismatchedItvParType();
        }
        if (!profileService.isItvUsed(foivItv)) {
            return null;
        }

        // The lock checked belongs to the parameter's own direction, not to a direction given by
        // the caller.
        if (itvPar.getItvDir() == ItvDir.DIR_IN
            && profileService.isItvInLocked(foivItv)) {
            return null;
        }
        if (itvPar.getItvDir() == ItvDir.DIR_OUT
                && profileService.isItvOutLocked(foivItv)) {
            return null;
        }
        return profileService.getItvStringPar(foivItv, itvPar);
    }

    @Override
    public Boolean getItvBooleanPar(FoivItv foivItv, ItvPar itvPar)
            throws MismatchedItvParType {
        if (!itvPar.isBool()) {
            throw new MismatchedItvParType();
        }
        // Boolean parameters are filtered only by usage, not by the in or out lock.
        if (!profileService.isItvUsed(foivItv)) {
            return null;
        }

        return profileService.getItvBooleanPar(foivItv, itvPar);
    }

    @Override
    public CommKind getItvKindPar(FoivItv foivItv, ItvPar itvPar)
            throws MismatchedItvParType {
        // Only the ItvPar.KIND constant passes; any other parameter throws.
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
        // Here the direction comes from the inout argument. A direction other than DIR_IN or
        // DIR_OUT skips both lock checks.
        if (inout == ItvDir.DIR_IN
                && profileService.isItvInLocked(foivItv)) {
            return null;
        }
        if (inout == ItvDir.DIR_OUT
                && profileService.isItvOutLocked(foivItv)) {
            return null;
        }
        return profileService.getItvAfSubDir(foivItv, inout, subDir);
    }

    @Override
    public String getBankStringPar(BankPar bankPar) throws MismatchedItvParType {
        if(!bankPar.isStr()) {
            throw new MismatchedItvParType();
        }
        String value = profileService.getBankStringPar(bankPar);
        // A missing value becomes an empty string, so callers never get null here.
        return value != null ? value : "";
    }
    
    @Override
    public Integer getBankIntPar(BankPar bankPar) throws MismatchedItvParType {
        if(!bankPar.isInt()) {
            throw new MismatchedItvParType();
        }
        // Unlike the string getter, this passes a null from ProfileService straight through.
        return profileService.getBankIntPar(bankPar);
    }

    @Override
    public String getCommItvPar(FoivItv foivItv, ItvDir inout) {
        String path = null;
        CommKind kind = null;
        // Any inout other than DIR_IN selects the outbound parameter below.
        boolean isIn = inout == ItvDir.DIR_IN;

        try {
            kind = getItvKindPar(foivItv, ItvPar.KIND);
            // unused interview has no kind
            if (kind == null) {
                return null;
            }
            // Example: kind MAIL with DIR_IN reads MAILTAIN; the result is null if the direction
            // attached to that parameter is locked.
            switch (kind) {
                case DIR:
                    path = isIn
                            ? getItvStringPar(foivItv, ItvPar.DIRTAIN)
                            : getItvStringPar(foivItv, ItvPar.DIRTAOUT);
                    break;
                case MAIL:
                    path = isIn
                            ? getItvStringPar(foivItv, ItvPar.MAILTAIN)
                            : getItvStringPar(foivItv, ItvPar.MAILTAOUT);
                    break;
                case CAB:
                    path = isIn
                            ? getItvStringPar(foivItv, ItvPar.ROUTETAIN)
                            : getItvStringPar(foivItv, ItvPar.ROUTETAOUT);
                    break;
            }
            return path;
        } catch (MismatchedItvParType e) {
            log.error("MismatchedItvParType: for '{}'", foivItv.getId());
        }
        return null;
    }

}
