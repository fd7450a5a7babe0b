/*
 * Runs a start-up check of the locale, available memory, JRE, open-file limit and two database
 * connections, and stops start-up when an enabled check fails. checkEnv builds the per-component
 * result map from configuration flags and stores it in checkRes. It then calls doCheck, which runs
 * the five private checks in a fixed order. Each check opens a journal action, writes one event
 * per sub-check, closes the action with a state and records its verdict in the matching
 * CheckResult. getCheckResult reads the map stored by the most recent checkEnv call. The three
 * helpers at the end skip journaling when no LoggerService is supplied.
 */
package ru.ixravik.delta.psd.shellapi.service;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.enums.EnvComp;
import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.exception.CheckEnvException;
import ru.ixravik.delta.psd.shellapi.model.env.CheckDbParResult;
import ru.ixravik.delta.psd.shellapi.model.env.CheckResult;
import ru.ixravik.delta.psd.shellapi.model.logger.ActionStates;
import ru.ixravik.delta.psd.shellapi.model.logger.EventStates;
import ru.ixravik.delta.psd.shellapi.model.logger.PluginActions;
import ru.ixravik.delta.psd.shellapi.util.CheckEnvUtility;

@Service
public class CheckEnvServiceImpl implements CheckEnvService {
    private static final Logger log = LoggerFactory.getLogger(CheckEnvServiceImpl.class);
    /**
     * Source label attached to every journal event written by the checks below.
     */
    static final String EVENT_SRC = "Проверка окружения";
    /**
     * Format with a single %s for the database label; checkDb uses it when the utility returns a
     * null or empty parameter list.
     */
    static final String CHECK_DB_OK = "Проверка параметров '%s' успешна";

    private final ConfigService configService;
    private final LoggerService loggerService;
    private final DataSource nsiDataSource;
    private final DataSource psdDataSource;
    /**
     * Replaced on every checkEnv call; getCheckResult reads whatever map the last call stored
     * here.
     */
    private Map<EnvComp, CheckResult> checkRes;

    public CheckEnvServiceImpl(ConfigService configService, LoggerService loggerService,
                               @Qualifier("nsiDataSource") DataSource nsiDataSource,
                               @Qualifier("psdDataSource") DataSource psdDataSource) {
        this.configService = configService;
        this.loggerService = loggerService;
        this.nsiDataSource = nsiDataSource;
        this.psdDataSource = psdDataSource;
    }

    @Override
    public void checkEnv(boolean test) throws CheckEnvException {
        // The test flag is handed to CheckEnvUtility before any check runs, so the utility calls
        // made in doCheck see it.
        CheckEnvUtility.setTest(test);
        boolean checkEna = configService.isCheckEnable();
        // A component counts as enabled only when both the global switch and its own flag are
        // true. For example, if isCheckEnable is false, all five are disabled, yet doCheck still
        // runs every check and records its outcome.
        checkRes = CheckResult.makeCheckResult(checkEna && configService.isCheckLocale(),
                checkEna && configService.isCheckRAM(),
                checkEna && configService.isCheckJRE(),
                checkEna && configService.isCheckNofile(),
                checkEna && configService.isCheckDB());

        // Logs the raw per-component flags, not the values combined with the global switch, so the
        // trace can show true for a component that the global switch has disabled.
        log.trace("Check enable Loc:{} Ram:{} Jre:{} Nofile:{} Db:{}", configService.isCheckLocale(), configService.isCheckRAM(),
                configService.isCheckJRE(), configService.isCheckNofile(), configService.isCheckDB());

        doCheck(checkRes, loggerService, nsiDataSource, psdDataSource);

        // Start-up passes only if every entry is either disabled or succeeded. For example, a
        // disabled RAM check that failed is ignored, while an enabled JRE check with checkOk false
        // throws.
        if (!checkRes.values().stream().allMatch(res -> !res.isCheckEna() || res.isCheckOk())) {
            log.error("Check Environment fail. Abort starting");
            throw new CheckEnvException("Ошибки проверки окружения и ресурсов. Аварийное завершение");
        }
    }

    /**
     * Контроль окружения и ресурсов
     */
    @Override
    public void doCheck(Map<EnvComp, CheckResult> checkResult, LoggerService loggerService, DataSource nsiDataSource, DataSource psdDataSource) {
        log.info("Check Environment");
        // A null entry from the map makes the matching check return at once. The journal actions
        // are written in the order locale, RAM, JRE, nofile, DB.
        checkLocale(loggerService, checkResult.get(EnvComp.CHECKLOCALE));
        checkRam(loggerService, checkResult.get(EnvComp.CHECKRAM));
        checkJre(loggerService, checkResult.get(EnvComp.CHECKJRE));
        checkNofile(loggerService, checkResult.get(EnvComp.CHECKNOFILE));
        checkDb(loggerService, checkResult.get(EnvComp.CHECKDB), nsiDataSource, psdDataSource);
    }

