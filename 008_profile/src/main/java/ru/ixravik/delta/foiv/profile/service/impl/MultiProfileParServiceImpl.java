/*
 * Resolves per-participant ITV-channel profile parameters by loading the profile through the
 * injected MultiProfileService and reading values with ProfileUtil. Most typed getters reject a
 * parameter whose value type does not match with MismatchedItvParType. They then return null when
 * the FOIV is unused or, for string parameters, when the relevant direction is locked. The list,
 * boolean and communication-kind lookups reuse the string, raw boolean and usage/lock methods of
 * this class, so a single request loads the same profile by key several times. needReceiveDir and
 * needReceiveMail simply delegate to MultiProfileService.
 */
package ru.ixravik.delta.foiv.profile.service.impl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.foiv.common.utility.FileUtil;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.profile.dto.BankIds;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;
import ru.ixravik.delta.foiv.profile.enums.ItvSubDir;
import ru.ixravik.delta.foiv.profile.exception.MismatchedItvParType;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;
import ru.ixravik.delta.foiv.profile.model.Profile;
import ru.ixravik.delta.foiv.profile.model.enums.BankPar;
import ru.ixravik.delta.foiv.profile.model.enums.BankSysPar;
import ru.ixravik.delta.foiv.profile.model.enums.CommKind;
import ru.ixravik.delta.foiv.profile.model.enums.ItvPar;
import ru.ixravik.delta.foiv.profile.model.enums.SystemTu;
import ru.ixravik.delta.foiv.profile.service.MultiProfileParService;
import ru.ixravik.delta.foiv.profile.service.MultiProfileService;
import ru.ixravik.delta.foiv.profile.utility.ProfileUtil;

/**
 * Класс доступа к параметрам профилей участников СБИТ (канал ITV)
 */
@SuppressWarnings({"NullableProblems", "unused"})
@Service
public class MultiProfileParServiceImpl implements MultiProfileParService {

   private final static Logger log = LoggerFactory.getLogger(MultiProfileParServiceImpl.class);
   // Sole collaborator; every call here that takes a strict flag passes false.
   private final MultiProfileService multiProfileService;

   public MultiProfileParServiceImpl(MultiProfileService multiProfileService) {
      this.multiProfileService = multiProfileService;
   }

   @Override
   public boolean isBankBlocked(String strId) throws MultiProfileException, BankIdCheckException {
      // The key is checked non-strictly first; a null BankIds afterwards is treated as blocked, so
      // an unresolvable key never reports an unblocked bank.
      multiProfileService.checkProfileWithStrId(strId, false);
      BankIds bankId = multiProfileService.getBankIdByStrId(strId, false);
      if (bankId == null) {
         return true;
      }
      return bankId.isBlocked();
   }

   @Override
   public boolean isItvUsed(String strId, FoivItv foivItv) throws MultiProfileException {
      // This method and the two lock checks below are also called by the getters further down, and
      // each call reloads the profile.
      Profile profile = multiProfileService.getProfileDataByStrId(strId, false);
      return ProfileUtil.isItvUsed(profile, foivItv);
   }

   @Override
   public boolean isItvInLocked(String strId, FoivItv foivItv) throws MultiProfileException {
      Profile profile = multiProfileService.getProfileDataByStrId(strId, false);
      return ProfileUtil.isItvDirLocked(profile, foivItv, ItvDir.DIR_IN);
   }

   @Override
   public boolean isItvOutLocked(String strId, FoivItv foivItv) throws MultiProfileException {
      Profile profile = multiProfileService.getProfileDataByStrId(strId, false);
      return ProfileUtil.isItvDirLocked(profile, foivItv, ItvDir.DIR_OUT);
   }

   @Override
   public String getItvStringPar(
           String strId,
           FoivItv foivItv,
           ItvPar itvPar)
           throws MultiProfileException, MismatchedItvParType {

      // The profile is loaded before the type check, so if loading throws, that exception surfaces
      // ahead of MismatchedItvParType.
      Profile profile = multiProfileService.getProfileDataByStrId(strId, false);

      if (!itvPar.isString()) {
         throw new MismatchedItvParType();
      }

      if (!isItvUsed(strId, foivItv)) {
         return null;
      }

      // Direction gating: an IN parameter is hidden when inbound is locked and an OUT parameter
      // when outbound is locked. A BOTH parameter is hidden only when both directions are locked,
      // so with just inbound locked it is still returned.
      if (itvPar.getItvDir().isIn() && isItvInLocked(strId, foivItv)) {
         return null;
      }

      if (itvPar.getItvDir().isOut() && isItvOutLocked(strId, foivItv)) {
         return null;
      }

      if (itvPar.getItvDir().isBoth() && isItvInLocked(strId, foivItv) && isItvOutLocked(strId, foivItv)) {
         return null;
      }

      return ProfileUtil.getItvStringPar(profile, foivItv, itvPar);
   }

