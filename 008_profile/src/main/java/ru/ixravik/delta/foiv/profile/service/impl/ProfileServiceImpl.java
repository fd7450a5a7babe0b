/*
 * Keeps the one Profile loaded at startup and answers reads about it by delegating to ProfileUtil.
 * init runs once after construction. It reads the configured profile file and checks that it
 * parses as XML, falling back to the bundled template on a parse or read failure. It then sets the
 * profile up with data from ShellService, checks its parameters and sets the profile state,
 * recording every step as one LoggerService action. The other methods read the profile field that
 * init assigns. getItvBooleanParWithValidation forces flags to false when the flags they depend on
 * are off, and checkProfileSetState re-runs the pre-processing check and switches the status.
 */
package ru.ixravik.delta.foiv.profile.service.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.xml.sax.SAXException;

import ru.ixravik.delta.foiv.common.dto.SignKeyData;
import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.EventStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.StatusService;
import ru.ixravik.delta.foiv.common.utility.FileUtil;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;
import ru.ixravik.delta.foiv.profile.enums.ItvSubDir;
import ru.ixravik.delta.foiv.profile.exception.ProfileException;
import ru.ixravik.delta.foiv.profile.exception.ProfileWarnException;
import ru.ixravik.delta.foiv.profile.model.Profile;
import ru.ixravik.delta.foiv.profile.model.enums.BankPar;
import ru.ixravik.delta.foiv.profile.model.enums.BankSysPar;
import ru.ixravik.delta.foiv.profile.model.enums.CommKind;
import ru.ixravik.delta.foiv.profile.model.enums.ItvPar;
import ru.ixravik.delta.foiv.profile.model.enums.SystemTu;
import ru.ixravik.delta.foiv.profile.service.ProfileService;
import ru.ixravik.delta.foiv.profile.utility.ProfileUtil;
import ru.ixravik.delta.foiv.shellapi.service.LoggerService;
import ru.ixravik.delta.foiv.shellapi.service.ShellService;

@Service("profileService")
public class ProfileServiceImpl implements ProfileService {

    private static final Logger log = LoggerFactory.getLogger(ProfileServiceImpl.class);
    /**
     * All collaborators are set once by the constructor and not changed afterwards.
     */
    ApplicationContext app;
    ConfigService configService;
    StatusService statusService;
    LoggerService loggerService;
    ShellService shellService;

    /**
     * Used both to build the classpath location of the template and as the source name in log
     * messages when the template is loaded.
     */
    static final String PROFILE_DEF = "profile-foiv-def.xml";
    static final String PROFILE_DEF_PATH = "classpath:xml/" + PROFILE_DEF;
    static final String BACKEXT = ".backup";
    /**
     * Source name attached to every event logged by this service.
     */
    static final String EVENT_SRC = "Сервис профиля";

    @Autowired
    ProfileServiceImpl(ApplicationContext app, ConfigService configService, StatusService statusService
            , LoggerService loggerService, ShellService shellService) {
        this.app = app;
        this.configService = configService;
        this.statusService = statusService;
        this.loggerService = loggerService;
        this.shellService = shellService;
    }

    /**
     * Null until init assigns it; every getter below reads this single shared instance.
     */
    private Profile profile = null;

