/*
 * Keeps the main and reserve multi-branch profiles in memory, loads them from their XML files at
 * startup, and handles add, update, delete and import requests by changing the in-memory instance
 * and rewriting the matching file. Lookups and changes pick one of the two instances through getMP
 * by a reserve flag. Main lookups also see a single deferred profile, held aside by
 * saveDeferredProfile until cleanDeferredProfile. Loading the main profile can migrate an older
 * single-profile file, blocks profiles without a system TU parameter and locks conflicting
 * exchange directions. It can also stop the application when stored data belongs to branches
 * absent from the profile, and changes and problems are recorded through LoggerService and
 * ErrorService.
 */
package ru.ixravik.delta.foiv.profile.service.impl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;
import org.w3c.dom.Element;

import ru.ixravik.delta.foiv.common.dto.ErrorMessage;
import ru.ixravik.delta.foiv.common.dto.OperationData;
import ru.ixravik.delta.foiv.common.dto.SignKeyData;
import ru.ixravik.delta.foiv.common.dto.SuspendedTid;
import ru.ixravik.delta.foiv.common.enums.ErrorLevel;
import ru.ixravik.delta.foiv.common.events.ProfileUpdateDto;
import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.EventStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.DataService;
import ru.ixravik.delta.foiv.common.service.ErrorService;
import ru.ixravik.delta.foiv.common.service.ProcessConfigService;
import ru.ixravik.delta.foiv.common.utility.MailUtil;
import ru.ixravik.delta.foiv.common.utility.XmlUtil;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.common.utility.exception.XmlException;
import ru.ixravik.delta.foiv.profile.dto.BankActiveItvDto;
import ru.ixravik.delta.foiv.profile.dto.BankIds;
import ru.ixravik.delta.foiv.profile.dto.BanksItvDto;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileWarnException;
import ru.ixravik.delta.foiv.profile.exception.ProfileException;
import ru.ixravik.delta.foiv.profile.model.MultiProfile;
import ru.ixravik.delta.foiv.profile.model.Profile;
import ru.ixravik.delta.foiv.profile.model.enums.BankSysPar;
import ru.ixravik.delta.foiv.profile.model.enums.ItvPar;
import ru.ixravik.delta.foiv.profile.model.enums.SystemTu;
import ru.ixravik.delta.foiv.profile.service.MultiProfileService;
import ru.ixravik.delta.foiv.profile.service.ProfileService;
import ru.ixravik.delta.foiv.profile.utility.MultiProfileUtil;
import ru.ixravik.delta.foiv.profile.utility.ProfileUtil;
import ru.ixravik.delta.foiv.shellapi.service.LoggerService;
import ru.ixravik.delta.foiv.shellapi.service.ShellService;

@Service
@DependsOn("profileService")
public class MultiProfileServiceImpl implements MultiProfileService {
    private static final Logger log = LoggerFactory.getLogger(MultiProfileServiceImpl.class);

    /**
     * Classpath resource, opened anew by getMultiProfileTemplate each time a multi-profile is
     * serialized to XML.
     */
    static final String MULTIPROFILE_DEF_PATH = "/xml/multi-profile-foiv-def.xml";
    
    /**
     * Classpath resource whose root element is parsed before each serialization and passed to
     * MultiProfileUtil.multiProfileToXml together with the template.
     */
    static final String PROFILE_DEF_M_PATH = "/xml/profile-foiv-def-m.xml";

    /**
     * Format strings for log events and action results; each takes its arguments in placeholder
     * order, e.g. FILE_UPDATED takes an absolute path and PAR_ERROR takes a branch id and a count.
     */
    static final String FILE_NOT_FOUND = "Файл профиля '%s' не найден";
    static final String FILE_LOADED = "Файл профиля '%s' загружен";
    static final String FILE_UPDATED = "Файл профиля '%s' обновлен";

    static final String READ_ERR = "Ошибка чтения файла профиля: %s";
    static final String READ_ERR_RES = "Ошибка чтения файла резервного профиля: %s";
    static final String INVALID_ERR = "Некорректный файл профиля: %s";
    static final String INVALID_ERR_RES = "Некорректный файл резервного профиля: %s";
    static final String READ_ERR_OLD = "Ошибка чтения старого файла профиля: %s";
    static final String INVALID_ERR_OLD = "Некорректный старый файл профиля: %s";
    static final String BANK_BLOCKED = "Профиль филиала '%s' не активен (заблокирован)";
    static final String NO_SYSTEMTU = "В профиле филиала '%s' не установлен параметр системы ТУ, профиль заблокирован";

    static final String DIR_LOCKED = "В профиле филиала '%s' для ИТВ '%s' обнаружены совпадение путей, " +
            "направление обмена '%s' заблокировано";

    static final String PAR_ERROR = "Предупреждений для профиля филиала '%s': %d";
    static final String CHECK_ERROR = "Ошибка при проверке профиля филиала '%s': %s";
    static final String LOADED = "Профиль загружен, филиалов: %d";
    static final String LOADED_RES = "Резервный профиль загружен, филиалов: %d";
    static final String DELETE = "Удаление профиля филиала '%s'";
    static final String DELETE_RES = "Удаление резервного профиля филиала '%s'";
    static final String DELETED = "Профиль филиала '%s' удален";
    static final String DELETED_RES = "Резервный профиль филиала '%s' удален";
    static final String DELETED_ERROR = "Ошибка при удалении профиля филиала '%s': %s";
    static final String DELETED_RES_ERROR = "Ошибка при удалении резервного профиля филиала '%s': %s";
    static final String NEW = "Добавление профиля филиала '%s'";
    static final String NEW_RES = "Добавление резервного профиля филиала '%s'";
    static final String ADDED = "Профиль филиала '%s' добавлен";
    static final String ADDED_RES = "Резервный профиль филиала '%s' добавлен";
    static final String UPDATE = "Обновление описаний профиля филиала '%s'";
    static final String UPDATE_RES = "Обновление описаний резервного профиля филиала '%s'";
    static final String UPDATE_WITH_ID = "Обновление описаний профиля филиала '%s', идентификатор изменен на '%s'";
    static final String UPDATE_RES_WITH_ID = "Обновление описаний резервного профиля филиала '%s'," +
            " идентификатор изменен на '%s'";
    static final String UPDATED = "Профиль филиала '%s' обновлен";
    static final String UPDATED_RES = "Резервный профиль филиала '%s' обновлен";
    static final String UPDATED_ERROR = "Ошибка при обновлении профиля филиала '%s': %s";
    static final String UPDATED_RES_ERROR = "Ошибка при обновлении резервного профиля филиала '%s': %s";

    static final String IMPORT_ERROR_TO_FILE = "Ошибка при импорте профиля в файл '%s'";
    static final String IMPORT_ERROR_FROM_FILE = "Ошибка при импорте файла профиля '%s'";
    static final String IMPORT_OK = "Файл профиля '%s' импортирован в основной профиль";
    static final String IMPORT_UPDATE_RES = "Резервный профиль обновлен на импортированный";
    static final String IMPORT_OK_RES = "Файл профиля '%s' импортирован в резервный профиль";

