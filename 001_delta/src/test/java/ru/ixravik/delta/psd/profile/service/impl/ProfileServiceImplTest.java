/*
 * Starts ProfileServiceImpl, ParamsServiceImpl, JasyptService and ProfileController in a Spring
 * context over a temporary working folder, with mocks for the journal logger, the PSD
 * JdbcTemplate, notifications and status. Each test writes whatever profile file and
 * application.properties it needs before calling start(), because the service reads the profile
 * file while the context starts. profileXml and bank build the profile XML from plain strings.
 * Results are read back from the Profile object, the config file, ParamsService and the logger
 * calls. The user.dir property points at the temporary folder during each test and is restored
 * afterwards.
 */
package ru.ixravik.delta.psd.profile.service.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

import ru.ixravik.delta.common.config.KoTestContext;
import ru.ixravik.delta.common.service.JasyptService;
import ru.ixravik.delta.common.service.StatusService;
import ru.ixravik.delta.common.utulity.JasyptUtil;
import ru.ixravik.delta.common.utulity.PropUtil;
import ru.ixravik.delta.psd.profile.controller.ProfileController;
import ru.ixravik.delta.psd.profile.model.Profile;
import ru.ixravik.delta.psd.profile.model.enums.BankPar;
import ru.ixravik.delta.psd.profile.model.enums.DbConnPar;
import ru.ixravik.delta.psd.profile.model.enums.PathPar;
import ru.ixravik.delta.psd.profile.service.ParamsService;
import ru.ixravik.delta.psd.profile.service.ParamsServiceImpl;
import ru.ixravik.delta.psd.profile.service.ProfileService;
import ru.ixravik.delta.psd.shellapi.model.logger.ActionStates;
import ru.ixravik.delta.psd.shellapi.model.logger.EventStates;
import ru.ixravik.delta.psd.shellapi.model.logger.PluginActions;
import ru.ixravik.delta.psd.shellapi.service.LoggerService;
import ru.ixravik.delta.psd.shellapi.service.NotificationService;

/**
 * KO profile (/ko/profile/v1) as Spring starts it: ProfileServiceImpl reads the profile file at
 * start and syncs it with the config file and the plugin params; the controller checks and saves
 * it. The shell journal and the PSD database are mocks.
 */
class ProfileServiceImplTest {

    @TempDir
    Path dir;

    /**
     * Saved so that restore can reset user.dir, a property shared by the whole JVM.
     */
    String jvmUserDir;
    AnnotationConfigApplicationContext ctx;
    LoggerService logger = mock(LoggerService.class);
    /**
     * PSD database mock; its list query answers the codes found in saved data.
     */
    JdbcTemplate psd = mock(JdbcTemplate.class);
    ProfileService profiles;
    ProfileController controller;

    @BeforeEach
    void workingFolder() throws Exception {
        // the plugin runs in its working folder: ${user.dir} of the defaults is that folder
        jvmUserDir = System.getProperty("user.dir");
        // Must be set before start(), since the defaults resolve ${user.dir} while the context
        // starts.
        System.setProperty("user.dir", dir.toString());
        Files.createDirectories(dir.resolve("profile"));
        // Action ids 7 and 8 let the tests match each logActionEnd to its begin call: 7 for
        // loading the profile, 8 for saving it.
        when(logger.logActionBegin(any(PluginActions.class))).thenReturn(7L);
        when(logger.logActionBeginL(any(PluginActions.class))).thenReturn(8L);
        when(logger.logEvent(anyLong(), anyString(), anyString(), any(EventStates.class))).thenReturn(true);
        // Saved data holds only code 1, the code the test banks use, so the code check passes
        // unless a test replaces this answer.
        when(psd.queryForList(anyString(), eq(Integer.class))).thenReturn(List.of(1));
    }

    @AfterEach
    void restore() {
        System.setProperty("user.dir", jvmUserDir);
        // ctx is still null when a test fails before calling start().
        if (ctx != null) {
            ctx.close();
        }
    }

    void start() {
        // The mocks are registered as singletons under the bean names the services inject, before
        // the context refreshes and the profile is read.
        ctx = KoTestContext.start(dir, Map.of(), c -> {
            c.register(JasyptService.class, ParamsServiceImpl.class, ProfileServiceImpl.class, ProfileController.class);
            c.getBeanFactory().registerSingleton("loggerService", logger);
            c.getBeanFactory().registerSingleton("psdJdbcTemplate", psd);
            c.getBeanFactory().registerSingleton("notificationService", mock(NotificationService.class));
            c.getBeanFactory().registerSingleton("statusService", mock(StatusService.class));
        });
        profiles = ctx.getBean(ProfileService.class);
        controller = ctx.getBean(ProfileController.class);
    }

