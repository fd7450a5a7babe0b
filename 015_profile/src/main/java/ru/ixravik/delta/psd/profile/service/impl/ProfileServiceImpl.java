/*
 * Spring service that holds the current XML profile, loads it at startup and writes it back to
 * disk, keeping it in step with the application's properties file. At startup, init checks that
 * the profile file parses, falling back to the bundled template if it does not. It then reconciles
 * the profile with the properties file, checks it, sets the status banner and passes the derived
 * parameters to ParamsService. saveProfile runs a similar chain for an edited profile: check,
 * encrypt the password, render XML, back up and write the file, replace the in-memory state,
 * update properties and republish the parameters. Each stage is recorded as a journal action
 * through LoggerService.
 */
package ru.ixravik.delta.psd.profile.service.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.service.JasyptService;
import ru.ixravik.delta.common.service.StatusService;
import ru.ixravik.delta.common.storage.Storage;
import ru.ixravik.delta.common.storage.StorageItem;
import ru.ixravik.delta.common.utulity.BannerMessage;
import ru.ixravik.delta.common.utulity.FileUtil;
import ru.ixravik.delta.common.utulity.JasyptUtil;
import ru.ixravik.delta.common.utulity.PropUtil;
import ru.ixravik.delta.common.utulity.ResourceUtil;
import ru.ixravik.delta.common.utulity.XmlUtil;
import ru.ixravik.delta.common.utulity.exception.XmlException;
import ru.ixravik.delta.psd.profile.exception.ProfileException;
import ru.ixravik.delta.psd.profile.exception.ProfileWarnException;
import ru.ixravik.delta.psd.profile.model.AppParList;
import ru.ixravik.delta.psd.profile.model.Bank;
import ru.ixravik.delta.psd.profile.model.BankList;
import ru.ixravik.delta.psd.profile.model.Profile;
import ru.ixravik.delta.psd.profile.model.dto.ProfileDto;
import ru.ixravik.delta.psd.profile.model.enums.DbConnPar;
import ru.ixravik.delta.psd.profile.model.profile.PluginParams;
import ru.ixravik.delta.psd.profile.service.ParamsService;
import ru.ixravik.delta.psd.profile.service.ProfileService;
import ru.ixravik.delta.psd.profile.util.BannerHelper;
import ru.ixravik.delta.psd.profile.util.ProfileUtil;
import ru.ixravik.delta.psd.shellapi.exception.logger.LogActionBeginException;
import ru.ixravik.delta.psd.shellapi.model.logger.ActionStates;
import ru.ixravik.delta.psd.shellapi.model.logger.EventStates;
import ru.ixravik.delta.psd.shellapi.model.logger.PluginActions;
import ru.ixravik.delta.psd.shellapi.service.LoggerService;
import ru.ixravik.delta.psd.shellapi.service.NotificationService;

/**
 * The params service bean must exist before this one, because init ends by pushing plugin
 * parameters into it.
 */
@Service
@DependsOn(value = "paramsServiceImpl")
public class ProfileServiceImpl implements ProfileService {

    private final static Logger log = LoggerFactory.getLogger(ProfileServiceImpl.class);

    /**
     * Bundled profile template, used for a missing or broken profile file, for the empty profile,
     * and as the base when rendering XML.
     */
    final static String PROFILE_DEF = "profile-ko-def.xml";
    /**
     * Template for a single bank node, passed to the XML renderer together with the profile
     * template.
     */
    final static String PROFILE_BANK_DEF = "profile-ko-bank-def.xml";
    final static String PROFILE_DEF_PATH = "/xml/" + PROFILE_DEF;
    final static String PROFILE_DEF_BANK_PATH = "/xml/" + PROFILE_BANK_DEF;
    /**
     * Source label attached to every journal event written by this service.
     */
    final static String EVENT_SRC = "Сервис профиля";

    private final ConfigService configService;
    private final LoggerService loggerService;
    private final ParamsService paramsService;
    private final JasyptService jasyptService;
    private final JdbcTemplate jdbcTemplate;

    private final NotificationService notificationService;
    private final StatusService statusService;