    static final String ITV_ENABLED = "Для профиля филиала '%s' разрешена обработка ИТВ: %s";

    static final String EXTRA_DATA_FOUND = "Обнаружены обработанные данные для филиала '%s', " +
            "отсутствующего в текущем профиле";
    static final String EXTRA_CONFIG_ACCESS_FOUND = "Обнаружены конфигурационные данные назначения прав " +
            "для филиала '%s', отсутствующего в текущем профиле";
    static final String EXTRA_CONFIG_FOIV_FOUND = "Обнаружены конфигурационные данные разрешений обработки " +
            "ИТВ для филиала '%s', отсутствующего в текущем профиле";

    static final String EXTRA_CONFIG_CLEAN = "Конфигурационные данные отсутствующих в профиле филиалов удалены";
    static final String EXTRA_CONFIG_KEEP = "Конфигурационные данные отсутствующих в профиле филиалов оставлены без изменений";
    static final String EXTRA_CONFIG_DELETE_ERROR = "Ошибка при удалении конфигурационных данных отсутствующих в профиле филиалов: %s";

    /**
     * The *1 texts go to the local log as a plain warning in shutdown. The formatted ABORT_* texts
     * are shown framed, registered as errors and written as the action result.
     */
    static final String ABORT_EXTRA_DATA1 = "loadMultiProfile extra data found, abort starting";
    static final String ABORT_EXTRA_DATA = "Обнаружены обработанные данные для филиалов, отсутствующих в текущем профиле: %s. Расширение остановлено";
    static final String ABORT_EXTRA_CONFIG1 = "loadMultiProfile extra config data found, abort starting";
    static final String ABORT_EXTRA_CONFIG = "Обнаружены конфигурационные данные для филиалов, отсутствующих в текущем профиле: %s/%s. Расширение остановлено";

    /**
     * Source name passed with every event this class logs.
     */
    static final String EVENT_SRC = "Многофилиальный профиль";

    /**
     * Field-injected because shutdown needs the context to close it through
     * SpringApplication.exit.
     */
    @Autowired
    private ApplicationContext applicationContext;

    private final ConfigService configService;

    private final ShellService shellService;

    private final ProcessConfigService processConfigService;

    private final ProfileService profileService;

    private final LoggerService loggerService;

    private final DataService dataService;

    private final ErrorService errorService;

    /**
     * Main multi-profile. It is assigned by loadMultiProfile at startup or by setMultiProfile, and
     * getMP creates it lazily if it is still null.
     */
    private MultiProfile multiProfile;

    /**
     * Reserve multi-profile. It is assigned by loadMultiProfile and replaced as a whole by a
     * reserve import.
     */
    private MultiProfile reserveMultiProfile;

    /**
     * Id of the one branch whose profile is held aside; null means nothing is deferred. It is
     * always set and cleared together with deferredProfile.
     */
    private String deferredProfileStrId = null;

    /**
     * Profile captured by saveDeferredProfile. Main lookups for the deferred id return it instead
     * of asking the multi-profile.
     */
    private Profile deferredProfile = null;

    /**
     * Read once in init. Its negation is passed to the parameter checks as the directory-creation
     * flag.
     */
    private boolean disableCreateDir = false;

    public MultiProfileServiceImpl(ConfigService configService,
                                   ShellService shellService,
                                   ProcessConfigService processConfigService,
                                   ProfileService profileService,
                                   LoggerService loggerService,
                                   DataService dataService,
                                   ErrorService errorService) {
        this.configService = configService;
        this.shellService = shellService;
        this.processConfigService = processConfigService;
        this.profileService = profileService;
        this.loggerService = loggerService;
        this.dataService = dataService;
        this.errorService = errorService;
    }

    /**
     * The flag must be read before loading, because loadMultiProfile passes !disableCreateDir to
     * checkParAtInit. The main profile loads first, so its startup checks and any shutdown run
     * before the reserve is touched.
     */
    @PostConstruct
    public void init() {
        this.disableCreateDir = configService.getDeltaFoivConfigBooleanValue("dir.create.disable");

        loadMultiProfile(false);
        loadMultiProfile(true);
    }

    @Override
    public BankIds getBankIdByStrId(String strId, boolean reserve) throws BankIdCheckException {
        // Only main lookups consult the deferred profile. For it, a fresh unblocked BankIds is
        // built from the held profile, whatever the multi-profile now holds for that id.
        if (!reserve) {
            if (isDeferred(strId)) return new BankIds(deferredProfile, false);
        }
        return getMP(reserve).getBankIds(strId);
    }

    @Override
    public List<BankIds> getBankIds(boolean reserve) {
        return getMP(reserve).getBankIds();
    }

    @Override
    public List<BanksItvDto> getBanksItvDto(boolean reserve) {
        return getMP(reserve).getBanksItvDtos();
    }

    @Override
    public BankActiveItvDto getBankActiveItvDto(BankIds bankIds,
                                                Collection<String> activeItvs,
                                                Collection<SuspendedTid> suspendedTids)
            throws MultiProfileException {
        // Always reads the main profile by integer id. The result combines the branch ids, its
        // system TU parameter and the ITV ids the profile uses with the caller's active ITVs and
        // suspended tids.
        Profile profile = getProfileByIds(bankIds, false);
        return new BankActiveItvDto(bankIds,
                profile.getBankSys().getSystemTuPar(BankSysPar.SYSTU),
                ProfileUtil.getUsedItvId(profile),
                activeItvs, suspendedTids);
    }

    @Override
    public String[] getValidAdminMails(MultiProfile multiProfile, String strId) {
        // Takes the admin mail value from the given multi-profile, or from the main one when it is
        // null, and keeps only the addresses MailUtil accepts after splitting on commas. An
        // unknown id is logged and yields null instead of an exception. Passing the instance lets
        // loadMultiProfile query one that is not yet published.
        String mails;
        try {
            Profile profile = (multiProfile != null)? multiProfile.getProfile(strId) :
                    getProfileByStrId(strId, false);
            mails = profile.getBankSys().getMailAdmin().getValue();
            return MailUtil.getValidMailList(mails, ",", true).toArray(String[]::new);
        } catch (MultiProfileException e) {
            log.warn("getValidAdminMails invalid strId: {}", strId);
        }
        return null;
    }

    @Override
    public boolean hasValidAdminMails(String strId) {
        // True only when the main profile has at least one valid address; an unknown id and an
        // empty list both give false.
        String[] mails = getValidAdminMails(null, strId);
        return (mails != null && mails.length > 0);
    }

    @Override
    public Profile getProfileByIds(BankIds bankIds, boolean reserve)
            throws MultiProfileException {
        // Looks up by the integer id, not the string id, and ignores the deferred profile.
        if (bankIds != null) {
            return getMP(reserve).getProfile(bankIds.getIntId());
        }
        throw new MultiProfileException("Не задан идентификатор профиля филиала");
    }

