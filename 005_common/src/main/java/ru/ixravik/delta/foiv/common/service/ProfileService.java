package ru.ixravik.delta.foiv.common.service;

import java.io.IOException;
import java.io.InputStream;

import ru.ixravik.delta.foiv.common.enums.FoivItv;
import ru.ixravik.delta.foiv.common.enums.ItvDir;
import ru.ixravik.delta.foiv.common.enums.ItvSubDir;
import ru.ixravik.delta.foiv.common.profile.Profile;
import ru.ixravik.delta.foiv.common.profile.enums.BankPar;
import ru.ixravik.delta.foiv.common.profile.enums.CommKind;
import ru.ixravik.delta.foiv.common.profile.enums.ItvPar;
import ru.ixravik.delta.foiv.common.profile.exception.ProfileException;
import ru.ixravik.delta.foiv.common.profile.exception.ProfileWarnException;

/**
 * Holds the profile and answers parameter reads. The getters return the current value or the
 * default.
 */
public interface ProfileService {

    /**
     * Two distinct exceptions let callers treat a warning separately from a failed update.
     */
    void updateProfile(Profile profile) throws ProfileException, ProfileWarnException;

    /**
     * The caller owns the returned stream and has to close it.
     */
    InputStream getProfileTemplate() throws IOException;

    /**
     * Returns the profile as JSON text, not as a parsed object.
     */
    String getProfileJSON();

    /**
     * Возвращает значение параметра по его коду.
     * 
     * @param bankPar - код параметра блока bank (см. BankPar)
     * @return - текущее значение параметра или дефолтное
     */
    String getBankPar(BankPar bankPar);

    /**
     * Возвращает значение параметра по его коду.
     * 
     * @param  bankPar - код параметра блока bank (см. BankPar)
     * @return - текущее значение параметра типа STR или дефолтное
     */
    String getBankStringPar(BankPar bankPar);

    /**
     * Возвращает значение параметра по его коду.
     * 
     * @param  bankPar - код параметра блока bank (см. BankPar)
     * @return - текущее значение параметра типа INT или дефолтное
     */
    Integer getBankIntPar(BankPar bankPar);

    /**
     * ProfileParServiceImpl checks this before reading any interview parameter.
     */
    boolean isItvUsed(FoivItv foivItv);

    /**
     * Возвращает признак блокировки интервью на входящие документы
     * 
     * @param foivItv - код интервью
     * @return - true / false
     */
    boolean isItvInLocked(FoivItv foivItv);
    /**
     * Возвращает признак блокировки интервью на исходящие документы
     * 
     * @param foivItv - код интервью
     * @return - true / false
     */
    boolean isItvOutLocked(FoivItv foivItv);
    /**
     * Возвращает значение параметра по паре (интервью, код).
     * 
     * @param foivItv - код интервью
     * @param itvPar - код параметра блока interviews (см. ItvPar)
     * @return - текущее значение параметра или дефолтное
     */
    String getItvPar(FoivItv foivItv, ItvPar itvPar);
    /**
     * Возвращает значение параметра по паре (интервью, код).
     * 
     * @param foivItv - код интервью
     * @param itvPar - код параметра блока interviews (см. ItvPar и ParType)
     * @return - текущее значение параметра типа STR или дефолтное
     */
    String getItvStringPar(FoivItv foivItv, ItvPar itvPar);

    /**
     * Возвращает значение параметра по паре (интервью, код).
     * 
     * @param foivItv - код интервью
     * @param itvPar - код параметра блока interviews (см. ItvPar и ParType)
     * @return - текущее значение параметра типа BOOL или дефолтное
     */
    Boolean getItvBooleanPar(FoivItv foivItv, ItvPar itvPar);

    /**
     * Возвращает значение параметра по паре (интервью, код).
     * 
     * @param foivItv - код интервью
     * @param itvPar - код параметра блока interviews (см. ItvPar и ParType.KIND)
     * @return - текущее значение параметра типа KIND или дефолтное
     */
    CommKind getItvKindPar(FoivItv foivItv, ItvPar itvPar);
    /**
     * Возвращает значение параметра по паре (интервью, код).
     * 
     * @param foivItv - код интервью
     * @param inout - направление (см. ItvDir)
     * @param subDir - код параметра внутри блока (см. ItvSubDir)
     * @return - текущее значение параметра типа STR или дефолтное
     */
    String getItvAfSubDir(FoivItv foivItv, ItvDir inout, ItvSubDir subDir);

}
