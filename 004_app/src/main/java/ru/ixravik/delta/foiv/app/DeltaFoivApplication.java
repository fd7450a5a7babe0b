/*
 * Starts the Spring Boot application, picks a startup banner, and after startup logs the
 * environment, prepares the temp directory and configures the ARJ executable. main builds the app
 * with the delta-foiv config name and AppInitializer, chooses the banner from the current date or
 * an environment override, runs the context, then closes it again if the delta.foiv.abort.msg
 * property is set. post runs after injection and skips its database, temp-directory and ARJ steps
 * when ConfigService reports abort mode. destroy logs the stop using the version string that post
 * built.
 */
package ru.ixravik.delta.foiv.app;

import com.zaxxer.hikari.HikariDataSource;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

import ru.ixravik.delta.foiv.app.config.AppInitializer;
import ru.ixravik.delta.foiv.common.enums.FoivDir;
import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.SystemDbService;
import ru.ixravik.delta.foiv.common.utility.FileUtil;
import ru.ixravik.delta.foiv.common.utility.OsUtil;
import ru.ixravik.delta.foiv.shellapi.model.logger.ActionStorage;
import ru.ixravik.delta.foiv.shellapi.service.LoggerService;

/**
 * Spring Boot's own DataSource and transaction-manager auto-configuration is excluded, so every
 * DataSource must be supplied as a bean of its own, such as the qualified liquibaseDataSource
 * injected below.
 */
@ComponentScan(basePackages = {"ru.ixravik.delta.foiv.app", "ru.ixravik.delta.foiv.common",
    "ru.ixravik.delta.foiv.processing", "ru.ixravik.delta.foiv.profile",
    "ru.ixravik.delta.foiv.process.base", "ru.ixravik.delta.foiv.shellapi"})
@OpenAPIDefinition(
        info = @Info(title = "Расширение ФОИВ", version = "${plugin.version}",
                description = "Доступное REST API расширения ФОИВ"))
@SpringBootApplication(exclude = {
        DataSourceAutoConfiguration.class,
        DataSourceTransactionManagerAutoConfiguration.class
})
@SuppressWarnings("unused")
public class DeltaFoivApplication {

    private static final Logger log = LoggerFactory.getLogger(DeltaFoivApplication.class);

    static final String APP_NAME = "DeltaFoivApplication";

    // Set in post as version/date and reused in the stop message by destroy; it stays null if post
    // failed before reaching that line.
    private String versionDate;

    @Value("${user.name}")
    private String username;
    @Value("${spring.jackson.time-zone}")
    private String timezone;

    // Defaults to null when the property is absent; null is passed to OsUtil as is, and the log
    // and action messages then report OsUtil.getDefaultArj() instead.
    @Value("${arj.executable.file:#{null}}")
    private String execArj;

    private final ConfigService configService;
    private final SystemDbService systemDbService;
    private final LoggerService loggerService;
    private final DataSource liquibaseDataSource;

    public DeltaFoivApplication(ConfigService configService,
            SystemDbService systemDbService, LoggerService loggerService,
            @Qualifier("liquibaseDataSource") DataSource liquibaseDataSource) {

        this.configService = configService;
        this.systemDbService = systemDbService;
        this.loggerService = loggerService;
        this.liquibaseDataSource = liquibaseDataSource;
    }

    public static void main(String[] args) {
        SpringApplication app = new SpringApplicationBuilder(DeltaFoivApplication.class)
                .properties("spring.config.name:delta-foiv")
                .initializers(new AppInitializer())
                .build();
        // banner
        String bannerTest = System.getenv(StringUtils.join(List.of("delta", "foiv", "banner", "test"), "_"));
        // Resolves to banner0803.txt, banner0104.txt or bannerdef.txt on the classpath.
        Resource res = new ClassPathResource("banner" + getBannerSuffix(bannerTest) + ".txt");
        // If the resource is missing or unreadable, the IOException is swallowed, setBanner is
        // never called and startup goes on.
        try (InputStream is = res.getInputStream()) {
            String banner = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            app.setBanner((environment, sourceClass, out) -> out.print(banner));
        } catch (IOException ignored) {
        }
        // run returns once the context is refreshed, after post has run; a non-empty
        // delta.foiv.abort.msg then makes the application stop itself instead of staying up.
        ConfigurableApplicationContext ctx = app.run(args);
        String abortMsg = ctx.getEnvironment().getProperty("delta.foiv.abort.msg");
        if (abortMsg != null && !abortMsg.isEmpty()) {
            log.error("{} aborted: {}", APP_NAME, abortMsg);
            try {
                // The pools are looked up by bean name and shut down before the context closes; a
                // missing scheduler bean is ignored, while for the executor any exception is
                // ignored.
                ctx.getBean("taskScheduler", ThreadPoolTaskScheduler.class).shutdown();
            } catch (NoSuchBeanDefinitionException ignored) {
            }
            try {
                ctx.getBean("taskExecutor", ThreadPoolTaskExecutor.class).shutdown();
            } catch (Exception ignored) {
            }
            ctx.close();
        }
    }

