package ru.ixravik.delta.psd.profile.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import ru.ixravik.delta.common.config.KoTestContext;
import ru.ixravik.delta.common.model.Result;
import ru.ixravik.delta.common.service.JasyptService;
import ru.ixravik.delta.psd.profile.exception.GetParamsException;
import ru.ixravik.delta.psd.profile.model.profile.Bank;
import ru.ixravik.delta.psd.profile.model.profile.DatabaseParams;
import ru.ixravik.delta.psd.profile.model.profile.Employee;
import ru.ixravik.delta.psd.profile.model.profile.PluginParams;
import ru.ixravik.delta.psd.profile.model.profile.Tmpl;
import ru.ixravik.delta.psd.profile.model.profile.description.PluginParamsDesc;

/**
 * Plugin parameters (K17 /params): the check of form values, the update that stores them and
 * makes the load folders, the XML reader and the path checks, with ParamsServiceImpl built by
 * Spring on the real ConfigProperties and JasyptService.
 */
class ParamsServiceImplTest {

    @TempDir
    Path dir;

    AnnotationConfigApplicationContext ctx;
    ParamsService params;

    @BeforeEach
    void start() {
        ctx = KoTestContext.start(dir, Map.of(), c -> c.register(JasyptService.class, ParamsServiceImpl.class));
        params = ctx.getBean(ParamsService.class);
    }

    @AfterEach
    void stop() {
        ctx.close();
    }

    @Test
    void validFormValuesAreStoredAndLoadFoldersMade() throws Exception {
        PluginParams valid = validParams();
        assertThat(params.checkPluginParams(valid).getResultCode()).isZero();

        PluginParamsDesc desc = params.mapToPluginParamsDesc(valid);
        assertThat(desc.getBanks().getValue().get(0).getTitle()).isEqualTo("044525000 Банк (основная)");
        assertThat(params.updatePluginParams(desc)).isTrue();
        assertThat(dir.resolve("load/input")).isDirectory();
        assertThat(dir.resolve("load/mistake")).isDirectory();

        PluginParams stored = params.getPluginParams(false);
        assertThat(stored.getPathNsi()).isEqualTo(valid.getPathNsi());
        assertThat(stored.getDbPsdParams().getUrl()).isEqualTo("jdbc:postgresql://localhost/ko_psd");
        assertThat(stored.getBanks()).singleElement().satisfies(b -> {
            assertThat(b.getBik()).isEqualTo(1);
            assertThat(b.getRealBik()).isEqualTo("044525000");
            assertThat(b.getBnkPzn()).isEqualTo(20);
            assertThat(b.getChief().getName()).isEqualTo("Иванов");
        });
    }

    @Test
    void wrongValuesAreCountedAndNotStored() throws Exception {
        PluginParams bad = validParams();
        bad.setPathNsi("nsi");                                        // relative
        bad.setPathForms(Files.createDirectories(dir.resolve("forms")).toString());  // not "formslist"
        Bank bank = bad.getBanks().get(0);
        bank.setRealBik("04452500");                                  // 8 digits
        bank.setBnkPzn(1000);
        Bank holding = validBank();
        holding.setBik(2);
        holding.setBnkPzn(-50);                                       // a holding needs no BIK
        holding.setRealBik("");
        bad.getBanks().add(holding);

        Result result = params.checkPluginParams(bad);
        assertThat(result.getResultCode()).isEqualTo(1);
        assertThat(result.getMessage()).startsWith("Ошибок 4.")
            .contains("Путь к каталогу НСИ задан неверно.", "Путь к каталогу метаданных задан неверно.",
                "Поле «Тип» заполнено не верно.", "Поле «БИК» должно содержать 9 цифр.");
        assertThat(params.checkPluginParams(null).getResultCode()).isEqualTo(1);

        assertThat(params.updatePluginParams(params.mapToPluginParamsDesc(bad))).isFalse();
        assertThat(params.getPluginParams(false).getBanks()).isEmpty();
        assertThat(dir.resolve("load/input")).doesNotExist();
    }

    @Test
    void xmlParamsAreReadForThisPluginWithOkatoFromTu() throws Exception {
        Path xml = dir.resolve("params.xml");
        Files.writeString(xml, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plugins>"
            + "<plugin id=\"other\"><plugin-params><path-nsi>/other</path-nsi></plugin-params></plugin>"
            + "<plugin id=\"delta-ko\"><plugin-params><path-forms>/ko/formslist</path-forms><path-nsi>/ko/nsi</path-nsi>"
            + "<db-psd-params><username>ko</username><url>jdbc:postgresql://h/db</url></db-psd-params>"
            + "<banks><bank><fname>Банк</fname><bnk-pzn>20</bnk-pzn><bik>1</bik><real-bik>044525000</real-bik>"
            + "<okato>45</okato></bank></banks></plugin-params></plugin></plugins>", StandardCharsets.UTF_8);

        PluginParams read = params.getParamsFromXml(xml.toString());
        assertThat(read.getPathNsi()).isEqualTo("/ko/nsi");
        assertThat(read.getDbPsdParams().getUsername()).isEqualTo("ko");
        assertThat(read.getBanks()).singleElement().satisfies(b -> {
            assertThat(b.getBik()).isEqualTo(1);
            assertThat(b.getTu()).isEqualTo("45");
            assertThat(b.getOkato()).isEqualTo("45000");
        });

        Path none = dir.resolve("none.xml");
        Files.writeString(none, "<plugins><plugin id=\"other\"><plugin-params/></plugin></plugins>");
        assertThatThrownBy(() -> params.getParamsFromXml(none.toString())).isInstanceOf(GetParamsException.class);
    }

    @Test
    void paramsForThePluginHaveUserDirAndPlainPassword() throws Exception {
        PluginParams stored = validParams();
        stored.setPathFile("${user.dir}/files");
        stored.getDbPsdParams().setPassword(ctx.getBean(JasyptService.class).encrypt("secret"));
        params.setPluginParamsFromXml(stored);

        PluginParams forPlugin = params.getPluginParams();
        assertThat(forPlugin.getPathFile()).isEqualTo(System.getProperty("user.dir") + "/files");
        assertThat(forPlugin.getDbPsdParams().getPassword()).isEqualTo("secret");
    }

    @Test
    void pathChecks() throws Exception {
        assertThat(params.isAbsoluteFolder("nsi")).isFalse();
        assertThat(params.isAbsoluteFolder(dir.resolve("missing").toString())).isFalse();
        assertThat(params.isAbsoluteFolder(dir.toString())).isTrue();
        assertThat(params.isAbsoluteFolder("${user.dir}")).isTrue();
        assertThat(params.checkFormsPath(Files.createDirectories(dir.resolve("formslist")).toString())).isTrue();
        assertThat(params.checkFormsPath(dir.toString())).isFalse();
    }

    private PluginParams validParams() throws Exception {
        List<Bank> banks = new ArrayList<>(List.of(validBank()));
        return new PluginParams(dir("formslist"), dir("nsi"), dir("load"), dir("upload"), dir("files"),
            new Tmpl("", "", "", ""),
            new DatabaseParams("ko", "", "jdbc:postgresql://localhost/ko_psd", "org.postgresql.Driver"), banks);
    }

    private String dir(String name) throws Exception {
        return Files.createDirectories(dir.resolve(name)).toString();
    }

    private static Bank validBank() {
        return new Bank("Банк", "основная", 20, 1, 0, "044525000", "1", "7700000000", "Москва", "45000", "12345678", "45",
            "1027700000000", new Employee("Иванов", "Председатель"), new Employee("", ""), new Employee("", ""));
    }
}