    //загрузка профиля из файла, при ошибке - из шаблона
    // Run at start-up: the status checks (/foiv/status/v1/process/checkstate) and the stream
    // processing start read this profile.
    @Deprecated
    @PostConstruct
    void init() throws Exception {
        boolean disableCreateDir = false;
        log.info("Profile init");

        //настройки
        disableCreateDir = configService.getDeltaFoivConfigBooleanValue("dir.create.disable");
        // The negation of this setting is passed to ProfileUtil.checkParAtInit below.
        if (disableCreateDir) {
            log.warn("Create dirs in profile disabled");
        }

        //чтение профиля
        File proFile = configService.getProfilePath().toFile();
        // isFile is false both for a missing path and for a directory, and either case goes
        // straight to the template.
        boolean fromFile = proFile.isFile();
        if (!fromFile) {
            log.warn("Profile not found: {}", proFile.getAbsolutePath());
        }

        // The returned id ties every event below and the closing logActionEnd to one action entry.
        Long id = loggerService.logActionBegin(PluginActions.FOIV_LOAD_PROFILE);
        ActionStates actionState = ActionStates.EXECUTED;
        if (fromFile) {
            try {
                DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
                //защита от XXE расширений
                df.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                df.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
                // The parsed document is discarded: this parse only checks the file is readable
                // XML, while the profile itself is built later from a new stream by the Profile
                // constructor.
                DocumentBuilder documentBuilder = df.newDocumentBuilder();
                documentBuilder.parse(proFile);
            } catch (ParserConfigurationException e) {
                log.error("Profile init error", e);
                loggerService.logActionEnd(id, "Ошибка конфигурации парсера XML: " + e.getMessage(), ActionStates.ACTION_ERROR);
                // A parser configuration failure ends the action as an error and aborts init,
                // unlike SAX and IO failures, which only downgrade to the template.
                throw e;
            } catch (SAXException e) {
                // A malformed file switches loading to the template and downgrades the action to
                // WARNING instead of failing startup.
                fromFile = false;
                log.error("Profile parse error", e);
                loggerService.logEvent(id, "Некорректный файл профиля: " + e.getMessage(), EVENT_SRC, EventStates.WARNING);
                actionState = ActionStates.WARNING;
            } catch (IOException e) {
                fromFile = false;
                log.error("Profile read error", e);
                loggerService.logEvent(id, "Ошибка чтения файла профиля: " + e.getMessage(), EVENT_SRC, EventStates.WARNING);
                actionState = ActionStates.WARNING;
            }
            if (!fromFile) {
                log.warn("Profile init from template");
            }
        }
        // fromFile now also reflects a failed parse, so a file that failed to parse is never
        // reopened; try-with-resources closes the stream after the Profile is built.
        try(InputStream isXMl = fromFile? new FileInputStream(proFile): app.getResource(PROFILE_DEF_PATH).getInputStream()) {
            profile = new Profile(isXMl);
            ProfileUtil.setupProfile(profile, shellService.getSignKeys(), shellService.getActiveCatalogs()
                    , shellService.getLkDesc());
            log.info("Profile loaded from '{}', version '{}'"
                    , fromFile? proFile.getAbsolutePath(): PROFILE_DEF
                    , profile.getVersion());
        } catch (Exception e) {
            log.error("Profile loading from '{}' error", fromFile? proFile.getAbsolutePath(): PROFILE_DEF, e);
            loggerService.logActionEnd(id, "Ошибка загрузки шаблона профиля: " + e.getMessage(), ActionStates.ACTION_ERROR);
            throw e;
        }

            loggerService.logEvent(id, "Профиль загружен из " + ((fromFile? ("файла '" + proFile.getAbsolutePath() + "'")
                            : "шаблона")) + ", версия " + profile.getVersion()
                    , EVENT_SRC, EventStates.EXECUTED);

        //проверка параметров загруженного профиля
        List<SignKeyData> signKeyDesc = shellService.getSignKeyDesc();
        // checkParAtInit returns null when there are no problems. Otherwise each text is logged as
        // a warning event and the action is downgraded to WARNING.
        List<String> errText = ProfileUtil.checkParAtInit(profile, configService.isOsWindows(),!disableCreateDir,
                    signKeyDesc
                ,shellService.getLkDesc());
        if(errText!=null) {
            actionState = ActionStates.WARNING;
            errText.forEach(txt -> {
                log.warn("Check Par: " + txt);
                loggerService.logEvent(id, txt, EVENT_SRC, EventStates.WARNING);
            });
        }
        // When the state cannot be set valid, an event notes that starting the processing is
        // blocked; init still completes.
        if (!ProfileUtil.setProfileState(profile, signKeyDesc)) {
            loggerService.logEvent(id, "Запуск процесса обработки заблокирован", EVENT_SRC, EventStates.WARNING);
        }

        log.trace("Profile init as: {}", profile.toString());
        // The final state is EXECUTED unless a template fallback or a parameter check downgraded
        // it to WARNING.
        loggerService.logActionEnd(id, "Профиль загружен", actionState);
        //лог параметров ИТВ из профиля
        if (log.isTraceEnabled()) {
            for (FoivItv foivItv: FoivItv.usedValues()) {
                log.trace("ИТВ: {}({}/{}/{})  {} : {}", foivItv, getItvPar(foivItv, ItvPar.USED)
                        , getItvPar(foivItv, ItvPar.LOCKIN), getItvPar(foivItv, ItvPar.LOCKOUT)
                        , getItvPar(foivItv, ItvPar.PATHAFIN), getItvPar(foivItv, ItvPar.PATHAFOUT));
            }
        }
        if (log.isTraceEnabled()) {
            for (BankPar bankPar: BankPar.values()) {
                log.trace("Profile bank {}: {}", bankPar, getBankPar(bankPar));
            }
            for (BankSysPar bankSysPar: BankSysPar.values()) {
                log.trace("Profile bank sys {}: {}", bankSysPar, getBankSysPar(bankSysPar));
            }
        }
    }