   @Override
   public List<String> getItvListStringPar(
           String strId,
           FoivItv foivItv,
           ItvPar itvPar,
           String delimiter)
           throws MultiProfileException, MismatchedItvParType {

      return getItvListStringPar(strId, foivItv, itvPar, delimiter, false);
   }

   @Override
   public List<String> getItvListStringPar(
           String strId,
           FoivItv foivItv,
           ItvPar itvPar,
           String delimiter,
           boolean trim)
           throws MultiProfileException, MismatchedItvParType {

      // A null from getItvStringPar (unused FOIV or locked direction) is passed on to
      // getListFromString together with the delimiter and trim flag.
      return ProfileUtil.getListFromString(getItvStringPar(strId, foivItv, itvPar), delimiter, trim);
   }

   // Reads the stored boolean with no usage or lock checks. The assert is only evaluated when
   // assertions are enabled; otherwise a null passes through to the caller.
   private Boolean getItvBooleanParRaw(String strId, FoivItv foivItv, ItvPar itvPar) throws MultiProfileException {
      Profile profile = multiProfileService.getProfileDataByStrId(strId, false);
      Boolean val = ProfileUtil.getItvBooleanPar(profile, foivItv, itvPar);
      assert val != null;
      return val;
   }

   @Override
   public Boolean getItvBooleanPar(String strId, FoivItv foivItv, ItvPar itvPar)
           throws MultiProfileException, MismatchedItvParType {

      if (!itvPar.isBool()) {
         throw new MismatchedItvParType();
      }

      if (!isItvUsed(strId, foivItv)) {
         return null;
      }

      // Unlike the string getter, no direction-lock check is made here. The two rules below can
      // only force the value to false, never to true.
      Boolean val = getItvBooleanParRaw(strId, foivItv, itvPar);

      // Example: a sign-contingent parameter stored as true returns false when SIGNUSED is false.
      if (itvPar.isSignContUsed() && !getItvBooleanParRaw(strId, foivItv, ItvPar.SIGNUSED)) {
         val = false;
      }

      if (itvPar.isAckUsed()) {
         // An ack-dependent parameter is false when the FOIV has no acknowledgement or SIGNUSED is
         // false; either condition alone is enough.
         if (!foivItv.hasAck() || !getItvBooleanParRaw(strId, foivItv, ItvPar.SIGNUSED)) {
            val = false;
         }
      }

      return val;
   }

   @Override
   public CommKind getItvKindPar(String strId, FoivItv foivItv, ItvPar itvPar)
           throws MultiProfileException, MismatchedItvParType {

      Profile profile = multiProfileService.getProfileDataByStrId(strId, false);

      // Only KIND is accepted. Lock flags are not consulted here, only whether the FOIV is used.
      if (itvPar != ItvPar.KIND) {
         throw new MismatchedItvParType();
      }

      if (!isItvUsed(strId, foivItv)) {
         return null;
      }

      return ProfileUtil.getItvKindPar(profile, foivItv, itvPar);
   }

   @Override
   public String getItvAfSubDir(
           String strId,
           FoivItv foivItv,
           ItvDir inout,
           ItvSubDir subDir) throws MultiProfileException {

      Profile profile = multiProfileService.getProfileDataByStrId(strId, false);

      if (!isItvUsed(strId, foivItv)) {
         return null;
      }

      // Only the single direction passed in is checked; the BOTH rule used by getItvStringPar does
      // not apply here.
      if (inout.isIn() && isItvInLocked(strId, foivItv)) {
         return null;
      }

      if (inout.isOut() && isItvOutLocked(strId, foivItv)) {
         return null;
      }

      // The AF path parameter matching the direction is read directly through ProfileUtil,
      // bypassing getItvStringPar. It is resolved by FileUtil and then combined with the requested
      // subdirectory type.
      String rootDir = FileUtil.resolvePath(ProfileUtil.getItvStringPar(profile, foivItv, ProfileUtil.getPathAfPar(inout)));
      return (ProfileUtil.getItvSubDir(rootDir, inout, subDir));
   }