    @Override
    public void checkProfileWithStrId(String strId, boolean reserve) throws MultiProfileException {
        // For the main profile, a deferred id counts as existing.
        if (!isProfileWithStrId(strId, reserve)) {
            throw new MultiProfileException(String
                    .format("Описание филиала с идентификатором '%s' не существует!", strId));
        }
    }

    @Override
    public Profile getEmptyProfile(String strId) throws Exception {
        // Builds a fresh profile from the template stream supplied by profileService and fills it
        // with the shell's sign keys, active catalogs and LK description. It then sets up
        // certificates and sign acknowledgement. The stream is closed by try-with-resources, and
        // nothing is added to any multi-profile.
        try (InputStream isProfileDef = profileService.getProfileTemplate();) {
            Profile profile = ProfileUtil.xmlToProfile(isProfileDef, false);
            ProfileUtil.setupProfile(profile, shellService.getSignKeys(),
                    shellService.getActiveCatalogs(),
                    shellService.getLkDesc());
            MultiProfileUtil.setupCerts(profile);
            MultiProfileUtil.setupSignAck(profile);
            return profile;
        }
    }

    @Override
    public boolean isProfileWithStrId(String strId, boolean reserve) {
        // For the main profile, the deferred id is reported as present even if the multi-profile
        // no longer contains it.
        if (!reserve) {
            if (isDeferred(strId)) return true;
        }
        return getMP(reserve).isExistStrId(strId);
    }

    @Override
    public void saveDeferredProfile(String strId) throws MultiProfileWarnException, MultiProfileException {
        // если нет опредения профиля
        if (!isProfileWithStrId(strId, false)) {
            // ошибка внутренней логики
            log.error("saveDeferredProfile no profile '{}'", strId);
        }

        if (deferredProfileStrId != null) {
            // для другого филиала отложенный профиль уже есть
            throw new MultiProfileWarnException("profile", strId,
                String.format("Профиль филиала '%s' не может быть отложен для обработки (%s)",
                strId, deferredProfileStrId));
        }
        deferredProfile = getProfileDataByStrId(strId, false);
        deferredProfileStrId = strId;
    }

    @Override
    public void cleanDeferredProfile(String strId) {
        // Mismatches are only logged. Both fields are always cleared, so after this call nothing
        // is deferred, whatever id was passed.
        if (deferredProfileStrId == null) {
            // ошибка внутренней логики
            log.error("cleanDeferredProfile no deferred ({})", strId);
        }
        if (deferredProfileStrId != null && !deferredProfileStrId.equals(strId)) {
            // ошибка внутренней логики
            log.error("cleanDeferredProfile ids mismatch: {} / {}", strId, deferredProfileStrId);
        }
        deferredProfile = null;
        deferredProfileStrId = null;
    }

    @Override
    public Profile getProfileByStrId(String strId, boolean reserve) throws MultiProfileException {
        // Unlike getProfileDataByStrId, this ignores the deferred profile. It runs certificate,
        // sign-ack and shell setup on the profile returned by the multi-profile before handing it
        // out.
        final Profile profile = getMP(reserve).getProfile(strId);
        MultiProfileUtil.setupCerts(profile);
        MultiProfileUtil.setupSignAck(profile);
        ProfileUtil.setupProfile(profile, shellService.getSignKeys(),
                shellService.getActiveCatalogs(),
                shellService.getLkDesc());
        return profile;
    }

    @Override
    public Profile getProfileDataByStrId(String strId, boolean reserve) throws MultiProfileException {
        // Returns the profile without extra setup. For the main profile, the deferred id yields
        // the held profile.
        if (!reserve) {
            if (isDeferred(strId)) return deferredProfile;
        }
        return getMP(reserve).getProfile(strId);
    }

    @Override
    public void checkProfileIds(String strId, String oldStrId, boolean reserve) throws MultiProfileWarnException {
        // A non-blank oldStrId means update mode, and that id must exist. The new id must not
        // exist unless it equals oldStrId. Examples: adding "B" when "B" is present fails;
        // updating "A" and keeping "A" only checks that "A" exists; renaming "A" to "B" fails if
        // "B" exists.
        boolean isOld = (oldStrId != null && !oldStrId.isBlank());
        if (isOld) {
            if (!isProfileWithStrId(oldStrId, reserve)) {
                throw new MultiProfileWarnException("profile", oldStrId,
                        "Описание профиля с идентификатором '" + oldStrId + "' не существует.");
            }
        }
        if ((!isOld || !strId.equals(oldStrId)) && isProfileWithStrId(strId, reserve)) {
            // в режиме добавления уже есть такое описание в списке или
            // обновленный идентификатор совпадает с другим описанием
            throw new MultiProfileWarnException("profile", strId,
                    "Описание профиля с идентификатором '" + strId + "' уже существует.");
        }
    }

    @Override
    public synchronized BankIds checkUpdateProfile(final Profile profile, final String strId,
                                                   final boolean blocked, final boolean reserve)
            throws MultiProfileWarnException {
        // A BankIds construction failure becomes a warning with an empty field name. Parameter
        // checks run only for active main profiles, so blocked or reserve profiles pass on the id
        // checks alone. Here strId plays the role of the old id.
        boolean isOld = (strId != null && !strId.isBlank());
        BankIds ids;
        try {
            ids = new BankIds(profile, blocked);
            checkProfileIds(ids.getStrId(), strId, reserve);
        } catch (BankIdCheckException e) {
            throw new MultiProfileWarnException("profile", "", e.getMessage());
        }
        if (!reserve && !blocked) {
            // Passes the negated dir.create.disable setting, the OS type and the shell's sign key
            // and LK descriptions. A non-null text is thrown as a warning.
            final String errText = ProfileUtil.checkParBeforeUpdate(profile,
                    configService.isOsWindows(), !disableCreateDir, true,
                    shellService.getSignKeyDesc(), shellService.getLkDesc());
            if (errText != null) {
                throw new MultiProfileWarnException(errText, true);
            }
        }
        log.trace("checkUpdateProfile ok ids new/old: {} / {}", ids.getStrId(), (isOld? strId: "-"));
        return ids;
    }

    @Override
    public void checkProfileBeforeStop(final Profile profile) throws MultiProfileWarnException {
        // Same pattern as checkUpdateProfile, but through checkParBeforeStop and with the
        // directory-creation flag fixed to false.
        final String errText = ProfileUtil.checkParBeforeStop(profile,
                configService.isOsWindows(), false, true,
                shellService.getSignKeyDesc(), shellService.getLkDesc());
        if (errText != null) {
            throw new MultiProfileWarnException(errText, true);
        }
    }