    /**
     * Получить результат контроля окружения и ресурсов
     */
    @Override
    public CheckResult getCheckResult(EnvComp envComp) {

        // Returns null when the map holds no entry for the requested component.
        return checkRes.get(envComp);
    }

    /**
     * Контроль окружения и ресурсов. Настроечные параметры локали
     */
    private void checkLocale(LoggerService loggerService, CheckResult checkResult) {
        // A missing entry means the component is not in the map, so no journal action is opened
        // and nothing is recorded.
        if (checkResult == null) {
            return;
        }
        // A disabled check still runs in full; only this warning and the final action state
        // differ.
        if (!checkResult.isCheckEna()) {
            log.warn("Check Locale disabled");
        }

        // Starts true and turns false on the first failed sub-check; all three sub-checks run
        // whatever the earlier ones returned.
        boolean locOk = true;

        log.trace("Check Locale: {}-{}", Locale.getDefault(), Charset.defaultCharset().displayName());

        // The id is null when no LoggerService is given; it is still passed to the event and end
        // helpers, which then do nothing.
        Long id = actionBegin(loggerService, PluginActions.PSD_CHECK_LOCALE);

        // A null return means the part passed; a non-null string is the error text used for the
        // log, the event and the result.
        String err = CheckEnvUtility.checkLocale(CheckEnvUtility.LocalePart.COUNTRY);
        if (err != null) {
            locOk = false;
            log.error("Check Locale Country fail: {}", err);

            logEvent(loggerService, id, err, EVENT_SRC, EventStates.ACTION_ERROR);

            checkResult.addError(err);
        } else {
            logEvent(loggerService, id, "Проверка кода страны успешна", EVENT_SRC, EventStates.EXECUTED);
        }

        err = CheckEnvUtility.checkLocale(CheckEnvUtility.LocalePart.LANG);
        if (err != null) {
            locOk = false;
            log.error("Check Locale Lang fail: {}", err);

            logEvent(loggerService, id, err, EVENT_SRC, EventStates.ACTION_ERROR);

            checkResult.addError(err);
        } else {
            logEvent(loggerService, id, "Проверка кода языка успешна", EVENT_SRC, EventStates.EXECUTED);
        }

        err = CheckEnvUtility.checkLocale(CheckEnvUtility.LocalePart.CODING);
        if (err != null) {
            locOk = false;
            log.error("Check Default Coding fail: {}", err);

            logEvent(loggerService, id, err, EVENT_SRC, EventStates.ACTION_ERROR);

            checkResult.addError(err);
        } else {
            logEvent(loggerService, id, "Проверка кодировки по умолчанию успешна", EVENT_SRC, EventStates.EXECUTED);
        }

        // The end state has three cases: enabled and ok gives EXECUTED, enabled and failed gives
        // ACTION_ERROR, and disabled gives WARNING whatever the outcome.
        if (checkResult.isCheckEna()) {
            if (locOk) {
                actionEnd(loggerService, id, "Проверка параметров локали успешна", ActionStates.EXECUTED);
            } else {
                actionEnd(loggerService, id, "Параметры локали не корректны", ActionStates.ACTION_ERROR);
            }
        } else {
            actionEnd(loggerService, id,"Контроль параметров локали отключен", ActionStates.WARNING);
        }

        // The real outcome is stored even for a disabled check; checkEnv ignores it in that case.
        checkResult.setCheckOk(locOk);
    }