    /**
     * Null until init runs. Afterwards it is replaced by init, setProfileFromParams and a
     * successful saveProfile; profileDto is rebuilt from it each time so the two stay matched.
     */
    private Profile profile = null;
    private ProfileDto profileDto = null;


    /**
     * The JDBC template under the psdJdbcTemplate qualifier is passed only to the profile checks
     * in ProfileUtil.
     */
    ProfileServiceImpl(ConfigService configService,
                       LoggerService loggerService,
                       ParamsService paramsService,
                       JasyptService jasyptService,
                       @Qualifier("psdJdbcTemplate") JdbcTemplate jdbcTemplate,
                       NotificationService notificationService,
                       StatusService statusService) {
        this.configService = configService;
        this.loggerService = loggerService;
        this.paramsService = paramsService;
        this.jasyptService = jasyptService;
        this.jdbcTemplate = jdbcTemplate;
        this.notificationService = notificationService;
        this.statusService = statusService;
    }

    @PostConstruct
    void init() throws Exception {
        // XML-профиль
        // ----------------------------------------------------------------
        long id = 0;
        // logOk turns false once any journal call fails. Because every later call is written as
        // logOk && ..., the short-circuit skips all further journal writes for this action.
        boolean logOk = true;
        log.info("Profile init");
        // journal
        try {
            // A failed action begin leaves id at 0 and logOk false, so that id is never used.
            // Loading still goes on.
            id = loggerService.logActionBegin(PluginActions.PSD_LOAD_PROFILE);
        }
        catch (LogActionBeginException logActionBeginException) {
            logOk = false;
        }
        ActionStates actionState = ActionStates.EXECUTED;
        File proFile = configService.getProfilePath().toFile();
        // Without a regular file at the configured path, the template is read instead and the
        // parse check below is skipped.
        boolean fromFile = proFile.isFile();
        if (!fromFile) {
            log.warn("Profile not found: {}", proFile.getAbsolutePath());
        }
        if (fromFile) {
            try {
                // проверим XML
                DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
                // Empty access strings stop the validating parse from fetching external DTDs or
                // schemas.
                df.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, ""); // Compliant
                df.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, ""); // Compliant
                DocumentBuilder documentBuilder = df.newDocumentBuilder();
                // The parsed document is thrown away. This call only confirms the file is
                // well-formed XML before it is read for real.
                documentBuilder.parse(proFile);
            }
            catch (ParserConfigurationException e) {
                log.error("Profile init error", e);
                logOk = logOk && loggerService.logActionEnd(id, "Ошибка конфигурации парсера XML: " + e.getMessage(), ActionStates.ACTION_ERROR);
                // A parser configuration error is fatal: the journal action is closed as an error
                // and the exception escapes init, which fails bean creation.
                throw e;
            }
            catch (SAXException e) {
                // A malformed or unreadable file is not fatal. The template is used instead, and
                // the action ends as WARNING rather than EXECUTED.
                fromFile = false;
                log.error("Profile parse error", e);
                logOk = logOk && loggerService.logEvent(id, "Некорректный файл профиля: " + e.getMessage(), EVENT_SRC, EventStates.WARNING);
                actionState = ActionStates.WARNING;
            }
            catch (IOException e) {
                fromFile = false;
                log.error("Profile read error", e);
                logOk = logOk && loggerService.logEvent(id, "Ошибка чтения файла профиля: " + e.getMessage(), EVENT_SRC, EventStates.WARNING);
                actionState = ActionStates.WARNING;
            }
            if (!fromFile) {
                log.warn("Profile init from template");
            }
        }
        // чтение данных профиля из файла или шаблона
        try (InputStream isXMl = fromFile ? new FileInputStream(proFile) : ResourceUtil.getResourceAsStream(this.getClass(), PROFILE_DEF_PATH)) {
            this.profile = new Profile(isXMl);
            this.profileDto = new ProfileDto(this.profile);
            log.info("Profile loaded from '{}', version '{}'", fromFile ? proFile.getAbsolutePath() : PROFILE_DEF, this.profile.getVersion());
        }
        catch (Exception e) {
            log.error("Profile loading from '{}' error", fromFile ? proFile.getAbsolutePath() : PROFILE_DEF, e);
            if (logOk)
                loggerService.logActionEnd(id, "Ошибка загрузки " + (fromFile ? "файла" : "шаблона") + " профиля: " + e.getMessage(), ActionStates.ACTION_ERROR);
            // Any failure here, whether from the file or the template, is logged, closes the
            // journal action as an error and is rethrown, so the service never starts with a null
            // profile.
            throw e;
        }
        logOk = logOk && loggerService.logEvent(id,
                "Профиль загружен из " + (fromFile ? "файла '" + proFile.getAbsolutePath() + "'" : "шаблона") + ", версия " + this.profile.getVersion(),
                EVENT_SRC, EventStates.EXECUTED);
        // параметры из XML-профиля
        // rewriteProps <- profile
        // или
        // profile <- props
        // ----------------------------------------------------------------
        Properties props = PropUtil.readProps(configService.getConfigFilePath(), StandardCharsets.UTF_8);
        // The parameter list is built from both the properties and the profile. The configured
        // overwrite flag is passed in and, with them, decides which side's values the two update
        // calls below apply.
        AppParList parList = AppParList.make(props, this.profile, configService.isPropsOverwrite());
        // обновляем properties
        if (ProfileUtil.updatePropsPar(props, parList)) {
            log.debug("Profile init update props");
            // обновим параметры в конфигурационном файле
            List<String> lines = PropUtil.readLines(configService.getConfigFilePath(), StandardCharsets.UTF_8);
            // A null line list is treated as an empty file, so the update starts from no lines.
            if (lines == null)
                lines = new ArrayList<>();
            List<String> newlines = PropUtil.updateLinesFromProps(lines, props);
            // сохраним новое значение в конфигурационном файле
            FileUtil.writeLinesToFile(configService.getConfigFilePath(), newlines, StandardCharsets.UTF_8, configService.getBackupSuffix());
        }
        // обновить XML-профиль и сохранить его на диске
        if (ProfileUtil.updateProfilePar(this.profile, parList)) {
            log.debug("Profile init update XML-profile");
            // Saved without validation (check=false), which also leaves the banner alone. That
            // call opens its own PSD_UPDATE_PROFILE journal action and replaces profile and
            // profileDto.
            saveProfile(this.profile, false);
        }
        // проверить считанный XML-профиль
        List<ProfileUtil.CheckPar> checkPars = ProfileUtil.checkProfile(this.profile, configService.isWindows(), jdbcTemplate);
        // The profile counts as fine when there are no findings or when every finding is only a
        // warning, for example two warnings and no errors.
        boolean profileOk = checkPars.isEmpty() || ProfileUtil.isCheckOnlyWarn(checkPars);
        // флаг готовности профиля, баннер
        setProfileStatusBannerNotify(profileOk, Boolean.TRUE);
        // сообщение о нестандартных настройках БД из конфигурационного файла
        if (!configService.isPropsOverwrite() && parList.isNeedBanner()) {
            log.debug("Profile init show banner props");
            BannerHelper.addMessageToBanner(BannerMessage.APP_DB_EDIT, notificationService);
        }
        // положим параметры профиля для плагина
        this.paramsService.setPluginParamsFromXml(ProfileUtil.makeParamsFromProfile(this.profile));
        // проверить считанный XML-профиль и вывести ошибки в лог и журнал плагина
        if (!checkProfileToLog(this.profile)) {
            actionState = ActionStates.WARNING;
        }
        log.trace("Profile init as: {}", this.profile.toString());
        // When the journal failed earlier, the load action is never closed.
        if (logOk)
            loggerService.logActionEnd(id, "Профиль загружен", actionState);
    }

    @Override
    public Profile getProfile() {
        return profile;
    }

    @Override
    public ProfileDto getProfileDto() {
        return profileDto;
    }

    @Override
    public Profile makeProfileFromParams(PluginParams params) {
        // Builds a new profile from the parameters without changing the service's current profile.
        return ProfileUtil.makeProfileFromParams(params, jasyptService);
    }

    @Override
    public void setProfileFromParams(PluginParams params) throws ProfileException {
        // Null parameters reset the current profile to the one parsed from the bundled template.
        // The DTO is rebuilt either way.
        profile = params==null ? getEmptyProfile() : ProfileUtil.makeProfileFromParams(params, jasyptService);
        profileDto = new ProfileDto(profile);
    }

    @Override
    public Profile getEmptyProfile() throws ProfileException {
        // A fresh template stream per call, closed once the profile is parsed. IOException is
        // wrapped in ProfileException with only its message.
        try (InputStream isProfileDef = getProfileTemplate()) {
            return ProfileUtil.xmlToProfile(isProfileDef);
        }
        catch (IOException e) {
            throw new ProfileException(e.getMessage());
        }
    }

    @Override
    public BankList getEmptyBankList() {
        // Holds exactly one default-constructed Bank.
        BankList bankList = new BankList();
        bankList.addValue(new Bank());
        return  bankList;
    }

    @Override
    public String[] getProfileXml() throws ProfileException {
        return getProfileXml(profile);
    }

    @Override
    public String[] getProfileXml(Profile profile) throws ProfileException {
        // Both streams are opened fresh on each call and closed when rendering ends. The bank
        // template's root element serves as the node pattern for banks.
        try (InputStream isXMl = ResourceUtil.getResourceAsStream(this.getClass(), PROFILE_DEF_BANK_PATH);
             InputStream isTmpl = getProfileTemplate()) {
            Element nodeBank = XmlUtil.getRootXmlElement(isXMl);
            // Returns a two-element array: index 0 is the profile version and index 1 the XML
            // text, as saveProfile reads them.
            return ProfileUtil.profileToXml(profile, isTmpl, nodeBank);
        }
        catch (IOException | XmlException e) {
            throw new ProfileException(e.getMessage());
        }
    }

    @Override
    public void saveProfile(Profile profile) throws ProfileException, ProfileWarnException {
        // The public default saves with validation turned on.
        saveProfile(profile, true);
    }

    @Override
    public void saveProfile(Profile profile, boolean check) throws ProfileException, ProfileWarnException {
        saveProfile(profile, check, false);
    }

    @Override
    public void saveProfile(Profile profile, boolean check, boolean imp) throws ProfileException, ProfileWarnException {
        log.info("Profile save, check:{}, imp:{}", check, imp);
        // проверка профиля
        if (check) {
            // Validation writes findings to both the journal and the application log. It happens
            // before any journal save action begins or any file is touched.
            List<ProfileUtil.CheckPar> checkPars = checkProfile(profile, true, true);
            boolean ok = checkPars.isEmpty() || ProfileUtil.isCheckOnlyWarn(checkPars);
            if (!ok) {
                log.warn("Profile check fail");
                // A profile with at least one non-warning finding is rejected. The message is a
                // bracketed, comma-joined list of the findings' JSON messages, for example
                // [m1,m2].
                throw new ProfileWarnException("[" + checkPars.stream().map(ProfileUtil.CheckPar::getJsonErrMsg).collect(Collectors.joining(",")) + "]");
            }
        }
        // зашифровать пароль
        String pwd = profile.getDbConn().getStringPar(DbConnPar.PASSWORD);
        if (jasyptService != null && !(pwd.isEmpty())) {
            try {
                // An already encrypted value is kept as is, so saving twice does not encrypt it
                // twice.
                pwd = JasyptUtil.isEncrypted(pwd) ? pwd : jasyptService.encrypt(pwd);
            }
            catch (Exception e) {
                // If encryption throws, the literal <masked> is stored and saved in place of the
                // password.
                pwd = "<masked>";
            }
            profile.getDbConn().setStringPar(DbConnPar.PASSWORD, pwd);
        }
        // получить xml профиля из параметров и шаблона
        String[] xmlProfile = getProfileXml(profile);
        String version = xmlProfile[0];
        String xml = xmlProfile[1];
        // Запись xml-профиля в файл
        Long id = loggerService.logActionBeginL(imp ? PluginActions.PSD_IMPORT_PROFILE : PluginActions.PSD_UPDATE_PROFILE);
        ActionStates actionState = ActionStates.EXECUTED;
        try {
            File file = configService.getProfilePath().toFile();
            // Any previous backup is deleted and the current file is renamed to the backup name.
            // If the rename fails, this is only logged and the new file is still written.
            if (file.exists()) {
                log.trace("Profile update rename");
                Path backfile = configService.getProfilePath(configService.getBackupSuffix());
                if (backfile.toFile().isFile()) {
                    Files.delete(backfile);
                }
                if (!file.renameTo(backfile.toFile())) {
                    log.error("Profile create backup error");
                }
            }
            // FileWriter replaces the file's contents with the rendered XML in UTF-8.
            try (FileWriter fw = new FileWriter(file, StandardCharsets.UTF_8)) {
                fw.write(xml);
            }
            if (log.isTraceEnabled()) {
                log.trace("Profile updated, file '{}':\n{}", file.getAbsolutePath(), xml);
            }
            else {
                log.info("Profile updated, file '{}', version '{}'", file.getAbsolutePath(), version);
            }
            this.loggerService.logEvent(id, "Профиль сохранен в файле '" + file.getAbsolutePath() + "'", EVENT_SRC, EventStates.EXECUTED);
        } catch (Exception e) {
            log.error("Profile update save error", e);
            this.loggerService.logActionEnd(id, "Ошибка сохранения файла профиля: " + e.getMessage(), ActionStates.ACTION_ERROR);
            throw new ProfileException("Ошибка при сохранении файла профиля: " + e.getMessage());
        }
        // создание каталогов для выгрузки, в случае их отсутствия
        this.profile = profile;
        this.profileDto = new ProfileDto(this.profile);
        String dataload = this.profile.getPath().getPathDataLoad().getValue();
        // Each save ensures the data-load subdirectories exist under the profile's load path.
        makeDataLoadDirs(dataload);
        // Обновить настройки параметров в Properties
        Properties props = PropUtil.readProps(configService.getConfigFilePath(), StandardCharsets.UTF_8);
        // Unlike init, the configured overwrite flag is not used. The parameter list is always
        // built with false here.
        boolean overwrite = false;
        AppParList parList = AppParList.make(props, this.profile, overwrite);
        try {
            // сохранить все в файле
            if (ProfileUtil.updatePropsPar(props, parList)) {
                log.debug("Profile save update props");
                List<String> lines = PropUtil.readLines(configService.getConfigFilePath(), StandardCharsets.UTF_8);
                if (lines == null)
                    lines = new ArrayList<>();
                List<String> newlines = PropUtil.updateLinesFromProps(lines, props);
                FileUtil.writeLinesToFile(configService.getConfigFilePath(), newlines, StandardCharsets.UTF_8, configService.getBackupSuffix());
            }
        } catch (Exception e) {
            log.error("Props update error", e);
            this.loggerService.logActionEnd(id, "Ошибка сохранения обновление в конфигурационном файле: " + e.getMessage(), ActionStates.ACTION_ERROR);
            throw new ProfileException("Ошибка при сохранении файла профиля: " + e.getMessage());
        }
        // After a checked save the profile is known to pass, so the invalid-profile banner is
        // removed. An unchecked save leaves the banner as it was.
        if (check) {
            // баннер, сбросить сообщение о проблемах с профилем
            setProfileStatusBannerNotify(true, true);
        }
        // положим параметры профиля для плагина
        paramsService.setPluginParamsFromXml(ProfileUtil.makeParamsFromProfile(this.profile));
        // завершение этапа обновления профиля в журнале
        this.loggerService.logActionEnd(id, "Изменения профиля сохранены", actionState);
    }

    @Override
    public List<ProfileUtil.CheckPar> checkProfile(Profile profile, boolean toJournal, boolean toLog) {
        boolean logOk = true;
        long id = 0;
        // The checks run before the journal action begins, so they are done even when toJournal is
        // false or the journal fails.
        List<ProfileUtil.CheckPar> checkPars = ProfileUtil.checkProfile(profile, configService.isWindows(), jdbcTemplate);
        // journal
        if (toJournal) {
            try {
                id = loggerService.logActionBegin(PluginActions.PSD_CHECK_PROFILE);
            }
            catch (LogActionBeginException logActionBeginException) {
                logOk = false;
            }
        }
        ActionStates actionState = ActionStates.EXECUTED;
        // Any finding, even a warning, marks the check action WARNING. Each finding is logged and
        // journalled according to the two flags.
        if (!checkPars.isEmpty()) {
            actionState = ActionStates.WARNING;
            for (ProfileUtil.CheckPar check : checkPars) {
                if (toLog)
                    log.warn("Profile Check Par: {}", check.getErrMsg());
                if (toJournal)
                    logOk = logOk && loggerService.logEvent(id, check.getErrMsg(), EVENT_SRC, EventStates.WARNING);
            }
        }
        // The action is closed only when it was opened and every journal write succeeded.
        if (toJournal && logOk)
            loggerService.logActionEnd(id, "Профиль проверен", actionState);
        return checkPars;
    }

    @Override
    public List<String> checkProfile(Profile profile) {
        // Returns plain error strings from ProfileUtil.checkParAtInit. The result is not recorded
        // anywhere.
        return ProfileUtil.checkParAtInit(profile, configService.isWindows(), jdbcTemplate);
    }

    @Override
    public boolean checkProfileToLog(Profile profile) {
        long id = 0;
        boolean logOk = true;
        try {
            id = loggerService.logActionBegin(PluginActions.PSD_CHECK_PROFILE);
        }
        catch (LogActionBeginException logActionBeginException) {
            logOk = false;
        }
        ActionStates actionState = ActionStates.EXECUTED;
        List<String> errText = checkProfile(profile);
        if (!errText.isEmpty()) {
            actionState = ActionStates.WARNING;
            for (String err : errText) {
                log.warn("Profile Check Par: {}", err);
                logOk = logOk && loggerService.logEvent(id, err, EVENT_SRC, EventStates.WARNING);
            }
        }
        if (logOk)
            loggerService.logActionEnd(id, "Профиль проверен", actionState);
        // True only when the check found no errors; a journal failure does not affect the result.
        return actionState == ActionStates.EXECUTED;
    }

    private InputStream getProfileTemplate() {
        // A new stream on each call; the caller must close it.
        return ResourceUtil.getResourceAsStream(this.getClass(), PROFILE_DEF_PATH);
    }

    /**
     * The notify argument is not read. Only ok decides whether the PROFILE_INVALID banner message
     * is added or removed.
     */
    private void setProfileStatusBannerNotify(boolean ok, boolean notify) {
        if (!ok) {
            // флаг - профиль не в порядке
            log.debug("Profile init show banner profile");
            BannerHelper.addMessageToBanner(BannerMessage.PROFILE_INVALID, notificationService);
        } else {
            // флаг - профиль в порядке
            log.debug("Profile init remove banner profile");
            BannerHelper.removeMessageFromBanner(BannerMessage.PROFILE_INVALID, notificationService);
        }
        // статус для параметров по-умолчанию
        Storage.setItemWithLogError(StorageItem.PROFILE_OK, true);
    }

    // создание каталогов для выгрузки, в случае их отсутствия
    private void makeDataLoadDirs(String loadPath) {
        // Four fixed subdirectories are created under loadPath. createDirectories also creates
        // missing parent directories and succeeds when they already exist.
        final List<String> dirs = List.of("input", "archive", "double", "mistake");
        for (String dirName : dirs) {
            Path path = Path.of(loadPath, dirName);
            try {
                Files.createDirectories(path);
            }
            catch (Exception e) {
                // A failure is logged for that directory only; the loop goes on, and saveProfile
                // does not fail because of it.
                log.error("Profile update create dir '{}' error: {}", path.toFile().getAbsolutePath(), e.getMessage());
            }
        }
    }

}