    /**
     * Добавление или обновление профиля для филиала или его резервной копии
     * @param profile - описание профиля
     * @param oldStrId - если есть, значит это обновление
     * @param blocked - профиль неактивен
     * @param reserve - добавление/обновление в резервный профиль
     * @throws MultiProfileException - ошибка многофилиального профиля
     * @throws MultiProfileWarnException - ошибка в описании
     */
    @Override
    public synchronized BankIds updateProfile(final Profile profile, final String oldStrId,
                                              final boolean blocked, final boolean reserve) throws MultiProfileException,
            MultiProfileWarnException, BankIdCheckException {
        // Validation runs in full here even if the caller already ran it. A failure leaves the
        // multi-profile, the file and the action log untouched, because no action has begun yet.
        checkUpdateProfile(profile, oldStrId, blocked, reserve);

        // Built again because checkUpdateProfile's result is discarded. If the change below fails,
        // these ids name the branch in the error message.
        BankIds ids = new BankIds(profile, blocked);
        final boolean isOld = (oldStrId != null && !oldStrId.isEmpty());
        // Detects a rename: updating "A" with a profile whose id is now "B" logs the with-id
        // message naming both ids.
        final boolean idUpdated = (isOld && !ids.getStrId().equals(oldStrId));

        // One logged action wraps the change, the file save and the result. Its id ties together
        // every event below.
        final Long id = loggerService.logActionBegin((isOld ? PluginActions.FOIV_UPDATE_PROFILE :
                PluginActions.FOIV_NEW_PROFILE));
        try {
            if (isOld) {
                ids = getMP(reserve).updateProfile(profile, oldStrId, blocked);

                if (idUpdated) {
                    loggerService.logEvent(id, String.format((reserve? UPDATE_RES_WITH_ID: UPDATE_WITH_ID),
                            oldStrId, ids.getStrId()), EVENT_SRC, EventStates.EXECUTED);
                } else {
                    loggerService.logEvent(id, String.format(reserve? UPDATE_RES: UPDATE, ids.getStrId()),
                            EVENT_SRC, EventStates.EXECUTED);
                }
            } else {
                ids = getMP(reserve).addProfile(profile, blocked);

                loggerService.logEvent(id, String.format((reserve? NEW_RES: NEW), ids.getStrId()),
                        EVENT_SRC, EventStates.EXECUTED);
            }

            // The in-memory multi-profile is changed first, then the whole instance is serialized
            // and written to the main or reserve path, so the file mirrors getMP(reserve).
            File mpfile = configService.getMultiProfilePath(reserve).toFile();
            saveMultiProfile(getMP(reserve), mpfile);
            loggerService.logEvent(id, String.format(FILE_UPDATED, mpfile.getAbsolutePath()),
                    EVENT_SRC, EventStates.EXECUTED);
            if (isOld) {
                loggerService.logActionEnd(id, String.format((reserve? UPDATED_RES: UPDATED), ids.getStrId()),
                    ActionStates.EXECUTED);
            } else {
                loggerService.logActionEnd(id, String.format((reserve? ADDED_RES: ADDED), ids.getStrId()),
                    ActionStates.EXECUTED);
            }
        } catch (Exception e) {
            // The action is closed as an error and the exception is rethrown unchanged, so callers
            // still see its original type.
            loggerService.logActionEnd(id, String.format((reserve? UPDATED_RES_ERROR: UPDATED_ERROR),
                    ids.getStrId(), e.getMessage()), ActionStates.ACTION_ERROR);
            throw e;
        }

        return ids;
    }

    @Override
    public synchronized BankIds deleteProfile(final String strId, final boolean reserve) throws MultiProfileException,
            MultiProfileWarnException {
        // Passing strId as both new and old id reduces checkProfileIds to an existence check; for
        // the main profile a deferred id passes it. After removal the whole file is rewritten and
        // the removed branch's ids are returned.
        checkProfileIds(strId, strId, reserve);
        final Long id = loggerService.logActionBegin(PluginActions.FOIV_DELETE_PROFILE);
        try {
            BankIds bankIds = getMP(reserve).deleteProfile(strId);
            loggerService.logEvent(id, String.format((reserve? DELETE_RES: DELETE), strId),
                    EVENT_SRC, EventStates.EXECUTED);
            File mpfile = configService.getMultiProfilePath(reserve).toFile();
            saveMultiProfile(getMP(reserve), mpfile);
            loggerService.logEvent(id, String.format(FILE_UPDATED, mpfile.getAbsolutePath()),
                    EVENT_SRC, EventStates.EXECUTED);
            loggerService.logActionEnd(id, String.format((reserve? DELETED_RES: DELETED), strId),
                    ActionStates.EXECUTED);
            return bankIds;
        } catch (Exception e) {
            loggerService.logActionEnd(id, String.format((reserve? DELETED_RES_ERROR: DELETED_ERROR),
                    strId, e.getMessage()), ActionStates.ACTION_ERROR);
            throw e;
        }
    }

    @Override
    public String getMultiProfileXml(boolean reserve) throws MultiProfileException {
        // Serializes the chosen multi-profile to a string without writing it, using the same
        // resources as saveMultiProfile. Resource read or parse failures become
        // MultiProfileException.
        Element profileRoot;
        try (InputStream isXMl = this.getClass().getResourceAsStream(PROFILE_DEF_M_PATH)) {
            profileRoot = XmlUtil.getRootXmlElement(isXMl);
        } catch (IOException | XmlException e) {
            throw new MultiProfileException(e.getMessage());
        }
        return MultiProfileUtil.multiProfileToXml(getMP(reserve), getMultiProfileTemplate(), profileRoot);
    }

    @Override
    public Map<String, String> getUsedDirs(final String exceptStrId) {
        // Scans only the main profile, skipping exceptStrId. Each path's collection of ids is
        // joined with ", ", e.g. "/in" -> ["A","B"] gives "/in" -> "A, B". The source is a map, so
        // toMap never meets duplicate keys.
        return MultiProfileUtil.getUsedDirs(getMP(false), exceptStrId, configService.isOsWindows())
                .entrySet().stream()
                .map(e -> new AbstractMap.SimpleEntry<>(e.getKey(),
                        String.join(", ", e.getValue())))
                .collect(Collectors.toMap(
                        Map.Entry::getKey, Map.Entry::getValue));
    }