    @PostConstruct
    public void post() {

        ActionStorage.pushAndClear(loggerService);

        // close liquibaseDataSource Hikari
        ((HikariDataSource)liquibaseDataSource).close();

        versionDate = configService.getPluginVersion() + "/" + configService.getPluginDate();

        log.info("{} {} started", APP_NAME, versionDate);
        log.info("Mode      : {}", configService.getMode());
        log.info("User Name : {}", username);
        log.info("Time Zone : {}", timezone);
        log.info("Locale    : {}, Charset: {}", Locale.getDefault(), Charset.defaultCharset().displayName());
        log.info("DB Url    : {}", configService.getDbUrl());
        log.debug("DB User   : {}", configService.getDbUsername());
        log.debug("DB Schema : {}", configService.getSchemaName());
        log.trace("DB Type   : {}", configService.getDbType());

        // In abort mode only the configuration values above are logged; the database queries,
        // temp-directory cleanup and ARJ setup below are skipped.
        if(configService.isAbort()) {
            return;
        }

        log.info("DB Version: {}", systemDbService.getDbVersion());
        log.trace("DB Schema : {}", systemDbService.getDbSchema());

        final String tmpPrefix = "TMP directory ";
        String tmpDir = configService.getPathDir(FoivDir.TEMP).toString();
        boolean tmpKeep = configService.getDeltaFoivConfigBooleanValue("tmp.dir.keep");
        log.debug(tmpPrefix + "dir: " + tmpDir);
        // A failed creation is only logged; the cleanup below still runs against the same path.
        if(!FileUtil.createDir(tmpDir)) {
            log.error( tmpPrefix + " can't create");
        }
        if (tmpDir != null && !tmpDir.isEmpty()) {
            // Unless tmp.dir.keep is true, each entry directly under the temp directory is passed
            // to FileUtil.delete on every start.
            if(!tmpKeep) {
                log.info(tmpPrefix + "cleanup");
                // File.list returns null when the path is not a directory or cannot be read; the
                // loop then runs zero times and the debug line reports nothing.
                String[] names = new File(tmpDir).list();
                for (String filename : Objects.requireNonNull((names != null) ? names : new String[0])) {
                    log.trace(tmpPrefix + "filename: " + filename);
                    FileUtil.delete(Paths.get(tmpDir, filename).toFile());
                }
                log.debug(tmpPrefix + "cleanup " + ((names != null) ? "finished" : "nothing"));
            } else {
                log.warn(tmpPrefix + "keep '{}'", tmpDir);
            }
        } else {
            log.error(tmpPrefix + "not set");
        }

        // The id from logActionBegin is closed by exactly one of the two logActionEnd calls below,
        // with ACTION_ERROR or EXECUTED.
        Long id = loggerService.logActionBegin(PluginActions.FOIV_INIT_UTIL);
        ActionStates actionState = ActionStates.EXECUTED;
        OsUtil.setArjExecutable(execArj);
        String execArjInfo = (execArj == null) ? ("default '" + OsUtil.getDefaultArj() + "'"):("'" + execArj + "'");
        log.info("ARJ Setup: {}", execArjInfo);
        // A bad ARJ setting does not stop startup; it is only logged and recorded as a failed
        // action.
        if(!OsUtil.isArjSet()) { // ARJ not set
            log.error("ARJ Executable {} not found or invalid", execArjInfo);
            loggerService.logActionEnd(id,
                    "Исполняемый файл ARJ не найден или некорректен: " +
                            ((execArj == null) ? ("по умолчанию '" + OsUtil.getDefaultArj() + "'"):("'" + execArj + "'")),
                    ActionStates.ACTION_ERROR);
        } else {
            loggerService.logActionEnd(id, "Настройка исполняемого файла ARJ выполнена: " +
                            ((execArj == null) ? ("'" + OsUtil.getDefaultArj() + "'"):("'" + execArj + "'")),
                    actionState);
        }
    }

    @PreDestroy
    public void destroy() {
        // Two System.gc and runFinalization passes run before the stop message; both are only
        // requests to the JVM.
        int gcPasses = 2;
        for (int i = 0; i < gcPasses; i++) {
            System.gc();
            System.runFinalization();
        }
        log.info("{} {} stopped", APP_NAME, versionDate);
    }

    // Packs today's date as month*100+day: 8 March gives 3*100+8=308, which selects "0803"; 1
    // April gives 401, which selects "0104"; any other day gives "def". A parsable override such
    // as "331" replaces the date, and an unparsable one leaves the date value in place.
    private static String getBannerSuffix(String bannerTest) {
        LocalDate ld = LocalDate.now();
        int val = ld.getMonthValue() * 100 + ld.getDayOfMonth();
        if(bannerTest != null) {
            try {
                val = Integer.parseInt(bannerTest);
            } catch (NumberFormatException ignored) {
            }
        }
        return switch (val) {
            case 307, 308, 309 -> "0803";
            case 331, 401, 402 -> "0104";
            default -> "def";
        };
    }
}