    @Test
    void startupReadsTheProfileFileAndSyncsConfigFileAndParams() throws Exception {
        // The profile stores the password already encrypted; the same text must reach the config
        // file unchanged.
        String pwd = JasyptUtil.encrypt("secret");
        Files.writeString(profileFile(), profileXml(dir("formslist"), dir("nsi"), dir("load"), dir("upload"), dir("files"),
            "{КодФормы}_{БИК}", "org.postgresql.Driver", "jdbc:postgresql://localhost/ko_psd", "ko", pwd,
            bank("Банк", 20, 1, 0, "044525000")), StandardCharsets.UTF_8);
        // Existing config with a comment line and an old NSI path; starting must rewrite the path
        // while keeping the comment first.
        Files.write(config(), List.of("# рабочий каталог", "path.nsi=/old/nsi", "delta.props.overwrite=false"));

        start();

        Profile profile = profiles.getProfile();
        assertThat(profile.getPath().getPar(PathPar.NSI)).isEqualTo(dir("nsi"));
        assertThat(profile.getBanks().getValue()).singleElement()
            .satisfies(b -> assertThat(b.getPar(BankPar.REALBIK)).isEqualTo("044525000"));
        List<String> lines = Files.readAllLines(config());
        // The path.nsi line is replaced in its original place, right after the comment.
        assertThat(lines).startsWith("# рабочий каталог", "path.nsi=" + dir("nsi"));
        // Datasource and forms entries are copied from the profile into the config file.
        Properties props = PropUtil.readProps(config(), StandardCharsets.UTF_8);
        assertThat(props).containsEntry("app.datasource.psd.url", "jdbc:postgresql://localhost/ko_psd")
            .containsEntry("app.datasource.psd.password", pwd).containsEntry("path.formslist", dir("formslist"));
        // The plugin params take their load folder, XML template and bank code 1 from the profile.
        assertThat(ctx.getBean(ParamsService.class).getPluginParams(false)).satisfies(p -> {
            assertThat(p.getPathDataLoad()).isEqualTo(dir("load"));
            assertThat(p.getTmpl().getXml()).isEqualTo("{КодФормы}_{БИК}");
            assertThat(p.getBanks()).singleElement().satisfies(b -> assertThat(b.getBik()).isEqualTo(1));
        });
        verify(logger).logActionBegin(PluginActions.PSD_LOAD_PROFILE);
        // The load is logged as one action, opened and closed under id 7.
        verify(logger).logActionEnd(7L, "Профиль загружен", ActionStates.EXECUTED);
    }

    @Test
    void brokenProfileFileFallsBackToTheTemplate() throws Exception {
        // Unterminated XML; the service keeps the version attribute and takes the rest from the
        // template.
        Files.writeString(profileFile(), "<delta-ko-profile version=\"1.0\"><paths>");

        start();

        Profile profile = profiles.getProfile();
        assertThat(profile.getVersion()).isEqualTo("1.0");
        // The template's load folder is load under the working folder, which is user.dir.
        assertThat(profile.getPath().getPar(PathPar.DATALOAD)).isEqualTo(dir.resolve("load").toString());
        assertThat(profile.getBanks().getValue()).isEmpty();
        // The fallback is logged as a warning event under the load action id 7.
        verify(logger).logEvent(eq(7L), startsWith("Некорректный файл профиля"), anyString(), eq(EventStates.WARNING));
        // The template values are written back over the broken file.
        assertThat(Files.readString(profileFile())).contains("<dataload>" + dir.resolve("load") + "</dataload>");
    }

    @Test
    void checkNamesEachBrokenRule() throws Exception {
        // The context starts with no profile file here; the profile to check is parsed straight
        // from bytes.
        start();
        Files.createDirectories(dir.resolve("forms"));
        // The forms folder is not named formslist, load equals NSI, and upload does not exist; the
        // first bank links to code 9, the second repeats code 1, and the third is a holding with
        // no real BIK.
        Profile profile = new Profile(new java.io.ByteArrayInputStream(profileXml(dir("forms"), dir("nsi"), dir("nsi"),
            dir.resolve("missing").toString(), dir("files"), "{Код}_{Неизвестно}", "com.example.Driver", "jdbc:x:y", "ko", "p",
            bank("Банк", 20, 1, 9, "044525000") + bank("Дубль", 20, 1, 0, "044525001") + bank("Холдинг", -50, 3, 0, ""))
            .getBytes(StandardCharsets.UTF_8)));
        // Saved data now also holds code 777, which no bank in the profile has.
        when(psd.queryForList(anyString(), eq(Integer.class))).thenReturn(List.of(1, 777));

        // The controller is called directly; its body is the error list as JSON text.
        ResponseEntity<?> checked = controller.checkProfile(profile);
        assertThat(checked.getHeaders().getFirst("X-cbr-delta-status")).isEqualTo("error");
        List<Map<String, Object>> errors = new ObjectMapper().readValue((String) checked.getBody(), new TypeReference<>() {});
        // Each error is keyed by section, parameter and index; the index is -1 on every expected
        // error except the duplicate code.
        assertThat(errors.stream().map(e -> e.get("section") + "." + e.get("par") + "." + e.get("index"))
            .collect(Collectors.toList())).containsExactlyInAnyOrder(
                "pathPars.pathForms.-1",          // last folder must be formslist
                "pathPars.pathDataLoad.-1",       // same folder as NSI
                "pathPars.pathDataUpload.-1",     // does not exist
                "filesTemplates.xml.-1",          // unknown macro
                "dbPars.driver.-1", "dbPars.url.-1",
                "banks.bik.2",                    // duplicate code
                "banks.linkBik.-1",               // link to a code not in the profile
                "banks.bik.-1");                  // saved data of a code not in the profile
    }