    @Override
    public void checkMultiProfile(final BankIds ids, final Profile profile,
                                  String oldStrId, boolean reserve) throws MultiProfileWarnException {
        // Checks only active main profiles. Reserve or blocked profiles return at once.
        if (reserve) return;

        if (ids.isBlocked()) return;

        // Uses oldStrId when updating, otherwise the profile's own id. This way the profile is
        // never compared with its own stored copy, including before a rename.
        String excludedStrId = (oldStrId == null)? ids.getStrId(): oldStrId;

        final Map<String, String> usedDirs = getUsedDirs(excludedStrId);
        if (usedDirs.isEmpty()) return;

        log.trace("checkMultiProfile used dirs ({}): {}", excludedStrId, usedDirs.toString());

        List<ProfileUtil.CheckPar> usedPath = ProfileUtil.getUsedPath(profile, configService.isOsWindows());
        if (usedPath.isEmpty()) return;

        log.trace("checkMultiProfile used dirs for '{}': {}", excludedStrId, usedPath.toString());

        List<String> jsonMsg = new ArrayList<>();
        usedPath.forEach(cp -> {
            // Matching uses getValueForCheck while the message shows getValue, so the two values
            // may differ in form. All clashes are collected first and then thrown together as one
            // JSON array.
            if (usedDirs.containsKey(cp.getValueForCheck())) {
                jsonMsg.add(ProfileUtil.CheckPar.makeJsonMsg(cp.getFoivItv().getJsonId(), cp.getItvPar().getJsonId(),
                        String.format("Каталог '%s' используется в профиле филиала '%s'",
                        cp.getValue(), usedDirs.get(cp.getValueForCheck()))));
            }
        });
        if (jsonMsg.isEmpty()) return;

        throw new MultiProfileWarnException("[" + String.join(",", jsonMsg) + "]", true);
    }

    @Override
    public synchronized void importProfile(String filename, InputStream is, boolean reserve) throws MultiProfileException {
        // Writes the uploaded XML as the new main or reserve profile file. The text is decoded as
        // UTF-8 and saved as it is. A reserve upload is parsed first, so a parse failure aborts
        // before anything is written. A main import changes only the file and leaves the main
        // in-memory instance as it was.
        final Path multiProfilePath = configService.getMultiProfilePath(reserve);
        final Long id = loggerService.logActionBegin(PluginActions.FOIV_IMPORT_PROFILE);
        ActionStates actionState = ActionStates.EXECUTED;
        try (InputStream bis = new BufferedInputStream(is)) {
            // The mark lets the reserve branch rewind and parse the same bytes after readAllBytes.
            // Rewinding relies on the content fitting within the 8000000-byte mark limit.
            bis.mark(8000000);
            String xml = new String(bis.readAllBytes(), StandardCharsets.UTF_8);
            List<OperationData> opers = new ArrayList<>();
            MultiProfile mp = null;
            if (reserve) {
                bis.reset();
                mp = MultiProfileUtil.xmlToMultiProfile(bis, shellService, errorService, opers, reserve);
            }
            // The raw text is written rather than a re-serialization of the parsed instance, so
            // the file keeps the uploaded content exactly.
            MultiProfileUtil.saveMultiProfile(xml, multiProfilePath.toFile(), configService.getBackupSuffix());
            log.trace("importProfile saved '{}'",multiProfilePath.toFile().getAbsolutePath());
            loggerService.logEvent(id, String.format("Профиль импортирован в файл '%s'",
                    multiProfilePath.toFile().getAbsolutePath()), EVENT_SRC, EventStates.EXECUTED);

            if (reserve) {
                // Any collected operation marks the action as a warning, but only LOAD_INGORE_ID
                // entries get their own event.
                if (!opers.isEmpty()) actionState = ActionStates.WARNING;
                for (OperationData od: opers) {
                    switch (od.getType()) {
                        case LOAD_INGORE_ID -> loggerService.logEvent(id, String.format("Описание профиля %s: %s",
                                od.getPar1(), od.getMsg1()), EVENT_SRC, EventStates.WARNING);
                    }
                }

                // The reserve instance is swapped only after the file write has succeeded.
                reserveMultiProfile = mp;
                mp.getBankIds().forEach(rid -> log.trace("importProfile id: {}", rid.getStrId()));
                loggerService.logEvent(id, IMPORT_UPDATE_RES, EVENT_SRC, EventStates.EXECUTED);
            }
        } catch (IOException e) {
            // Read failures and write failures are both reported as a failed save to the target
            // file and rethrown as MultiProfileException.
            loggerService.logEvent(id, String.format(IMPORT_ERROR_TO_FILE,
                    multiProfilePath.toFile().getAbsolutePath()), EVENT_SRC,EventStates.ACTION_ERROR);
            loggerService.logActionEnd(id, String.format(IMPORT_ERROR_FROM_FILE, filename),
                    ActionStates.ACTION_ERROR);
            throw new MultiProfileException("Ошибка сохранения файла профиля: "+e.getMessage());
        } catch (MultiProfileException e) {
            // Parse failures close the action as an error and propagate unchanged.
            loggerService.logActionEnd(id, String.format(IMPORT_ERROR_FROM_FILE, filename),
                    ActionStates.ACTION_ERROR);
            throw e;
        }
        // Reached only on success. The state is WARNING if the reserve parse reported any
        // operations.
        loggerService.logActionEnd(id, String.format((reserve? IMPORT_OK_RES: IMPORT_OK), filename), actionState);
    }

    @Override
    public boolean needReceiveDir(final String strId, final FoivItv foivItv) throws MultiProfileException {
        // Reads the main profile, including a deferred one, and lets ProfileUtil combine it with
        // the LK directory setting from config; needReceiveMail does the same with the mail
        // setting.
        final Profile profile = getProfileDataByStrId(strId, false);
        return ProfileUtil.needLkReceiveDir(profile, foivItv, configService.isLkDirEnable());
    }

    @Override
    public boolean needReceiveMail(final String strId, final FoivItv foivItv) throws MultiProfileException {
        final Profile profile = getProfileDataByStrId(strId, false);
        return ProfileUtil.needLkReceiveMail(profile, foivItv, configService.isLkMailEnable());
    }

    @Override
    public Map<String, ProfileUpdateDto> getProfileInfo(MultiProfile multiProfile) {
        // Maps each branch string id to its valid admin mails, or to null when the profile lookup
        // fails. With a null argument the main profile is used. loadMultiProfile passes its fresh
        // instance because the field is only assigned at the end of loading.
        Map<String, ProfileUpdateDto> info = new HashMap<>();
        List<BankIds> bankIds = (multiProfile != null)? multiProfile.getBankIds(): getBankIds(false);
        bankIds.forEach(id -> {
            String strId = id.getStrId();
            String[] mails = getValidAdminMails(multiProfile, strId);
            info.put(strId, new ProfileUpdateDto(mails));
        });
        return info;
    }

    private MultiProfile getMP(boolean reserve) {
        // Creates a missing instance through MultiProfile.getInstance, so callers never receive
        // null, even before loading has run.
        if (!reserve && multiProfile == null ) {
            multiProfile = MultiProfile.getInstance();
        }
        if (reserve && reserveMultiProfile == null) {
            reserveMultiProfile = MultiProfile.getInstance();
        }
        return (reserve)? reserveMultiProfile: multiProfile;
    }

    private Set<String> addToSet(Set<String> vals, String value) {
        // Adds the value to the given set and returns it, or returns a new HashSet holding just
        // the value when the set is null; e.g. null and "A" give {"A"}.
        if (vals == null) {
            Set<String> res = new HashSet<>();
            res.add(value);
            return res;
        }
        vals.add(value);
        return vals;
    }

    private boolean isDeferred(String strId) {
        // A null strId never matches, since equals(null) is false.
        return (deferredProfileStrId != null && deferredProfileStrId.equals(strId));
    }