    /**
     * Контроль окружения и ресурсов. Настроечные параметры ОЗУ
     */
    private void checkRam(LoggerService loggerService, CheckResult checkResult) {
        if (checkResult == null) {
            return;
        }
        if (!checkResult.isCheckEna()) {
            log.warn("Check RAM disabled");
        }

        boolean ramOk = true;
        // The value checked is derived by the utility from the JVM's maximum heap
        // (Runtime.maxMemory) and then judged by checkRam.
        int checkRam = CheckEnvUtility.getMinRam(Runtime.getRuntime().maxMemory());

        log.trace("Check RAM: {}", checkRam);

        Long id = actionBegin(loggerService, PluginActions.PSD_CHECK_RAM);

        String err = CheckEnvUtility.checkRam(checkRam);
        if (err != null) {
            ramOk = false;
            log.error("Check RAM fail: {}", err);

            logEvent(loggerService, id, err, EVENT_SRC, EventStates.ACTION_ERROR);

            checkResult.addError(err);
        } else {
            logEvent(loggerService, id, "Проверка доступной памяти успешна", EVENT_SRC, EventStates.EXECUTED);
        }

        // Same three-way end state as the locale check: EXECUTED, ACTION_ERROR or WARNING when
        // disabled.
        if (checkResult.isCheckEna()) {
            if (ramOk) {
                actionEnd(loggerService, id, "Проверка доступной памяти успешна", ActionStates.EXECUTED);
            } else {
                actionEnd(loggerService, id, "Недостаточно доступной памяти", ActionStates.ACTION_ERROR);
            }
        } else {
            actionEnd(loggerService, id, "Контроль доступной памяти отключен", ActionStates.WARNING);
        }

        checkResult.setCheckOk(ramOk);
    }

    /**
     * Контроль окружения и ресурсов. Версия jre
     */
    private void checkJre(LoggerService loggerService, CheckResult checkResult) {
        if (checkResult == null) {
            return;
        }
        if (!checkResult.isCheckEna()) {
            log.warn("Check JRE disabled");
        }

        boolean jreOk = true;

        // The runtime version is only traced here; whether this JRE is accepted is decided inside
        // CheckEnvUtility.checkJre.
        log.trace("Check JRE: {}", Runtime.version().toString());

        Long id = actionBegin(loggerService, PluginActions.PSD_CHECK_JRE);

        String err = CheckEnvUtility.checkJre();
        if (err != null) {
            jreOk = false;
            log.error("Check JRE fail: {}", err);

            logEvent(loggerService, id, err, EVENT_SRC, EventStates.ACTION_ERROR);

            checkResult.addError(err);
        } else {
            logEvent(loggerService, id, "Проверка среды JRE успешна", EVENT_SRC, EventStates.EXECUTED);
        }

        // Same three-way end state as the other checks.
        if (checkResult.isCheckEna()) {
            if (jreOk) {
                actionEnd(loggerService, id, "Проверка среды JRE успешна", ActionStates.EXECUTED);
            } else {
                actionEnd(loggerService, id, "Установленная среда JRE не может быть использована", ActionStates.ACTION_ERROR);
            }
        } else {
            actionEnd(loggerService, id, "Контроль среды JRE отключен", ActionStates.WARNING);
        }

        checkResult.setCheckOk(jreOk);
    }

    /**
     * Контроль окружения и ресурсов. Настроечные параметры nofile
     */
    private void checkNofile(LoggerService loggerService, CheckResult checkResult) {
        if (checkResult == null) {
            return;
        }
        if (!checkResult.isCheckEna()) {
            log.warn("Check Nofile disabled");
        }

        boolean nfOk = true;

        log.trace("Check Nofile");

        Long id = actionBegin(loggerService, PluginActions.PSD_CHECK_NOFILE);

        // Null means the open-file limit passed; otherwise the string is the error text.
        String err = CheckEnvUtility.checkNofile();
        if (err != null) {
            nfOk = false;
            log.error("Check Nofile fail: {}", err);

            logEvent(loggerService, id, err, EVENT_SRC, EventStates.ACTION_ERROR);

            checkResult.addError(err);
        } else {
            logEvent(loggerService, id, "Проверка лимита количества файлов успешна", EVENT_SRC, EventStates.EXECUTED);
        }

        // Same three-way end state as the other checks.
        if (checkResult.isCheckEna()) {
            if (nfOk) {
                actionEnd(loggerService, id, "Лимит количества файлов достаточен", ActionStates.EXECUTED);
            } else {
                actionEnd(loggerService, id, "Лимит количества файлов не достаточен", ActionStates.ACTION_ERROR);
            }
        } else {
            actionEnd(loggerService, id, "Контроль лимита количества файлов отключен", ActionStates.WARNING);
        }

        checkResult.setCheckOk(nfOk);
    }