    //заглушка
    @Override
    @Deprecated
    public void updateProfile(Profile profile) throws ProfileException, ProfileWarnException {
    }

    @Override
    public String checkProfileSetState(boolean updateState) {
        // Returns the error text, or null when the profile passes. With updateState, the status is
        // only switched when it disagrees: errors while valid turn it off, and no errors while
        // invalid turn it on. A failed switch is only logged.
        String errText = ProfileUtil.checkParBeforeProcess(profile, configService.isOsWindows()
                , shellService.getSignKeyDesc(),shellService.getLkDesc(), null);
        if (updateState) {
            boolean isValid = statusService.isProfileValid();
            if (errText != null) {
                if (isValid && !ProfileUtil.setProfileState(false)) {
                    log.warn("checkProfileSetState: state off: {}", errText);
                }
            } else if (!isValid && !ProfileUtil.setProfileState(true)) {
                log.warn("checkProfileSetState: state on: can't set");
            }
        }
        return errText;
    }

    @Override
    public InputStream getProfileTemplate() throws IOException {
        // Each call opens a new stream that the caller must close.
        return app.getResource(PROFILE_DEF_PATH).getInputStream();
    }

    @Override
    public Profile getEmptyProfile() throws ProfileException {
        // Builds a new profile from the template, leaving the loaded one untouched; any failure is
        // rethrown as ProfileException carrying only the message.
        try (InputStream isProfileDef = getProfileTemplate()) {
            Profile empty = ProfileUtil.xmlToProfile(isProfileDef, false);
            ProfileUtil.setupProfile(empty, shellService.getSignKeys(), shellService.getActiveCatalogs()
                    , shellService.getLkDesc());
            return empty;
        } catch (Exception e) {
            throw new ProfileException(e.getMessage());
        }
    }

    @Override
    public String getProfileJSON() {
        // Refreshes the shared profile with current ShellService data before serializing, so this
        // call changes the live profile.
        ProfileUtil.setupProfile(profile, shellService.getSignKeys(), shellService.getActiveCatalogs()
                ,shellService.getLkDesc());
        return profile.toString();
    }

    @Override
    public String getBankPar(BankPar bankPar) {
        return ProfileUtil.getBankPar(profile, bankPar);
    }

    @Override
    public String getBankStringPar(BankPar bankPar) {
        return ProfileUtil.getBankStringPar(profile, bankPar);
    }

    @Override
    public Integer getBankIntPar(BankPar bankPar) {
        return ProfileUtil.getBankIntPar(profile, bankPar);
    }