    private Profile getProfileFromFile(File file) {
        // Returns null both when the path is not a regular file and when reading, parsing or setup
        // throws. Failures are logged as warnings only.
        if (!file.isFile()) return null;
        try (InputStream isXMl = new FileInputStream(file)) {
            final Profile profile = new Profile(isXMl);
            ProfileUtil.setupProfile(profile, shellService.getSignKeys(),
                    shellService.getActiveCatalogs(),
                    shellService.getLkDesc());
            return profile;
        } catch (Exception e) {
            log.warn("Load profile ({}) error: {}", file.getAbsolutePath(), e.getMessage());
        }
        return null;
    }

    private Profile getProfileFromRes(String respath) {
        // Same contract as getProfileFromFile but for a classpath resource: any exception is
        // logged and turns into null.
        try (InputStream isXMl = this.getClass().getResourceAsStream(respath)) {
            final Profile profile = new Profile(isXMl);
            ProfileUtil.setupProfile(profile, shellService.getSignKeys(),
                    shellService.getActiveCatalogs(),
                    shellService.getLkDesc());
            return profile;
        } catch (Exception e) {
            log.warn("Load resource ({}) error: {}", respath, e.getMessage());
        }
        return null;
    }

    private void saveMultiProfile(MultiProfile mp, File mpfile) throws MultiProfileException {
        // The root element of PROFILE_DEF_M_PATH is parsed first, so a broken resource fails
        // before any XML is produced. The full multi-profile is then serialized with the template
        // and written with the configured backup suffix.
        Element profileRoot = null;
        try (InputStream isXMl = this.getClass().getResourceAsStream(PROFILE_DEF_M_PATH)) {
            profileRoot = XmlUtil.getRootXmlElement(isXMl);
        } catch (IOException | XmlException e) {
            throw new MultiProfileException(e.getMessage());
        }

        final String xml = MultiProfileUtil.multiProfileToXml(mp, getMultiProfileTemplate(), profileRoot);
        MultiProfileUtil.saveMultiProfile(xml, mpfile, configService.getBackupSuffix());
    }