   @Override
   public String getBankStringPar(
           String strId,
           BankPar bankPar)
           throws MultiProfileException, MismatchedItvParType {

      Profile profile = multiProfileService.getProfileDataByStrId(strId, false);
      if (!bankPar.isStr()) {
         throw new MismatchedItvParType();
      }

      String value = ProfileUtil.getBankStringPar(profile, bankPar);

      // A null value becomes an empty string, so callers receive "" for an unset string parameter.
      return value != null ? value : "";
   }

   @Override
   public Integer getBankIntPar(
           String strId,
           BankPar bankPar)
           throws MultiProfileException, MismatchedItvParType {

      Profile profile = multiProfileService.getProfileDataByStrId(strId, false);
      if (!bankPar.isInt()) {
         throw new MismatchedItvParType();
      }

      // Integers get no substitution, so an unset parameter comes back as null.
      return ProfileUtil.getBankIntPar(profile, (bankPar));
   }

   @Override
   public String getBankSysStringPar(String strId, BankSysPar bankSysPar)
           throws MultiProfileException, MismatchedItvParType {
      Profile profile = multiProfileService.getProfileDataByStrId(strId, false);
      if (!bankSysPar.isStr()) {
         throw new MismatchedItvParType();
      }

      String value = ProfileUtil.getBankSysStringPar(profile, bankSysPar);

      // Same empty-string substitution as getBankStringPar.
      return value != null ? value : "";
   }

   @Override
   public SystemTu getBankSysSystemTuPar(
           String strId,
           BankSysPar bankSysPar)
           throws MultiProfileException, MismatchedItvParType {

      Profile profile = multiProfileService.getProfileDataByStrId(strId, false);

      if (!bankSysPar.isSystemTu()) {
         throw new MismatchedItvParType();
      }

      return ProfileUtil.getBankSysSystemTuPar(profile, bankSysPar);
   }

   @Override
   public String getCommItvPar(
           String strId,
           FoivItv foivItv,
           ItvDir inout) throws MultiProfileException, MultiProfileException {

      // The direction decides which member of each in/out parameter pair is read below.
      boolean isIn = inout.isIn();

      try {
         // Returns null when the FOIV is unused, which ends the lookup early.
         CommKind kind = getItvKindPar(strId, foivItv, ItvPar.KIND);

         // ФОИВ не используется - вид взаимодействия не задан
         if (kind == null) {
            return null;
         }

         switch (kind) {
            case DIR:
               // The address is read through getItvStringPar, so its lock rules still apply and a
               // locked direction yields null even when a kind is set.
               return isIn ?
                          getItvStringPar(strId, foivItv, ItvPar.DIRTAIN) :
                          getItvStringPar(strId, foivItv, ItvPar.DIRTAOUT);
            case MAIL:
               return isIn ?
                          getItvStringPar(strId, foivItv, ItvPar.MAILTAIN) :
                          getItvStringPar(strId, foivItv, ItvPar.MAILTAOUT);
            case CAB:
               return isIn ?
                          getItvStringPar(strId, foivItv, ItvPar.ROUTETAIN) :
                          getItvStringPar(strId, foivItv, ItvPar.ROUTETAOUT);
            default:
               // Any kind other than DIR, MAIL or CAB has no associated address parameter.
               return null;
         }
      } catch (MismatchedItvParType mtp) {
         // A type mismatch from the fixed parameter choices above is logged with the FOIV id and
         // mapped to null instead of being thrown.
         log.error("MismatchedItvParType: for '{}'", foivItv.getId());
         return null;
      }
   }

   @Override
   public boolean needReceiveDir(String strId, FoivItv foivItv) throws MultiProfileException {
      // No local checks are made; the result comes entirely from MultiProfileService.
      return multiProfileService.needReceiveDir(strId, foivItv);
   }

   @Override
   public boolean needReceiveMail(String strId, FoivItv foivItv) throws MultiProfileException {
      return multiProfileService.needReceiveMail(strId, foivItv);
   }

}