    @Test
    void savedProfileIsWrittenWithBackupAndSynced() throws Exception {
        // Empty template and database values; the save below still succeeds, so empty values there
        // do not block it.
        Files.writeString(profileFile(), profileXml(dir("formslist"), dir("nsi"), dir("load"), dir("upload"), dir("files"),
            "", "", "", "", "", bank("Банк", 20, 1, 0, "044525000")), StandardCharsets.UTF_8);
        start();
        // Text written by startup, expected later as the backup.
        String before = Files.readString(profileFile());

        Profile changed = profiles.getProfile();
        changed.getPath().setStringPar(PathPar.NSI, dir("nsi2"));
        changed.getPath().setStringPar(PathPar.DATALOAD, dir("load2"));
        changed.getDbConn().setStringPar(DbConnPar.USERNAME, "ko");   // partly filled: a warning only
        // updateProfile answers true when only warnings remain.
        assertThat(controller.updateProfile(changed).getBody()).isEqualTo(true);

        // The previous content is copied to a .backup file beside the profile before the new one
        // is written.
        assertThat(Files.readString(dir.resolve("profile/profile-ko.xml.backup"))).isEqualTo(before);
        assertThat(Files.readString(profileFile())).contains("<nsi>" + dir("nsi2") + "</nsi>");
        assertThat(PropUtil.readProps(config(), StandardCharsets.UTF_8)).containsEntry("path.nsi", dir("nsi2"));
        assertThat(ctx.getBean(ParamsService.class).getPluginParams(false).getPathNsi()).isEqualTo(dir("nsi2"));
        // Saving creates an archive subfolder in the new load folder.
        assertThat(dir.resolve("load2/archive")).isDirectory();
        verify(logger).logActionBeginL(PluginActions.PSD_UPDATE_PROFILE);
        // The save is logged under id 8, the id that logActionBeginL returned.
        verify(logger).logActionEnd(Long.valueOf(8L), "Изменения профиля сохранены", ActionStates.EXECUTED);
    }

    private Path profileFile() {
        return dir.resolve("profile/profile-ko.xml");
    }

    private Path config() {
        return dir.resolve("application.properties");
    }

    private String dir(String name) throws Exception {
        return Files.createDirectories(dir.resolve(name)).toString();
    }

    /**
     * Builds a minimal profile with paths, templates, dbconn and banks in that order; values are
     * inserted without escaping, so they must not contain XML special characters.
     */
    private static String profileXml(String forms, String nsi, String load, String upload, String files, String tmplXml,
                                     String driver, String url, String user, String pwd, String banks) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<delta-ko-profile version=\"1.0\">"
            + "<paths><forms>" + forms + "</forms><nsi>" + nsi + "</nsi><dataload>" + load + "</dataload>"
            + "<dataupload>" + upload + "</dataupload><files>" + files + "</files></paths>"
            + "<templates><xml>" + tmplXml + "</xml><print></print><delta></delta><control></control></templates>"
            + "<dbconn><username>" + user + "</username><password>" + pwd + "</password><url>" + url + "</url>"
            + "<driver>" + driver + "</driver></dbconn><banks>\n" + banks + "</banks></delta-ko-profile>";
    }

    private static String bank(String fname, int bnkPzn, int bik, int linkBik, String realBik) {
        // One bank element with every field the profile reads; only name, type, code, link code
        // and real BIK vary, and OKATO, TU and the register number stay fixed.
        return "<bank><fname>" + fname + "</fname><ename></ename><bnk-pzn>" + bnkPzn + "</bnk-pzn><bik>" + bik + "</bik>"
            + "<link-bik>" + linkBik + "</link-bik><real-bik>" + realBik + "</real-bik><regnom>1</regnom><inn></inn>"
            + "<addr>Москва</addr><okato>45000</okato><okpo></okpo><tu>45</tu><ogrn></ogrn><chief-name>Иванов</chief-name>"
            + "<chief-pos></chief-pos><acc-name></acc-name><acc-pos></acc-pos><cont-name></cont-name><cont-pos></cont-pos></bank>\n";
    }
}