    private void loadMultiProfile(boolean reserve) {
        // Loads one multi-profile inside a single logged action and publishes it only at the end;
        // read or parse failures fall back to MultiProfile.getInstance. For the main profile it
        // then checks for leftover data and config of unknown branches, reports admin mails,
        // blocks profiles without a system TU parameter, locks conflicting ITV directions and
        // checks parameters of active profiles. The reserve profile skips all of these checks.
        MultiProfile mp = null;
        final File mpfile = configService.getMultiProfilePath(reserve).toFile();
        final Long id = loggerService.logActionBegin(PluginActions.FOIV_LOAD_PROFILE);
        ActionStates actionState = ActionStates.EXECUTED;

        List<OperationData> opers = new ArrayList<>();
        if (mpfile.isFile()) {
            try (InputStream isXMl = new FileInputStream(mpfile)) {
                log.info("MultiProfile {}loaded from: '{}'", getReserve(reserve), mpfile.getAbsolutePath());
                // The parser adds notes about ignored descriptions to opers instead of failing,
                // and any note turns the action into a warning.
                mp = MultiProfileUtil.xmlToMultiProfile(isXMl, shellService, errorService, opers, reserve);

                if (!opers.isEmpty()) actionState = ActionStates.WARNING;
                for (OperationData od: opers) {
                    switch (od.getType()) {
                        case LOAD_INGORE_ID -> loggerService.logEvent(id, String.format("Описание профиля %s: %s",
                                od.getPar1(), od.getMsg1()), EVENT_SRC, EventStates.WARNING);
                    }
                }

                loggerService.logEvent(id, String.format(FILE_LOADED, mpfile.getAbsolutePath()),
                        EVENT_SRC, EventStates.EXECUTED);
                // Guarded because the trace loop walks every branch id.
                if (log.isTraceEnabled()) {
                    log.trace("MultiProfile {}loaded: {}", getReserve(reserve), mp.getBankIds().size());
                    mp.getBankIds().forEach(b -> log.trace("MultiProfile ids: {}", b.toString()));
                }
            } catch (IOException e) {
                // For an unreadable file, the error is registered in ErrorService only for the
                // main profile and the action ends as an error. Loading continues with an instance
                // from getInstance, so the later checks still run.
                log.error("loadMultiProfile {}file '{}' error: {}",
                        getReserve(reserve), mpfile.getAbsolutePath(), e.getMessage());
                loggerService.logEvent(id, String.format((reserve? READ_ERR_RES: READ_ERR),
                        e.getMessage()), EVENT_SRC, EventStates.WARNING);
                if (!reserve) {
                    if (errorService != null) {
                        errorService.addError(ErrorMessage.makeError("Профиль",
                                "Профиль '" + mpfile.getAbsolutePath() + "' не загружен: " +
                                        e.getMessage()));
                    }
                }
                actionState = ActionStates.ACTION_ERROR;
                mp = MultiProfile.getInstance();
            } catch (MultiProfileException e) {
                // Invalid XML is handled the same way as a read error, with the invalid-file
                // message instead.
                log.error("loadMultiProfile {}parse error: {}", getReserve(reserve), e.getMessage());
                loggerService.logEvent(id, String.format((reserve? INVALID_ERR_RES: INVALID_ERR),
                        e.getMessage()), EVENT_SRC, EventStates.WARNING);
                if (!reserve) {
                    if (errorService != null) {
                        errorService.addError(ErrorMessage.makeError("Профиль",
                                "Профиль '" + mpfile.getAbsolutePath() + "' не загружен: " +
                                        e.getMessage()));
                    }
                }
                actionState = ActionStates.ACTION_ERROR;
                mp = MultiProfile.getInstance();
            }
        } else {
            // A missing file is only a WARN-level error and an executed event for the main
            // profile, but a warning event for the reserve.
            log.warn("MultiProfile {}not found: {}", getReserve(reserve), mpfile.getAbsolutePath());
            if (!reserve) {
                if (errorService != null) {
                    errorService.addError(ErrorMessage.makeError("Профиль",
                            "Файл профиля '" + mpfile.getAbsolutePath() + "' не найден", ErrorLevel.WARN));
                }
            }
            loggerService.logEvent(id, String.format(FILE_NOT_FOUND, mpfile.getAbsolutePath()),
                    EVENT_SRC, (reserve? EventStates.WARNING: EventStates.EXECUTED));
            mp = MultiProfile.getInstance();
            if (!reserve) {
                // проверка наличия старого формата
                final File pfile = configService.getProfilePath().toFile();
                // When an old single-profile file exists, its profile is added unblocked to the
                // new main instance, and the ITVs implied by its system TU parameter are enabled
                // for that branch in process config. The result stays in memory only, because this
                // method writes no multi-profile file. Any failure is logged as a warning and the
                // branch is left out.
                if (pfile.isFile()) {
                    log.info("MultiProfile loaded from: '{}'", pfile.getAbsolutePath());
                    Profile profile = null;
                    try (InputStream isXMl = new FileInputStream(pfile)) {
                        profile = ProfileUtil.xmlToProfile(isXMl, true);
                        ProfileUtil.setupProfile(profile, shellService.getSignKeys(),
                                shellService.getActiveCatalogs(),
                                shellService.getLkDesc());
                        BankIds ids = mp.addProfile(profile, false);
                        log.trace("loadMultiProfile add old profile: {}", (new BankIds(profile, false)).toString());
                        loggerService.logEvent(id, String.format(FILE_LOADED,
                                pfile.getAbsolutePath()),
                                EVENT_SRC, EventStates.EXECUTED);
                        final SystemTu systemTu =  profile.getBankSys().getSystemTuPar(BankSysPar.SYSTU);
                        // The second argument is true exactly when no system TU is set.
                        final Set<String> itvIds = FoivItv.getItvIdSetByItv(ProfileUtil
                                .getFoivItvBySystemTu(systemTu, (systemTu == null)));
                        processConfigService.enableItvList(ids.getIntId(), itvIds);

                        // Ids are sorted before joining so the event text is stable, e.g.
                        // {"B","A"} logs "A,B".
                        final String itvs = itvIds.stream().sorted().collect(Collectors.joining(","));
                        loggerService.logEvent(id, String.format(ITV_ENABLED, ids.getStrId(), itvs),
                                EVENT_SRC, EventStates.EXECUTED);
                    } catch (IOException e) {
                        log.error("loadMultiProfile file '{}' error: {}", pfile.getAbsolutePath(), e.getMessage());
                        loggerService.logEvent(id, String.format(READ_ERR_OLD, e.getMessage()),
                                EVENT_SRC, EventStates.WARNING);
                    } catch (ProfileException | BankIdCheckException e) {
                        log.error("loadMultiProfile profile error: {}", e.getMessage());
                        loggerService.logEvent(id, String.format(INVALID_ERR_OLD, e.getMessage()),
                                EVENT_SRC, EventStates.WARNING);
                    } catch (MultiProfileException | MultiProfileWarnException e) {
                        log.error("loadMultiProfile add profile error: {}", e.getMessage());
                        loggerService.logEvent(id, String.format(INVALID_ERR_OLD, e.getMessage()),
                                EVENT_SRC, EventStates.WARNING);
                    }
                }
                else {
                    log.info("MultiProfile empty");
                    loggerService.logEvent(id, String.format(FILE_NOT_FOUND,
                            pfile.getAbsolutePath()), EVENT_SRC, EventStates.WARNING);
                }
            }
        }

        // Every startup check below applies only to the main profile.
        if (!reserve && mp != null) {
            // предварительная проверка на наличие обработанных данных отсутствующих в профиле
            final Set<Integer> realIds = mp.getBankIds().stream().map(BankIds::getIntId).collect(Collectors.toSet());
            final List<String> extraIds = dataService.getExtraDataIds(realIds);
            // если есть отсутствующие в профиле данные
            if (!extraIds.isEmpty()) {
                // записываем их в лог с ошибкой, регистрируем ошибку и выходим
                extraIds.forEach(extraId -> {
                    log.warn("loadMultiProfile extra data for '{}'", extraId);
                    loggerService.logEvent(id, String.format(EXTRA_DATA_FOUND, extraId), EVENT_SRC, EventStates.WARNING);
                });
                // After each extra id is logged, startup stops with exit code 1. System.exit does
                // not return normally, so nothing below runs in that case.
                final String abortMsg = String.format(ABORT_EXTRA_DATA, String.join(",", extraIds));
                if (errorService != null) {
                    errorService.addError(ErrorMessage.makeError("Профиль", abortMsg));
                }
                loggerService.logActionEnd(id, abortMsg, ActionStates.ACTION_ERROR);
                shutdown(ABORT_EXTRA_DATA1, abortMsg, 1);
            }

            // Both flags are read even when no extra config exists; they matter only if the
            // lookups below find some.
            final boolean confClean = configService.getDeltaFoivConfigBooleanValue("extra.config.clean");
            final boolean confKeep = configService.getDeltaFoivConfigBooleanValue("extra.config.keep");

            // проверка на наличии конфигурационных данных, отсутствующих в профиле филиалов
            final List<String> extraAccessIds = dataService.getExtraConfigAccessDataIds(realIds);
            final List<String> extraFoivIds = dataService.getExtraConfigFoivDataIds(realIds);
            if (!extraAccessIds.isEmpty() || !extraFoivIds.isEmpty()) {
                // если оба параметра (удаления и сохранения) не заданы или заданы оба
                if ((!confClean && !confKeep) || (confClean && confKeep)) {
                    // формируем записи в логе с ошибкой, регистрируем ошибку и завершаем работу
                    extraAccessIds.forEach(extraId -> {
                        log.warn("loadMultiProfile extra access config data for '{}'", extraId);
                        loggerService.logEvent(id, String.format(EXTRA_CONFIG_ACCESS_FOUND, extraId),
                                EVENT_SRC, EventStates.WARNING);
                    });
                    extraFoivIds.forEach(extraId -> {
                        log.warn("loadMultiProfile extra foiv config data for '{}'", extraId);
                        loggerService.logEvent(id, String.format(EXTRA_CONFIG_FOIV_FOUND, extraId),
                                EVENT_SRC, EventStates.WARNING);
                    });
                    final String abortMsg = String.format(ABORT_EXTRA_CONFIG,
                            String.join(",", extraAccessIds),
                            String.join(",", extraFoivIds));
                    if (errorService != null) {
                        errorService.addError(ErrorMessage.makeError("Профиль", abortMsg));
                    }
                    loggerService.logActionEnd(id, abortMsg, ActionStates.ACTION_ERROR);
                    // Exit code 2 separates this stop from the extra-data stop with code 1.
                    shutdown(ABORT_EXTRA_CONFIG1, abortMsg, 2);
                    return;
                } else  {
                    // если флаг сохранения не задан
                    if (confClean && !confKeep) {
                        // пытаемся удалить конфигурационные данные отсутствующих в профиле филиалов
                        try {
                            // A failed delete is only logged as a warning, and loading goes on
                            // with the extra config still present.
                            dataService.deleteExtraControlData(realIds);
                            loggerService.logEvent(id, EXTRA_CONFIG_CLEAN, EVENT_SRC, EventStates.WARNING);
                        } catch (Exception e) {
                            log.error("loadMultiProfile delete extra config data error: {}",
                                    e.getMessage(), e);
                            loggerService.logEvent(id, String.format(EXTRA_CONFIG_DELETE_ERROR, e.getMessage()),
                                    EVENT_SRC, EventStates.WARNING);
                        }
                    } else {
                        loggerService.logEvent(id, EXTRA_CONFIG_KEEP, EVENT_SRC, EventStates.WARNING);
                    }
                }
            }

            if (errorService != null) {
                // Built from mp, the instance that is not yet published.
                errorService.setProfileInfo(getProfileInfo(mp));
            }

            String strId = null;
            try {
                // Profiles without a system TU parameter are blocked in this instance whatever
                // their stored state, and only previously active ones produce a warning and a
                // per-branch error. strId lives outside the loop so the catch can name the profile
                // that failed.
                for (BankIds bankIds: mp.getBankIds()) {
                    strId = bankIds.getStrId();
                    if (mp.getProfile(strId).getBankSys().getSystemTuPar(BankSysPar.SYSTU) == null) {
                        if (!bankIds.isBlocked()) {
                            // если профиль был до этого активен, то выдаем предупреждение
                            log.warn("loadMultiProfile Profile '{}' Check SystemTu: blocked", strId);
                            final String msg = String.format(NO_SYSTEMTU, strId);
                            loggerService.logEvent(id, msg, EVENT_SRC, (bankIds.isBlocked()?
                                    EventStates.EXECUTED: EventStates.WARNING));
                            if (errorService != null) {
                                errorService.addError(ErrorMessage.makeError("Профиль", msg, ErrorLevel.WARN, strId));
                            }
                        }
                        // блокируем профиль, так как нет параметра системы ТУ
                        bankIds.setBlocked();
                    }
                }
            } catch (MultiProfileException e) {
                // наверное такого быть не может
                log.error("loadMultiProfile Check profile '{}' error: {}", strId, e.getMessage());
                loggerService.logEvent(id, String.format(CHECK_ERROR, strId,
                        e.getMessage()), EVENT_SRC, EventStates.WARNING);
            }

            Collection<MultiProfileUtil.BankFoivDir> conflictItv = MultiProfileUtil.getConflictItv(mp);
            for (MultiProfileUtil.BankFoivDir bfd: conflictItv) {
                // A DIR_IN conflict sets LOCKIN and any other direction sets LOCKOUT. Each lock is
                // logged and registered as a WARN error for that branch.
                final ItvPar itvPar = (bfd.getItvDir() == ItvDir.DIR_IN)? ItvPar.LOCKIN: ItvPar.LOCKOUT;
                try {
                    // блокируется только направление обмена в ИТВ
                    mp.getProfile(bfd.getStrId()).getItvList().getItvData(bfd.getFoivItv()).setBooleanPar(itvPar, true);
                    log.warn("loadMultiProfile Profile '{}' Itv '{}' Dir '{}': locked", bfd.getStrId(),
                            bfd.getFoivItv().getId(), bfd.getItvDir().toString());
                    String msg = String.format(DIR_LOCKED, bfd.getStrId(), bfd.getFoivItv().getId(),
                            bfd.getItvDir().getDesc());
                    loggerService.logEvent(id, msg, EVENT_SRC, EventStates.WARNING);
                    if (errorService != null) {
                        errorService.addError(ErrorMessage.makeError("Профиль", msg, ErrorLevel.WARN,
                                bfd.getStrId()));
                    }
                } catch (MultiProfileException e) {
                    // наверное такого быть не может
                    log.error("loadMultiProfile set lock error: {}", e.getMessage());
                }
            }

            // Fetched once and reused for every branch check below.
            List<SignKeyData> signKeyDesc = shellService.getSignKeyDesc();

            for (BankIds bankIds: mp.getBankIds()) {
                strId = bankIds.getStrId();
                // This includes profiles just blocked by the system TU check, so they are never
                // parameter-checked.
                if (bankIds.isBlocked()) {
                    log.warn("loadMultiProfile Profile '{}' Check Par skipped: blocked", strId);
                    loggerService.logEvent(id, String.format(BANK_BLOCKED, strId),
                            EVENT_SRC, EventStates.EXECUTED);
                    continue;
                }
                try {
                    Profile profile = mp.getProfile(strId);
                    List<String> errText = ProfileUtil.checkParAtInit(profile,
                            configService.isOsWindows(), !disableCreateDir,
                            signKeyDesc, shellService.getLkDesc());
                    // A null list means the profile passed. Otherwise one summary event with the
                    // count comes before one event per message, e.g. three problems log "...: 3"
                    // and then three warnings.
                    if (errText != null) {
                        loggerService.logEvent(id, String.format(PAR_ERROR, strId, errText.size()),
                                EVENT_SRC, EventStates.WARNING);
                        errText.forEach(txt -> {
                            log.warn("loadMultiProfile Profile '{}' Check Par: {}", bankIds.getStrId(), txt);
                            loggerService.logEvent(id, txt, EVENT_SRC, EventStates.WARNING);
                        });
                    }
                } catch (MultiProfileException e) {
                    // A failure for one branch is logged and downgrades the action to a warning,
                    // but the remaining branches are still checked.
                    log.error("loadMultiProfile Check profile '{}' error: {}", strId, e.getMessage());
                    loggerService.logEvent(id, String.format(CHECK_ERROR, strId, e.getMessage()),
                            EVENT_SRC, EventStates.WARNING);
                    actionState = ActionStates.WARNING;
                }
            }
        }
        // Number of branches in the instance about to be published, reported in the final action
        // message.
        int cnt = (mp == null)? 0: mp.getBankIds().size();
        loggerService.logActionEnd(id, String.format((reserve? LOADED_RES: LOADED), cnt), actionState);
        // Published only after every check, so lookups made during loading still see the previous
        // or lazily created instance.
        if (reserve) {
            reserveMultiProfile = mp;
        } else {
            multiProfile = mp;
        }
    }

