/*
 * Declares building, serializing, validating and saving of a Profile. A Profile can be made from
 * PluginParams or created empty and rendered as a String array through getProfileXml. Checking
 * yields a list of ProfileUtil.CheckPar, a list of String messages or a boolean. Saving has
 * overloads that add flags for a schema file, for saving an invalid profile and for checking
 * files.
 */
package ru.ixravik.delta.psd.profile.service;

import java.util.List;

import ru.ixravik.delta.psd.profile.exception.ProfileException;
import ru.ixravik.delta.psd.profile.exception.ProfileWarnException;
import ru.ixravik.delta.psd.profile.model.BankList;
import ru.ixravik.delta.psd.profile.model.Profile;
import ru.ixravik.delta.psd.profile.model.dto.ProfileDto;
import ru.ixravik.delta.psd.profile.model.profile.PluginParams;
import ru.ixravik.delta.psd.profile.util.ProfileUtil;

public interface ProfileService {

    /**
     * Возвращает объект профиля с путями файлов
     */
    Profile getProfile();

    ProfileDto getProfileDto();

    /**
     * Returns a new Profile without declaring checked exceptions, whereas setProfileFromParams
     * returns nothing and may throw ProfileException.
     */
    Profile makeProfileFromParams(PluginParams pluginParams);

    void setProfileFromParams(PluginParams pluginParams) throws ProfileException;

    Profile getEmptyProfile() throws ProfileException;

    BankList getEmptyBankList();

    String[] getProfileXml() throws ProfileException;

    String[] getProfileXml(Profile profile) throws ProfileException;

    /**
     * Two checked exception types are declared, so callers can handle ProfileWarnException apart
     * from ProfileException.
     */
    void saveProfile(Profile profile) throws ProfileException, ProfileWarnException;

    void saveProfile(Profile profile, boolean profileSchemaFileEnable) throws ProfileException, ProfileWarnException;

    void saveProfile(Profile profile, boolean saveInvalidProfile, boolean checkFiles) throws ProfileException, ProfileWarnException;

    List<ProfileUtil.CheckPar> checkProfile(Profile profile, boolean withWarn, boolean checkFiles);

    List<String> checkProfile(Profile profile);

    boolean checkProfileToLog(Profile profile);
}