    /**
     * Контроль окружения и ресурсов. Настроечные параметры БД
     */
    private void checkDb(LoggerService loggerService, CheckResult checkResult, DataSource nsi, DataSource psd) {
        if (checkResult == null) {
            return;
        }

        // As in the other checks, being disabled only changes the warning and the final action
        // state.
        if (!checkResult.isCheckEna()) {
            log.warn("Check DB disabled");
        }

        // One flag per database, so the end message can name which database failed.
        boolean dbNsiOk = true;
        boolean dbPsdOk = true;
        String dbNsi;
        String dbPsd;

        log.trace("Check DB");

        Long id = actionBegin(loggerService, PluginActions.PSD_CHECK_DB);

        dbNsi = "БД НСИ";

        // A null or empty list counts as success: one generic success event is logged with the
        // database label, and the flag stays true.
        List<CheckDbParResult> parNsi = CheckEnvUtility.checkDb(nsi, dbNsi);
        if (parNsi == null || parNsi.isEmpty()) {
            logEvent(loggerService, id, String.format(CHECK_DB_OK, dbNsi), EVENT_SRC, EventStates.EXECUTED);
        } else {
            // Each parameter result gets its own event; only failed ones are logged as errors and
            // added to the check result.
            parNsi.forEach(par -> {
                if (par.isCheckOk()) {
                    logEvent(loggerService, id, par.getCheckMsg(), EVENT_SRC, EventStates.EXECUTED);
                } else {
                    log.error("Check DB NSI fail: {}", par.getCheckMsg());
                    logEvent(loggerService, id, par.getCheckMsg(), EVENT_SRC, EventStates.ACTION_ERROR);

                    checkResult.addError(par.getCheckMsg());
                }
            });
            // False if any parameter failed. For example, three results with one failed give
            // false.
            dbNsiOk = parNsi.stream().allMatch(CheckDbParResult::isCheckOk);
        }

        dbPsd = "БД КО";

        // The second database is checked independently; a failure of the first does not skip it.
        List<CheckDbParResult> parPsd = CheckEnvUtility.checkDb(psd, dbPsd);
        if (parPsd == null || parPsd.isEmpty()) {
            logEvent(loggerService, id, String.format(CHECK_DB_OK, dbPsd), EVENT_SRC, EventStates.EXECUTED);
        } else {
            parPsd.forEach(par -> {
                if (par.isCheckOk()) {
                    logEvent(loggerService, id, par.getCheckMsg(), EVENT_SRC, EventStates.EXECUTED);
                } else {
                    log.error("Check DB PSD fail: {}", par.getCheckMsg());
                    logEvent(loggerService, id, par.getCheckMsg(), EVENT_SRC, EventStates.ACTION_ERROR);

                    checkResult.addError(par.getCheckMsg());
                }
            });
            dbPsdOk = parPsd.stream().allMatch(CheckDbParResult::isCheckOk);
        }

        // Three outcomes when enabled: both databases pass, both fail, or exactly one fails.
        if (checkResult.isCheckEna()) {
            if (dbNsiOk && dbPsdOk) {
                actionEnd(loggerService, id, String.format("Проверка параметров '%s' и '%s' успешна", dbNsi, dbPsd), ActionStates.EXECUTED);
            } else if (!dbNsiOk && !dbPsdOk) {
                actionEnd(loggerService, id, String.format("Проверка параметров '%s' и '%s' не успешна", dbNsi, dbPsd), ActionStates.ACTION_ERROR);
            } else {
                // Exactly one database failed here: if NSI passed, the failed label is the PSD
                // one, otherwise it is the NSI one.
                actionEnd(loggerService, id, String.format("Проверка параметров '%s' не успешна", dbNsiOk ? dbPsd : dbNsi), ActionStates.ACTION_ERROR);
            }
        } else {
            actionEnd(loggerService, id, "Контроль параметров БД отключен", ActionStates.WARNING);
        }

        // The DB component succeeds only when both databases pass.
        checkResult.setCheckOk(dbNsiOk && dbPsdOk);
    }

    /**
     * Returns null when no LoggerService is supplied, so the checks still run but nothing is
     * journaled.
     */
    private Long actionBegin(LoggerService loggerService,PluginActions pluginAction) {
        if (loggerService == null) {
            return null;
        }
        return loggerService.logActionBeginL(pluginAction);
    }

    /**
     * Does nothing without a LoggerService; otherwise closes the action identified by id with the
     * given message and state.
     */
    private void actionEnd(LoggerService loggerService,Long id, String msg, ActionStates actionState) {
        if (loggerService == null) {
            return;
        }
        loggerService.logActionEnd(id, msg, actionState);
    }

    /**
     * Does nothing without a LoggerService; otherwise writes one event under the action id.
     */
    private void logEvent(LoggerService loggerService,Long id, String msg, String source, EventStates eventState) {
        if (loggerService == null) {
            return;
        }
        loggerService.logEvent(id, msg, source, eventState);
    }

}