    private String getReserve(boolean reserve) {
        // Log prefix with a trailing space, so "MultiProfile {}loaded" reads "MultiProfile reserve
        // loaded" or "MultiProfile loaded".
        return (reserve)? "reserve ": "";
    }

    private String getRR(boolean reserve) {
        // Same prefix idea for Russian text: "резервный " or empty.
        return (reserve? "резервный " : "" );
    }

    private InputStream getMultiProfileTemplate() {
        // Opens a new stream on each call because multiProfileToXml consumes it.
        // getResourceAsStream returns null if the resource is absent.
        return this.getClass().getResourceAsStream(MULTIPROFILE_DEF_PATH);
    }

    private void shutdown(String msg1, String msg2, int exitcode) {
        // Logs the reason and frames msg2 between lines of '=' as long as the message, so a
        // 40-character message gets 40 signs. It then closes the Spring context with the given
        // exit code and ends the JVM with the code SpringApplication.exit returns.
        if (msg1 != null) log.warn(msg1);
        if (msg2 != null) {
            log.error("=".repeat(msg2.length()));
            log.error(msg2);
            log.error("=".repeat(msg2.length()));
        }
        int exit = SpringApplication.exit(applicationContext, (ExitCodeGenerator) () -> exitcode);
        System.exit(exit);
    }

    public void setMultiProfile(final MultiProfile multiProfile) {
        // Replaces the main instance directly, without any of the checks or logging that
        // loadMultiProfile performs.
        this.multiProfile = multiProfile;
    }
}