    @Override
    public String getBankSysPar(BankSysPar bankSysPar) {
        return ProfileUtil.getBankSysPar(profile, bankSysPar);
    }

    @Override
    public String getBankSysStringPar(BankSysPar bankSysPar) {
        return ProfileUtil.getBankSysStringPar(profile, bankSysPar);
    }

    @Override
    public SystemTu getBankSysSystemTuPar(BankSysPar bankSysPar) {
        return ProfileUtil.getBankSysSystemTuPar(profile, bankSysPar);
    }

    @Override
    public boolean isItvUsed(FoivItv foivItv) {
        return ProfileUtil.isItvUsed(profile, foivItv);
    }

    @Override
    public boolean isItvInLocked(FoivItv foivItv) {
        return ProfileUtil.isItvDirLocked(profile, foivItv, ItvDir.DIR_IN);
    }

    @Override
    public boolean isItvOutLocked(FoivItv foivItv) {
        return ProfileUtil.isItvDirLocked(profile, foivItv, ItvDir.DIR_OUT);
    }

    @Override
    public String getItvPar(FoivItv foivItv, ItvPar itvPar) {
        return ProfileUtil.getItvPar(profile, foivItv, itvPar);
    }

    @Override
    public String getItvStringPar(FoivItv foivItv, ItvPar itvPar) {
        return ProfileUtil.getItvStringPar(profile, foivItv, itvPar);
    }

    @Override
    public Boolean getItvBooleanPar(FoivItv foivItv, ItvPar itvPar) {
        Boolean val = ProfileUtil.getItvBooleanPar(profile, foivItv, itvPar);
        // The assert is only evaluated when JVM assertions are enabled; otherwise the value is
        // returned as read.
        assert val != null;
        return val;
    }

    @Override
    public Boolean getItvBooleanParWithValidation(FoivItv foivItv, ItvPar itvPar) {
        // Example: a sign-container parameter stored as true reads false when SIGNUSED is false.
        // An ack parameter reads false unless the interface has acks and neither SIGNCONTUSED nor
        // SIGNUSED is false. Boolean.FALSE.equals treats a null flag as not false.
        Boolean val = getItvBooleanPar(foivItv, itvPar);
        //подпись контейнера требует включенного ItvPar.SIGNUSED
        if (itvPar.isSignContUsed()) {
            if (Boolean.FALSE.equals(getItvBooleanPar(foivItv, ItvPar.SIGNUSED))) {
                val = false;
            }
        }
        //подтверждения используются только при их наличии у ИТВ
        //и включенных SIGNCONTUSED и SIGNUSED
        if (itvPar.isAckUsed()) {
            if (!foivItv.hasAck() 
                    || Boolean.FALSE.equals(getItvBooleanPar(foivItv, ItvPar.SIGNCONTUSED)) 
                    || Boolean.FALSE.equals(getItvBooleanPar(foivItv, ItvPar.SIGNUSED))) { 
                val = false;
            }
        }
        return val;
    }

    @Override
    public CommKind getItvKindPar(FoivItv foivItv, ItvPar itvPar) {
        return ProfileUtil.getItvKindPar(profile, foivItv, itvPar);
    }

    @Override
    public String getItvAfSubDir(FoivItv foivItv, ItvDir itvDir, ItvSubDir itvSubDir) {
        // The path parameter is chosen by direction via getPathAfPar and resolved by FileUtil
        // before the subdirectory is derived; no usage or lock checks are made here.
        String rootDir =  FileUtil.resolvePath(ProfileUtil.getItvStringPar(profile, foivItv,
                ProfileUtil.getPathAfPar(itvDir)));
        return ProfileUtil.getItvSubDir(rootDir, itvDir, itvSubDir);
    }

    @Override
    public Profile getProfile() {
        // Returns the live instance that all getters read, so changes to it affect this service.
        return profile;
    }

}
